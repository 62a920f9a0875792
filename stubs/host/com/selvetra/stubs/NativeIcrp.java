/*
 * Part of the stand-in for the native core library, which can't be had here (see ShadowKSNative):
 * the ICRP key derivation natives. The seed is stretched by hashing a block counter and the seed
 * (core 1 SHA-1, core 2 SHA-256) into the 20-byte index, then the 16-byte key, then the 16-byte
 * IV. Returns 0, or -1 on error.
 */
package com.selvetra.stubs;

import java.security.MessageDigest;

public class NativeIcrp {
    public static int derive(int core, byte[] out, byte[] key, byte[] iv, byte[] seed, int seedLen) {
        if (out == null || key == null || iv == null || seed == null || seedLen <= 0 || seedLen > seed.length
                || out.length < 20 || key.length < 16 || iv.length < 16)
            return -1;
        try {
            MessageDigest md = MessageDigest.getInstance(core == 1 ? "SHA-1" : core == 2 ? "SHA-256" : "none");
            byte[] stream = new byte[52 + md.getDigestLength()];
            for (int n = 0, pos = 0; pos < 52; n++, pos += md.getDigestLength()) {
                md.update((byte) n);
                md.update(seed, 0, seedLen);
                System.arraycopy(md.digest(), 0, stream, pos, md.getDigestLength());
            }
            System.arraycopy(stream, 0, out, 0, 20);
            System.arraycopy(stream, 20, key, 0, 16);
            System.arraycopy(stream, 36, iv, 0, 16);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
