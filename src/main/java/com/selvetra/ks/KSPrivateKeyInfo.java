/*
 * Builds and parses a PrivateKeyInfo-style DER SEQUENCE: an INTEGER version, an algorithm
 * identifier SEQUENCE, the key as an OCTET STRING, and optional trailing attribute bytes that
 * carry a 20-byte random. encodePrivateKeyInfo lays these out from the fixed values in
 * Pkcs8Constants. parse records the version, the whole algorithm element, the key bytes and the
 * random, and the getters hand back the key and random.
 */
package com.selvetra.ks;

import com.selvetra.bignum.Asn1Util;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.Pkcs8Constants;
import com.selvetra.bignum.TlvElement;

public class KSPrivateKeyInfo
{
	private byte[] encodedHeader;
	private byte[] privateKey;
	private byte[] random;
	private int version;

	public KSPrivateKeyInfo()
	{
	}

	public KSPrivateKeyInfo(byte[] encodedData) throws KSException
	{
		this.parse(encodedData);
	}

	/**
	 * Encodes SEQUENCE { INTEGER 0, algorithmIdentifier, OCTET STRING key }, followed by
	 * randomAttributeHeader and the random when random is not null.
	 */
	public byte[] encodePrivateKeyInfo(byte[] encodedPrivateKey, byte[] random)
	{
		int nIndex = 0;
		byte[] versionBytes = Asn1Util.encodeInteger(0);
		byte[] algorithmBytes = Pkcs8Constants.algorithmIdentifier;
		byte[] privateKeyBytes = Asn1Util.encodeOctetString(encodedPrivateKey);
		byte[] workBuffer;

		int totalLen = versionBytes.length
			+ algorithmBytes.length
			+ privateKeyBytes.length;

		if(random != null)
		{
			totalLen += Pkcs8Constants.randomAttributeHeader.length + random.length;
		}
		workBuffer = new byte[totalLen];

		nIndex = 0;
		System.arraycopy(versionBytes, 0, workBuffer, nIndex,
				versionBytes.length);
		nIndex = nIndex + versionBytes.length;
		System.arraycopy(algorithmBytes, 0, workBuffer, nIndex,
				algorithmBytes.length);
		nIndex = nIndex + algorithmBytes.length;
		System.arraycopy(privateKeyBytes, 0, workBuffer, nIndex,
				privateKeyBytes.length);
		nIndex = nIndex + privateKeyBytes.length;
		// Space is left past nIndex only when random was non-null above, so this tests for the
		// random without checking it again.
		if(totalLen != nIndex)
		{
			System.arraycopy(Pkcs8Constants.randomAttributeHeader, 0, workBuffer, nIndex,
				Pkcs8Constants.randomAttributeHeader.length);
			nIndex += Pkcs8Constants.randomAttributeHeader.length;
			System.arraycopy(random, 0, workBuffer, nIndex, random.length);
			nIndex = nIndex + random.length;
		}

		return Asn1Util.encodeSequence(workBuffer);
	}

	public void parse(byte[] encodedKey) throws KSException
	{
		int nIndex = 0;
		TlvElement rec = null;

		rec = Asn1Util.parseSequence(encodedKey, nIndex);
		nIndex += rec.headerLength;

		rec = Asn1Util.parseInteger(encodedKey, nIndex);
		// version is stored but never checked against any expected value.
		this.version = rec.integerValue;
		nIndex += rec.headerLength;

		// The algorithm identifier is copied whole, header plus content, into encodedHeader, and
		// the cursor skips the entire element.
		rec = Asn1Util.parseSequence(encodedKey, nIndex);
		int headerLength = rec.headerLength+rec.contentLength;
		this.encodedHeader = new byte[headerLength];
		System.arraycopy(encodedKey, nIndex, this.encodedHeader, 0, headerLength);
		nIndex += headerLength;

		rec = Asn1Util.parseOctetString(encodedKey, nIndex);
		this.privateKey = rec.value;
		nIndex += rec.headerLength;

		// When attributes follow the key, the random is the last 20 bytes of the input, whatever
		// the attributes hold; without them it stays null.
		if(nIndex < encodedKey.length)
		{
			this.random = new byte[20];
			System.arraycopy(encodedKey, encodedKey.length
					- 20, this.random, 0, 20);
		}
	}

	/**
	 * Returns the stored array itself, so a caller's changes show in this object.
	 */
	public byte[] getPrivateKey()
	{
		return this.privateKey;
	}

	public byte[] getRandom()
	{
		return this.random;
	}
}
