/*
 * Wraps the native signing routines of the KSNative singleton in four families of methods: CMS,
 * brief, koscom CMS and koscom brief. Each family has int-returning methods that pass an output
 * buffer, the data and either a certificate path with a password or raw public and private key
 * bytes through to native code. The KSCertificate-taking methods then size that buffer, sign
 * through the path-based wrapper using cert.getCertPath(), turn a negative result into a
 * KSException and copy out the bytes written. xwVid follows the same buffer-and-trim pattern for
 * the envelope routines, using a random value fetched through KSCertificateManager.
 */
package com.selvetra.ks;

import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSNative;

public class KSSign {
	/**
	 * The password is turned into bytes with the platform default charset. The native result is
	 * either negative, meaning an error code, or the number of bytes written into rand, which is
	 * how the wrappers below read it.
	 */
	public static int CMSSign(byte[] rand, byte[] data, String filepath, String keypass) {
		return KSNative.getInstance().cmsSignByName(rand, data, filepath, keypass.getBytes());
	}
	
	public static int CMSSignBytes(byte[] rand, byte[] data, String filepath, byte[] keypass) {
		return KSNative.getInstance().cmsSignByName(rand, data, filepath, keypass);
	}
	
	/**
	 * This overload signs with raw certificate and private key bytes instead of a file path and
	 * password.
	 */
	public static int CMSSign(byte[] rand, byte[] data, byte[] pubkey, byte[] prikey) {
		return KSNative.getInstance().cmsSignWithCert(rand, data, pubkey, prikey);
	}
	
	public static byte[] cmsSign(KSCertificate cert, String data, String keypass) throws KSException {
		return cmsSign(cert, data.getBytes(), keypass);
	}
	
	public static byte[] cmsSign(KSCertificate cert, byte[] data, String keypass) throws KSException {
		byte[] rand = null;
		
		// The output buffer is the input length plus 4096 bytes, so 100 bytes of data gives a
		// 4196-byte buffer for the native call to fill.
		rand = new byte[data.length + 1024*4];
		
		int returnValue = 0;
		
		returnValue = KSSign.CMSSign(rand, data, cert.getCertPath(), keypass);
		// A negative result is an error code and goes into the KSException unchanged.
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		// The result is trimmed to the reported length: a return of 1500 copies the first 1500
		// bytes of the 4196-byte buffer.
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	public static byte[] cmsByteSign(KSCertificate cert, byte[] data, byte[] keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = KSSign.CMSSignBytes(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			// Both branches throw with the same code, so -401 is passed through exactly like any
			// other negative result.
			if (returnValue == -401)
				throw new KSException(-401);
			else
				throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
    
	/**
	 * The brief family calls the gpki-named native entry points, with the same buffer and return
	 * conventions as the CMS methods.
	 */
	public static int briefSign(byte[] rand, byte[] data, String filepath, String keypass) {
		return KSNative.getInstance().gpkiSignByName(rand, data, filepath, keypass.getBytes());
	}
	
	public static int briefSignBytes(byte[] rand, byte[] data, String filepath, byte[] keypass) {
		return KSNative.getInstance().gpkiSignByName(rand, data, filepath, keypass);
	}
	
	public static int briefSign(byte[] rand, byte[] data, byte[] pubkey, byte[] prikey) {
		return KSNative.getInstance().gpkiSignWithCert(rand, data, pubkey, prikey);
	}
	
	public static byte[] briefSign(KSCertificate cert, String data, String keypass) throws KSException {
		return briefSign(cert, data.getBytes(), keypass);
	}
	
	public static byte[] briefSign(KSCertificate cert, byte[] data, String keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = briefSign(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	public static byte[] briefByteSign(KSCertificate cert, byte[] data, byte[] keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = KSSign.briefSignBytes(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	public static int koscomCMSSign(byte[] rand, byte[] data, String filepath, String keypass) {
		return KSNative.getInstance().koscomSignByName(rand, data, filepath, keypass.getBytes());
	}
	
	public static int koscomCMSSignBytes(byte[] rand, byte[] data, String filepath, byte[] keypass) {
		return KSNative.getInstance().koscomSignByName(rand, data, filepath, keypass);
	}
	
	public static int koscomCMSSign(byte[] rand, byte[] data, byte[] pubkey, byte[] prikey) {
		return KSNative.getInstance().koscomSignWithCert(rand, data, pubkey, prikey);
	}
	
	public static byte[] koscomSign(KSCertificate cert, String data, String keypass) throws KSException {
		return koscomSign(cert, data.getBytes(), keypass);
	}
	
	public static byte[] koscomSign(KSCertificate cert, byte[] data, String keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = koscomCMSSign(rand, data, cert.getCertPath(), keypass);
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	public static byte[] koscomByteSign(KSCertificate cert, byte[] data, byte[] keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = KSSign.koscomCMSSignBytes(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	
	
	/**
	 * Unlike the other families, this String overload converts the password and delegates to the
	 * Bytes overload rather than calling native code itself; the result is the same.
	 */
	public static int koscomBriefSign(byte[] rand, byte[] data, String filepath, String keypass) {
		return KSSign.koscomBriefSignBytes(rand, data, filepath, keypass.getBytes());
	}
	
	public static int koscomBriefSignBytes(byte[] rand, byte[] data, String filepath, byte[] keypass) {
		return KSNative.getInstance().koscomBriefSignByName(rand, data, filepath, keypass);
	}
	
	public static int koscomBriefSign(byte[] rand, byte[] data, byte[] pubkey, byte[] prikey) {
		return KSNative.getInstance().koscomBriefSignWithCert(rand, data, pubkey, prikey);
	}
	
	public static byte[] koscomBriefSign(KSCertificate cert, String data, String keypass) throws KSException {
		return koscomBriefSign(cert, data.getBytes(), keypass);
	}
	
	public static byte[] koscomBriefSign(KSCertificate cert, byte[] data, String keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = koscomBriefSign(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	public static byte[] koscomByteBriefSign(KSCertificate cert, byte[] data, byte[] keypass) throws KSException {
		byte[] rand = null;
		
		rand = new byte[data.length + 1024*4];
		
		int returnValue = KSSign.koscomBriefSignBytes(rand, data, cert.getCertPath(), keypass);
		
		if (returnValue < 0) {
			throw new KSException(returnValue);
		}
		
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
	
	/**
	 * Every array is passed together with an explicit length argument for the native call.
	 */
	public static int envIDNandRandom(byte[] outep, byte[] idn, int idnlen, byte[] random, int randomlen, byte[] inputep, int inputeplen) {
		return KSNative.getInstance().EnvIDNandRandom(outep, idn, idnlen, random, randomlen, inputep, inputeplen);
	}
	
	public static int envIDNandRandomWhitoutIDN(byte[] outep, byte[] random, int randomlen, byte[] inputep, int inputeplen) {
		return KSNative.getInstance().EnvIDNandRandomWhitoutIDN(outep, random, randomlen, inputep, inputeplen);
	}
	
	public static byte[] xwVid(KSCertificate signCert, String keyfn, String idn, byte[] ep) throws KSException {
		// A null certificate and a null key name are both rejected with the same code, before any
		// native work is done.
		if (signCert == null) {
			throw new KSException(-602);
		}
		
		if (keyfn == null) {
			throw new KSException(-602);
		}
		
		// The random value comes from the certificate and key name; a null here is reported with
		// the named constant.
		byte[] random = KSCertificateManager.getRandom(signCert, keyfn);
		if (random == null) {
			throw new KSException(KSException.KS_ERR_SIGN_FAIL_TO_GET_RANDOM);
		}
		
		int returnValue = 0;
		
		byte[] rand = null;
		
		// This output buffer has a fixed size of 10000 bytes, whatever the length of ep.
		rand = new byte[10000];
		
		// A null or empty idn selects the variant without IDN. Otherwise the idn bytes, in the
		// default charset, and their length are passed.
		if (idn == null || idn.equals("")) {
			returnValue = KSSign.envIDNandRandomWhitoutIDN(rand, random, random.length, ep, ep.length);
		}
		else {
			returnValue = KSSign.envIDNandRandom(rand, idn.getBytes(), idn.getBytes().length, random, random.length, ep, ep.length);
		}
		
		if (returnValue < 0) {
			// Here the error code is passed as its decimal string, so -5 becomes "-5", rather than
			// through the int constructor used by the other methods.
			throw new KSException(Integer.toString(returnValue));
		}
		
		// The envelope is trimmed to the reported length, in the same way as the signatures.
		byte[] tmpSign = new byte[returnValue];
		System.arraycopy(rand, 0, tmpSign, 0, returnValue);
		
		return tmpSign;
	}
}
