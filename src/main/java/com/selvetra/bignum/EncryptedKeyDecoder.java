/*
 * Builds and reads a password-encrypted private-key structure: an outer ASN.1 SEQUENCE holding an
 * algorithm-identifier SEQUENCE (an OID plus salt and iteration parameters), followed by an OCTET
 * STRING of ciphertext. Encoding runs encodeHeader first, which draws a fresh 8-byte salt and
 * fixes the algorithm code, then encrypts the built key info with that salt and iteration count.
 * Parsing runs parseAlgorithm, which stores the algorithm code, salt, iterations and, on the PBES2
 * branch, the inner mode and IV in fields. decryptContent then reads those fields, so both calls
 * must run in that order on the same instance.
 */
package com.selvetra.bignum;

public class EncryptedKeyDecoder {
    /**
     * Algorithm code (4, 12, 13, 15 or 20) set by parseAlgorithm and read by encryptPayload and
     * decryptContent; encodeHeader resets it to 15.
     */
    private int encAlgorithm = 15;
    /**
     * Set only on the code-13 branch, by parseEncryptionScheme, and passed to PbeCipher as its
     * mode when decrypting.
     */
    private int innerAlgorithm;
    /**
     * The default of 1024 is what encodeParams writes; parseKdfParams overwrites it with the
     * parsed count.
     */
    private int iterations = 1024;
    /**
     * Replaced by fresh random bytes on every encodeParams call and by the parsed value in
     * parseKdfParams.
     */
    private byte[] salt;
    /**
     * Filled only from the encryption-scheme OCTET STRING, and used by the code-13 paths of
     * encryptPayload and decryptContent.
     */
    private byte[] iv;

    public EncryptedKeyDecoder() {
    }

    /**
     * The header must be encoded before encryptPayload, because encodeHeader sets the salt and the
     * algorithm code that encryption reads. Since that code is 15, the payload goes through the
     * default PbeCipher encrypt path. The result is SEQUENCE(header || OCTET STRING(ciphertext)).
     */
    public byte[] encodeKeyInfo(byte[] privateKey, byte[] pw, byte[] random) throws KSException {
        byte[] header = this.encodeHeader();
        byte[] contentInfo = new KSPrivateKeyInfo().buildEncoded(privateKey, random);
        byte[] content = this.encryptPayload(contentInfo, pw);
        byte[] sequence = new byte[header.length + content.length];
        System.arraycopy(header, 0, sequence, 0, header.length);
        System.arraycopy(content, 0, sequence, header.length, content.length);
        return Asn1Util.encodeSequence(sequence);
    }

    /**
     * A null from decryptContent (first plaintext byte not 0x30, or padding that does not check)
     * becomes a null result rather than an exception.
     */
    public KSPrivateKeyInfo parseKeyInfo(byte[] values, byte[] pw) throws KSException {
        TlvElement element = null;
        int position = 0;
        element = Asn1Util.parseSequence(values, position);
        // Only the tag and length bytes are skipped, so position now points at the first element
        // inside the outer SEQUENCE, the algorithm identifier.
        position += element.headerLength;
        position += this.parseAlgorithm(values, position);
        byte[] decryptedContent = this.decryptContent(values, position, pw);
        return decryptedContent == null ? null : new KSPrivateKeyInfo(decryptedContent);
    }

    /**
     * The output is always labelled with the PBE_SEED OID and code 15, whatever a previous parse
     * left in the fields.
     */
    public byte[] encodeHeader() throws KSException {
        byte[] algOid = Oids.PBE_SEED;
        this.encAlgorithm = 15;
        // encodeParams draws a new salt, so every header call changes this.salt.
        byte[] params = this.encodeParams();
        byte[] sequence = new byte[algOid.length + params.length];

        System.arraycopy(algOid, 0, sequence, 0, algOid.length);
        System.arraycopy(params, 0, sequence, algOid.length, params.length);

        return Asn1Util.encodeSequence(sequence);
    }

    public byte[] encodeParams() throws KSException {
        // The same eight bytes stay in the field and feed the following encryptPayload call.
        this.salt = new SeedRandom().generateBytes(8);
        byte[] saltEncoded = Asn1Util.encodeOctetString(this.salt);
        byte[] iterEncoded = Asn1Util.encodeInteger(this.iterations);
        byte[] sequence = new byte[saltEncoded.length + iterEncoded.length];

        System.arraycopy(saltEncoded, 0, sequence, 0, saltEncoded.length);
        System.arraycopy(iterEncoded, 0, sequence, saltEncoded.length, iterEncoded.length);

        return Asn1Util.encodeSequence(sequence);
    }

    /**
     * Returns the number of bytes consumed from offset: the identifier SEQUENCE header, the OID
     * and its parameters. The caller therefore lands on the ciphertext OCTET STRING. The parsed
     * OID value is compared with each constant from constant index 2 onward, and branches are
     * tried in order, with the first match winning. An OID that matches none of them throws.
     */
    public int parseAlgorithm(byte[] values, int offset) throws KSException {
        int position = offset;
        TlvElement element = Asn1Util.parseSequence(values, position);
        position += element.headerLength;
        element = Asn1Util.parseOid(values, position);

        byte[] oidValue = element.value;

        position += element.headerLength;

        if (Asn1Util.compareRange(oidValue, 0, Oids.PBE_BLOCK_CIPHER, 2, oidValue.length) == 0) {
            this.encAlgorithm = 20;
            position += this.parseKdfParams(values, position);
        } else if (oidValue.length == Oids.PBE_PKCS12.length - 2 && Asn1Util.compareRange(oidValue, 0, Oids.PBE_PKCS12, 2, oidValue.length) == 0) {
            this.encAlgorithm = 12;
            position += this.parseKdfParams(values, position);
        } else if (Asn1Util.compareRange(oidValue, 0, Oids.PBES2, 2, oidValue.length) == 0) {
            this.encAlgorithm = 13;
            position += this.parseKeyDerivation(values, position);
        } else if (Asn1Util.compareRange(oidValue, 0, Oids.PBE_SEED_STATIC_IV, 2, oidValue.length) == 0) {
            this.encAlgorithm = 4;
            position += this.parseKdfParams(values, position);
        } else {
            if (Asn1Util.compareRange(oidValue, 0, Oids.PBE_SEED, 2, oidValue.length) != 0) {
                throw new KSException("Not supported EncryptionAlgorithm");
            }
            this.encAlgorithm = 15;
            position += this.parseKdfParams(values, position);
        }
        return position - offset;
    }

    /**
     * Reads the salt OCTET STRING and then the INTEGER iteration count into the fields. The
     * returned length comes from the SEQUENCE's own length, not from position. For example, a
     * 2-byte header with 14 content bytes returns 16, however many elements follow the count.
     */
    public int parseKdfParams(byte[] values, int offset) throws KSException {
        TlvElement element = null;
        int position = offset;
        element = Asn1Util.parseSequence(values, position);
        position += element.headerLength;
        // the whole SEQUENCE is consumed, with any key length or PRF after the iteration count
        int end = position + element.contentLength;
        element = Asn1Util.parseOctetString(values, position);
        this.salt = element.value;
        position += element.headerLength;
        element = Asn1Util.parseInteger(values, position);
        this.iterations = element.integerValue;
        position += element.headerLength;
        return end - offset;
    }

    /**
     * Handles the code-13 parameters: a key-derivation SEQUENCE, then an encryption-scheme
     * SEQUENCE. They must be read in this order, because the second starts where the length
     * returned for the first ends.
     */
    public int parseKeyDerivation(byte[] values, int offset) throws KSException {
        TlvElement element = null;
        int position = offset;
        element = Asn1Util.parseSequence(values, position);
        position += element.headerLength;

        position += this.parsePbkdf2Oid(values, position);
        position += this.parseEncryptionScheme(values, position);

        return position - offset;
    }

    /**
     * Rejects any OID other than PBKDF2, then reuses parseKdfParams, so the salt and iterations
     * come from the PBKDF2 parameters.
     */
    public int parsePbkdf2Oid(byte[] values, int offset) throws KSException {
        TlvElement element = null;
        int position = offset;
        element = Asn1Util.parseSequence(values, position);
        position += element.headerLength;

        element = Asn1Util.parseOid(values, position);
        byte[] oidBytes = element.value;
        position += element.headerLength;
        if (Asn1Util.compareRange(oidBytes, 0, Oids.PBKDF2, 2, oidBytes.length) != 0) {
            throw new KSException("Oid is not PBKDF2");
        } else {
            position += this.parseKdfParams(values, position);
            return position - offset;
        }
    }

    /**
     * Maps the inner OID to mode 20, 4 or 15 in innerAlgorithm and reads the IV OCTET STRING. The
     * returned length stops right after the IV.
     */
    public int parseEncryptionScheme(byte[] values, int offset) throws KSException {
        TlvElement element = null;
        int position = offset;

        element = Asn1Util.parseSequence(values, position);
        position += element.headerLength;

        element = Asn1Util.parseOid(values, position);
        byte[] oidBytes = element.value;
        position += element.headerLength;

        if (Asn1Util.compareRange(oidBytes, 0, Oids.BLOCK_CIPHER_CBC, 2, oidBytes.length) == 0) {
            this.innerAlgorithm = 20;
        } else if (Asn1Util.compareRange(oidBytes, 0, Oids.PBE_SEED_STATIC_IV, 2, oidBytes.length) == 0) {
            this.innerAlgorithm = 4;
        } else {
            if (Asn1Util.compareRange(oidBytes, 0, Oids.PBE_SEED, 2, oidBytes.length) != 0) {
                throw new KSException("Not supported EncryptionAlgorithm");
            }

            this.innerAlgorithm = 15;
        }
        element = Asn1Util.parseOctetString(values, position);
        this.iv = element.value;
        position += element.headerLength;

        return position - offset;
    }

    /**
     * Codes 4 and 15 use the default PbeCipher, whose SHA-1 derivation also produces the IV. Code
     * 13 uses the stored IV with PBKDF2. Any other code returns null without throwing. The
     * ciphertext is wrapped as an OCTET STRING.
     */
    public byte[] encryptPayload(byte[] plainContent, byte[] pw) throws KSException {
        byte[] content;

        if (this.encAlgorithm == 4 || this.encAlgorithm == 15) {
            PbeCipher cipher = new PbeCipher();
            content = cipher.encrypt(plainContent, pw, this.salt, this.iterations);
        } else {
            if (this.encAlgorithm != 13) {
                return null;
            }
            PbeCipher cipher = new PbeCipher(this.iv);
            content = cipher.encryptPbkdf2(plainContent, pw, this.salt, this.iterations);
        }
        return Asn1Util.encodeOctetString(content);
    }

    /**
     * Reads the ciphertext OCTET STRING at offset and chooses a PbeCipher path from the code left
     * by parseAlgorithm. Codes 4, 15, 20 and 12 use decrypt with the mode set to that code. Code
     * 13 uses decryptPbkdf2 with the inner mode and the parsed IV. The cipher's null result for a
     * bad first byte or bad padding is passed through.
     */
    public byte[] decryptContent(byte[] values, int offset, byte[] pw) throws KSException {
        byte[] content = null;
        TlvElement element = Asn1Util.parseOctetString(values, offset);
        byte[] encrypted = element.value;
        int position = offset + element.headerLength;

        PbeCipher cipher;
        if (this.encAlgorithm == 4 || this.encAlgorithm == 15 || this.encAlgorithm == 20) {
            cipher = new PbeCipher();
            cipher.setMode(this.encAlgorithm);
            content = cipher.decrypt(encrypted, pw, this.salt, this.iterations);
        } else if (this.encAlgorithm == 13) {
            cipher = new PbeCipher(this.iv);
            cipher.setMode(this.innerAlgorithm);
            content = cipher.decryptPbkdf2(encrypted, pw, this.salt, this.iterations);
        } else {
            if (this.encAlgorithm != 12) {
                throw new KSException("Not supported EncryptionAlgorithm");
            }

            cipher = new PbeCipher();
            cipher.setMode(this.encAlgorithm);
            content = cipher.decrypt(encrypted, pw, this.salt, this.iterations);
        }

        return content;
    }

}
