/*
 * Binds Java to the native signing core and wraps its sign functions in file- and key-based
 * helpers. The static initializer loads the native library once, from KSCertificateManager.libPath
 * or the bundled library, and getInstance hands out one lazily created object. Each *FromFiles
 * method reads the certificate and encrypted key files for a user id, decrypts the PKCS#8 key with
 * the password, and passes both to the matching *WithKey method. That method chooses a sign type
 * from the certificate and calls the native sign function. Failures come back as codes: -405 for a
 * file read error, -1001 for a key that failed to decrypt, -402 or -1101 for a negative native
 * result and -406 for an exception. A certificate that cannot be typed yields -1102.
 */
package com.selvetra.ks;

import com.selvetra.bignum.Asn1Util;
import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSX509Util;
import com.selvetra.bignum.Oids;
import com.selvetra.bignum.TlvElement;

import java.io.IOException;

public class KSNative {
	   
	/**
	 * The wrappers in this class treat a non-negative int from the native sign functions as the
	 * result length, and a negative one as failure.
	 */
	public native int getDHPubKey(byte[] pubKey);
	public native int getDHK(byte[] serverPubKey, byte[] K);
	
	public native int cmpIssueInit(String uid, String encKm, String signKm, int keySize, int hashType);
	public native int cmpIssue1(byte[] data);
	public native int cmpIssue2(byte[] data, byte[] regNum, int signType);
	public native int cmpIssue3(byte[] data, byte[] regNum, int signType);
	public native int cmpIssueFinal();
	
	public native int cmpUpdateInit(String uid, byte[] signCert, int signKeySize, byte[] encCert, int encKeySize, int signType, int hashType);
	public native int cmpUpdate1(byte[] data);
	public native int cmpUpdate2(byte[] data, byte[] regNum, int signType);
	public native int cmpUpdate3(byte[] data, byte[] regNum, int signType);
	public native int cmpUpdateFinal();
	
	public native int cmpGetUserCert(byte[] data);
	public native int cmpGetUserKey(byte[] data);
	public native int cmpGetKmCert(byte[] data);
	public native int cmpGetKmKey(byte[] data);
	public native int cmpGetErrMsg(byte[] data);
	
	public native int qrdecrypt(byte[] data, byte[] out, int type);	
	
	public native int icrpcore(byte[] cert, byte[] key, byte[] passwd, byte[] envelop, int type);
	public native int icrpcore2(byte[] licInfoRetBuf, byte[] IDNDev, byte[] IDNSvr, byte[] IDNKey, int type);
	public native int EnvIDNandRandom(byte[] out, byte[] tRand, int randLen, byte[] iEnvID, int iEnvLen, byte[] IDNKey, int IDNKeyLen);
	public native int EnvIDNandRandomWhitoutIDN(byte[] out, byte[] svrRnd, int svrRndLen, byte[] iEnvID, int iEnvIDLen);
	public native int afkdf1(byte[] in, byte[] out, int keySize1);
	public native int afkdf2(byte[] in, byte[] out, int keySize1);
	public native int afkdf3(byte[] in, byte[] out, int keySize1);
	public native int SHA256(byte[] out, byte[] in, int length);
	
	/**
	 * Only the key is passed here, whereas KoscomSign, CmsSign and GpkiBriefSign also take the
	 * certificate bytes.
	 */
	public native int KoscomBriefSign(byte[] out, byte[] message, int msgLen,
			byte[] key, int keyLen, int version);	
	
	public native int KoscomSign(byte[] out, byte[] message, int msgLen,
			byte[] cert, int certLen, byte[] key, int keyLen, int version);
	
	public native int BriefSign(byte[] out, byte[] message, int msgLen,
			byte[] key, int keyLen, int version);
	
	public native int CmsSign(byte[] out, byte[] message, int msgLen,
			byte[] cert, int certLen, byte[] key, int keyLen, int version);
	
	public native int GpkiBriefSign(byte[] out, byte[] message, int msgLen,
			byte[] cert, int certLen, byte[] key, int keyLen, int version);
	
	private static KSNative instance = null;	
	
	// 지정된 경로가 있으면 그 경로의 라이브러리를, 없으면 기본 라이브러리를 로드한다.
	static {
        // This runs once, when the class is first initialized, so KSCertificateManager.libPath
        // must be set before KSNative is first used. A null or empty path falls back to the
        // bundled library.
        if (KSCertificateManager.libPath != null && !KSCertificateManager.libPath.equals("")) {
            System.load(KSCertificateManager.libPath);
        } else {
            System.loadLibrary("KeySharp_Android_Core");
        }
    }

	private KSNative() {
		
	}
	
	/**
	 * The object is created on the first call and reused afterwards, and the class has no other
	 * constructor path.
	 */
	public static KSNative getInstance() {
		if(instance == null) {
			instance = new KSNative();
		}
		return instance;
	}	
	
	// 인증서의 공개키/서명 알고리즘에 따라 서명 타입을 결정한다. (GPKI: 6, 9 / sha1RSA: 2 / sha256RSA: 20)
	public int getSignType(byte[] certData) {		
		// -1102 stays when the certificate parses but its algorithm matches none of the cases, so
		// callers get the same code as for an unparseable certificate.
		int signType = -1102;
		try {
			KSX509Util ksCert = new KSX509Util(certData);
			// Compares the public-key algorithm OID bytes with the RSA-PSS OID over the full OID
			// length, and 0 means they are equal.
			if (Asn1Util.compareRange(ksCert.publicKeyAlgorithm, 0, Oids.rsaPssOid, 0, Oids.rsaPssOid.length) == 0) {
				// For GPKI (RSA-PSS) keys the modulus INTEGER is read from the public key. A length
				// of 256 or 257 bytes selects 6, and any other length selects 9.
				TlvElement element = Asn1Util.parseInteger(ksCert.getPublicKeyBytes(), Asn1Util.parseSequence(ksCert.getPublicKeyBytes(), 0).headerLength);
				// A 2048-bit modulus is 256 content bytes, or 257 when DER adds a leading zero
				// byte to keep the INTEGER positive.
				if(element.contentLength == 257 || element.contentLength == 256) signType = 6;
				else signType = 9;				
			} else {
				if (ksCert.getSignatureAlgorithm().equals("sha1RSA")) {
					signType = 2;
				} else if (ksCert.getSignatureAlgorithm().equals("sha256RSA")) {
					signType = 20;
				}	
			}
						
			return signType;
		} catch (KSException e) {
			return -1102;
		}
	}
	
	/**
	 * Only the signature algorithm name is checked, so this method never returns 6 or 9 even for
	 * RSA-PSS keys.
	 */
	private int getBriefSignType(byte[] certData) {		
		int signType = -1102;
		try {
			KSX509Util ksCert = new KSX509Util(certData);
				if (ksCert.getSignatureAlgorithm().equals("sha1RSA")) {
					signType = 2;
				} else if (ksCert.getSignatureAlgorithm().equals("sha256RSA")) {
					signType = 20;
				}	

			return signType;
		} catch (KSException e) {
			return -1102;
		}
	}
	
	/**
	 * A KSException is printed and turned into a null return, which every *WithKey method reports
	 * as -1001.
	 */
	public byte[] convertPkcs8Key(byte[] encKey, byte[] pwd) {

		KSPkcs8Util ksPkcs8 = new KSPkcs8Util();

		byte[] retKey = null;
		try {
			retKey = ksPkcs8.decryptPrivateKeyBytes(encKey, pwd);
		} catch (KSException e) {
			e.printStackTrace();
		}

		return retKey;
	}

	public int briefSignFromFiles(byte[] out, byte[] data, String uid, byte[] pwd) {
		byte[] encKeyBuf;
		byte[] certBuf = null;
		try {
			// Both files must be read before decryption starts, and a failure on either returns
			// -405.
			certBuf = KSUtil.readFile(KSUtil.makeCertFilePath(uid));
			encKeyBuf = KSUtil.readFile(KSUtil.makeKeyFilePath(uid));
		} catch (IOException e) {
			return -405;
		}

		byte[] keyBuf = convertPkcs8Key(encKeyBuf, pwd);

		return briefSignWithKey(out, data, certBuf, keyBuf);
	}	

	public int briefSignWithKey(byte[] out, byte[] data, byte[] certBuf, byte[] keyBuf) {
		int r = 0;


		if(keyBuf == null)
			return -1001;

		try {
			// The chosen sign type is passed as the native version argument, and -1102 is passed
			// through unchanged when the certificate cannot be typed.
			r = KoscomBriefSign(out, data, data.length, keyBuf, keyBuf.length, getBriefSignType(certBuf));

			if(r >= 0) return r;
			else return -402;
		} catch (Exception e) {
			
			// Any exception, such as a NullPointerException from null data, is reported as -406.
			return -406;
		}
	}

	public int signFromFiles(byte[] out, byte[] data, String uid, byte[] pwd) {
		byte[] encKeyBuf;
		byte[] certBuf = null;
		try {
			certBuf = KSUtil.readFile(KSUtil.makeCertFilePath(uid));
			encKeyBuf = KSUtil.readFile(KSUtil.makeKeyFilePath(uid));
		} catch (IOException e) {
			return -405;
		}

		byte[] keyBuf = convertPkcs8Key(encKeyBuf, pwd);

		return signWithKey(out, data, certBuf, keyBuf);
	}	

	public int signWithKey(byte[] out, byte[] data, byte[] certBuf, byte[] keyBuf) {
		int r = 0;


		if(keyBuf == null)
			return -1001;

		try {
			// Like the brief variant, this uses getBriefSignType, and it also hands the
			// certificate bytes to the native call.
			r = KoscomSign(out, data, data.length, certBuf, certBuf.length, keyBuf, keyBuf.length, getBriefSignType(certBuf));

			if(r >= 0) return r;
			else return -402;
		} catch (Exception e) {

			return -406;
		}
	}
	
	public int cmsSignFromFiles(byte[] out, byte[] data, String uid, byte[] pwd) {
		byte[] encKeyBuf;
		byte[] certBuf = null;
		try {
			certBuf = KSUtil.readFile(KSUtil.makeCertFilePath(uid));
			encKeyBuf = KSUtil.readFile(KSUtil.makeKeyFilePath(uid));
		} catch (IOException e) {
			return -405;
		}

		byte[] keyBuf = convertPkcs8Key(encKeyBuf, pwd);

		return cmsSignWithKey(out, data, certBuf, keyBuf);
	}	

	public int cmsSignWithKey(byte[] out, byte[] data, byte[] certBuf, byte[] keyBuf) {
		int r = 0;


		if(keyBuf == null)
			return -1001;

		try {
			// This uses getSignType, so RSA-PSS certificates reach CmsSign with type 6 or 9.
			r = CmsSign(out, data, data.length, certBuf, certBuf.length, keyBuf, keyBuf.length, getSignType(certBuf));

			if(r >= 0) return r;
			else return -402;
		} catch (Exception e) {

			return -406;
		}
	}

	public int briefSignAutoFromFiles(byte[] out, byte[] data, String uid, byte[] pwd) {
		byte[] encKeyBuf;
		byte[] certBuf = null;
		try {
			certBuf = KSUtil.readFile(KSUtil.makeCertFilePath(uid));
			encKeyBuf = KSUtil.readFile(KSUtil.makeKeyFilePath(uid));
		} catch (IOException e) {
			return -405;
		}

		byte[] keyBuf = convertPkcs8Key(encKeyBuf, pwd);

		return briefSignAutoWithKey(out, data, certBuf, keyBuf);
	}
	
	public int briefSignAutoWithKey(byte[] out, byte[] data, byte[] certBuf, byte[] keyBuf) {
		int r = 0;
		int signType = 0;
		
		if(keyBuf == null)
			return -1001;
		
		// The type is computed before the try block; getSignType catches its own KSException and
		// returns -1102 in that case.
		signType = getSignType(certBuf);
		
		try {
			switch(signType) {
				// GPKI 인증서
				case 6:
				case 9:
					// Types 6 and 9 need the certificate as well as the key, so they take the GPKI
					// native path.
					r = GpkiBriefSign(out, data, data.length, certBuf, certBuf.length, keyBuf, keyBuf.length, signType);
					break;				
				default:
					// Types 2 and 20, and -1102, go to BriefSign with the key alone.
					r = BriefSign(out, data, data.length, keyBuf, keyBuf.length, signType);
					break;
			}
			 
			if(r >= 0) return r;
			else  return -1101;
		} catch (Exception e) {			
			return -406;
		}
	}
}
