package com.selvetra.bignum;

/**
 * HMAC-SHA1 Wrapper class(HMAC-SHA1 hash 값 계산)
 *
 */
public class KSHmacSha {
    private byte     keyPad[];

    private int     keyLength;

    private KSSha1 innerSha;

    /**
     * Keys longer than 64 bytes are replaced by their SHA-1 hash first. Shorter keys are
     * zero-padded up to the 64-byte SHA-1 block size.
     */
    public KSHmacSha(byte[] key) {
        keyPad = new byte[64]; // padded key. block size of SHA-1 is
                                // 512 bits
        if (key.length > 64)
            key = new KSSha1().digest(key);
        keyLength = key.length;

        //     copy key
        System.arraycopy(key, 0, keyPad, 0, keyLength);

        //     inner pad
        byte[] pad;

        pad = new byte[64];
        for (int i = 0; i < 64; i++)
            pad[i] = (byte) ((keyPad[i]) ^ (byte) (0x36));

        //     update inner sha
        innerSha = new KSSha1();
        // The inner pad goes in first, so later update calls hash the message after it.
        innerSha.update(pad, 0, pad.length);
    }

    public void update(byte[] input) {
        innerSha.update(input, 0, input.length);
    }

    /**
     * The inner hash is finished here, so update must not be called after doFinal.
     */
    public byte[] doFinal() {
        byte[] innerHash;

        //     inner hash
        innerHash = new byte[20];
        innerSha.doFinal(innerHash, 0);

        //     outer pad
        byte[] pad;

        pad = new byte[64];
        for (int i = 0; i < 64; i++)
            pad[i] = (byte) ((keyPad[i]) ^ (byte) (0x5c));

        //     outer update
        KSSha1 sha;

        // The outer hash runs on a fresh digest over the 0x5c pad followed by the 20-byte inner
        // hash.
        sha = new KSSha1();
        sha.update(pad, 0, pad.length);
        sha.update(innerHash, 0, innerHash.length);

        //     outer hash
        byte[] hash;

        hash = new byte[20];
        sha.doFinal(hash, 0);

        return hash;
    }
}
