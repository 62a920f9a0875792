package com.selvetra.ks;

/**
 * Private key info made of a version, an algorithm identifier, the key as an OCTET STRING, and an
 * optional trailing random attribute.
 */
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
	 * Encodes SEQUENCE { INTEGER 0, rsaAlgorithmId, OCTET STRING key }, followed by
	 * randomAttributeHeader and the random when random is not null.
	 */
	public byte[] encodePrivateKeyInfo(byte[] encodedPrivateKey, byte[] random)
	{
		int nIndex = 0;
		byte[] versionBytes = KSAsn1Parser.encodeInteger(0);
		byte[] algorithmBytes = KSAsn1Constants.rsaAlgorithmId;
		byte[] privateKeyBytes = KSAsn1Parser.encodeOctetString(encodedPrivateKey);
		byte[] workBuffer;

		int totalLen = versionBytes.length
			+ algorithmBytes.length
			+ privateKeyBytes.length;

		if(random != null)
		{
			totalLen += KSAsn1Constants.randomAttributeHeader.length + random.length;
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
		// totalLen differs from nIndex only when a random was counted in above.
		if(totalLen != nIndex)
		{
			System.arraycopy(KSAsn1Constants.randomAttributeHeader, 0, workBuffer, nIndex,
				KSAsn1Constants.randomAttributeHeader.length);
			nIndex += KSAsn1Constants.randomAttributeHeader.length;
			System.arraycopy(random, 0, workBuffer, nIndex, random.length);
			nIndex = nIndex + random.length;
		}

		return KSAsn1Parser.encodeSequence(workBuffer);
	}

	public void parse(byte[] encodedKey) throws KSException
	{
		int nIndex = 0;
		Pos rec = null;

		rec = KSAsn1Parser.readSequence(encodedKey, nIndex);
		nIndex += rec.consumed;

		rec = KSAsn1Parser.readInteger(encodedKey, nIndex);
		this.version = rec.intValue;
		nIndex += rec.consumed;

		rec = KSAsn1Parser.readSequence(encodedKey, nIndex);
		int headerLength = rec.consumed+rec.contentLength;
		this.encodedHeader = new byte[headerLength];
		System.arraycopy(encodedKey, 0, this.encodedHeader, 0, headerLength);
		nIndex += headerLength;

		rec = KSAsn1Parser.readOctetString(encodedKey, nIndex);
		this.privateKey = rec.content;
		nIndex += rec.consumed;

		// The random is always the last 20 bytes of the input, whatever the attributes hold. An
		// input shorter than 20 bytes makes arraycopy throw.
		this.random = new byte[20];
		System.arraycopy(encodedKey, encodedKey.length
				- 20, this.random, 0, 20);
	}

	/**
	 * Returns the internal array itself, not a copy.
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
