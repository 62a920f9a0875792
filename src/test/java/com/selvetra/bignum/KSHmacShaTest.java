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
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", String.format("%040x", new BigInteger(1, hmac.doFinal())));
    }
}
