package com.selvetra.stubs;

/** Part of the native core stand-in (see ShadowKSNative): the CMP natives. */
public class NativeCmp {
    public static int issueInit(String reqNum, String authNum, String userPwd, int caName, int keySize) {
        return -1;
    }

    public static int updateInit(String userPwd, byte[] oldCert, int oldCertLen, byte[] oldKey, int oldKeyLen, int caName, int keySize) {
        return -1;
    }

    public static int round1(byte[] out) {
        return -1;
    }

    public static int round2(byte[] recv, byte[] out, int outLen) {
        return -1;
    }

    public static int round3(byte[] recv, byte[] out, int outLen) {
        return -1;
    }

    public static int finish() {
        return -1;
    }

    public static int userCert(byte[] out) {
        return -1;
    }

    public static int userKey(byte[] out) {
        return -1;
    }

    public static int kmCert(byte[] out) {
        return -1;
    }

    public static int kmKey(byte[] out) {
        return -1;
    }

    public static int errorMessage(byte[] out) {
        return -1;
    }
}
