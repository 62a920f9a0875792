package com.selvetra.stubs;

/** Part of the native core stand-in (see ShadowKSNative): the QR decryption native. */
public class NativeQr {
    public static int decrypt(byte[] out, byte[] in, int inLen) {
        return -1;
    }
}
