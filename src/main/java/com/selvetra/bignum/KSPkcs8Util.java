/*
 * Checks, reads and rewrites password-protected key files through the inherited parseKeyInfo and
 * encodeKeyInfo, and checks a certificate's VID value against the key's stored random. Most
 * methods first parse the key bytes with a password, and a null parse result is treated as a wrong
 * password. The file-based methods read bytes with KSUtil.readFile and turn exceptions into false,
 * null or a KSResult code instead of throwing. decryptPrivateKey keeps the last successful parse
 * in privateKeyInfo. Both VID checks read the random from that field right after decrypting, so
 * those two steps must stay in that order.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import java.io.File;
import java.io.IOException;

public class KSPkcs8Util extends EncryptedKeyDecoder {
    /**
     * Platform path separator, read once when the class loads.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Holds the last successful result of decryptPrivateKey and stays null until the first
     * success. A failed or null parse leaves the earlier value in place.
     */
    public KSPrivateKeyInfo privateKeyInfo;

    /**
     * Reads the file and reports whether the password opens it. A parse failure (KSException) and
     * a read failure (IOException) both give false, so callers can't tell a wrong password from an
     * unreadable file.
     */
    public boolean checkPwdFromFile(String filePath, String password) {
        try {
            byte[] encodedKey = KSUtil.readFile(filePath);
            return this.checkPwd(encodedKey, password);
        }
        catch (KSException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Same as checkPwdFromFile, but the password is taken as raw bytes, which skips the
     * default-charset conversion done by checkPwd.
     */
    public boolean checkKeyFromFile(String filePath, byte[] password) {
        try {
            byte[] targetKey = KSUtil.readFile(filePath);
            return this.checkKey(targetKey, password);
        }
        catch (KSException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * password.getBytes() uses the platform default charset, so the same password string can give
     * different bytes under different defaults. A KSException from parsing is passed on rather
     * than turned into false.
     */
    public boolean checkPwd(byte[] encodedKey, String password) throws KSException {
        KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password.getBytes());
        if (keyInfo == null) {
            return false;
        }
        return true;
    }

    public boolean checkKey(byte[] targetKey, byte[] password) throws KSException {
        KSPrivateKeyInfo keyInfo = this.parseKeyInfo(targetKey, password);
        if (keyInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Parses the key with the password and, on success, re-encodes it through encodeKeyInfo with
     * the parsed key octets, the message bytes and the parsed random. It returns null when the
     * parse returns null, and signFile maps that to -401.
     */
    private byte[] signMessage(byte[] encodedKey, String password, String message) throws KSException {
        KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password.getBytes());
        byte[] signdMsg = null;
        if (keyInfo == null) {
            return signdMsg;
        }
        signdMsg = this.encodeKeyInfo(keyInfo.getEncryptedKey(), message.getBytes(), keyInfo.getRandom());
        return signdMsg;
    }

    /**
     * Byte-array twin of signMessage; the caller's password and message arrays are passed on as
     * they are.
     */
    private byte[] signMessageBytes(byte[] encodedKey, byte[] password, byte[] message) throws KSException {
        KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password);
        byte[] signdMsg = null;
        if (keyInfo == null) {
            return signdMsg;
        }
        signdMsg = this.encodeKeyInfo(keyInfo.getEncryptedKey(), message, keyInfo.getRandom());
        return signdMsg;
    }

    /**
     * Returns 0 on success, -401 when parsing gives null, -403 when parsing throws, and -405 when
     * reading or rewriting fails. encodedKey is kept so the catch below can write the original
     * bytes back.
     */
    public int signFile(String filePath, String password, String message) {
        byte[] encodedKey = null;
        byte[] signedMsg = null;
        try {
            encodedKey = KSUtil.readFile(filePath);
            signedMsg = this.signMessage(encodedKey, password, message);
            if (signedMsg == null) {
                return KSResult.FAIL_PKCS_INVALID_PWD;
            }
        }
        catch (KSException e) {
            return KSResult.FAIL_PKCS_DEC_PRIKEY;
        }
        catch (IOException e) {
            return KSResult.FAIL_PKCS_IO;
        }
        // The original file is deleted before the new bytes are saved. If saving fails after this
        // point, the original bytes are written back and -405 is returned.
        try {
            File file = new File(filePath);
            // The return value of delete is ignored. If the file can't be deleted, saveFile still
            // runs, and any exception it throws leads to the restore.
            file.delete();
            KSUtil.saveFile(filePath, signedMsg);
        }
        catch (Exception e) {
            // The restore's own IOException is swallowed, so -405 is returned whether or not the
            // original bytes made it back.
            try { KSUtil.saveFileAppend(filePath, encodedKey, false); } catch (IOException restoreError) { }
            return KSResult.FAIL_PKCS_IO;
        }
        return KSResult.SUCC;
    }

    /**
     * Same flow and return codes as signFile, but with a byte-array password and message.
     */
    public int signFileBytes(String filePath, byte[] password, byte[] message) {
        byte[] encodedKey = null;
        byte[] signedMsg = null;
        try {
            encodedKey = KSUtil.readFile(filePath);
            signedMsg = this.signMessageBytes(encodedKey, password, message);
            if (signedMsg == null) {
                return KSResult.FAIL_PKCS_INVALID_PWD;
            }
        }
        catch (KSException e) {
            return KSResult.FAIL_PKCS_DEC_PRIKEY;
        }
        catch (IOException e) {
            return KSResult.FAIL_PKCS_IO;
        }
        try {
            File file = new File(filePath);
            file.delete();
            KSUtil.saveFile(filePath, signedMsg);
        }
        catch (Exception e) {
            try { KSUtil.saveFileAppend(filePath, encodedKey, false); } catch (IOException restoreError) { }
            return KSResult.FAIL_PKCS_IO;
        }
        return KSResult.SUCC;
    }

    /**
     * String wrapper around decryptPrivateKey; the password goes through the platform default
     * charset.
     */
    public byte[] getDecryptedPrivateKey(byte[] encodedKey, String password) throws KSException {
        return this.decryptPrivateKey(encodedKey, password.getBytes());
    }

    /**
     * Returns the parsed key octets, or null when parseKeyInfo returns null. Only on success does
     * it replace privateKeyInfo, which verifyVid and getPrivateKeyInfo then read.
     */
    public byte[] decryptPrivateKey(byte[] encodedKey, byte[] password) throws KSException {
        KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password);
        if (keyInfo == null) {
            return null;
        }
        this.privateKeyInfo = keyInfo;
        return keyInfo.getEncryptedKey();
    }

    /**
     * Throws until a decryptPrivateKey call has succeeded on this instance.
     */
    public KSPrivateKeyInfo getPrivateKeyInfo() throws KSException {
        if (this.privateKeyInfo == null) {
            throw new KSException("XCPrivateKeyInfo is null");
        }
        return this.privateKeyInfo;
    }

    /**
     * An exception, a null parse and a key without a random all give null, so null alone doesn't
     * say which of these happened.
     */
    public byte[] getRandom(String filePath, String password) {
        try {
            byte[] encodedKey = KSUtil.readFile(filePath);
            KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password.getBytes());
            if (keyInfo == null) {
                return null;
            }
            return keyInfo.getRandom();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * In-memory variant of getRandom. Like getRandom, it leaves privateKeyInfo unchanged.
     */
    public byte[] extractRandom(byte[] encodedKey, String password) {
        try {
            KSPrivateKeyInfo keyInfo = this.parseKeyInfo(encodedKey, password.getBytes());
            if (keyInfo == null) {
                return null;
            }
            return keyInfo.getRandom();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks that the certificate's VID equals a double hash over the given vid and the key's
     * random. The signature algorithm name picks the digest and how many bytes to compare: 32 for
     * sha256RSA and 20 for sha1RSA. Any other name returns -407 before the key is read. A null
     * decrypt gives -401 and a mismatch gives -404. Any exception, including a certVid shorter
     * than the compared length, gives -407.
     */
    public int verifyVid(String certFile, String keyFile, String vid, String password) {
        try {
            byte[] privateKey = null;
            byte[] bCert = KSUtil.readFile(certFile);
            KSX509Util certHelper = new KSX509Util(bCert);
            byte[] certVid = certHelper.getVidMsg();
            String algorithm = certHelper.getSignatureAlgorithm();
            int nByteLen = 0;
            if (algorithm == "sha256RSA") {
                nByteLen = 32;
            } else if (algorithm == "sha1RSA") {
                nByteLen = 20;
            } else {
                return KSResult.FAIL_PKCS_ETC;
            }
            privateKey = this.getDecryptedPrivateKey(KSUtil.readFile(keyFile), password);
            if (privateKey == null) {
                return KSResult.FAIL_PKCS_INVALID_PWD;
            }
            // The random is read from the field set by the decrypt call just above, not from a
            // fresh parse. A key with no random makes the next line throw, which ends in -407.
            byte[] bSignedRandom = this.privateKeyInfo.getRandom();
            // DER: SEQUENCE { PrintableString vid, BIT STRING random }
            byte[] newSource = new byte[2 + bSignedRandom.length + 1 + 1 + vid.getBytes().length + 1 + 1 + 1];
            // With a 13-byte vid and a 20-byte random, the buffer is 40 bytes. It holds 48 and 38
            // for the SEQUENCE header, then 19 and 13 for the string, then 3, 21 and 0 for the BIT
            // STRING header before the 20 random bytes. The BIT STRING length of 21 counts the
            // leading 0 unused-bits byte, and each length is written as a single byte.
            int nPos = 0;
            newSource[nPos++] = 48;
            newSource[nPos++] = (byte)(vid.getBytes().length + 1 + 1 + bSignedRandom.length + 1 + 1 + 1 & 0xFF);
            newSource[nPos++] = 19;
            newSource[nPos++] = (byte)(vid.getBytes().length & 0xFF);
            System.arraycopy(vid.getBytes(), 0, newSource, nPos, vid.getBytes().length);
            nPos += vid.getBytes().length;
            newSource[nPos++] = 3;
            newSource[nPos++] = (byte)(bSignedRandom.length + 1 & 0xFF);
            newSource[nPos++] = 0;
            System.arraycopy(bSignedRandom, 0, newSource, nPos, bSignedRandom.length);
            // hash2 ends up holding the digest of the first digest. For sha1RSA it is replaced by
            // a 20-byte array, which matches the 20 bytes compared below.
            byte[] hash1 = new byte[32];
            byte[] hash2 = new byte[32];
            if (algorithm == "sha256RSA") {
                KSNative.getInstance().SHA256(hash1, newSource, newSource.length);
                KSNative.getInstance().SHA256(hash2, hash1, hash1.length);
            } else if (algorithm == "sha1RSA") {
                // One KSSha1 instance serves both digests because doFinal resets it after each
                // one.
                KSSha1 sha1 = new KSSha1();
                byte[] sha1hash = sha1.digest(newSource);
                sha1hash = sha1.digest(sha1hash);
                hash2 = sha1hash;
            }
            // Only the first nByteLen bytes are compared, and the first differing byte ends the
            // check with -404.
            for (int i = 0; i < nByteLen; ++i) {
                if (certVid[i] == hash2[i]) continue;
                return KSResult.FAIL_PKCS_VERIFY;
            }
        }
        catch (Exception e) {
            return KSResult.FAIL_PKCS_ETC;
        }
        return KSResult.SUCC;
    }

    /**
     * Byte-array variant of verifyVid, with the same encoding, hashes and return codes; vid and
     * password are taken as raw bytes.
     */
    public int verifyVidWithKey(String certFile, String keyFile, byte[] vid, byte[] password) {
        try {
            byte[] privateKey = null;
            byte[] bCert = KSUtil.readFile(certFile);
            KSX509Util certHelper = new KSX509Util(bCert);
            byte[] certVid = certHelper.getVidMsg();
            String algorithm = certHelper.getSignatureAlgorithm();
            int nByteLen = 0;
            if (algorithm == "sha256RSA") {
                nByteLen = 32;
            } else if (algorithm == "sha1RSA") {
                nByteLen = 20;
            } else {
                return KSResult.FAIL_PKCS_ETC;
            }
            privateKey = this.decryptPrivateKey(KSUtil.readFile(keyFile), password);
            if (privateKey == null) {
                return KSResult.FAIL_PKCS_INVALID_PWD;
            }
            byte[] bSignedRandom = this.privateKeyInfo.getRandom();
            // DER: SEQUENCE { PrintableString vid, BIT STRING random }
            byte[] newSource = new byte[2 + bSignedRandom.length + 1 + 1 + vid.length + 1 + 1 + 1];
            int nPos = 0;
            newSource[nPos++] = 48;
            newSource[nPos++] = (byte)(vid.length + 1 + 1 + bSignedRandom.length + 1 + 1 + 1 & 0xFF);
            newSource[nPos++] = 19;
            newSource[nPos++] = (byte)(vid.length & 0xFF);
            System.arraycopy(vid, 0, newSource, nPos, vid.length);
            nPos += vid.length;
            newSource[nPos++] = 3;
            newSource[nPos++] = (byte)(bSignedRandom.length + 1 & 0xFF);
            newSource[nPos++] = 0;
            System.arraycopy(bSignedRandom, 0, newSource, nPos, bSignedRandom.length);
            // Called only after vid has been copied into newSource, and vid isn't read again
            // below, so the hash input doesn't depend on what this call does to the caller's
            // array.
            KSUtil.fillTilde(vid);
            byte[] hash1 = new byte[32];
            byte[] hash2 = new byte[32];
            if (algorithm == "sha256RSA") {
                KSNative.getInstance().SHA256(hash1, newSource, newSource.length);
                KSNative.getInstance().SHA256(hash2, hash1, hash1.length);
            } else if (algorithm == "sha1RSA") {
                KSSha1 sha1 = new KSSha1();
                byte[] sha1hash = sha1.digest(newSource);
                sha1hash = sha1.digest(sha1hash);
                hash2 = sha1hash;
            }
            for (int i = 0; i < nByteLen; ++i) {
                if (certVid[i] == hash2[i]) continue;
                return KSResult.FAIL_PKCS_VERIFY;
            }
        }
        catch (Exception e) {
            return KSResult.FAIL_PKCS_ETC;
        }
        return KSResult.SUCC;
    }
}
