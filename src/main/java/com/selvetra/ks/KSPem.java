package com.selvetra.ks;

import com.selvetra.bignum.KSBase64;
import com.selvetra.bignum.KSException;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * KSPem 클래스.
 * <p>
 Pem 을 처리하기 위한 클래스입니다.
 */

public class KSPem {
	/**
	 * 데이터를 pem encoding 한 후 결과를 반환한다.
	 * 
	 * @param pemHeader
	 *            pem header 문자열
	 * @param input
	 *            pem 을 encoding 할 내용이 담긴 byte 형 파라메터
	 * @return pem encoding 결과 문자열
	 */
	public static String encode(String pemHeader, byte[] input)
			throws KSException {
		if (input == null)
			throw new KSException("input is null.");

		if (pemHeader == null)
			throw new KSException("pemheader is null.");

		// 48 input bytes encode to exactly 64 Base64 characters, so each full block becomes one
		// 64-character line. A 100-byte input gives two full lines plus a 4-byte tail, encoded as
		// 8 characters with padding.
		byte[] block = new byte[48];
		String result = "-----BEGIN ";

		result += pemHeader;
		result += "-----";
		result += "\r\n";
		int i = 0;

		// The same block array is reused, and each pass overwrites all 48 bytes.
		for (i = 0; i < input.length / 48; i++) {
			System.arraycopy(input, i * 48, block, 0, 48);
			result += new String(KSBase64.encode(block));
			result += "\r\n";
		}

		// Empty input produces only the BEGIN and END lines.
		if (input.length % 48 > 0) {
			block = new byte[input.length % 48];
			System.arraycopy(input, i * 48, block, 0, input.length % 48);
			result += new String(KSBase64.encode(block));
			result += "\r\n";
		}

		result += "-----END ";
		result += pemHeader;
		result += "-----";
		result += "\r\n";

		return result;
	}

	/**
	 * pem 문자열을 decoding 하여 2진 데이터를 반환한다.
	 * 
	 * @param input
	 *            pem 형태의 문자열
	 * @return decoding 된 byte 형
	 */
	public static byte[] decode(String input) throws KSException {
		if (input == null)
			throw new KSException("input is null.");

		String body = "";
		// CR and LF are both delimiters, so blank lines and either line ending are skipped. Input
		// with no tokens throws NoSuchElementException on the first nextToken.
		StringTokenizer st = new StringTokenizer(input, "\r\n");
		// 첫 줄(BEGIN)과 마지막 줄(END)은 제외한다.
		st.nextToken();

		// The loop stops when one token remains. That last token is dropped whatever it holds, so
		// the input must end with the END line.
		while (st.countTokens() > 1) {
			body += st.nextToken();
		}

		return KSBase64.decode(body);
	}

	/**
	 * 파일을 pem encoding 한 후 결과를 반환한다.
	 * 
	 * @param srcFile
	 *            pem 을 encoding 할 파일 경로
	 * @param pemHeader
	 *            pem header 문자열
	 * @return pem encoding 결과 문자열
	 */
	public static String encodePemFile(String srcFile, String pemHeader)
			throws KSException, IOException {
		if (srcFile == null)
			throw new KSException("file name is null.");

		if (pemHeader == null)
			throw new KSException("pemheader is null.");

		return encode(pemHeader, KSUtil.readFile(srcFile));
	}

	/**
	 * pem 문자열을 decoding 한 후 결과를 파일로 생성한다.
	 * 
	 * @param destFile
	 *            decoding 결과를 저장할 파일 경로
	 * @param input
	 *            pem 형태의 문자열
	 */
	public static void decodePemFile(String destFile, String input)
			throws KSException, IOException {
		if (destFile == null)
			throw new KSException("file name is null.");

		if (input == null)
			throw new KSException("input cert is null.");

		// decode runs before the file is written, so malformed PEM throws before destFile is touched.
		KSUtil.saveFileAppend(destFile, decode(input), false);
	}
}
