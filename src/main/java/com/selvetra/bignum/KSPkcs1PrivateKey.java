package com.selvetra.bignum;

/**
* PKCS1 형식의 RSA 개인키 값을 가지고 있는 클래스이다.
* <p>
* parseFields() : PKCS#1 형식의 RSA 개인키를 입력 데이터로 받아서 ASN.1/DER 디코딩 과정을 수행한다.
* parseInteger() :  하나의 바이트 배열을 정수 타입의 ASN.1 인코딩 데이터로 간주하고 파싱한다.
* <p>
*/
public class KSPkcs1PrivateKey {

	/** modulus(n) 값 */
	public int[] modulus;

	/** 공개지수(e) 값 */
	public int[] publicExponent;

	/** 개인지수(d) 값 */
	public int[] privateExponent;

	/** 첫번째 소수(p) 값 */
	public int[] prime1;

	/** 두번째 소수(q) 값 */
	public int[] prime2;

	/** 첫번째 개인지수(EP) 값 */
	public int[] exponent1;

	/** 두번째 개인지수(EQ) 값 */
	public int[] exponent2;

	/** 계수(coeffi) 값 */
	public int[] coefficient;

	/** modulus(n)의 워드 길이값 */
	public int modulusWords;

	/** 공개지수(e)의 워드 길이값 */
	public int publicExponentWords;

	/** 개인지수(d)의 워드 길이값 */
	public int privateExponentWords;

	/** 첫번째 소수(p)의 워드 길이값 */
	public int prime1Words;

	/** 두번째 소수(q)의 워드 길이값 */
	public int prime2Words;

	/** 첫번째 개인지수(EP)의 워드 길이값 */
	public int exponent1Words;

	/** 두번째 개인지수(EQ)의 워드 길이값 */
	public int exponent2Words;

	/** 계수(coeffi)의 워드 길이값 */
	public int coefficientWords;

	private int parsedWordCount;

	private int parsedOffset;

	/**
	 * 디폴트 생성자(멤버 변수로 RSA 연산을 위한 배열 할당).
	 */
	public KSPkcs1PrivateKey() {
		// These fixed sizes apply only to this constructor; parseFields replaces each array with
		// one sized to the parsed value.
		modulus = new int[65];
		publicExponent = new int[33];
		privateExponent = new int[65];
		prime1 = new int[33];
		prime2 = new int[33];
		exponent1 = new int[33];
		exponent2 = new int[33];
		coefficient = new int[33];
	}

	/**
	 * PKCS#1 형식의 RSA 개인키를 입력으로 받는다.
	 * 
	 * @param x PKCS#1 형식의 RSA 개인키.
	 * @throws KSException
	 */
	public KSPkcs1PrivateKey(byte[] x) throws KSException {
		parseFields(x);
	}

	/**
	 * PKCS#1 형식의 RSA 개인키를 입력 데이터로 받아서 ASN.1/DER 디코딩 과정을 수행한다.
	 * 
	 * @param x PKCS#1 형식의 RSA 개인키.
	 * @throws KSException
	 */
	public void parseFields(byte[] x) throws KSException {
		int pt = 0;

		if (x == null)
			throw new KSException ("Input is null");

		TlvElement tlv = Asn1Util.parseSequence(x, pt);
		pt = pt + tlv.headerLength;

		// The outer SEQUENCE must span the whole input, so trailing or missing bytes are rejected.
		if (pt + tlv.contentLength != x.length)
			throw new KSException ("Invalid input length");

		tlv = null;

		// 버전 필드를 건너뛴다
		tlv = Asn1Util.parseInteger(x, pt);
		pt += tlv.headerLength;

		// The fields must be read in this exact order, because each read advances pt past the
		// previous INTEGER.
		modulus = parseInteger(x, pt);
		modulusWords = parsedWordCount;
		pt += parsedOffset;

		publicExponent = parseInteger(x, pt);
		publicExponentWords = parsedWordCount;
		pt += parsedOffset;

		privateExponent = parseInteger(x, pt);
		privateExponentWords = parsedWordCount;
		pt += parsedOffset;

		prime1 = parseInteger(x, pt);
		prime1Words = parsedWordCount;
		pt += parsedOffset;

		prime2 = parseInteger(x, pt);
		prime2Words = parsedWordCount;
		pt += parsedOffset;

		exponent1 = parseInteger(x, pt);
		exponent1Words = parsedWordCount;
		pt += parsedOffset;

		exponent2 = parseInteger(x, pt);
		exponent2Words = parsedWordCount;
		pt += parsedOffset;

		coefficient = parseInteger(x, pt);
		coefficientWords = parsedWordCount;
		pt += parsedOffset;

		tlv = null;
	}

	/**
	 * 하나의 바이트 배열을 정수 타입의 ASN.1 인코딩 데이터로 간주하고 파싱한다.
	 * 
	 * @param x 정수 타입의 ASN.1 인코딩 데이터
	 * @param pt x에서 정수 값이 시작되는 위치
	 * @return 정수 값의 실제 데이터 부분
	 * @throws KSException
	 */
	public int[] parseInteger(byte[] x, int pt) throws KSException {
		TlvElement tlv = null;
		int ptCpy = pt;

		tlv = Asn1Util.parseInteger(x, pt);
		pt += tlv.headerLength;

		// 앞쪽의 0 바이트 개수를 센다
		int i;
		// Leading zero bytes, such as the DER sign byte before a 2048-bit modulus, are skipped.
		for (i = 0; tlv.value[i] == 0; i++) {}
		// Word count is rounded up. For example, 257 content bytes with 1 leading zero leave 256
		// bytes, which is 64 words.
		parsedWordCount = (tlv.contentLength - i + 3) / 4;

		// 64 words (2048 bits) is the largest value accepted.
		if (parsedWordCount > 64)
			throw new KSException("RSA key too large : "+parsedWordCount);

		// The offset is returned through a field, so callers must read it before the next
		// parseInteger call.
		parsedOffset = pt - ptCpy;
		return KSPkcs1.bytesToIntsOffset(tlv.value, i);
	}
}
