/*
 * Implements RSA PKCS #1 v1.5 encryption, decryption and signing over big numbers held as
 * little-endian int words. Each public method sizes the block from the modulus byte length. It
 * builds or strips the padding on nByteSize-1 bytes, converts bytes to words, runs modular
 * exponentiation through BigNumberArith, and converts the result back. The full block's leading
 * 0x00 byte is never stored in the padded array; the number's top byte stands for it. The hash
 * choice for signing reads the static KSPkcs7.kcpVersion as well as the instance setting, so
 * changing that shared value changes the output of every instance.
 */
package com.selvetra.ks;

import com.selvetra.bignum.BigNumberArith;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSPkcs7;
import com.selvetra.bignum.KSSha1;
import com.selvetra.bignum.KSSha2;
import com.selvetra.bignum.Oids;
import com.selvetra.bignum.SeedRandom;

import java.io.Serializable;

public class KSPkcs1 implements Serializable
{
	int hashLength = 20;

	byte[] defaultBlock = {
		(byte) 0xda, (byte) 0x39, (byte) 0xa3, (byte) 0xee, (byte) 0x5e, (byte) 0x6b,
		(byte) 0x4b, (byte) 0x0d, (byte) 0x32, (byte) 0x55, (byte) 0xbf, (byte) 0xef,
		(byte) 0x95, (byte) 0x60, (byte) 0x18, (byte) 0x90, (byte) 0xaf, (byte) 0xd8,
		(byte) 0x07, (byte) 0x09
	};

	public static final int DIGEST_SHA1 = 1;
	public static final int DIGEST_SHA2 = 2;

	/**
	 * SHA-256 unless the constructor passes DIGEST_SHA1. encodeEmsaPkcs1 also switches to SHA-1
	 * whenever KSPkcs7.kcpVersion is DIGEST_SHA1.
	 */
	int digestAlgorithm = DIGEST_SHA2;

	public KSPkcs1()
	{
	}

	/**
	 * Only DIGEST_SHA1 selects SHA-1; any other value, DIGEST_SHA2 or not, leaves encodeEmsaPkcs1
	 * on SHA-256.
	 */
	public KSPkcs1(int digest)
	{
		this.digestAlgorithm = digest;
	}

	public byte[] RsaesPkcs1V15Encrypt(KSPkcs1PublicKey pubKey,
			byte[] msg) throws KSException
	{
		int nByteSize = BigNumberArith.byteLength(pubKey.modulus, pubKey.modulusWords);
		// The padded block is one byte shorter than the modulus, leaving room for the implied 0x00
		// lead byte. Example: a 256-byte modulus gives a 255-byte block starting 0x02.
		int[] m = bytesToWords(padType2(msg, nByteSize - 1));
		int[] c = rsaPublicOperation(pubKey, m);
		return wordsToBytes(c, nByteSize);
	}

	public byte[] RsaesPkcs1V15Decrypt(KSPkcs1PrivateKey priKey,
			byte[] bytes) throws KSException
	{
		int nByteSize = BigNumberArith.byteLength(priKey.modulus, priKey.modulusWords);
		// The ciphertext must be exactly the modulus byte length; shorter or longer input is
		// rejected before any arithmetic.
		if(nByteSize!=bytes.length)
			throw new KSException("decryption error");

		int[] c = bytesToWords(bytes);
		int[] m = rsaPrivateOperation(priKey, c);
		// top is the index of the block's first byte, counted from the least significant end, and
		// that byte must be 0x00. With a 256-byte modulus, top is 255, read from word 63 at shift
		// 24. If m has too few words to reach that position, the byte counts as zero.
		int top = nByteSize - 1;
		if(top >= 0 && (top>>>2) < m.length
				&& ((m[top>>>2] >>> ((top&3)*8)) & 0xFF) != 0)
			throw new KSException("decryption error");
		// Only the low nByteSize-1 bytes go to unpadType2, which drops the zero byte just checked.
		byte[] em = wordsToBytes(m, nByteSize - 1);
		return unpadType2(em);
	}

	public byte[] RsassaPkcs1V15Sign(KSPkcs1PrivateKey priKey,
			byte[] msg) throws KSException
	{
		int nByteSize = BigNumberArith.byteLength(priKey.modulus, priKey.modulusWords);
		// The encoded block is again nByteSize-1 bytes, and the signature is widened back to the
		// full modulus length.
		byte[] em = encodeEmsaPkcs1(msg, nByteSize - 1);
		int[] m = bytesToWords(em);
		int[] s = rsaPrivateOperationChecked(priKey, m);
		return wordsToBytes(s, nByteSize);
	}

	/**
	 * Parses a DER private key and signs data with it. Any KSException from parsing or signing is
	 * printed and becomes a null result, so callers must check for null.
	 */
	public byte[] pkcs1Sign(byte[] pri_der, byte[] data) {
		KSPkcs1PrivateKey priKey = null;
		try {
			priKey = new KSPkcs1PrivateKey(pri_der);
		} catch (KSException e1) {
			e1.printStackTrace();
			return null;
		}

		byte[] signature = null;
		try {
			signature = RsassaPkcs1V15Sign(priKey, data);
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}


		return signature;
	}

	public byte[] padType2(byte[] msg, int emLen) throws KSException
	{
		int mLen = msg.length;
		// The layout is 0x02, PS, 0x00, msg, so PSLen = emLen - mLen - 2, and this limit keeps
		// PSLen at 8 or more. Example: emLen 255 allows mLen up to 245, which gives PSLen 8.
		if(mLen>emLen-10)
			throw new KSException("message too long : mLen = "+mLen+", emLen = "
					+ emLen);

		int PSLen = emLen - mLen - 2;
		SeedRandom ROGen = new SeedRandom((short)1);
		byte[] PS = ROGen.generateBytes(PSLen);
		// Padding bytes must be non-zero so that unpadType2 finds the separator as the first zero
		// after 0x02. Each zero byte is redrawn until it is non-zero.
		for(int i=0; i<PSLen; i++)
			if(PS[i]==0)
				do
				{
					PS[i] = (ROGen.generateBytes(1))[0];
				}while(PS[i]==0);
		int index = 0;
		byte[] em = new byte[emLen];
		em[index++] = 0x02;
		System.arraycopy(PS, 0, em, index, PSLen);
		index = index + PSLen;
		em[index++] = 0x00;
		System.arraycopy(msg, 0, em, index, mLen);

		return em;
	}

	public byte[] unpadType2(byte[] em) throws KSException
	{
		byte[] msg;

		if(em.length < 10)
			throw new KSException("decoding error");

		// Errors are collected into bad instead of causing an early return, so the loop always
		// scans the whole block whatever the first byte is.
		int bad = (em[0] ^ 0x02) & 0xFF;
		int looking = 1;
		int sep = 0;
		for(int i=1; i<em.length; i++)
		{
			// isZero is 1 only for a zero byte: 0 - 1 = -1 has the sign bit set, while 1..255
			// minus 1 stays non-negative. found is 1 only at the first zero, and -found then forms
			// an all-ones mask that stores i in sep. After that, looking drops to 0.
			int isZero = ((em[i] & 0xFF) - 1) >>> 31;
			int found = isZero & looking;
			sep |= i & -found;
			looking &= (isZero ^ 1);
		}
		bad |= looking;
		// (sep - 9) >>> 31 is 1 when sep < 9, meaning fewer than 8 padding bytes; a missing
		// separator leaves looking at 1. Example: 02, eight non-zero bytes, then 00 puts sep at 9
		// and passes.
		bad |= ((sep - 9) >>> 31);
		if(bad != 0)
			throw new KSException("decoding error");

		// The message starts right after the separator. It is empty when the separator is the last
		// byte.
		int index = sep + 1;
		msg = new byte[em.length - index];
		System.arraycopy(em, index, msg, 0, em.length - index);

		return msg;
	}

	public byte[] encodeEmsaPkcs1(byte[] msg, int emLen) throws KSException
	{
		KSSha1 hashSha1 = null;
		KSSha2 hashSha2 = null;
		int digestSize = 20;
		byte[] digested = null;

		// The same SHA-1 test is repeated for the DigestInfo prefix, and both tests must see the
		// same kcpVersion so that the digest length matches the prefix.
		if(this.digestAlgorithm == DIGEST_SHA1 || KSPkcs7.kcpVersion == DIGEST_SHA1)
		{
			digestSize = 20;
			digested = new byte[digestSize];
			hashSha1 = new KSSha1();
			hashSha1.update(msg, 0, msg.length);
			hashSha1.doFinal(digested, 0);
		}
		else
		{
			digestSize = 32;
			digested = new byte[digestSize];
			hashSha2 = new KSSha2();
			hashSha2.update(msg, 0, msg.length);
			hashSha2.doFinal(digested, 0);
		}

		int nIndex = 0;
		byte[] DigestInfo = null;
		// The first two bytes are reserved for the SEQUENCE tag and length, which are written once
		// the total size is known.
		nIndex += 2;
		if(this.digestAlgorithm == DIGEST_SHA1 || KSPkcs7.kcpVersion == DIGEST_SHA1)
		{
			DigestInfo = new byte[Oids.sha1Prefix.length+digested.length+4];
			System.arraycopy(Oids.sha1Prefix, 0, DigestInfo, nIndex,
				Oids.sha1Prefix.length);
			nIndex = nIndex + Oids.sha1Prefix.length;
			DigestInfo[nIndex++] = 0x04;
			DigestInfo[nIndex++] = 20;
			System.arraycopy(digested, 0, DigestInfo, nIndex, digested.length);
		}
		else
		{
			DigestInfo = new byte[Oids.sha256Prefix.length+digested.length+4];
			System.arraycopy(Oids.sha256Prefix, 0, DigestInfo, nIndex,
				Oids.sha256Prefix.length);
			nIndex = nIndex + Oids.sha256Prefix.length;
			DigestInfo[nIndex++] = 0x04;
			DigestInfo[nIndex++] = 32;
			System.arraycopy(digested, 0, DigestInfo, nIndex, digested.length);
		}

		DigestInfo[0] = 0x30;
		// The length is one short-form byte that counts every byte after the two-byte header.
		DigestInfo[1] = (byte)(DigestInfo.length-2);

		// Requiring 10 bytes beyond DigestInfo guarantees at least 8 bytes of 0xFF in PS after
		// room for the 0x01 and 0x00 markers.
		if(emLen < DigestInfo.length + 10)
			throw new KSException("intended encoded message length too short "
				+ ": " + emLen);

		byte[] PS = new byte[emLen-DigestInfo.length-2];
		for(int idx=0; idx<PS.length; idx++)
			PS[idx] = (byte)0xff;

		// The layout is 0x01, PS, 0x00, DigestInfo, exactly emLen bytes in total.
		byte[] em = new byte[emLen];
		em[0] = 0x01;
		System.arraycopy(PS, 0, em, 1, PS.length);
		em[1+PS.length] = 0x00;
		System.arraycopy(DigestInfo, 0, em, 1+PS.length+1, DigestInfo.length);

		return em;
	}

	public int[] rsaPublicOperation(KSPkcs1PublicKey pubKey,
			int[] m) throws KSException
	{
		int[] c = null;

		BigNumberArith v = new BigNumberArith();

		// This range check compares word counts only, not the numeric values.
		if(m.length > pubKey.modulusWords)
			throw new KSException("message representative out of "
						+ "range : m.length = " + m.length
						+ ", pubKey.nWordSize = " + pubKey.modulusWords);

		// The exponent and modulus sizes come from the array lengths. parse sizes these arrays
		// exactly, but the default constructor's arrays are larger.
		c = v.modPow(m, m.length, pubKey.publicExponent,
				pubKey.publicExponent.length, pubKey.modulus,
				pubKey.modulus.length);

		return c;
	}

	public int[] rsaPrivateOperation(KSPkcs1PrivateKey priKey, int[] c)
		throws KSException
	{
		int[] m = null;

		BigNumberArith v = new BigNumberArith();

		if(c.length > priKey.modulusWords)
			throw new KSException("ciphertext representative out of "
				+ "range : c.length = " + c.length);

		// If any CRT part has zero words, as after the default constructor, the method falls back
		// to one full exponentiation with the private exponent.
		if((priKey.dmp1Words==0) || (priKey.dmq1Words==0) ||
				(priKey.coefficientWords==0))
		{
			m = v.modPow(c, priKey.privateExponent, priKey.modulus);
		}
		else
		{
			/* Chinese remainder theorem */
			int[] g_r1 = new int[c.length];
			int[] g_r2 = new int[c.length];

			// Each residue starts from its own copy of c: m1 = c^dmp1 mod p ends up in g_r1, and
			// m2 = c^dmq1 mod q in g_r2.
			System.arraycopy(c, 0, g_r1, 0, c.length);
			g_r1 = v.mod(g_r1, g_r1.length, priKey.primeP,
					priKey.primePWords);
			g_r1 = v.modPow(g_r1, g_r1.length, priKey.dmp1,
					priKey.dmp1Words, priKey.primeP, priKey.primePWords);

			System.arraycopy(c, 0, g_r2, 0, c.length);
			g_r2 = v.mod(g_r2, g_r2.length, priKey.primeQ,
					priKey.primeQWords);
			g_r2 = v.modPow(g_r2, g_r2.length, priKey.dmq1,
					priKey.dmq1Words, priKey.primeQ, priKey.primeQWords);

			// subtract needs m1 >= m2. When m1 < m2, p is added until the sum reaches m2, which
			// keeps the value congruent to m1 mod p. add leaves its result in v.v_iBnAdd64 and
			// returns its word count, so the loop keeps adding to that buffer.
			int cmp_ok = v.compare(g_r1, g_r1.length, g_r2, g_r2.length);
			int cmp = 0;
			if(cmp_ok < 0)
			{
				int bn_mod_add_size;
				bn_mod_add_size = v.add(g_r1, g_r1.length, priKey.primeP,
						priKey.primePWords);
				while(v.compare(v.v_iBnAdd64, bn_mod_add_size, g_r2, g_r2.length)<0)
				{
					bn_mod_add_size = v.add(v.v_iBnAdd64, bn_mod_add_size, priKey.primeP,
							priKey.primePWords);
				}
				// subtract leaves the difference in v.v_iBnSub64 and returns its word count in
				// cmp. multiply must read it before any later subtract overwrites the buffer.
				cmp = v.subtract(v.v_iBnAdd64, bn_mod_add_size, g_r2, g_r2.length);
			}
			else
			{
				cmp = v.subtract(g_r1, g_r1.length, g_r2, g_r2.length);
			}

			// h = (m1 - m2) * coefficient, reduced mod p and multiplied by q. Then m = m2 + h
			// equals c^d mod pq when coefficient is the inverse of q mod p, as in PKCS #1 keys.
			int[] h = v.multiply(v.v_iBnSub64, cmp, priKey.coefficient,
				priKey.coefficientWords);

			/* h = (h mod p) * q */
			h = v.mod(h, h.length, priKey.primeP, priKey.primePWords);
			h = v.multiply(h, h.length, priKey.primeQ, priKey.primeQWords);

			// The sum is copied out at its returned size because v.v_iBnAdd64 is reused by v.
			int sumSize = v.add(g_r2, g_r2.length, h, h.length);
			m = new int[sumSize];
			System.arraycopy(v.v_iBnAdd64, 0, m, 0, sumSize);
		}

		return m;
	}

	/**
	 * Rejects a message representative with more words than the modulus, using a message-specific
	 * text, then runs the same private operation.
	 */
	public int[] rsaPrivateOperationChecked(KSPkcs1PrivateKey priKey,
			int[] m) throws KSException
	{
		if(m.length > priKey.modulusWords)
			throw new KSException("message representative out of "
				+ "range : m.length = " + m.length);

		return rsaPrivateOperation(priKey, m);
	}

	/**
	 * Turns big-endian bytes into little-endian words. Example: 01 02 03 04 05 gives {0x02030405,
	 * 0x01}. The ^= works as OR because the array starts zeroed.
	 */
	public static int[] bytesToWords(byte[] bytes)
	{
		int[] words = new int[(bytes.length+3)/4];
		for(int i=0; i<bytes.length; i++)
			words[i>>>2] ^= (bytes[bytes.length-i-1] & 0xFF)<<((i&3)*8);

		return words;
	}

	/**
	 * Ignores the first skip bytes. Example: 00 00 01 02 with skip 2 gives one word, 0x0102.
	 */
	public static int[] bytesToWordsTrimmed(byte[] bytes, int skip)
	{
		int[] words = new int[(bytes.length-skip+3)/4];
		for(int i=0; i<bytes.length-skip; i++)
			words[i>>>2] ^= (bytes[bytes.length-i-1] & 0xFF)<<((i&3)*8);

		return words;
	}

	/**
	 * byteSize counts output bytes. Writes the low byteSize bytes big-endian and drops any higher
	 * ones. words must hold at least (byteSize+3)/4 entries.
	 */
	public static byte[] wordsToBytes(int[] words, int byteSize)
	{
		// Example: words {0x02030405, 0x01} with byteSize 5 gives 01 02 03 04 05; with byteSize 4
		// it gives 02 03 04 05.
		byte[] bytes = new byte[byteSize];
		for(int i=0; i<byteSize; i++)
			bytes[byteSize-i-1] = (byte)(words[i>>>2]>>>((i&3)*8) & 0xFF);

		return bytes;
	}
}
