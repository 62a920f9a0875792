package com.selvetra.bignum;

import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * SEED-128 in CBC mode without padding; callers pad to whole 16-byte blocks themselves.
 */
public class KSSeed {

    public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
        // SEED keys must always be exactly 16 bytes; a key of any other length makes cbc throw
        // KSException.
        return BlockCipher.cbc(new SEEDEngine(), true, data, iv, key, 16);
    }

    public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
        return BlockCipher.cbc(new SEEDEngine(), false, data, iv, key, 16);
    }
}
