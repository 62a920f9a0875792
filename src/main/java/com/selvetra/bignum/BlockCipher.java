package com.selvetra.bignum;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * ARIA in CBC mode without padding: the 128-bit block cipher that the key file decryption selects
 * besides SEED. The input must be a whole number of 16-byte blocks.
 */
public class BlockCipher {
    private final int keyBits;

    public BlockCipher(int keyBits) {
        this.keyBits = keyBits;
    }

    public byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
        // The key length is keyBits / 8 bytes, so 128 expects a 16-byte key and 256 expects a
        // 32-byte key.
        return cbc(new ARIAEngine(), false, data, iv, key, keyBits / 8);
    }

    /**
     * This helper is shared with KSSeed. The encrypt flag selects the direction, and keyLength is
     * an exact byte count that the key must match.
     */
    static byte[] cbc(org.bouncycastle.crypto.BlockCipher engine, boolean encrypt, byte[] data, byte[] iv, byte[] key, int keyLength) throws KSException {
        // Input is rejected rather than padded. Null input, a wrong key length, or data that is
        // not a multiple of 16 bytes all end in KSException.
        if (data == null || iv == null || key == null || key.length != keyLength || data.length % 16 != 0) {
            throw new KSException("invalid cipher input");
        }
        CBCBlockCipher cipher = new CBCBlockCipher(engine);
        // Only the first 16 bytes of iv are used.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv, 0, 16));
        byte[] out = new byte[data.length];
        // A single cipher instance runs over all the blocks, so each block is chained to the one
        // before it.
        for (int i = 0; i < data.length; i += 16) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }
}
