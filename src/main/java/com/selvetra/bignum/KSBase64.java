package com.selvetra.bignum;

import java.util.Base64;

/**
 * Base64 (RFC 4648) without line breaks. decode throws IllegalArgumentException for text that is
 * not Base64.
 */
public class KSBase64 {

    public static byte[] encode(byte[] data) {
        // Uses the standard alphabet; the result is ASCII bytes, not a String.
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
