package com.selvetra.stubs;

/** Part of the native core stand-in (see ShadowKSNative): the ICRP key derivation natives. */
public class NativeIcrp {
    public static int derive(int core, byte[] out, byte[] key, byte[] iv, byte[] seed, int seedLen) {
        return -1;
    }
}
