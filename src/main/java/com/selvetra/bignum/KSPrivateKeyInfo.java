/*
 * Builds and parses a DER SEQUENCE that holds a version INTEGER, an algorithm identifier, the key
 * as an OCTET STRING and an optional random after a fixed header from Pkcs8Constants. buildEncoded
 * and parse are separate paths. Building always writes version 0 and the shared identifier
 * constant, while parsing keeps whatever the input holds.
 */
package com.selvetra.bignum;

/**
 * Holds the decrypted key octets and the trailing 20-byte random value, if any, of a
 * PKCS#8-style structure.
 */
public class KSPrivateKeyInfo {
    private int version;
    private byte[] algorithmIdentifier;
    private byte[] privateKey;
    private byte[] random;

    public KSPrivateKeyInfo() {
    }

    /**
     * Any KSException raised by parse surfaces from this constructor.
     */
    public KSPrivateKeyInfo(byte[] encoded) throws KSException {
        this.parse(encoded);
    }

    /**
     * The random is appended as raw bytes after the header constant, with no length field of its
     * own, and the whole body is wrapped in one SEQUENCE at the end. A null random leaves out both
     * the header and the random.
     */
    public byte[] buildEncoded(byte[] privateKey, byte[] random) {
        byte[] versionEncoded = Asn1Util.encodeInteger(0);
        byte[] algInfo = Pkcs8Constants.algorithmIdentifier;
        byte[] privateKeyEncoded = Asn1Util.encodeOctetString(privateKey);
        byte[] randomEncoded = null;
        int nRandomEncodedLength = 0;
        if (random != null) {
            randomEncoded = Pkcs8Constants.randomAttributeHeader;
            nRandomEncodedLength = randomEncoded.length + random.length;
        }
        byte[] encoded = new byte[versionEncoded.length + algInfo.length + privateKeyEncoded.length + nRandomEncodedLength];
        int nPos = 0;
        System.arraycopy(versionEncoded, 0, encoded, nPos, versionEncoded.length);
        nPos += versionEncoded.length;
        System.arraycopy(algInfo, 0, encoded, nPos, algInfo.length);
        nPos += algInfo.length;
        System.arraycopy(privateKeyEncoded, 0, encoded, nPos, privateKeyEncoded.length);
        nPos += privateKeyEncoded.length;
        if (nRandomEncodedLength != 0) {
            System.arraycopy(randomEncoded, 0, encoded, nPos, randomEncoded.length);
            nPos += randomEncoded.length;
            System.arraycopy(random, 0, encoded, nPos, random.length);
            nPos += random.length;
        }
        encoded = Asn1Util.encodeSequence(encoded);
        return encoded;
    }

    /**
     * The algorithm identifier is copied whole, header included. The version is kept but has no
     * getter.
     */
    public void parse(byte[] encoded) throws KSException {
        int nPos = 0;
        TlvElement keyInfo = null;
        keyInfo = Asn1Util.parseSequence(encoded, nPos);
        nPos += keyInfo.headerLength;
        keyInfo = Asn1Util.parseInteger(encoded, nPos);
        this.version = keyInfo.integerValue;
        nPos += keyInfo.headerLength;
        keyInfo = Asn1Util.parseSequence(encoded, nPos);
        int nAlgorithmInfoLength = keyInfo.headerLength + keyInfo.contentLength;
        this.algorithmIdentifier = new byte[nAlgorithmInfoLength];
        System.arraycopy(encoded, nPos, this.algorithmIdentifier, 0, nAlgorithmInfoLength);
        nPos += nAlgorithmInfoLength;
        keyInfo = Asn1Util.parseOctetString(encoded, nPos);
        this.privateKey = keyInfo.value;
        nPos += keyInfo.headerLength;
        // the random value, when its attribute follows the key, is stored in the last 20 bytes
        if (nPos < encoded.length) {
            // The trailing bytes aren't matched against the attribute header. When fewer than 20
            // bytes exist in total, the copy throws.
            this.random = new byte[20];
            System.arraycopy(encoded, encoded.length - 20, this.random, 0, 20);
        }
    }

    /**
     * Returns the parsed OCTET STRING contents through the field reference itself.
     */
    public byte[] getEncryptedKey() {
        return this.privateKey;
    }

    public byte[] getRandom() {
        return this.random;
    }
}
