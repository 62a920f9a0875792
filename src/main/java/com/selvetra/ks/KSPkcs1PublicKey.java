/*
 * Parses a DER SEQUENCE of modulus and public exponent into int-word big numbers for KSPkcs1's
 * public operation, reading each field the same way as the private key class. Only the modulus
 * word count is stored. rsaPublicOperation takes the exponent size from its array length, which
 * bytesToWordsTrimmed makes exactly the trimmed word count.
 */
package com.selvetra.ks;

import com.selvetra.bignum.Asn1Util;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.TlvElement;

public class KSPkcs1PublicKey
{
	public int[] modulus;
	public int[] publicExponent;
	public int modulusWords;

	private int currentWords;
	private int currentOffset;

	/**
	 * modulusWords stays 0 until parse runs, so rsaPublicOperation rejects any non-empty message.
	 */
	public KSPkcs1PublicKey()
	{
		this.modulus                    = new int[65];
		this.publicExponent             = new int[33];
	}

	public KSPkcs1PublicKey(byte[] buffer)
		throws KSException
	{
		parse(buffer);
	}

	public void parse(byte[] der)
			throws KSException
	{
		int nStartIndex = 0;

		if(der == null)
			throw new KSException("Input is null");

		TlvElement rec = null;
		rec = Asn1Util.parseSequence(der, nStartIndex);
		nStartIndex += rec.headerLength;
		// Bytes after the SEQUENCE, or a SEQUENCE longer than the input, are rejected.
		if(nStartIndex + rec.contentLength != der.length)
			throw new KSException("Invalid input length");

		this.modulus = readInteger(der, nStartIndex);
		this.modulusWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.publicExponent = readInteger(der, nStartIndex);
		nStartIndex += this.currentOffset;
	}

	public int[] readInteger(byte[] der, int index) throws KSException
	{
		TlvElement p = null;
		int nStartIndex = index;
		int nWordSize = 0;
		int nZeroSkip = 0;
		int[] result = null;

		p = Asn1Util.parseInteger(der, nStartIndex);
		nStartIndex += p.headerLength;

		while(p.value[nZeroSkip] == 0)
			nZeroSkip++;
		nWordSize = (p.contentLength - nZeroSkip + 3)/4;

		this.currentWords = nWordSize;
		if(nWordSize>64)
			throw new KSException("RSA key too large : " + nWordSize);

		this.currentOffset = nStartIndex - index;
		result = KSPkcs1.bytesToWordsTrimmed(p.value, nZeroSkip);

		return result;
	}
}
