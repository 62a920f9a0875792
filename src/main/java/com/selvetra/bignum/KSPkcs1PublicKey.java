package com.selvetra.bignum;

/**
* PKCS1 형식의 RSA 공개키 값을 가지고 있는 클래스이다.
* <p>
* parseFields() : PKCS#1 형식의 RSA 공개키를 입력 데이터로 받아서 ASN.1/DER 디코딩 과정을 수행한다.
* parseInteger() :  하나의 바이트 배열을 정수 타입의 ASN.1 인코딩 데이터로 간주하고 파싱한다.
* <p>
*/
public class KSPkcs1PublicKey {

	/** modulus(n) 값 */
	public int[] modulus;

	/** 공개지수(e) 값 */
	public int[] publicExponent;

	/** modulus(n)의 워드 길이값 */
	public int modulusWords;

	private int parsedWordCount;

	private int parsedOffset;

	/**
	 * 디폴트 생성자(멤버 변수로 RSA 연산을 위한 배열 할당).
	 */
	public KSPkcs1PublicKey() {
		modulus = new int[65];
		publicExponent = new int[33];
	}

	/**
	 * PKCS#1 형식의 RSA 공개키를 입력으로 받는다.
	 * 
	 * @param x PKCS#1 형식의 RSA 공개키.
	 * @throws KSException
	 */
	public KSPkcs1PublicKey(byte[] x) throws KSException {
		parseFields(x);
	}

	/**
	 * PKCS#1 형식의 RSA 공개키를 입력 데이터로 받아서 ASN.1/DER 디코딩 과정을 수행한다.
	 * 
	 * @param x PKCS#1 형식의 RSA 공개키
	 * @throws KSException
	 */
	public void parseFields(byte[] x) throws KSException {
		int pt = 0;

		if (x == null)
			throw new KSException ("Input is null");

		TlvElement tlv = Asn1Util.parseSequence(x, pt);
		pt = pt + tlv.headerLength;

		// The outer SEQUENCE must cover the input exactly.
		if (pt + tlv.contentLength != x.length)
			throw new KSException ("Invalid input length");

		modulus = parseInteger(x, pt);
		modulusWords = parsedWordCount;
		pt += parsedOffset;

		publicExponent = parseInteger(x, pt);
		pt += parsedOffset;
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
		// Leading zero bytes are skipped, so the DER sign byte is not counted in the word length.
		for (i = 0; tlv.value[i] == 0; i++) {}

		// Word count is rounded up. For example, 256 significant bytes give 64 words.
		parsedWordCount = (tlv.contentLength - i + 3) / 4;

		// Values longer than 64 words (2048 bits) are rejected.
		if (parsedWordCount > 64)
			throw new KSException("RSA key too large : "+parsedWordCount);

		// The offset is returned through a field; parseFields reads it right after each call.
		parsedOffset = pt - ptCpy;
		return KSPkcs1.bytesToIntsOffset(tlv.value, i);
	}
}
