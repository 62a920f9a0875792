/*
 * Static helpers for writing and reading files, SEED-CBC encryption through KSSeed with or without
 * padding, and small conversions between bytes, ints and chars. They also map between certificate
 * and key file paths and check a password policy. encryptSeed and decryptSeed form a pair: the
 * first appends between 1 and 16 pad bytes, each holding the pad count, and the second strips as
 * many bytes as the final byte says. The path helpers remove a known file name to get the
 * directory, then build the other file's path from it.
 */
package com.selvetra.ks;

import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSSeed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class KSUtil {

	/**
	 * 지정된 파일에 데이타를 기록합니다.
	 */
	public static void saveFile(String path, byte[] data) throws IOException {	
		// Append mode is fixed to true, so existing contents are kept and data is added at the
		// end. saveFileAppend lets the caller choose.
		FileOutputStream outputstream = new FileOutputStream(path, true);
		outputstream.write(data);
		if (outputstream != null)
			outputstream.close();
	}

	/**
	 * With bappend false, an existing file is truncated before the write.
	 */
	public static void saveFileAppend(String path, byte[] data, boolean bappend) throws IOException {	
		FileOutputStream outputstream = new FileOutputStream(path, bappend);
		outputstream.write(data);
		if (outputstream != null)
			outputstream.close();
	}
	
	/**
	 * 지정된 파일의 데이타를 반환합니다.
	 */
	public static byte[] readFile(String path) throws IOException {
		if (path == null) throw new FileNotFoundException("no file path");
		File chkFile = new File(path);
		// The buffer length is the file size at this moment. A missing file gives length 0 here,
		// and the stream constructor then throws FileNotFoundException, as a null path does above.
		byte[] bytelist = new byte[(int)chkFile.length()];
        
        FileInputStream fr = new FileInputStream(path);
        
        fr.read(bytelist);
        
        if (fr != null) fr.close();
        return bytelist;
	}
	
	/**
	 * Seed 알고리즘을 사용하여 암호화 합니다.
	 */
	public static byte[] encryptSeed(byte[] in, byte[] iv, byte[] key) {
		byte[] result = null;
		int inlen = in.length;        
		// The pad count is always between 1 and 16, and a full block still gets 16. For example,
		// 20 bytes gives 20 % 16 = 4, so 12 bytes of value 12 are added for 32 bytes in all; empty
		// input gets 16.
		int padLen = 16 - (inlen % 16);

		byte[] input = new byte[in.length + padLen];
		System.arraycopy(in, 0, input, 0, inlen);
		for (int i = 0; i < padLen; i++) {
			input[inlen + i] = (byte)padLen;
		}
		
		try {
			// A KSException is printed and result stays null, so a null return means encryption
			// failed.
			result = new KSSeed().CBCEncrypt(input, iv, key);
		} catch (KSException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Seed 알고리즘을 사용하여 복호화 합니다.
	 */
	public static byte[] decryptSeed(byte[] in, byte[] iv, byte[] key) {
		byte[] result = null;
		
		try {
			byte[] decArray = new KSSeed().CBCDecrypt(in, iv, key);
			
			// Remove the padding when decrypted
			int newInputLen = decArray.length - decArray[decArray.length -1];
			// A pad value outside 1 to 16 prints a message and returns null.
			if (decArray[decArray.length-1] < 1 || decArray[decArray.length-1] > 16) {
				System.out.println("invalid padding");
				return null;
			}

			result = new byte[newInputLen];
			System.arraycopy(decArray, 0, result, 0, newInputLen);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
		
	/**
	 * Seed 알고리즘을 사용하여 암호화 합니다. 패딩을 자동으로 붙이지 않습니다.
	 */
	public static byte[] encryptSeedNoPadding(byte[] in, byte[] iv, byte[] key) {
		byte[] result = null;
		int inlen = in.length;        

		// The input length must be a multiple of 16. Otherwise a message is printed and null is
		// returned without calling KSSeed.
		if (inlen % 16 != 0 ) {
			System.out.println("invalid block size!!!!");
		} else {
			try {
				result = new KSSeed().CBCEncrypt(in, iv, key);
			} catch (KSException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Seed 알고리즘을 사용하여 복호화 합니다. 디패딩을 자동으로 처리하지 않습니다.
	 */
	public static byte[] decryptSeedNoPadding(byte[] in, byte[] iv, byte[] key) {
		byte[] result = null;
		
		try {
			// No pad bytes are removed; the caller gets every decrypted byte.
			result = new KSSeed().CBCDecrypt(in, iv, key);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Produces big-endian bytes: 0x01020304 gives {1,2,3,4}, and -1 gives four 0xFF bytes.
	 */
	public static byte[] intToBytes(int value) { 
		byte[] bArray = new byte[4];
		int temp = 0;
		int count = 0;
		temp = value >>> 24;
		bArray[count++] = (byte) (temp & 0xff);
		
		temp = value >>> 16;
		bArray[count++] = (byte) (temp & 0xff);
		
		temp = value >>> 8;
		bArray[count++] = (byte) (temp & 0xff);
		
		temp = value;
		bArray[count++] = (byte) (temp & 0xff);
		
		return bArray;
	}
	
	
	/**
	 * Returns char 0 when dgt is outside [0, radix) or radix is outside Character's bounds. Digits
	 * above 9 become lowercase letters, so 11 in radix 16 gives 'b'.
	 */
	public static char digitChar(int dgt, int radix) {
		char ch = 0;
		
		if (dgt < radix && dgt >= 0) {
			if (radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX) {
				if (dgt < 10) {
					ch = (char) ('0' + dgt);
				} 
				else {
					ch = (char) ('a' + dgt - 10);
				}
			}
		}
		
		return ch;
	}
	
	/**
	 * Returns false on a length mismatch; a null array throws NullPointerException when its length
	 * is read.
	 */
	public static boolean bytesEqual(byte[] v1, byte[] v2) {
		int len = v1.length;
		if (len != v2.length) {
			return false;
		}
		
		for (int i = 0; i < len; i++) {
			if (v1[i] != v2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 프로그램 버전 정보를 반환합니다.
	 */
	public static String getVersion() {
		return "Ver 1.5.1";
	}
	
	public static String makeCertFilePath(String certPath) {
		String tempPath = "";
		
		// Only the first matching name is checked, and replace removes every occurrence of it from
		// the path.
		if (certPath.contains("/signCert.der")) {
			tempPath = certPath.replace("/signCert.der", "");
		}
		else if (certPath.contains("/signPri.key")) {
			tempPath = certPath.replace("/signPri.key", "");
		}
		else {
			tempPath = certPath;
		}
		
		File tmpFile = new File(tempPath+"/signCert.der");
		// An NPKI path gets a result only if signCert.der exists in the directory. For example,
		// .../NPKI/x/signPri.key becomes .../NPKI/x/signCert.der. A GPKI path is not checked for
		// existence and has _sig.key swapped for _sig.cer; any other path gives null.
		if (tmpFile.exists() && tempPath.indexOf("NPKI") > -1) {
			certPath = tempPath+"/signCert.der";
		}
		else if (tempPath.indexOf("GPKI") > -1) { // GPKI
			if (tempPath.contains("_sig.key")) {
				certPath = tempPath.replace("_sig.key", "_sig.cer");
			}
			else {
				certPath = tempPath;
			}
		}
		else {
			certPath = null;
		}
		
		return certPath;
	}
	
	public static String makeKeyFilePath(String keyPath) {
		String tempPath = "";
		
		if (keyPath.contains("/signCert.der")) {
			tempPath = keyPath.replace("/signCert.der", "");
		}
		else if (keyPath.contains("/signPri.key")) {
			tempPath = keyPath.replace("/signPri.key", "");
		}
		else {
			tempPath = keyPath;
		}
		// Mirrors makeCertFilePath: it checks that signPri.key exists for NPKI and swaps _sig.cer
		// for _sig.key for GPKI.
		File tmpFile = new File(tempPath+"/signPri.key");
		if (tmpFile.exists() && tempPath.indexOf("NPKI") > -1) {
			keyPath = tempPath+"/signPri.key";
		}
		else if (tempPath.indexOf("GPKI") > -1) { // GPKI
			if (tempPath.contains("_sig.cer")) {
				keyPath = tempPath.replace("_sig.cer", "_sig.key");
			}
			else {
				keyPath = tempPath;
			}
		}
		else {
			keyPath = null;
		}
		
		return keyPath;
	}
	
	/**
	 * Overwrites every byte with 126, the code for '~'.
	 */
	public static void fillTilde(byte[] arr) {
		for(int i=0; i<arr.length; i++) {
			arr[i] = 126;
		}
	}
	

	/**
	 * 패스워드의 유효성을 검증한다.
	 */
	public static boolean isValidPassword(byte[] password) throws KSException{
		int size = password.length;
		boolean isValid = false;
			
		// Passwords shorter than 10 bytes are rejected before any character checks.
		if(size < 10) {
			throw new KSException(KSException.KS_INVALID_PWD_SHORT_LENGTH);
		}
		
		boolean letterCheck = false;
		boolean numberCheck = false;
		boolean signCheck = false;
		
		for(byte b : password){
			// A forbidden character throws as soon as it is met, even when other character classes
			// are also missing.
			if(b == '\'' || b == '\\' || b == '|' || b == '"')
				throw new KSException(KSException.KS_INVALID_PWD_UNAVAILABLE_CHAR);
			if(b >= 0x61 && b <= 0x7A)
				letterCheck = true;
			if(b >= 0x41 && b <= 0x5A)
				letterCheck = true;
			if(b >= 0x30 && b <= 0x39)
				numberCheck = true;
			// These four ASCII ranges cover the symbols, including space (0x20). Bytes of 0x80 and
			// above are negative as Java bytes, so they match no range and count only toward the
			// length.
			if(b >= 0x20 && b <= 0x2F)
				signCheck = true;
			if(b >= 0x3A && b <= 0x40)
				signCheck = true;
			if(b >= 0x5B && b <= 0x60)
				signCheck = true;
			if(b >= 0x7B && b <= 0x7E)
				signCheck = true;
		}
		
		// 영문, 숫자, 특수기호를 포함하고 있는지 확인한다.
		if(!letterCheck)
			throw new KSException(KSException.KS_INVALID_PWD_NO_ALPHABET);
		// The classes are checked in a fixed order: letters, then digits, then symbols. The first
		// missing class decides which exception is thrown.
		if(!numberCheck)
			throw new KSException(KSException.KS_INVALID_PWD_NO_NUMERIC);
		if(!signCheck)
			throw new KSException(KSException.KS_INVALID_PWD_NO_SPECIAL_CHAR);
		
		// Reaching this point means all three flags are set, so the method either returns true or
		// throws.
		if(letterCheck && numberCheck && signCheck){
			isValid = true;
		} 
			
		return isValid;
	}
}
