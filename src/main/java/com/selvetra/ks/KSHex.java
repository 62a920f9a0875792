package com.selvetra.ks;

/**
 * Bu sinifta Hexadecimal kodlama ile ilgili islemler yapilmaktadir.<br><br>
 */
public class KSHex 
{
	/**
	 * 바이트 배열을 16진수 문자열로 변환한다.<br><br>
	 *
	 * @param bytes  byte[] - data
	 * @param upper  int - 0이면 소문자, 그 외에는 대문자
	 * @param options  int - 1이면 바이트 사이에 공백을 넣는다
	 *
	 * @return  String - 16진수 문자열
	 */
	public static String encodeHex(byte[] bytes, int upper, int options) {
		
		StringBuffer stringbuffer = new StringBuffer(256);
		int len = bytes.length;
		// Rows of 16 bytes. The loop runs rows+1 times, so a length that is a multiple of 16 ends
		// with an empty row, and empty input gives "".
		int rows = len / 16;

		for (int row = 0; row <= rows; row++) {
			StringBuffer stringbuffer1 = new StringBuffer(83);
			int rowLen = Math.min(16, len - row * 16);

			for (int col = 0; col < rowLen; col++) {

				char c = KSUtil.digitChar((bytes[row * 16 + col] >> 4) & 0xf, 16);
				char c1 = KSUtil.digitChar(bytes[row * 16 + col] & 0xf, 16);

				if (upper == 0) {
					stringbuffer1.append(Character.toLowerCase(c));
					stringbuffer1.append(Character.toLowerCase(c1));
				} 
				else {
					stringbuffer1.append(Character.toUpperCase(c));
					stringbuffer1.append(Character.toUpperCase(c1));
				}
				 // A space follows every byte except the last one of the whole array, so three
				 // bytes give "aa bb cc". Any options value other than 1 adds no spaces.
				 if ((options == 1) && (row * 16 + col != len - 1))
				 	stringbuffer1.append(" ");
			}

			stringbuffer.append(stringbuffer1.toString());
		}
		return stringbuffer.toString();
	}

	public static String encodeUpper(byte[] data) {
		return encodeHex(data, 1, 0);
	}

	public static String encodeLower(byte[] data) {
		return encodeHex(data, 0, 0);
	}

	public static String encodeUpperSpace(byte[] data) {
		return encodeHex(data, 1, 1);
	}

	public static String encodeLowerSpace(byte[] data) {
		return encodeHex(data, 0, 1);
	}

	/**
	 * Hex 코드를 HEX 바이너리 코드로 변환한다. <br>
	 * hex char -> hex byte
	 *
	 * @param data  byte[] - 바이트 데이터(HEX 코드)
	 *
	 * @return  byte[] - 변환된 byte[] 데이터
	 */
	public static byte[] decode(byte[] data)
	{
		int len = data.length;
		// An odd length returns null. Each digit is mapped only by its range (a-f, A-F, else 0-9),
		// so "1f" and "1F" both give 0x1F.
		if (len % 2 == 1) return null;

		len /= 2;

		byte[] decodedBytes = new byte[len];
		int num = 0;
		for (int i = 0; i < len*2 ; i+=2) {
			// hex char -> hex byte
			if (data[i] >= 'a')
				num = ((data[i] - 'a') + 10) << 4;
			else if (data[i] >= 'A')
				num = ((data[i] - 'A') + 10) << 4;
			else
				num = (data[i] - '0') << 4;
			if (data[i+1] >= 'a')
				num += (data[i+1] - 'a') + 10;
			else if (data[i+1] >= 'A')
				num += (data[i+1] - 'A') + 10;
			else
				num += (data[i+1] - '0');
			decodedBytes[i/2] = (byte)num;
		}
		return decodedBytes;
	}

	/**
	 * Hex 코드를 HEX 바이너리 코드로 변환한다. <br>
	 * hex char -> hex byte
	 *
	 * @param data  byte[] - 문자열 데이터(HEX 코드)
	 *
	 * @return  byte[] - 변환된 byte[] 데이터
	 */
	public static byte[] decode(String data)
	{
		// Hex digits are ASCII, so any ASCII-compatible default charset yields the same bytes.
		return decode(data.getBytes());
	}
}
