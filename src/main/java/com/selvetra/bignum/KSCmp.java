package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * CMP 를 이용한 인증서 발급/갱신을 담당하는 클래스<BR/>
 */
public class KSCmp {
	private int caType;
	public byte[] cert;
	public String certPath;
	private static byte state = 0;


	public int getLastError() {
		return lastError;
	}

	private int lastError;
	private SocketConnection connection;

	/**
	 * CMP 패킷에 헤더를 붙여 CA 서버에 전송하는 함수
	 * @param bytReq 전송할 CMP 패킷
	 * @throws KSException 지원하지 않는 CA 인 경우
	 * @throws IOException  입출력에 관한 Exception
	 */
	private void sendPacket(byte[] bytReq) throws KSException, IOException {
		// The length written to the header counts the payload plus one, so a 100-byte request is
		// sent with length 101 and the trailing zero byte of the header is counted as part of the
		// packet.
		int nPktLen = bytReq.length + 1;

		byte[] bytHeader = new byte[5];
		byte[] bytPkt = new byte[bytReq.length + 5];

		// 헤더: 4바이트 길이(big-endian) + 1바이트 0
		if (caType == 200 || caType == 400 || caType == 300) {
			// Big-endian 32-bit length, e.g. 101 becomes 00 00 00 65, followed by a single zero
			// byte.
			bytHeader[0] = (byte) ((nPktLen >>> 24) & 0x00FF);
			bytHeader[1] = (byte) ((nPktLen >>> 16) & 0x00FF);
			bytHeader[2] = (byte) ((nPktLen >>> 8) & 0x00FF);
			bytHeader[3] = (byte) ((nPktLen >>> 0) & 0x00FF);
			bytHeader[4] = (byte) 0x00;
		} else {
			throw new KSException("Not supported CA : " + caType);
		}

		System.arraycopy(bytHeader, 0, bytPkt, 0, bytHeader.length);
		System.arraycopy(bytReq, 0, bytPkt, bytHeader.length, bytReq.length);

		connection.writeBytes(bytPkt);
	}

	/**
	 * CMP 패킷을 CA 서버로 부터 수신 하는 함수
	 * @return 서버가 전송한 CMP 패킷
	 * @throws KSException 수신한 길이가 올바르지 않은 경우
	 * @throws IOException  입출력에 관한 Exception
	 */
	private byte[] receivePacket() throws KSException, IOException {
		// 1. 5바이트 헤더에서 4bytes packet length의 획득:
		byte[] bytHeader = new byte[5];
		connection.readFully(bytHeader);

		// Each byte is masked after shifting so sign extension of negative bytes cannot spill into
		// the higher bytes.
		int nPktLen = ((bytHeader[0] << 24) & 0xFF000000) + ((bytHeader[1] << 16) & 0x00FF0000)
				+ ((bytHeader[2] << 8) & 0x0000FF00) + (bytHeader[3] & 0x000000FF);

		// Lengths above 32768 are rejected before allocating; a header with the top bit set
		// decodes as negative and is rejected too.
		if (nPktLen < 0 || nPktLen > 32768)
			throw new KSException("Invalid data length : " + nPktLen);

		// The header length includes the one byte already read as the fifth header byte, so the
		// payload is one shorter; a length of 0 would give -1 and make the array allocation throw.
		nPktLen -= 1;
		// 2. CMP Packet:
		byte[] bytCMPPkt = new byte[nPktLen];
		connection.readFully(bytCMPPkt);

		return bytCMPPkt;
	}

	//< =====================================================================================>
	/**
	 * CMP 를 이용한 인증서 발급을 담당하는 함수<BR/>
	 * @param reqNum 발급 시 사용하는 참조번호
	 * @param authNum 발급 시 사용하는 인가코드
	 * @param userPwd 사용자 인증서 비밀번호
	 * @param ip CA 서버 IP
	 * @param port CA 서버 port
	 * @param caName 인증서를 발급받을 기관에 대한 인증센터 식별자 (200, 300, 400)
	 * @param keySize RSA 키 길이
	 * @param act 인증서 저장에 사용할 Context
	 * @return 결과 코드("CODE")와 메시지("MESSAGE")를 담은 Hashtable
	 */
	public Hashtable issue(String reqNum, String authNum, String userPwd, String ip, int port, int caName, int keySize,
			Context act) {
		Hashtable hmLastResult = new Hashtable();
		// The string arguments must not be null, since equals is called on them; only the empty
		// string is turned into an NL70x result.
		if (reqNum.equals("")) {
			hmLastResult.put("CODE", "NL700");
			hmLastResult.put("MESSAGE", "참조번호가 없습니다.");
			return hmLastResult;
		} else if (authNum.equals("")) {
			hmLastResult.put("CODE", "NL701");
			hmLastResult.put("MESSAGE", "인가코드가 없습니다.");
			return hmLastResult;
		} else if (userPwd.equals("")) {
			hmLastResult.put("CODE", "NL702");
			hmLastResult.put("MESSAGE", "인증서 비밀번호가 없습니다.");
			return hmLastResult;
		} else if (ip.equals("")) {
			hmLastResult.put("CODE", "NL703");
			hmLastResult.put("MESSAGE", "ip is null");
			return hmLastResult;
		} else if (new Integer(port).equals(null)) {
			hmLastResult.put("CODE", "NL704");
			hmLastResult.put("MESSAGE", "port is null");
			return hmLastResult;
		} else if (new Integer(caName).equals(null)) {
			hmLastResult.put("CODE", "NL705");
			hmLastResult.put("MESSAGE", "caName is null");
			return hmLastResult;
		} else if (new Integer(keySize).equals(null)) {
			hmLastResult.put("CODE", "NL706");
			hmLastResult.put("MESSAGE", "keySize is null");
			return hmLastResult;
		}

		// The native request builders write into this fixed 3072-byte buffer and return the used
		// length, which is copied out before each send.
		byte[] bytReq = new byte[3072];
		caType = caName;

		// state is static, so it is shared by every KSCmp instance and only records the last step
		// reached.
		state = 1; // init

		// 1. Native Library에 아래와 같이 값 설정
		int ret = KSNative.getInstance().cmpIssueInit(reqNum, authNum, userPwd, caName, keySize);

		if (ret < 0) {
			String errMsg = getErrorMessage(ret, "CMP issue init failed");

			hmLastResult.put("CODE", Integer.toString(ret));
			hmLastResult.put("MESSAGE", errMsg);
			return hmLastResult;
		}

		state = 2; // connect

		try {
			connection = new SocketConnection(ip, port);
		} catch (SocketConnectionException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "NT300");
			hmLastResult.put("MESSAGE", e.getMessage());
			return hmLastResult;

		}
		// 2. 인증서 발급요청 생성
		int nReqLen = KSNative.getInstance().cmpIssue1(bytReq);
		String errMsg = null;

		if (nReqLen < 0) {
			errMsg = getErrorMessage(nReqLen, "CmpIssue1_native failed");
			// From here on the socket is open, so failures go through closeWithResult to close it
			// before returning.
			return closeWithResult(Integer.toString(nReqLen), errMsg);
		}

		// 3. CMP Packet 생성
		byte[] pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();
			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return closeWithResult("IO501", e.getMessage());
		}

		// 5. 서버로부터 응답을 받으면,
		byte[] bytPkt;
		try {
			bytPkt = receivePacket();
		} catch (KSException e) {
			e.printStackTrace();
			return closeWithResult("LE600", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return closeWithResult("IO502", e.getMessage());
		}

		// 6. 수신한 응답으로 다음 요청 생성
		state = 3; // issue 1

		nReqLen = KSNative.getInstance().cmpIssue2(bytReq, bytPkt, bytPkt.length);
		if (nReqLen < 0) {
			errMsg = getErrorMessage(nReqLen, "CmpIssue2_native failed");
			return closeWithResult(Integer.toString(nReqLen), errMsg);
		}

		// 7. CMP Packet 생성
		pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();
			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return closeWithResult("IO501", e.getMessage());
		}

		// 9. 서버로부터 응답을 받으면,
		try {
			bytPkt = receivePacket();
		} catch (KSException e) {
			e.printStackTrace();
			return closeWithResult("LE600", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return closeWithResult("IO502", e.getMessage());
		}

		// 10. 수신한 응답으로 다음 요청 생성

		state = 4; // issue 2

		nReqLen = KSNative.getInstance().cmpIssue3(bytReq, bytPkt, bytPkt.length);
		if (nReqLen < 0) {

			errMsg = getErrorMessage(nReqLen, "CmpIssue3_native failed");
			return closeWithResult(Integer.toString(nReqLen), errMsg);
		}

		// 11. CMP Packet 생성

		pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();
			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return closeWithResult("IO501", e.getMessage());
		}

		state = 5; // Final
		// 1 means only the signing certificate and key are stored; 2 means the Km certificate and
		// key are stored as well.
		int keyUpdate = KSNative.getInstance().cmpIssueFinal();

		if (keyUpdate < 0) {
			errMsg = getErrorMessage(keyUpdate, "cmpIssueFinal_native set failed");

			return closeWithResult(Integer.toString(keyUpdate), errMsg);
		}

		state = 6; // net close

		try {
			connection.close();
		} catch (SocketConnectionException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "NT301");
			hmLastResult.put("MESSAGE", "Net Close failed");
			return hmLastResult;

		}

		Hashtable hmResult = null;

		// Any other non-negative value leaves hmResult null and the get below throws
		// NullPointerException.
		if (keyUpdate == 1) {
			hmResult = saveCertificate(act);
		} else if (keyUpdate == 2) {
			hmResult = saveCertificateAndKey(act);
		}
		String strCode = (String) hmResult.get("CODE");
		String strMsg = (String) hmResult.get("MESSAGE");
		// The non-short-circuit | still evaluates strCode.equals when strCode is null, so a null
		// code throws instead of being returned.
		if (strCode == null | !strCode.equals("CE400")) {
			hmLastResult.put("CODE", strCode);
			hmLastResult.put("MESSAGE", strMsg);
			return hmLastResult;
		}

		hmLastResult.put("CODE", "CMP200");
		hmLastResult.put("MESSAGE", "인증서 발급이 성공하였습니다.");
		return hmLastResult;

	}

	/**
	 * Closes the connection and returns the given code and message; if closing fails, NT301 and
	 * its message are appended in parentheses to keep the original failure visible.
	 */
	private Hashtable closeWithResult(String code, String message) {

		Hashtable hmLastResult = new Hashtable();

		try {
			connection.close();
			hmLastResult.put("CODE", code);
			hmLastResult.put("MESSAGE", message);
			return hmLastResult;
		} catch (SocketConnectionException e) {
			e.printStackTrace();
			hmLastResult.put("CODE", code + "  (" + "NT301" + ")");
			hmLastResult.put("MESSAGE", message + "  (" + "Net Close failed" + ")");
			return hmLastResult;
		}

	}

	/**
	 * CMP 를 이용한 인증서 갱신을 담당하는 함수<BR/>
	 * @param oldCertPath 기존 인증서 명
	 * @param userPwd 사용자 인증서 비밀번호
	 * @param ip CA 서버 IP
	 * @param port CA 서버 port
	 * @param caName 인증서를 갱신받을 기관에 대한 인증센터 식별자 (200, 300, 400)
	 * @param keySize RSA 키 길이
	 * @param act 인증서 저장에 사용할 Context
	 * @return 결과 코드("CODE")와 메시지("MESSAGE")를 담은 Hashtable
	 */
	public Hashtable update(String oldCertPath, String userPwd, String ip, int port, int caName, int keySize,
			Context act) {

		Hashtable hmLastResult = new Hashtable();
		if (oldCertPath.equals("")) {
			hmLastResult.put("CODE", "NL707");
			hmLastResult.put("MESSAGE", "oldCertPath is null");

			return hmLastResult;
		} else if (userPwd.equals("")) {
			hmLastResult.put("CODE", "NL702");
			hmLastResult.put("MESSAGE", "pwd is null");
			return hmLastResult;
		} else if (ip.equals("")) {
			hmLastResult.put("CODE", "NL703");
			hmLastResult.put("MESSAGE", "ip is null");
			return hmLastResult;
		} else if (new Integer(port).equals(null)) {
			hmLastResult.put("CODE", "NL704");
			hmLastResult.put("MESSAGE", "port is null");
			return hmLastResult;
		} else if (new Integer(caName).equals(null)) {
			hmLastResult.put("CODE", "NL705");
			hmLastResult.put("MESSAGE", "caName is null");
			return hmLastResult;
		} else if (new Integer(keySize).equals(null)) {
			hmLastResult.put("CODE", "NL706");
			hmLastResult.put("MESSAGE", "keySize is null");
			return hmLastResult;
		}

		
		// Update requests use a 6144-byte buffer, twice the one used for issue.
		byte[] bytReq = new byte[6144];

		byte[] bytOldCert = null;
		byte[] bytOldKey = null;

		caType = caName;

		// 1. 기존 인증서 로딩
		try {
			bytOldCert = KSUtil.readFile(KSUtil.makeCertFilePath(oldCertPath));

		} catch (IOException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "IO503");
			hmLastResult.put("MESSAGE", e.getMessage());
			return hmLastResult;
		}
		// 2. 기존 키 로딩
		try {
			bytOldKey = KSUtil.readFile(KSUtil.makeKeyFilePath(oldCertPath));

		} catch (IOException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "IO504");
			hmLastResult.put("MESSAGE", e.getMessage());
			return hmLastResult;
		}

		// The old certificate and key are loaded from files before any connection is made, so a
		// missing file fails without network traffic.
		int ret = KSNative.getInstance().cmpUpdateInit(userPwd, bytOldCert, bytOldCert.length, bytOldKey,
				bytOldKey.length, caName, keySize);
		if (ret < 0) {
			String errMsg = getErrorMessage(ret, "CMP update init failed");
			hmLastResult.put("CODE", Integer.toString(ret));
			// The numeric prefixes added to update messages tell apart which step failed.
			hmLastResult.put("MESSAGE", "317" + errMsg);

			return hmLastResult;
		}

		// 3. 인증서 갱신 요청 생성
		int nReqLen = KSNative.getInstance().cmpUpdate1(bytReq);
		String errMsg = null;

		if (nReqLen < 0) {
			errMsg = getErrorMessage(nReqLen, "CmpUpdate1_native failed");

			hmLastResult.put("CODE", Integer.toString(nReqLen));
			hmLastResult.put("MESSAGE", "325" + errMsg);
			return hmLastResult;
		}

		// 4. CMP Packet 생성 및 전송
		byte[] pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			// As in issue, once the socket is open the failure paths below close it through
			// closeWithResult.
			connection = new SocketConnection(ip, port);
		} catch (SocketConnectionException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "NT300");
			hmLastResult.put("MESSAGE", e.getMessage());
			return hmLastResult;

		}

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();

			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();

			return closeWithResult("IO501", e.getMessage());
		}

		// 5. 서버로부터 응답을 받으면,
		byte[] bytPkt;
		try {
			bytPkt = receivePacket();
		} catch (KSException e) {
			e.printStackTrace();

			return closeWithResult("LE600", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();

			return closeWithResult("IO502", e.getMessage());
		}

		// 6. 수신한 응답으로 다음 요청 생성
		nReqLen = KSNative.getInstance().cmpUpdate2(bytReq, bytPkt, bytPkt.length);

		if (nReqLen < 0) {
			errMsg = getErrorMessage(nReqLen, "CmpUpdate2_native failed");

			return closeWithResult(Integer.toString(nReqLen), "374" + errMsg);
		}

		pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();

			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();

			return closeWithResult("IO501", e.getMessage());
		}

		// 9. 서버로부터 응답을 받으면,
		try {
			bytPkt = receivePacket();
		} catch (KSException e) {
			e.printStackTrace();

			return closeWithResult("LE600", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();

			return closeWithResult("IO502", e.getMessage());
		}

		// 10. 수신한 응답으로 다음 요청 생성
		nReqLen = KSNative.getInstance().cmpUpdate3(bytReq, bytPkt, bytPkt.length);

		if (nReqLen < 0) {
			errMsg = getErrorMessage(nReqLen, "CmpUpdate3_native failed");

			return closeWithResult(Integer.toString(nReqLen), "417" + errMsg);
		}

		pktBuffer = new byte[nReqLen];
		System.arraycopy(bytReq, 0, pktBuffer, 0, nReqLen);

		try {
			sendPacket(pktBuffer);
		} catch (KSException e) {
			e.printStackTrace();

			return closeWithResult("CE404", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();

			return closeWithResult("IO501", e.getMessage());
		}

		/******************************************************************************
		 * Key Update & File Save
		 ******************************************************************************/
		int keyUpdate = KSNative.getInstance().cmpUpdateFinal();

		if (keyUpdate < 0) {
			errMsg = getErrorMessage(keyUpdate, "CmpUpdateFinalSet_native failed");

			return closeWithResult(Integer.toString(keyUpdate), "443" + errMsg);
		}

		// Closing failure here reports NT303, while issue reports NT301.
		try {
			connection.close();
		} catch (SocketConnectionException e) {
			e.printStackTrace();

			hmLastResult.put("CODE", "NT303");
			hmLastResult.put("MESSAGE", "Net Close failed");
			return hmLastResult;

		}

		Hashtable hmResult = null;

		if (keyUpdate == 1) {
			hmResult = saveCertificate(act);
		} else if (keyUpdate == 2) {
			hmResult = saveCertificateAndKey(act);
		}
		String strCode = (String) hmResult.get("CODE");
		String strMsg = (String) hmResult.get("MESSAGE");

		if (strCode == null | !strCode.equals("CE400")) {
			hmLastResult.put("CODE", strCode);
			hmLastResult.put("MESSAGE", strMsg);
			return hmLastResult;
		}

		hmLastResult.put("CODE", "CMP201");
		hmLastResult.put("MESSAGE", "인증서 갱신이 성공하였습니다.");
		return hmLastResult;

	}

	//< =====================================================================================>
	/**
	 * Sign Key 조회 함수<BR/>
	 * @param certName 인증서 명
	 * @throws KSException 키를 읽지 못한 경우
	 * @return 개인키
	 */
	public byte[] getKeyFromLocal(String certName) throws KSException {

		// A read failure is only printed; it surfaces as the null key exception below.
		byte[] key = null;

		try {
			key = KSUtil.readFile(KSUtil.makeKeyFilePath(certName));

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (key == null) {
			throw new KSException("Local_Sign_Key is null");
		} else {
			return key;
		}
	}

	/**
	 * 인증서 Binary 조회 함수<BR/>
	 * @throws KSException 인증서가 없는 경우
	 * @return 인증서
	 */
	public byte[] getUserCert() throws KSException {
		// 1. native call
		int bufLen = 2048;
		// The native call fills at most 2048 bytes and returns the used length, or a negative
		// value when nothing is available; the same pattern is used for the other three getters.
		byte[] userCert = new byte[bufLen];

		int certLen = KSNative.getInstance().cmpGetUserCert(userCert);

		if (certLen < 0) {
			throw new KSException("UserCert not exist");
		} else {
			byte[] tmpCert = new byte[certLen];
			System.arraycopy(userCert, 0, tmpCert, 0, certLen);

			return tmpCert;
		}

	}

	/**
	 * Sign Key 조회 함수<BR/>
	 * @throws KSException 키가 없는 경우
	 * @return 개인키
	 */
	public byte[] getUserKey() throws KSException {
		int bufLen = 2048;
		byte[] userKey = new byte[bufLen];

		int keyLen = KSNative.getInstance().cmpGetUserKey(userKey);
		if (keyLen < 0) {
			throw new KSException("UserKey not exist");
		} else {
			byte[] tmpKey = new byte[keyLen];
			System.arraycopy(userKey, 0, tmpKey, 0, keyLen);

			return tmpKey;
		}

	}

	/**
	 * Km 인증서 Binary 조회 함수<BR/>
	 * @throws KSException 인증서가 없는 경우
	 * @return Km 인증서
	 */
	public byte[] getKmCert() throws KSException {
		// 1. native call
		int bufLen = 2048;
		byte[] KmCert = new byte[bufLen];

		int certLen = KSNative.getInstance().cmpGetKmCert(KmCert);

		if (certLen < 0) {
			throw new KSException("KmCert not exist");
		} else {
			byte[] tmpCert = new byte[certLen];
			System.arraycopy(KmCert, 0, tmpCert, 0, certLen);

			return tmpCert;
		}

	}

	// < =====================================================================================>
	/**
	 * Km Key 조회 함수<BR/>
	 * @throws KSException 키가 없는 경우
	 * @return Km 개인키
	 */
	public byte[] getKmKey() throws KSException {
		int bufLen = 2048;
		byte[] KmKey = new byte[bufLen];

		int keyLen = KSNative.getInstance().cmpGetKmKey(KmKey);

		if (keyLen < 0) {
			throw new KSException("KmKey not exist");
		} else {
			byte[] tmpKey = new byte[keyLen];
			System.arraycopy(KmKey, 0, tmpKey, 0, keyLen);

			return tmpKey;
		}

	}

	// < =====================================================================================>
	/**
	 * Native Library 에 남아 있는 Error message 조회 함수
	 * 
	 * @param ret
	 *            int 에러 코드 (사용되지 않음)
	 * @param etcStr
	 *            기본 에러 메시지 (사용되지 않음)
	 * @return Native Library 의 Error message
	 */
	public String getErrorMessage(int ret, String etcStr) {
		// The native message is read as EUC-KR from a 1024-byte buffer, and trim strips the
		// trailing zero bytes; ret and etcStr are not used.
		byte[] errByte = new byte[1024];
		String errMsg = null;
		KSNative.getInstance().cmpGetErrMsg(errByte);
		try {
			// On an unsupported encoding the result is null.
			errMsg = new String(errByte, "euc-kr").trim();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return errMsg;

	}

	// < =====================================================================================>
	/**
	 * Sign Cert 파일 생성 함수<BR/>
	 * @param act 인증서 저장에 사용할 Context
	 * @return 결과 코드("CODE")와 메시지("MESSAGE")를 담은 Hashtable
	 */
	public Hashtable saveCertificate(Context act) {
		byte[] userCert = null;
		byte[] userKey = null;

		Hashtable hmResult = new Hashtable();

		try {
			userCert = getUserCert();
			// A copy is kept in the public cert field so callers can read the issued certificate
			// after the call.
			cert = new byte[userCert.length];
			System.arraycopy(userCert, 0, cert, 0, cert.length);
		} catch (KSException e2) {
			e2.printStackTrace();

			hmResult.put("CODE", "CE401");

			hmResult.put("MESSAGE", e2.getMessage());
			return hmResult;
		}
		try {
			userKey = getUserKey();
		} catch (KSException e1) {
			e1.printStackTrace();

			hmResult.put("CODE", "CE402");

			hmResult.put("MESSAGE", e1.getMessage());
			return hmResult;
		}

		// 2. Cert, key 생성
		try {
			storeCertAndKey(userCert, userKey, act);
		} catch (IOException e) {
			e.printStackTrace();

			hmResult.put("CODE", "IO505");

			hmResult.put("MESSAGE", e.getMessage());
			return hmResult;
		}

		// The private key bytes are overwritten with zeros once they are stored, and only on
		// success; failure paths return without clearing them.
		int j = userKey.length;
		for (int i = 0; i < j; i++)
			userKey[i] = 0;

		hmResult.put("CODE", "CE400");
		hmResult.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return hmResult;
	}

	// < =====================================================================================>
	/**
	 * Sign, Km Cert 파일 생성 함수<BR/>
	 * @param act 인증서 저장에 사용할 Context
	 * @return 결과 코드("CODE")와 메시지("MESSAGE")를 담은 Hashtable
	 */
	public Hashtable saveCertificateAndKey(Context act) {
		byte[] userCert = null;
		byte[] userKey = null;

		byte[] kmCert = null;
		byte[] kmKey = null;

		Hashtable hmResult = new Hashtable();

		try {
			userCert = getUserCert();
			cert = new byte[userCert.length];
			System.arraycopy(userCert, 0, cert, 0, cert.length);
		} catch (KSException e2) {
			e2.printStackTrace();

			hmResult.put("CODE", "CE401");

			hmResult.put("MESSAGE", e2.getMessage());
			return hmResult;
		}
		try {
			kmCert = getKmCert();
		} catch (KSException e2) {
			e2.printStackTrace();

			hmResult.put("CODE", "CE403");

			hmResult.put("MESSAGE", e2.getMessage());
			return hmResult;
		}
		try {
			userKey = getUserKey();
		} catch (KSException e1) {
			e1.printStackTrace();

			hmResult.put("CODE", "CE402");

			hmResult.put("MESSAGE", e1.getMessage());
			return hmResult;
		}
		try {
			kmKey = getKmKey();
		} catch (KSException e1) {
			e1.printStackTrace();

			// CE404 is also used by issue and update for a send failure, so the code alone does
			// not tell the two apart.
			hmResult.put("CODE", "CE404");

			hmResult.put("MESSAGE", e1.getMessage());
			return hmResult;
		}

		try {
			// Both stores run; the Km store comes first, and if it throws, the signing-only store
			// is skipped.
			storeCertKeyAndSignKm(userCert, userKey, kmCert, kmKey, act);
			// 2. Cert, key 생성
			storeCertAndKey(userCert, userKey, act);
		} catch (IOException e) {
			e.printStackTrace();

			hmResult.put("CODE", "IO506");

			hmResult.put("MESSAGE", e.getMessage());
			return hmResult;
		}

		// Both private keys are zeroed only after both stores succeed.
		int j = userKey.length;
		for (int i = 0; i < j; i++)
			userKey[i] = 0;

		j = kmKey.length;
		for (int i = 0; i < j; i++)
			kmKey[i] = 0;

		hmResult.put("CODE", "CE400");
		hmResult.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return hmResult;

	}

	//< =====================================================================================>
	/**
	 * Sign Cert 파일 생성 함수<BR/>
	 * @param cert 인증서 binary
	 * @param key 개인키 binary
	 * @param act 인증서 저장에 사용할 Context
	 * @throws IOException 입출력에 관한 Exception
	 * @return 저장 결과
	 */
	public boolean storeCertAndKey(byte[] cert, byte[] key, Context act) throws IOException {
		return KSCertificateManager.saveCertAndKey(cert, key, act);
	}

	//< =====================================================================================>
	/**
	 * Sign, Km Cert 파일 생성 함수<BR/>
	 * @param cert 인증서 binary
	 * @param key 개인키 binary
	 * @param kmCert Km 인증서 binary
	 * @param kmKey Km 개인키 binary
	 * @param act 인증서 저장에 사용할 Context
	 * @throws IOException 입출력에 관한 Exception
	 * @return 저장 결과
	 */
	public boolean storeCertKeyAndSignKm(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context act)
			throws IOException {
		return KSCertificateManager.saveCertAndKey_Sign_Km(cert, key, kmCert, kmKey, act);
	}

}
