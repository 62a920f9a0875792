/*
 * Holds an RSA private key as little-endian int-word big numbers, each with a word count, filled
 * by parsing a DER RSAPrivateKey SEQUENCE. parse walks the fields in a fixed order: version,
 * modulus, public exponent, private exponent, p, q, dmp1, dmq1 and coefficient. It calls
 * readInteger for each and takes the word count and cursor advance that readInteger leaves in
 * currentWords and currentOffset. KSPkcs1 reads the fields directly and uses the CRT fields only
 * when all their counts are non-zero.
 */
package com.selvetra.ks;

import com.selvetra.bignum.Asn1Util;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.TlvElement;

public class KSPkcs1PrivateKey
{
	public int[] modulus;
	public int[] publicExponent;
	public int[] privateExponent;
	public int[] primeP;
	public int[] primeQ;
	public int[] dmp1;
	public int[] dmq1;
	public int[] coefficient;
	public int modulusWords;
	public int publicExponentWords;
	public int privateExponentWords;
	public int primePWords;
	public int primeQWords;
	public int dmp1Words;
	public int dmq1Words;
	public int coefficientWords;

	private int currentWords;
	private int currentOffset;

	/**
	 * Word counts stay 0 until parse runs, so KSPkcs1 takes the non-CRT path and rejects any
	 * non-empty input as out of range.
	 */
	public KSPkcs1PrivateKey()
	{
		this.modulus                    = new int[65];
		this.publicExponent             = new int[33];
		this.privateExponent            = new int[65];
		this.primeP                     = new int[33];
		this.primeQ                     = new int[33];
		this.dmp1                       = new int[33];
		this.dmq1                       = new int[33];
		this.coefficient                = new int[33];
	}

	public KSPkcs1PrivateKey(byte[] buffer)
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
		// The outer SEQUENCE must end exactly at the end of der; trailing bytes or a short buffer
		// are rejected.
		if(nStartIndex + rec.contentLength != der.length)
			throw new KSException("Invalid input length");
		// The version INTEGER is parsed only to step past it; its value is not kept.
		rec = Asn1Util.parseInteger(der, nStartIndex);
		nStartIndex += rec.headerLength;

		this.modulus = readInteger(der, nStartIndex);
		this.modulusWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.publicExponent = readInteger(der, nStartIndex);
		this.publicExponentWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.privateExponent = readInteger(der, nStartIndex);
		this.privateExponentWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.primeP = readInteger(der, nStartIndex);
		this.primePWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.primeQ = readInteger(der, nStartIndex);
		this.primeQWords = this.currentWords;
		nStartIndex += this.currentOffset;
		this.dmp1 = readInteger(der, nStartIndex);
		this.dmp1Words = this.currentWords;
		nStartIndex += this.currentOffset;
		this.dmq1 = readInteger(der, nStartIndex);
		this.dmq1Words = this.currentWords;
		nStartIndex += this.currentOffset;
		this.coefficient = readInteger(der, nStartIndex);
		this.coefficientWords = this.currentWords;
		nStartIndex += this.currentOffset;
	}

	/**
	 * currentWords and currentOffset are outputs for the caller and must be read before the next
	 * readInteger call overwrites them.
	 */
	public int[] readInteger(byte[] der, int index) throws KSException
	{
		TlvElement p = null;
		int nStartIndex = index;
		int nWordSize = 0;
		int nZeroSkip = 0;
		int[] result = null;

		p = Asn1Util.parseInteger(der, nStartIndex);
		nStartIndex += p.headerLength;

		// Leading zero bytes, such as the DER sign byte, are skipped before sizing. Example: a
		// 257-byte value starting with 0x00 leaves 256 bytes, which is (256+3)/4 = 64 words, the
		// largest size accepted; 65 words throws.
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
