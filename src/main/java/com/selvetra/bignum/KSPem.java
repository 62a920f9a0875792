package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * PEM 형식의 데이터 변환을 처리한다.
 * <p>
 * PEM 형식의 문자열을 byte[] 형식으로 변환하는 decode 기능과
 * byte[] 형식의 데이터를 PEM 형식의 문자열로 변환하는 encode 기능을 제공한다.
 */
public class KSPem {
	
	/**
	 * PEM 포맷의 문자열로 변환 
	 * input 파라미터로 들어온 데이터를 BASE64로 인코딩한 데이터를 
	 * 64byte 라인으로 줄바꿔서 PEM 포맷으로 생성한다. 
	 * pemHeader 문자열로 헤더와 ENDHEADER 라인을 생성한다.
	 * 
	 * @param pemHeader PEM 타임(BEGINxxx, ENDxxx)
	 * @param input  base64로 변환할 데이터
	 * @return PEM 포맷 
	 * @throws KSException 잘못된 인수를 지정한 경우
	 */
	public static String encode(String pemHeader, byte[] input) throws KSException{
	
		if( input == null ){
			throw new KSException("input is null.");
		}
		if( pemHeader == null ){
			throw new KSException("pemheader is null.");
		}

		// Each 48-byte chunk encodes to exactly 64 Base64 characters with no padding, so every
		// full line is 64 characters long.
		byte[] tmpBytes = new byte[48];
		String pem = "-----BEGIN "; 
		pem = pem + pemHeader;
		pem = pem + "-----";
		pem = pem + "\r\n";
		int i = 0;
		for( i = 0; i < input.length/48; i++){
			System.arraycopy(input, i*48, tmpBytes, 0, 48);
			pem = pem + new String(KSBase64.encode(tmpBytes)) +"\r\n";
		}
		// The remainder becomes one shorter final line; for example, 100 bytes give two
		// 64-character lines, then 4 bytes encoded as 8 characters.
		if( input.length%48 > 0 ){
			tmpBytes = new byte[input.length%48];
			System.arraycopy(input, i*48, tmpBytes, 0, input.length%48);
			pem = pem + new String(KSBase64.encode(tmpBytes)) +"\r\n";
		}
		pem = pem + "-----END ";
		pem = pem + pemHeader;
		pem = pem + "-----";
		pem = pem + "\r\n";
			
		return pem;
	}
	
	/**
	 * PEM 문자열을 BASE64로 디코딩 
	 * @param pemString PEM 형식의 문자열
	 * @return 디코딩된 바이트열
	 * @throws KSException 예외발생경우
	 */
	public static byte[] decode(String pemString) throws KSException{
		
		if( pemString == null ){
			throw new KSException("input is null.");
		}
		
		String base64String = "";
		// StringTokenizer skips empty tokens, so both CRLF and bare LF line endings split into the
		// same lines.
		StringTokenizer strTok = new StringTokenizer(pemString,"\r\n");
		// The first line is taken to be the BEGIN line and is dropped; an input with no tokens at
		// all throws NoSuchElementException.
		strTok.nextToken();
		// Stopping while more than one token remains leaves the last line, taken to be the END
		// line, unread.
		while(strTok.countTokens() > 1){
			base64String = base64String + strTok.nextToken();
		}
			
		return KSBase64.decode(base64String);
	}
	
	/**
	 * PEM 포맷의 문자열로 변환
	 * 
	 * @param  filePath PEM 형식으로 변환할 파일
	 * @param pemHeader PEM 타임(BEGINxxx, ENDxxx)
	 * @return PEM 포맷 문자열
	 * @throws KSException 예외발생
	 * @throws IOException 예외발생
	 */
	public static String encodePemFile(String filePath, String pemHeader) throws KSException, IOException{
	
		if( filePath == null ){
			throw new KSException("file name is null.");
		}
		
		if( pemHeader == null ){
			throw new KSException("pemheader is null.");
		}
		
		return KSPem.encode(pemHeader, KSUtil.readFile(filePath));
	}

	/**
	 * PEM 형식의 데이터를 디코딩하여 저장
	 * 
	 * @param filePath 저장할 파일
	 * @param pemString PEM 형식의 문자열
	 * @throws KSException 예외발생
	 * @throws IOException 예외발생
	 */
	public static void decodePemFile(String filePath, String pemString) throws KSException, IOException{
	
		if( filePath == null ){
			throw new KSException("file name is null.");
		}
		if( pemString == null ){
			throw new KSException("input cert is null.");
		}
		
		KSUtil.saveFileAppend(filePath, KSPem.decode(pemString), false);
	}
}
