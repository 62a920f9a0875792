/*
 * Signs messages with a stored certificate and private key and extracts public keys from
 * certificates. The int-returning overloads pass a user id, message and password to the native
 * singleton's by-name sign calls and return that call's status unchanged. The KSCertificate
 * overloads call KSSign with the certificate path, turn a negative result into a KSException and
 * trim the output buffer to the signature length. The TransKey variants first decrypt an encrypted
 * password with a KeypadCipher built from seed and loaded with rand, and return -501 instead of
 * signing when decryption yields null.
 */
package com.selvetra.ks;

import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSNative;
import com.selvetra.bignum.KSX509Util;

import com.keypad.cipher.KeypadCipher;
import java.io.IOException;

/**
 * 인증서를 이용한 서명 API 클래스.
 */

public class KSKoscom {
	
	/**
	 * The certificate path is derived from the given name; a read failure prints the stack trace
	 * and returns null, while a parse failure from KSX509Util propagates as KSException.
	 */
	public static byte[] getPubKey(String fileName1) throws KSException {		
		byte[] certBuff = null;
		KSX509Util cert = null;
		try {
			certBuff = KSUtil.readFile(KSUtil.makeCertFilePath(fileName1));
		} catch (IOException e){
			e.printStackTrace();
			return null;
		}		
		cert = new KSX509Util(certBuff);		
		return cert.getPublicKeyBytes();
	}
	
	/**
	 * Unlike the file-name overload, a parse failure here returns null instead of throwing.
	 */
	public static byte[] getPubKey(byte[] cert) {
		KSX509Util ksCert = null;
		try {
			ksCert = new KSX509Util(cert);
		} catch (KSException e) {
			return null;
		}
		return ksCert.getPublicKeyBytes();
	}
	
	public static int koscomSign(byte[] out, byte[] data, String uid, String pwd) {
		KSNative ksn = KSNative.getInstance();
		// The password is encoded with the platform default charset, and a null pwd throws
		// NullPointerException before the native call.
		return ksn.koscomSignByName(out, data, uid, pwd.getBytes());
	}
	
	public static byte[] koscomSign(KSCertificate cert, String msg, String pwd) throws KSException {
		byte[] retSign = null;
		
		byte[] message = msg.getBytes();		 
		// The buffer holds the encoded message length plus 4096 bytes, so a 100-byte message gets 4196.
		// Only the first result bytes are copied into the returned array.
		byte[] outSign = new byte[message.length + 4096];
		
		// A non-negative result is the number of signature bytes written to outSign.
		int result = KSSign.koscomCMSSign(outSign, message, cert.getPath(), pwd);
		if(result < 0){
			// -401: 비밀번호 오류
			if(result == -401)
				throw new KSException(-401);
			
			throw new KSException(result);
		}
		// If result is 1500, a 1500-byte array receives outSign[0..1499].
		retSign = new byte[result];
		System.arraycopy(outSign, 0, retSign, 0, result);		
		
		return retSign;
	}
	
	public static int koscomBriefSign(byte[] out, byte[] data, String uid, String pwd) {
		KSNative ksn = KSNative.getInstance();				
		// The int overload goes through the native by-name path, while the KSCertificate overload
		// below goes through KSSign with the certificate path.
		return ksn.koscomBriefSignByName(out, data, uid, pwd.getBytes());
	}
	
	public static byte[] koscomBriefSign(KSCertificate cert, String msg, String pwd) throws KSException {
		byte[] retSign = null;
		
		byte[] message = msg.getBytes();		 
		byte[] outSign = new byte[message.length + 4096];
		
		int result = KSSign.koscomBriefSign(outSign, message, cert.getPath(), pwd);
		if(result < 0){
			if(result == -401)
				throw new KSException(-401);
			
			throw new KSException(result);
		}
		retSign = new byte[result];
		System.arraycopy(outSign, 0, retSign, 0, result);		
		
		return retSign;
	}
	
	public static int cmsSign(byte[] out, byte[] data, String uid, String pwd) {
		KSNative ksn = KSNative.getInstance();
		return ksn.cmsSignByName(out, data, uid, pwd.getBytes());
	}
	
	public static byte[] cmsSign(KSCertificate cert, String msg, String pwd) throws KSException {
		byte[] retSign = null;
		
		byte[] message = msg.getBytes();		 
		byte[] outSign = new byte[message.length + 4096];
		
		int result = KSSign.CMSSign(outSign, message, cert.getPath(), pwd);
		if(result < 0){
			if(result == -401)
				throw new KSException(-401);
			
			throw new KSException(result);
		}
		retSign = new byte[result];
		System.arraycopy(outSign, 0, retSign, 0, result);		
		
		return retSign;
	}
	
	public static int briefSign(byte[] out, byte[] data, String uid, String pwd) {
		KSNative ksn = KSNative.getInstance();
		// This int overload signs through the GPKI by-name native call, unlike the KSCertificate
		// overload, which calls KSSign.briefSign.
		return ksn.gpkiSignByName(out, data, uid, pwd.getBytes());
	}
	
	public static byte[] briefSign(KSCertificate cert, String msg, String pwd) throws KSException {
		byte[] retSign = null;
		
		byte[] message = msg.getBytes();		 
		byte[] outSign = new byte[message.length + 4096];
		
		int result = KSSign.briefSign(outSign, message, cert.getPath(), pwd);
		if(result < 0){
			if(result == -401)
				throw new KSException(-401);
			
			throw new KSException(result);
		}
		retSign = new byte[result];
		System.arraycopy(outSign, 0, retSign, 0, result);		
		
		return retSign;
	}
	
	public static int koscomBriefSignTransKey(byte[] out, byte[] data, String uid, String transStr, byte[] rand, String seed) {
		// The decrypted string is used as the password in place of a clear-text pwd argument.
		String decryptedKey = decryptTransKey(transStr, rand, seed);
		if(decryptedKey != null) {
			KSNative ksn = KSNative.getInstance();
			return ksn.koscomBriefSignByName(out, data, uid, decryptedKey.getBytes());
		} else		
			return -501; // 비밀번호 복호화 실패
	}
	
	public static int koscomSignTransKey(byte[] out, byte[] data, String uid, String transStr, byte[] rand, String seed) {
		String decryptedKey = decryptTransKey(transStr, rand, seed);
		if(decryptedKey != null) {
			KSNative ksn = KSNative.getInstance();
			return ksn.koscomSignByName(out, data, uid, decryptedKey.getBytes());
		} else		
			return -501; // 비밀번호 복호화 실패
	}
	
	public static int koscomCMSSignTransKey(byte[] out, byte[] data, String uid, String transStr, byte[] rand, String seed) {
		String decryptedKey = decryptTransKey(transStr, rand, seed);
		if(decryptedKey != null) {
			KSNative ksn = KSNative.getInstance();
			return ksn.cmsSignByName(out, data, uid, decryptedKey.getBytes());
		} else
			return -501; // 비밀번호 복호화 실패
	}
	
	/**
	 * Performs the same decryption as the TransKey sign methods and returns the plaintext, or null
	 * in the case they report as -501.
	 */
	public static String checkTransKey(String transStr, byte[] rand, String seed) {
		KeypadCipher tc = new KeypadCipher(seed);
		tc.loadPack(rand);
		return tc.decrypt(transStr);
	}
	
	/**
	 * A new cipher is built on every call, and rand must be loaded before decrypt.
	 */
	private static String decryptTransKey(String encTransKey, byte[] rand, String seed) {
		KeypadCipher tc = new KeypadCipher(seed);
		tc.loadPack(rand);
		return tc.decrypt(encTransKey);
	}
}
