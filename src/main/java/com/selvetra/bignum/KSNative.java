/*
 * Loads the native KeySharp library once per class initialization and hands out one shared
 * instance whose native methods cover Diffie-Hellman, CMP certificate issue and update steps, QR
 * decryption, key derivation, hashing and signing. The Java signing wrappers come in pairs: each
 * ByName method reads the certificate and encrypted key files stored for a name and decrypts the
 * PKCS#8 key with the password through toPkcs1Key. It then hands off to its WithCert partner,
 * which derives an algorithm code from the certificate and calls the matching native signer.
 * Failures come back as negative return codes rather than exceptions.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import java.io.IOException;

/*
 * JNI 인터페이스
 * Java Native Interface using KeySharp_Android_Core library
 */
public class KSNative {

    static {
    
        // A null path and an empty path both fall back to loading the library by name, so only a
        // non-empty libPath overrides the default.
        if(KSCertificateManager.libPath != null && !KSCertificateManager.libPath.equals("")) {
        	
        	// System.load needs an absolute file path. A load failure throws UnsatisfiedLinkError,
        	// which fails class initialization.
        	System.load(KSCertificateManager.libPath);
        	
        } else {
        	
        	// The name is mapped to the platform file name, libKeySharp_Android_Core.so on
        	// Android, and searched on the library path.
        	System.loadLibrary("KeySharp_Android_Core");    
        	
        }            
    }

    /**
     * Created on the first getInstance call and returned on every later call; the private
     * constructor leaves getInstance as the only way to obtain one.
     */
    private static KSNative inst = null;

    private KSNative() {
    }

    public static KSNative getInstance() {
        if (inst == null)
            inst = new KSNative();
        return inst;
    }

    // getDHPubKey
    public native int getDHPubKey(byte[] pubKey);

    // getDHK
    public native int getDHK(byte[] sharedSecret, byte[] peerPubKey);

    // CMP API
    public native int cmpIssueInit(String reqNum, String authNum, String userPwd, int caName, int keySize);

    public native int cmpIssue1(byte[] out);

    public native int cmpIssue2(byte[] out, byte[] recvMsg, int recvLen);

    public native int cmpIssue3(byte[] out, byte[] recvMsg, int recvLen);

    public native int cmpIssueFinal();

    public native int cmpUpdateInit(String userPwd, byte[] oldCert, int oldCertLen, byte[] oldKey, int oldKeyLen, int caName, int keySize);

    public native int cmpUpdate1(byte[] out);

    public native int cmpUpdate2(byte[] out, byte[] recvMsg, int recvLen);

    public native int cmpUpdate3(byte[] out, byte[] recvMsg, int recvLen);

    public native int cmpUpdateFinal();

    public native int cmpGetUserCert(byte[] newCert);

    public native int cmpGetUserKey(byte[] newKey);

    public native int cmpGetKmCert(byte[] newCert);

    public native int cmpGetKmKey(byte[] newKey);

    public native int cmpGetErrMsg(byte[] errMsg);

    // QR Code 복호화
    public native int qrdecrypt(byte[] Qrpw, byte[] strKey, int size);

    public native int icrpcore(byte[]p, byte[]pw, byte[] salt, byte[]Ret, int enc_flag);

    public native int icrpcore2(byte[]p, byte[]pw, byte[] salt, byte[]Ret, int enc_flag);

    public native int EnvIDNandRandom(byte[] envResData, byte[] idn, int keylen, byte[] nonceMsg, int nonceLen, byte[] Ret, int enc_flag);

    public native int EnvIDNandRandomWhitoutIDN(byte[] envResData, byte[] nonceMsg, int nonceLen, byte[] Ret, int enc_flag);

    public native int afkdf1(byte[] p, byte[] Ret, int enc_flag);

    public native int afkdf2(byte[] p, byte[] Ret, int enc_flag);

    public native int afkdf3(byte[] p, byte[] Ret, int enc_flag);

    /**
     * 인증서에 저장된 알고리즘과 키 정보를 기반으로 인증서 알고리즘 코드를 반환한다. (값이 0보다 작은 경우 에러를 의미함)
     *
     * @param certData DER 부호화된 인증서 정보.
     * @return 인증서 알고리즘 코드.
     */
    public int getCertAlgCode(byte[] certData) {
        // Remains -1102 when the certificate fails to parse, because the KSException is swallowed,
        // or when no branch below matches.
        int alg = -1102;

        try {
            KSX509Util x509 = new KSX509Util(certData);

            // For an RSA-PSS key, the code is chosen from the modulus size instead of the
            // signature algorithm name.
            if (Asn1Util.compareRange(x509.publicKeyAlgorithm, 0, Oids.rsaPssOid, 0, Oids.rsaPssOid.length) == 0) {
                // The public key bytes start with a SEQUENCE, so the modulus INTEGER begins right
                // after that sequence header.
                TlvElement modulus = Asn1Util.parseInteger(x509.publicKeyBytes, Asn1Util.parseSequence(x509.publicKeyBytes, 0).headerLength);

                // A 2048-bit modulus with its top bit set is DER-encoded as 257 content bytes (a
                // leading zero plus 256), so both 256 and 257 give 6. A 3072-bit modulus has 384
                // or 385 content bytes and gives 9.
                if (modulus.contentLength == 256 + 1 || modulus.contentLength == 256)
                    alg = 6;
                else
                    alg = 9;
            } else if (x509.signatureAlgorithm.equals("sha1RSA"))
                alg = 2;
            else if (x509.signatureAlgorithm.equals("sha256RSA"))
                alg = 20;
        } catch (KSException e) {
        }

        return alg;
    }

    /**
     * Unlike getCertAlgCode, this checks only the signature algorithm name and never returns 6 or
     * 9. The koscom signers use it.
     */
    private int getSigAlgCode(byte[] certData) {
        int alg = -1102;

        try {
            KSX509Util x509 = new KSX509Util(certData);

            if (x509.signatureAlgorithm.equals("sha1RSA"))
                alg = 2;
            else if (x509.signatureAlgorithm.equals("sha256RSA"))
                alg = 20;
        } catch (KSException e) {
        }

        return alg;
    }

    /**
     * PKCS#8 형식의 개인키 암호를 해제하고 PKCS#1 형식의 개인키 정보로 변환한다.
     *
     * @param encryptedKey 암호화 되어 있는 PKCS#8 형식의 개인키 정보.
     * @param passwd 암호.
     * @return 변환된 PKCS#1 형식의 개인키 정보.
     */
    public byte[] toPkcs1Key(byte[] encryptedKey, byte[] passwd) {
        KSPkcs8Util pkcs8 = new KSPkcs8Util();
        byte[] pkcs1Key = null;

        try {
            // On a wrong password or malformed key, this returns null after printing the stack
            // trace; the WithCert methods turn that null into -1001.
            pkcs1Key = pkcs8.decryptPrivateKey(encryptedKey, passwd);
        } catch (KSException e) {
            e.printStackTrace();
        }
        return pkcs1Key;
    }

    /**
     * Returns -405 if either file cannot be read. A key that fails to decrypt reaches the WithCert
     * method as null and yields -1001.
     */
    public int koscomBriefSignByName(byte[] signature, byte[] dataToSign, String certName, byte[] password) {

        byte[] signData = null;
        byte[] certData = null;
        byte[] pkcs8Key = null;

        try {

            certData = KSUtil.readFile(KSUtil.makeCertFilePath(certName));
            pkcs8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(certName));

        } catch (IOException e) {
            return -405;
        }

        // toPkcs1Key runs before the call, so the password is applied here and not inside
        // koscomBriefSignWithCert.
        return koscomBriefSignWithCert(signature, dataToSign, certData, toPkcs1Key(pkcs8Key, password));
    }

    public int koscomBriefSignWithCert(byte[] signature, byte[] dataToSign, byte[] certData, byte[] pkcs1Key){

        // -1001 covers every null key, including one produced by a failed decryption in
        // toPkcs1Key.
        if (pkcs1Key == null) {
            return -1001;
        }

        try {
            // If the certificate does not parse, -1102 is still passed on to the native signer as
            // the hash type.
            int algCode = getSigAlgCode(certData);
            // The native call writes into the caller's signature array and returns its length.
            // dataToSign.length sits inside the try, so a null dataToSign ends as -406 rather than
            // escaping as an exception.
            int signLen = KoscomBriefSign(signature, dataToSign, dataToSign.length, pkcs1Key, pkcs1Key.length, algCode);

            if (signLen < 0) {
                // 서명오류
                return -402;
            }

            return signLen;
        } catch (Exception e) {
            return -406;
        }
    }

    public int koscomSignByName(byte[] signature, byte[] dataToSign, String certName, byte[] password) {

        byte[] signData = null;
        byte[] certData = null;
        byte[] pkcs8Key = null;

        try {

            certData = KSUtil.readFile(KSUtil.makeCertFilePath(certName));
            pkcs8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(certName));

        } catch (IOException e) {
            return -405;
        }

        return koscomSignWithCert(signature, dataToSign, certData, toPkcs1Key(pkcs8Key, password));
    }

    public int koscomSignWithCert(byte[] signature, byte[] dataToSign, byte[] certData, byte[] pkcs1Key){

        if (pkcs1Key == null) {
            return -1001;
        }

        try {
            int algCode = getSigAlgCode(certData);
            // Same flow as the brief variant, but the certificate bytes are also passed to the
            // native signer.
            int signLen = KoscomSign(signature, dataToSign, dataToSign.length, certData, certData.length, pkcs1Key, pkcs1Key.length, algCode);

            if (signLen < 0) {
                // 서명오류
                return -402;
            }

            return signLen;
        } catch (Exception e) {
            return -406;
        }
    }

    public int cmsSignByName(byte[] signature, byte[] dataToSign, String certName, byte[] password){

        byte[] signData = null;
        byte[] certData = null;
        byte[] pkcs8Key = null;

        try {

            certData = KSUtil.readFile(KSUtil.makeCertFilePath(certName));
            pkcs8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(certName));

        } catch (IOException e) {
            return -405;
        }

        return cmsSignWithCert(signature, dataToSign, certData, toPkcs1Key(pkcs8Key, password));
    }

    public int cmsSignWithCert(byte[] signature, byte[] dataToSign, byte[] certData, byte[] pkcs1Key){

        if (pkcs1Key == null) {
            return -1001;
        }
        try {
            // Uses getCertAlgCode, so RSA-PSS certificates arrive here as code 6 or 9.
            int algCode = getCertAlgCode(certData);
            int signLen = CmsSign(signature, dataToSign, dataToSign.length, certData, certData.length, pkcs1Key, pkcs1Key.length, algCode);

            if (signLen < 0) {
                // 서명오류
                return -402;
            }

            return signLen;
        } catch (Exception e) {
            return -406;
        }
    }

    public int gpkiSignByName(byte[] signature, byte[] dataToSign, String certName, byte[] password){

        byte[] signData = null;
        byte[] certData = null;
        byte[] pkcs8Key = null;
        try {
            certData = KSUtil.readFile(KSUtil.makeCertFilePath(certName));
            pkcs8Key = KSUtil.readFile(KSUtil.makeKeyFilePath(certName));
        } catch (IOException e) {
            return -405;
        }

        return gpkiSignWithCert(signature, dataToSign, certData, toPkcs1Key(pkcs8Key, password));
    }

    public int gpkiSignWithCert(byte[] signature, byte[] dataToSign, byte[] certData, byte[] pkcs1Key){

        if (pkcs1Key == null) {
            return -1001;
        }
        byte[] signData = null;
        int ret;
        // Can stay outside the try, because getCertAlgCode catches KSException itself.
        int algCode = getCertAlgCode(certData);

        try {
            // Only the RSA-PSS codes 6 and 9 go to GpkiBriefSign with the certificate. Every other
            // value, including 2, 20 and -1102, goes to BriefSign without it.
            switch (algCode) {
                case 6:
                case 9:
                    ret = GpkiBriefSign(signature, dataToSign, dataToSign.length, certData, certData.length, pkcs1Key, pkcs1Key.length, algCode);
                    break;
                default:
                    ret = BriefSign(signature, dataToSign, dataToSign.length, pkcs1Key, pkcs1Key.length, algCode);
            }
            // This method reports a native signing failure as -1101, where the other signers use
            // -402.
            if (ret < 0) {
                // 서명오류
                return -1101;
            }
            return ret;

        } catch ( Exception e) {
            return -406;
        }
    }

    public native int SHA256(byte[] hash, byte[] data, int dataLen);

    public native int KoscomBriefSign(byte[] signature, byte[] dataToSign, int dataLen, byte[] pkcs1Key, int pkcs1Key_length, int hashType);

    public native int KoscomSign(byte[] signature, byte[] dataToSign, int dataLen, byte[] certData, int certLength, byte[] pkcs1Key, int pkcs1Key_length, int hashType);

    public native int BriefSign(byte[] signature, byte[] dataToSign, int dataLen, byte[] pkcs1Key, int pkcs1Key_length, int hashType);

    public native int GpkiBriefSign(byte[] signature, byte[] dataToSign, int dataLen, byte[] certData, int certLength, byte[] pkcs1Key, int pkcs1Key_length, int algCode);

    public native int CmsSign(byte[] signature, byte[] dataToSign, int dataLen, byte[] certData, int certLength, byte[] pkcs1Key, int pkcs1Key_length, int algCode);

}
