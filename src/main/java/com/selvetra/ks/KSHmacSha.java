package com.selvetra.ks;

import com.selvetra.bignum.KSSha1;

/**
 * Bu sinifta hashleme islemleri yapilmaktadir.<br><br>
 */
public class KSHmacSha {

	private KSSha1 innerDigest;
	private byte[] keyBlock = new byte[64];
	private int keyLength;

	/**
	 * Bu sinifa ait Yapici metot 
	 *
	 * @param key - Anahtar
	 */
	public KSHmacSha(byte[] key) {
		// The key is copied into a zero-filled 64-byte block, which is SHA-1's block size. A key
		// longer than 64 bytes is replaced by its SHA-1 hash first.
		if (key.length > 64)
			key = new KSSha1().digest(key);
		keyLength = key.length;
		System.arraycopy(key, 0, keyBlock, 0, keyLength);
		
		byte[] iPadBlock = new byte[64];
		for (int i = 0; i < 64; i++) 
			iPadBlock[i] = (byte) (keyBlock[i] ^ 0x36); // 54 dec

		innerDigest = new KSSha1();
		// The inner hash is fed key XOR 0x36 first, and update() then appends the message.
		innerDigest.update(iPadBlock, 0, iPadBlock.length);
	}
	/**
	 * Hashlenecek veri eklenir 
	 *
	 * @param data - Veri
	 */
	public void update(byte[] data) {
		innerDigest.update(data, 0, data.length);
	}
	/**
	 * HMAC-SHA1 degeri hesaplanir 
	 *
	 * @return hmacSha - HMAC degeri
	 */
	public byte[] doFinal() {
		byte[] innerHash = new byte[20];
		innerDigest.doFinal(innerHash, 0);

		byte[] oPadBlock = new byte[64];
		for (int i = 0; i < 64; i++) 
			oPadBlock[i] = (byte) (keyBlock[i] ^ 0x5c); // 92 dec

		// The outer hash runs over key XOR 0x5c followed by the 20-byte inner digest.
		KSSha1 outerDigest = new KSSha1();
		outerDigest.update(oPadBlock, 0, oPadBlock.length);
		outerDigest.update(innerHash, 0, innerHash.length);

		byte[] hmacSha = new byte[20];
		outerDigest.doFinal(hmacSha, 0);
		return hmacSha;
	}
}
