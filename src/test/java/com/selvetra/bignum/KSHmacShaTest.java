/*
 * Checks the HMAC-SHA1 classes against fixed digests: one with a short key, and one where the
 * 80-byte key is longer than the 64-byte SHA-1 block and has to be hashed first, run in both
 * packages.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class KSHmacShaTest {

    @Test
    public void rfc2202TestCase1() {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        KSHmacSha hmac = new KSHmacSha(key);
        hmac.update("Hi There".getBytes());
        // Signum 1 keeps the 20-byte MAC non-negative and %040x pads it to 40 hex digits, so a MAC
        // that starts with zero bytes is still compared in full.
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", String.format("%040x", new BigInteger(1, hmac.doFinal())));
    }

    @Test
    public void rfc2202TestCase6HashesAKeyLongerThanTheBlockInBothPackages() {
        byte[] key = new byte[80];
        Arrays.fill(key, (byte) 0xaa);
        byte[] data = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes();
        KSHmacSha hmac = new KSHmacSha(key);
        hmac.update(data);
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", String.format("%040x", new BigInteger(1, hmac.doFinal())));
        com.selvetra.ks.KSHmacSha ks = new com.selvetra.ks.KSHmacSha(key);
        ks.update(data);
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", String.format("%040x", new BigInteger(1, ks.doFinal())));
    }
}
