package com.selvetra.stubs;

/** Part of the native core stand-in (see ShadowKSNative): the DH natives. */
public class NativeDh {
    public static int getDHPubKey(byte[] pubKey) {
        return -1;
    }

    public static int getDHK(byte[] sharedSecret, byte[] peerPubKey) {
        return -1;
    }
}
