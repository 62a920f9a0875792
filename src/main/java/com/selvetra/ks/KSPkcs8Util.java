/*
 * Handles password-protected private key data: checking a password, re-encoding a key under a new
 * password, decrypting it, and checking a key against a certificate's VID. Each path reads bytes
 * through KSUtil, passes them with the password bytes to parseKeyInfo, and treats a null result as
 * a wrong password. Public methods mostly report failure as false, null or negative codes rather
 * than by throwing. decryptPrivateKeyBytes stores the parsed info in privateKeyInfo, which
 * getPrivateKeyInfo and the verify methods read afterwards, so a successful decrypt must come
 * first.
 */
package com.selvetra.ks;

import com.selvetra.bignum.EncryptedKeyDecoder;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSNative;
import com.selvetra.bignum.KSPrivateKeyInfo;
import com.selvetra.bignum.KSSha1;
import com.selvetra.bignum.KSX509Util;

import java.io.File;
import java.io.IOException;

public class KSPkcs8Util extends EncryptedKeyDecoder
{
	public static final String fileSeparator = System.getProperty("file.separator");

	/**
	 * Set only by decryptPrivateKeyBytes, and so by getDecryptedPrivateKey, on success. A later
	 * failed decrypt leaves the previous value in place.
	 */
	public KSPrivateKeyInfo privateKeyInfo;


	/**
	 * A read error, a decoding exception and a wrong password all yield false.
	 */
	public boolean checkFilePwd(String keyFilePath, String pwd)
	{
		byte[] keyInfo=null;
		try
		{
			keyInfo = KSUtil.readFile(keyFilePath);
			return checkPwd(keyInfo,pwd);
		}
		catch(KSException exp)
		{
			return false;
		}
		catch(IOException exp)
		{
			return false;
		}
	}

	public boolean checkFilePwdBytes(String keyFilePath, byte[] pwdBytes)
	{
		byte[] keyInfo=null;
		try
		{
			keyInfo = KSUtil.readFile(keyFilePath);
			return checkPwdBytes(keyInfo,pwdBytes);
		}
		catch(KSException exp)
		{
			return false;
		}
		catch(IOException exp)
		{
			return false;
		}
	}


	public boolean checkPwd(byte[] keyInfo, String pwd) throws KSException
	{
		KSPrivateKeyInfo key = null;

		// String passwords become bytes in the platform default charset, so a non-ASCII password
		// matches only where that charset agrees with the one used when the file was made.
		key = parseKeyInfo(keyInfo, pwd.getBytes());
		if(key == null) return false;

		return true;
	}

		public boolean checkPwdBytes(byte[] keyInfo, byte[] pwdBytes) throws KSException
		{
			KSPrivateKeyInfo key = null;
	
			key = parseKeyInfo(keyInfo, pwdBytes);
			if(key == null) return false;
	
			return true;
		}

	/**
	 * Keeps the old key info's random so the re-encoded result carries the same value. Returns
	 * null when the old password is wrong.
	 */
	private byte[] reencryptPrivateKey(byte[] keyInfo, String oldPwd,
			String newPwd) throws KSException
	{
		byte[] pri_der= null;
		byte[] returnValue=null;

		KSPrivateKeyInfo xcPrivateKeyInfo = null;

		xcPrivateKeyInfo = parseKeyInfo(keyInfo, oldPwd.getBytes());
		if(xcPrivateKeyInfo == null) return null;

		pri_der = xcPrivateKeyInfo.getEncryptedKey();
		returnValue = encodeKeyInfo(pri_der, newPwd.getBytes(), xcPrivateKeyInfo.getRandom());

		return returnValue;
	}


	private byte[] reencryptPrivateKeyBytes(byte[] keyInfo, byte[] oldPwdBytes,
			byte[] newPwdBytes) throws KSException
	{
		byte[] pri_der= null;
		byte[] returnValue=null;

		KSPrivateKeyInfo xcPrivateKeyInfo = null;

		xcPrivateKeyInfo = parseKeyInfo(keyInfo, oldPwdBytes);
		if(xcPrivateKeyInfo == null) return null;

		pri_der = xcPrivateKeyInfo.getEncryptedKey();
		returnValue = encodeKeyInfo(pri_der, newPwdBytes, xcPrivateKeyInfo.getRandom());
		return returnValue;
	}

	/**
	 * Returns 0 on success, -401 for a wrong old password, -403 when decoding throws, and -405
	 * when reading or saving the file fails.
	 */
	public int changePwdFile(String keyFilePath, String oldPwd, String newPwd)
	{
		byte[] keyInfo=null;
		byte[] reEncryptedKeyInfo=null;

		try
		{
			keyInfo = KSUtil.readFile(keyFilePath);
			reEncryptedKeyInfo = reencryptPrivateKey(keyInfo,oldPwd,newPwd);
			if(reEncryptedKeyInfo == null) return -401;
		}
		catch(KSException exp)
		{
			return -403;
		}
		catch(IOException exp)
		{
			return -405;
		}

		try
		{
			// The old file is removed before the new bytes are written, so the catch below is the
			// only path that puts the original content back.
			File ff = new File(keyFilePath);
			ff.delete();
			KSUtil.saveFile(keyFilePath, reEncryptedKeyInfo);
		}
		catch(Exception exp)
		{
			// The old key file is written back, so a failed save does not lose the key.
			try { KSUtil.saveFileAppend(keyFilePath, keyInfo, false); } catch(IOException e) {}
			return -405;
		}

		return 0;
	}
	
	/**
	 * Same steps and return codes as changePwdFile, with the password bytes passed through
	 * unchanged.
	 */
	public int changePwdFileBytes(String keyFilePath, byte[] oldPwd, byte[] newPwd)
	{
		byte[] keyInfo=null;
		byte[] reEncryptedKeyInfo=null;

		try
		{
			keyInfo = KSUtil.readFile(keyFilePath);
			reEncryptedKeyInfo = reencryptPrivateKeyBytes(keyInfo,oldPwd,newPwd);
			if(reEncryptedKeyInfo == null) return -401;
		}
		catch(KSException exp)
		{
			return -403;
		}
		catch(IOException exp)
		{
			return -405;
		}

		try
		{
			File ff = new File(keyFilePath);
			ff.delete();
			KSUtil.saveFile(keyFilePath, reEncryptedKeyInfo);
		}
		catch(Exception exp)
		{
			try { KSUtil.saveFileAppend(keyFilePath, keyInfo, false); } catch(IOException e) {}
			return -405;
		}

		return 0;
	}	

	/**
	 * Returns null for a wrong password; on success it also sets privateKeyInfo.
	 */
	public byte[] getDecryptedPrivateKey(byte[] keyInfo, String pwd)
		throws KSException
	{

		byte[] pri_der= null;
		pri_der=decryptPrivateKeyBytes(keyInfo,pwd.getBytes());
		return pri_der;
	}

		public byte[] decryptPrivateKeyBytes(byte[] keyInfo, byte[] pwdBytes)
			throws KSException
		{
			KSPrivateKeyInfo xcPrivateKeyInfo = null;
	
			xcPrivateKeyInfo = parseKeyInfo(keyInfo, pwdBytes);
			if(xcPrivateKeyInfo == null) return null;
			this.privateKeyInfo = xcPrivateKeyInfo;
			return xcPrivateKeyInfo.getEncryptedKey();
		}

	/**
	 * Throws until a decrypt on this instance has succeeded.
	 */
	public KSPrivateKeyInfo getPrivateKeyInfo()
			throws KSException
	{
		if(this.privateKeyInfo != null)
			return this.privateKeyInfo;

		throw new KSException("XCPrivateKeyInfo is null");
	}


	/**
	 * Any exception, such as a missing file, is swallowed. It returns null, as for a wrong
	 * password or a key info without a random.
	 */
	public byte[] getRandom(String keyFilePath, String pwd)
	{
		byte[] returnValue = null;
		byte[]  keyInfo = null;
		KSPrivateKeyInfo xcPrivateKeyInfo = null;
		try
		{
				keyInfo = KSUtil.readFile(keyFilePath);
				xcPrivateKeyInfo = parseKeyInfo(keyInfo, pwd.getBytes());
				if(xcPrivateKeyInfo == null) return null;
				returnValue=xcPrivateKeyInfo.getRandom();
		}
		catch(Exception exp)
		{}

		return returnValue;
	}

	public byte[] getRandomFromBytes(byte[] keyBytes, String pwd)
	{
		byte[] returnValue = null;
		KSPrivateKeyInfo xcPrivateKeyInfo = null;
		try
		{
				xcPrivateKeyInfo = parseKeyInfo(keyBytes, pwd.getBytes());
				if(xcPrivateKeyInfo == null) return null;
				returnValue=xcPrivateKeyInfo.getRandom();
		}
		catch(Exception exp)
		{}

		return returnValue;
	}

	/**
	 * Returns 0 when the double hash of the signed structure matches the certificate's VID, -401
	 * for a wrong password, -404 on a mismatch, and -407 for an unsupported algorithm or any
	 * exception. The certificate is read first, so an unsupported algorithm fails before the key
	 * is decrypted.
	 */
	public int verifySignatureFile(String certFile, String keyFile, String signedData, String pass)
	{
		int returnValue=0;
		byte[] bytesKeyFile=null;
		byte[] bytesCertFile=null;
		byte[] bytesPri=null;
		byte[] bytesRandom=null;
		byte[] bytesSignedData=null;
		byte[] bytesToSign=null;
		byte[] firstHashBytes=null;
		byte[] signedHashBytes=null;
		byte[] byteCertDnHash=null;
		
		int index=0;
		int sumOfLengthPlusOne=0;
		int sequenceLen=0;
				
		KSSha1 sha1 = null;
		KSNative native_sha=null;
		KSX509Util oslX509Obj=null;
		String sigAlg="";
		int hashLen=0;
		
		try
		{
			bytesCertFile=KSUtil.readFile(certFile);
			oslX509Obj=new KSX509Util(bytesCertFile);
			byteCertDnHash=oslX509Obj.getVidMsg();
			sigAlg=oslX509Obj.getSignatureAlgorithm();
			
			if(sigAlg=="sha256RSA")
			{
				hashLen=32;
			}
			else if(sigAlg=="sha1RSA")
			{
				hashLen=20;
			}
			else
			{
				returnValue=-407;
				return returnValue;				
			}
						
			bytesKeyFile=KSUtil.readFile(keyFile);
			bytesPri=getDecryptedPrivateKey(bytesKeyFile, pass);
			if(bytesPri==null)
			{
				returnValue=-401;
				return returnValue;				
			}
			
			// privateKeyInfo was just set by getDecryptedPrivateKey. A null random here throws,
			// which ends in -407.
			bytesRandom=privateKeyInfo.getRandom();
			bytesSignedData=signedData.getBytes();
			sumOfLengthPlusOne=bytesSignedData.length+1;
			
			// SEQUENCE { PrintableString data, BIT STRING random }
			sequenceLen=2 + bytesRandom.length + 1
            			+ 1 + sumOfLengthPlusOne
                    	+ 1 + 1;
			
			// The total is data length + random length + 7: two header bytes each for the
			// SEQUENCE, PrintableString and BIT STRING, plus the unused-bits byte. Example: 3 data
			// bytes and a 20-byte random give 30 bytes: 30 1C 13 03 data 03 15 00 random. Each
			// length is written as one short-form byte.
			bytesToSign=new byte[sequenceLen];
			
			bytesToSign[index]=(byte)0x30;
				index++;
			bytesToSign[index]=(byte)(sequenceLen - 2);
				index++;
			bytesToSign[index]=(byte)0x13;
				index++;
			bytesToSign[index]=(byte)(sumOfLengthPlusOne - 1);
				index++;
				
			System.arraycopy(bytesSignedData, 0, bytesToSign, index, bytesSignedData.length);
			index+=bytesSignedData.length;

			bytesToSign[index]=(byte)0x03;
				index++;	
			bytesToSign[index]=(byte)(bytesRandom.length + 1);
				index++;
			bytesToSign[index]=(byte)0x00;
				index++;	
				
			System.arraycopy(bytesRandom, 0, bytesToSign, index, bytesRandom.length);

			// The SHA-256 path writes into these fixed 32-byte buffers. The SHA-1 path replaces
			// signedHashBytes with the returned digest.
			firstHashBytes=new byte[32];
			signedHashBytes=new byte[32];						
			
			// double hash, compared with the certificate's VID
			if(sigAlg=="sha256RSA")
			{
				native_sha=KSNative.getInstance();
				native_sha.SHA256(firstHashBytes, bytesToSign, bytesToSign.length);
				native_sha.SHA256(signedHashBytes, firstHashBytes, firstHashBytes.length);
			}
			else if(sigAlg=="sha1RSA")
			{
				sha1 = new KSSha1();
				signedHashBytes = sha1.digest(sha1.digest(bytesToSign));
			}
						
			// Only the first hashLen bytes are compared, so a SHA-1 check reads 20 bytes of the
			// VID.
			for(index=0;index< hashLen ;index++)
			{
				if(byteCertDnHash[index]!=signedHashBytes[index])
				{
					returnValue=-404;
					return returnValue;						
				}
			}	
			
		}
		catch(Exception e)
		{
			returnValue=-407;
		}

		return returnValue;
	}
	
	/**
	 * Same checks and return codes as verifySignatureFile, but it takes the data and password as
	 * bytes and decrypts through decryptPrivateKeyBytes.
	 */
	public int verifySignatureFileBytes(String certFile, String keyFile, byte[] signedData, byte[] pass)
	{
		int returnValue=0;
		byte[] bytesKeyFile=null;
		byte[] bytesCertFile=null;
		byte[] bytesRandom=null;
		byte[] bytesToSign=null;
		byte[] firstHashBytes=null;
		byte[] signedHashBytes=null;
		byte[] byteCertDnHash=null;
		
		int index=0;
		int sumOfLengthPlusOne=0;
		int sequenceLen=0;
				
		KSSha1 sha1 = null;
		KSNative native_sha=null;
		KSX509Util oslX509Obj=null;
		String sigAlg="";
		int hashLen=0;
		
		try
		{
			bytesCertFile=KSUtil.readFile(certFile);
			oslX509Obj=new KSX509Util(bytesCertFile);
			byteCertDnHash=oslX509Obj.getVidMsg();
			sigAlg=oslX509Obj.getSignatureAlgorithm();
			
			if(sigAlg=="sha256RSA")
			{
				hashLen=32;
			}
			else if(sigAlg=="sha1RSA")
			{
				hashLen=20;
			}
			else
			{
				returnValue=-407;
				return returnValue;				
			}
						
			bytesKeyFile=KSUtil.readFile(keyFile);
			byte[] key = null;
			key=decryptPrivateKeyBytes(bytesKeyFile, pass);
	 		if(key == null)
	 		{
				returnValue=-401;
				return returnValue;				
	 		}			
			
			bytesRandom=privateKeyInfo.getRandom();
			
			sumOfLengthPlusOne=signedData.length+1;
			
			// SEQUENCE { PrintableString data, BIT STRING random }
			sequenceLen=2 + bytesRandom.length + 1
            			+ 1 + sumOfLengthPlusOne
                    	+ 1 + 1;
			
			bytesToSign=new byte[sequenceLen];
			
			bytesToSign[index]=(byte)0x30;
				index++;
			bytesToSign[index]=(byte)(sequenceLen - 2);
				index++;
			bytesToSign[index]=(byte)0x13;
				index++;
			bytesToSign[index]=(byte)(sumOfLengthPlusOne - 1);
				index++;
				
			System.arraycopy(signedData, 0, bytesToSign, index, signedData.length);
			index+=signedData.length;

			bytesToSign[index]=(byte)0x03;
				index++;	
			bytesToSign[index]=(byte)(bytesRandom.length + 1);
				index++;
			bytesToSign[index]=(byte)0x00;
				index++;	
				
			System.arraycopy(bytesRandom, 0, bytesToSign, index, bytesRandom.length);

			// fillTilde runs on the caller's signedData only after its bytes are copied into
			// bytesToSign, so the hash input keeps the original data.
			KSUtil.fillTilde(signedData);

			firstHashBytes=new byte[32];
			signedHashBytes=new byte[32];						
			
			// double hash, compared with the certificate's VID
			if(sigAlg=="sha256RSA")
			{
				native_sha=KSNative.getInstance();
				native_sha.SHA256(firstHashBytes, bytesToSign, bytesToSign.length);
				native_sha.SHA256(signedHashBytes, firstHashBytes, firstHashBytes.length);
			}
			else if(sigAlg=="sha1RSA")
			{
				sha1 = new KSSha1();
				signedHashBytes = sha1.digest(sha1.digest(bytesToSign));
			}
						
			for(index=0;index< hashLen ;index++)
			{
				if(byteCertDnHash[index]!=signedHashBytes[index])
				{
					returnValue=-404;
					return returnValue;						
				}
			}	
			
		}
		catch(Exception e)
		{
			returnValue=-407;
		}

		return returnValue;
	}
	
}
