/*
 * Holds the state of one Diffie-Hellman exchange: KSNative supplies the 128-byte public key and
 * the shared secret, and deriveKeys turns the secret into encKey, iv and macKey.
 * computeSharedSecret must run before decrypt, because only deriveKeys fills encKey and iv.
 */
package com.selvetra.bignum;

public class DhKeyExchange {

	 public byte[] sharedSecret  = new byte[128]; 
	 public byte[] encKey = new byte[16]; 
	 public byte[] iv = new byte[16]; 
	 public byte[] macKey = new byte[20];
	 
	 
	 public byte[] createPublicKey() 
	 {
		 byte[] pubKey = new byte[128];
		  
		 KSNative nNative = KSNative.getInstance();
		 
		 nNative.getDHPubKey(pubKey);
		 
		 return pubKey;  
	 }
	 
	 
	 public byte[] computeSharedSecret(byte[] serverPubKey) 
	 {  
		  
		 KSNative nNative = KSNative.getInstance();
		 
		 nNative.getDHK(sharedSecret, serverPubKey); 
		 
		 deriveKeys();
		 
		 return sharedSecret; 
		
	 } 
	  
	 
	 
	 public byte[] decrypt(byte[] data)
	 { 
		 byte[] result = null; 
		  
		 try
		 {
		 KSSeed seed = new KSSeed();
		 
		 byte[] plain = seed.CBCDecrypt(data, iv, encKey);
		 
		 // The last plaintext byte is the pad count, and that many bytes are cut from the end; any
		 // exception leaves the result null.
		 int padVal = plain[plain.length - 1];
		 
		 if(padVal > 16)
			 System.out.println("invalid padding");
		 
		 byte[] temp = new byte[plain.length - padVal];
		 
		 System.arraycopy(plain, 0, temp, 0, plain.length - padVal);
		 
		 result = temp; 
		 }
		 catch(Exception e) {
			 e.printStackTrace();
		 }
		  
		 return result;  
	 }
	 
	 
	 private void deriveKeys()
	 {
		KSSha1 hasher = new KSSha1();

		byte[] first = hasher.digest(sharedSecret);
		byte[] second = hasher.digest(first);
		byte[] third = hasher.digest(second);

		// Three chained digests give 60 bytes: 0 to 15 become encKey, 16 to 31 become iv, and 32
		// to 51 become macKey.
		byte[] keyblock = new byte[60];

		System.arraycopy(first, 0, keyblock, 0, 20);
		System.arraycopy(second, 0, keyblock, 20, 20);
		System.arraycopy(third, 0, keyblock, 40, 20);

		System.arraycopy(keyblock, 0, encKey, 0, 16);
		System.arraycopy(keyblock, 16, iv, 0, 16);
		System.arraycopy(keyblock, 32, macKey, 0, 20);

		}
}
