/*
 * Password-based encryption and decryption over CBC block ciphers, with three key derivations:
 * iterated SHA-1 of password and salt, PBKDF2 over KSHmacSha with 20-byte blocks, and a
 * PKCS#12-style derivation driven by an ID byte. The mode field selects both derivation and
 * cipher: modes 4 and 15 use KSSeed, mode 20 uses BlockCipher(128), and mode 12 uses the PKCS#12
 * derivation with KSSeed. deriveSha1Key also sets the iv field, while the PBKDF2 methods use the
 * IV given to the constructor. Plaintext is padded to 16-byte blocks. Decryption returns null
 * rather than throwing when the first byte is not 0x30 or the padding does not check.
 */
package com.selvetra.bignum;

import java.util.Arrays;

public class PbeCipher {
    /**
     * Set to 15 by the default constructor and 4 by the IV constructor, and replaced by setMode.
     */
    private int mode;
    /**
     * Copied from the constructor argument, or overwritten by deriveSha1Key.
     */
    private byte[] iv;

    public PbeCipher() {
        this.mode = 15;
    }

    /**
     * Copies the first 16 bytes, so vector must hold at least 16 bytes or arraycopy throws.
     */
    public PbeCipher(byte[] vector) {
        this.mode = 4;
        this.iv = new byte[16];
        System.arraycopy(vector, 0, this.iv, 0, this.iv.length);
    }

    /**
     * deriveSha1Key runs first because it also sets this.iv, which is read on the next line. It
     * also zeroes the caller's pw array, so that array cannot be reused for another call.
     */
    public byte[] encrypt(byte[] data, byte[] pw, byte[] salt, int iterations) throws KSException {
        int padding = 0;
        byte[] keyBytes = this.deriveSha1Key(pw, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        // The pad is always 1 to 16 bytes, each holding the pad length. A 30-byte input gets two
        // bytes of value 2; a 32-byte input gets a full extra block of sixteen bytes of value 16.
        padding = 16 - data.length % 16;
        byte[] paddingData = new byte[data.length + padding];

        System.arraycopy(data, 0, paddingData, 0, data.length);

        for (int i = 0; i < padding; ++i) {
            paddingData[data.length + i] = (byte) padding;
        }

        KSSeed seed = new KSSeed();

        byte[] encryptedData = seed.CBCEncrypt(paddingData, ivBytes, keyBytes);
        return encryptedData;
    }

    /**
     * Same padding as encrypt, but the key comes from PBKDF2 and the IV is the one from the
     * constructor, since PBKDF2 derivation leaves iv untouched.
     */
    public byte[] encryptPbkdf2(byte[] data, byte[] pw, byte[] salt, int iterations) throws KSException {
        byte[] keyBits = this.deriveKeyPbkdf2(pw, salt, iterations, 16);
        byte[] ivBits = this.iv;
        int padding = 16 - data.length % 16;
        byte[] outData = new byte[data.length + padding];

        System.arraycopy(data, 0, outData, 0, data.length);

        for (int i = 0; i < padding; ++i) {
            outData[data.length + i] = (byte) padding;
        }

        KSSeed seed = new KSSeed();

        byte[] encryptedData = seed.CBCEncrypt(outData, ivBits, keyBits);
        return encryptedData;
    }

    /**
     * Modes 4 and 15 use SHA-1 derivation with KSSeed. Mode 12 derives the key with ID byte 1 and
     * the IV with ID byte 2 through the PKCS#12 routine. Every other mode goes through SHA-1
     * derivation with BlockCipher(128), and deriveSha1Key throws for any mode there other than 20.
     */
    public byte[] decrypt(byte[] data, byte[] pw, byte[] salt, int iterations) throws KSException {
        byte[] keyBytes = null;
        byte[] ivBytes = null;
        byte[] paddingData;

        int len = 0;
        int padding = 0;
        BlockCipher blockCipher;

        if (this.mode != 4 && this.mode != 15) {
            if (this.mode != 12) {
                keyBytes = this.deriveSha1Key(pw, salt, iterations, 16);
                ivBytes = this.iv;
                blockCipher = new BlockCipher(128);

                paddingData = blockCipher.decrypt(data, ivBytes, keyBytes);
            } else {
                keyBytes = this.deriveKeyPkcs12(pw, (byte) 1, salt, iterations, 16);
                ivBytes = this.deriveKeyPkcs12(pw, (byte) 2, salt, iterations, 16);

                blockCipher = null;
                KSSeed seed = new KSSeed();

                paddingData = seed.CBCDecrypt(data, ivBytes, keyBytes);
            }

            len = paddingData.length;
        } else {
            keyBytes = this.deriveSha1Key(pw, salt, iterations, 16);
            ivBytes = this.iv;

            KSSeed seed = new KSSeed();

            paddingData = seed.CBCDecrypt(data, ivBytes, keyBytes);
            len = paddingData.length;
        }

        // The plaintext must start with a SEQUENCE tag (0x30) and end with valid block padding.
        padding = paddingData[len - 1] & 255;

        if (paddingData[0] != 48) {
            return null;
        } else {

            // Every one of the last pad bytes must equal the pad value. For example, 48 bytes
            // ending 03 03 03 yield 45 bytes. A final byte of 0 skips the loop and keeps all the
            // bytes.
            for (int i = 0; i < padding; ++i) {
                if (paddingData[len - 1 - i] != (byte) padding) {
                    return null;
                }
            }

            byte[] returnData = new byte[len - padding];
            System.arraycopy(paddingData, 0, returnData, 0, returnData.length);

            return returnData;
        }
    }

    /**
     * The key is 16 bytes of PBKDF2 and the IV comes from the constructor. Mode 4 or 15 decrypts
     * with KSSeed and mode 20 with BlockCipher(128). The result is validated exactly as in
     * decrypt.
     */
    public byte[] decryptPbkdf2(byte[] data, byte[] pw, byte[] salt, int iterations) throws KSException {
        byte[] keyBytes = this.deriveKeyPbkdf2(pw, salt, iterations, 16);
        byte[] ivBytes = this.iv;
        BlockCipher blockCipher = null;
        byte[] paddingData = null;
        KSSeed seed;
        int len = 0;

        if (this.mode != 4 && this.mode != 15) {
            if (this.mode == 20) {
                blockCipher = new BlockCipher(128);
                paddingData = blockCipher.decrypt(data, ivBytes, keyBytes);
                len = paddingData.length;
            }
        } else {
            seed = new KSSeed();
            paddingData = seed.CBCDecrypt(data, ivBytes, keyBytes);
            len = paddingData.length;
        }

        int pad = paddingData[len - 1] & 255;

        if (paddingData[0] != 48) {
            return null;
        }


        for (int i = 0; i < pad; ++i) {
            if (paddingData[len - 1 - i] != (byte) pad) {
                return null;
            }
        }

        byte[] decryptedData = new byte[len - pad];

        System.arraycopy(paddingData, 0, decryptedData, 0, decryptedData.length);

        return decryptedData;
    }

    /**
     * Hashes pw||salt once with SHA-1, then rehashes the digest iterations−1 more times, so 1024
     * iterations means 1024 digests. The first size bytes become the key. Mode 4 sets a constant
     * IV. Modes 15 and 20 set the IV to the first 16 bytes of SHA-1 over digest bytes 16 to 19.
     */
    public byte[] deriveSha1Key(byte[] pw, byte[] salt, int iterations, int size) throws KSException {
        // A size above 20 is rejected for modes 4, 15 and 20, because a SHA-1 digest holds only 20
        // bytes; any other mode throws in the next check.
        if ((size <= 20 || this.mode != 4) && (size <= 20 || this.mode != 15) && (size <= 20 || this.mode != 20)) {
            byte[] buffer;
            if (this.mode != 4 && this.mode != 15 && this.mode != 20) {
                throw new KSException("not supported algorithm");
            } else {
                buffer = new byte[pw.length + salt.length];
                System.arraycopy(pw, 0, buffer, 0, pw.length);
                System.arraycopy(salt, 0, buffer, pw.length, salt.length);

                KSSha1 sha = new KSSha1();
                byte[] hash = sha.digest(buffer);
                int round = 1;

                while (round < iterations) {
                    hash = sha.digest(hash);
                    ++round;
                }

                buffer = new byte[size];
                System.arraycopy(hash, 0, buffer, 0, size);
                byte[] hashTail;
                byte[] ivHash;
                if (this.mode == 4) {
                    this.iv = new byte[16];
                    System.arraycopy("0123456789012345".getBytes(), 0, this.iv, 0, 16);
                } else {
                    if (this.mode != 15 && this.mode != 20) {
                        throw new KSException("Not supported AlgorithmId");
                    }

                    hashTail = new byte[4];
                    System.arraycopy(hash, 16, hashTail, 0, 4);
                    ivHash = sha.digest(hashTail);
                    this.iv = new byte[16];
                    System.arraycopy(ivHash, 0, this.iv, 0, 16);
                }

                // Clears the caller's password array after use.
                for (int i = 0; i < pw.length; ++i) {
                    pw[i] = (byte) 0;
                }

                return buffer;
            }
        } else {
            throw new KSException("derived key too long");
        }
    }

    /**
     * PBKDF2: for block index i = 1, 2, …, U1 = HMAC(pw, salt || big-endian i), each further Uc =
     * HMAC(pw, Uc−1), and all the U values are XORed together. Each block yields 20 bytes. A
     * 16-byte request uses one block and keeps 16 bytes; a 32-byte request takes 20 bytes from
     * block 1 and 12 from block 2.
     */
    public byte[] deriveKeyPbkdf2(byte[] pw, byte[] salt, int iterations, int keyBytes) throws KSException {
        byte[] finalKey = new byte[keyBytes];
        // Counts the bytes still needed, not blocks.
        int blocks = keyBytes;
        int block = 1;
        byte[] intBuffer = new byte[4];
        byte[] uBuffer = new byte[20];
        byte[] dest = finalKey;
        int offset = 0;

        while (blocks > 0) {
            intBuffer[0] = (byte) (block >>> 24);
            intBuffer[1] = (byte) (block >>> 16);
            intBuffer[2] = (byte) (block >>> 8);
            intBuffer[3] = (byte) block;
            KSHmacSha hmac = new KSHmacSha(pw);
            hmac.update(salt);
            hmac.update(intBuffer);
            byte[] iBuff = hmac.doFinal();
            // uBuffer starts as U1 and accumulates the XORs, while iBuff holds the latest U; with
            // iterations of 1 or less, only U1 is used.
            System.arraycopy(iBuff, 0, uBuffer, 0, 20);

            for (int c = 2; c <= iterations; ++c) {
                hmac = new KSHmacSha(pw);
                hmac.update(iBuff);
                System.arraycopy(hmac.doFinal(), 0, iBuff, 0, 20);

                for (int i = 0; i < 20; ++i) {
                    uBuffer[i] = (byte) (uBuffer[i] ^ iBuff[i]);
                }
            }

            if (blocks < 20) {
                System.arraycopy(uBuffer, 0, dest, offset, blocks);
                offset += blocks;
                blocks -= blocks;
            } else {
                System.arraycopy(uBuffer, 0, dest, offset, 20);
                offset += 20;
                blocks -= 20;
            }

            ++block;
        }

        return finalKey;
    }

    /**
     * Adds addend to data as big numbers with BigNumberArith, then calls increment on
     * arith.v_iBnAdd64. A result longer than outputLen/4 ints keeps only its first outputLen/4
     * ints; for example, 17 ints with outputLen 64 become 16. Null input throws.
     */
    public byte[] addPlusOne(byte[] data, byte[] addend, int outputLen) throws KSException {
        if (data != null && addend != null) {
            int[] dataInts = KSPkcs1.bytesToInts(data);
            int[] addendInts = KSPkcs1.bytesToInts(addend);
            BigNumberArith arith = new BigNumberArith();
            int[] resultInts = null;

            if (arith.add(dataInts, dataInts.length, addendInts, addendInts.length) != 0) {
                resultInts = arith.increment(arith.v_iBnAdd64);
            }

            if (resultInts.length > outputLen / 4) {
                int[] fullInts = resultInts;
                resultInts = new int[outputLen / 4];
                System.arraycopy(fullInts, 0, resultInts, 0, resultInts.length);
            }

            return KSPkcs1.intsToBytes(resultInts, BigNumberArith.byteLength(resultInts, resultInts.length));
        } else {
            throw new KSException("input is invalid");
        }
    }

    byte[] deriveKeyPkcs12(byte[] pw, byte idByte, byte[] salt, int iterations, int derivedKeysize) throws KSException {
        if (pw != null && salt != null) {
            if (derivedKeysize <= 16) {
                byte[] workingPassword = new byte[pw.length * 2 + 2];
                int offset = 0;

                int bi;
                for (bi = 0; bi < pw.length; ++bi) {
                    workingPassword[offset++] = 0;
                    workingPassword[offset++] = pw[bi];
                }

                workingPassword[offset++] = 0;
                workingPassword[offset++] = 0;
                byte[] D = new byte[64];
                Arrays.fill(D, idByte);
                int saltAndPasswordSize = 128;
                int sLen = saltAndPasswordSize / 2;
                int pLen = saltAndPasswordSize / 2;
                int iLen = sLen + pLen;
                byte[] I = new byte[iLen];

                // The salt repeats until 64 bytes are filled, with the last copy cut short; an
                // 8-byte salt is copied 8 times.
                for (bi = 0; bi < sLen; bi += salt.length) {
                    System.arraycopy(salt, 0, I, bi, sLen - bi > salt.length ? salt.length : sLen - bi);
                }

                for (bi = sLen; bi < sLen + pLen; bi += workingPassword.length) {
                    System.arraycopy(workingPassword, 0, I, bi, iLen - bi > workingPassword.length ? workingPassword.length : iLen - bi);
                }

                // For the allowed sizes of at most 16 this is 16/20 + 1 = 1, so exactly one round
                // runs.
                int rounds = derivedKeysize / 20 + 1;
                byte[] derivedKeyValue = new byte[derivedKeysize];
                byte[] A = new byte[20];
                KSSha1 sha1 = new KSSha1();

                for (int currentRound = 0; currentRound < rounds; ++currentRound) {
                    sha1.update(D, 0, D.length);
                    sha1.update(I, 0, I.length);
                    sha1.doFinal(A, 0);
                    int step = 1;

                    while (step < iterations) {
                        A = sha1.digest(A);
                        ++step;
                    }

                    byte[] B = new byte[64];
                    byte[] output;

                    // A is 20 bytes, so B gets three full copies and then the first 4 bytes of a
                    // fourth: 20+20+20+4 = 64.
                    for (step = 0; step < B.length; step += 20) {
                        System.arraycopy(A, 0, B, step, B.length - step > 20 ? 20 : B.length - step);
                    }

                    // Each 64-byte block of I is replaced by (block + B + 1).
                    for (step = 0; step < I.length; step += 64) {
                        byte[] bPart = new byte[64];
                        System.arraycopy(I, step, bPart, 0, 64);
                        output = this.addPlusOne(bPart, B, 64);

                        System.arraycopy(output, 0, I, step, output.length);
                    }

                    if (currentRound < rounds - 1) {
                        System.arraycopy(A, 0, derivedKeyValue, currentRound * A.length, A.length);
                    } else {
                        // With derivedKeysize at most 16, A.length is larger, so the first
                        // derivedKeysize bytes of A are copied, for example 16.
                        System.arraycopy(A, 0, derivedKeyValue, currentRound * A.length, A.length > derivedKeysize ? derivedKeysize : derivedKeysize - A.length);
                    }
                }
                return derivedKeyValue;
            } else {
                throw new KSException("derivedKeysize is invalid");
            }
        } else {
            throw new KSException("input is invalid");
        }
    }

    /**
     * Call this before decrypt or decryptPbkdf2 when the constructor's mode is not the one wanted.
     */
    public void setMode(int algorithmId) {
        mode = algorithmId;
    }
}
