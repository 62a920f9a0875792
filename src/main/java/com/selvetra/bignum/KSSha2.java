package com.selvetra.bignum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 producing 32-byte digests, used like KSSha1. After doFinal, the instance is reset and
 * ready for reuse.
 */
public class KSSha2 {
    private final MessageDigest md;

    public KSSha2() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] in, int off, int len) {
        md.update(in, off, len);
    }

    /**
     * out must have 32 bytes free from outOff. Calling digest() resets md, so the next update
     * starts a new hash.
     */
    public int doFinal(byte[] out, int outOff) {
        byte[] digest = md.digest();
        System.arraycopy(digest, 0, out, outOff, digest.length);
        return digest.length;
    }

    /**
     * Any bytes passed to update and not yet finished are hashed together with input.
     */
    public byte[] digest(byte[] input) {
        return md.digest(input);
    }
}
