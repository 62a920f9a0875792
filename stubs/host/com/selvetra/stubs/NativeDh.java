/*
 * Part of the stand-in for the native core library, which can't be had here (see ShadowKSNative):
 * the DH natives over the 1024-bit MODP group of RFC 2409 (generator 2). Values are 128 bytes,
 * big-endian; the length is returned, a negative value is an error.
 */
package com.selvetra.stubs;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.util.BigIntegers;

public class NativeDh {
    public static final DHParameters GROUP = DHStandardGroups.rfc2409_1024;
    private static BigInteger secret;

    /** writes this side's public value and keeps its private exponent for the following getDHK */
    public static synchronized int getDHPubKey(byte[] pubKey) {
        secret = BigIntegers.createRandomInRange(BigInteger.TWO, GROUP.getP().subtract(BigInteger.TWO), new SecureRandom());
        return put(GROUP.getG().modPow(secret, GROUP.getP()), pubKey);
    }

    /** writes the shared secret of the kept exponent and the peer's public value */
    public static synchronized int getDHK(byte[] sharedSecret, byte[] peerPubKey) {
        BigInteger y = new BigInteger(1, peerPubKey);
        if (secret == null || y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(GROUP.getP().subtract(BigInteger.ONE)) >= 0) {
            return -1;
        }
        return put(y.modPow(secret, GROUP.getP()), sharedSecret);
    }

    private static int put(BigInteger v, byte[] out) {
        if (out == null || out.length < 128) {
            return -1;
        }
        System.arraycopy(BigIntegers.asUnsignedByteArray(128, v), 0, out, 0, 128);
        return 128;
    }
}
