package com.selvetra.icrp;

import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSHex;
import com.selvetra.bignum.KSNative;
import com.selvetra.bignum.KSSeed;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * ICRP 패킷 코덱.
 * <p>
 * 헤더(2바이트) + 길이(2바이트) + index(40바이트) 공통 구조와
 * SEED CBC 암호화/패딩 로직을 담당한다.
 */
public class IcrpPacketCodec {

	/**
	 * This is static, so it switches the core for every instance. Only generateSessionKeys reads
	 * it; deriveSessionKeys picks the core by its mode argument.
	 */
	public static boolean useAltCore = false;

	// ======================================================================
	// 패킷 빌드
	// ======================================================================

	/**
	 * 1st field만 포함하는 공통 패킷을 구성한다 (index 40 + 1바이트 길이 + 데이터).
	 *
	 * @param header   헤더
	 * @param index    헤더 뒤 40바이트 영역에 들어갈 index
	 * @param version  1st field 데이터
	 * @return 구성된 패킷
	 */
	protected byte[] buildPacket(String header, byte[] index, byte[] version)
			throws KSICRProtocolException {

		if (index == null) {
			throw new KSICRProtocolException("NL108");
		}

		byte[] send_data = new byte[4 + 40 + 1 + version.length];
		byte[] bc = header.getBytes();
		// The array starts at zero, so += stores the first two header bytes. The header must
		// encode to at least 2 bytes.
		for (int i = 0; i < 2; i++) {
			send_data[i] += bc[i];
		}

		// Big-endian 2-byte length of the part after the prefix: the index, the 1-byte count and
		// the version. Only the low 16 bits are kept.
		send_data[2] = (byte) (((index.length + 1 + version.length) >>> 8) & 0xff);
		send_data[3] = (byte) ((index.length + 1 + version.length) & 0xff);

		// The count byte is fixed at offset 44, so index is expected to fill exactly the 40 bytes
		// from offset 4.
		System.arraycopy(index, 0, send_data, 4, index.length);

		// The one-byte count keeps only the low 8 bits of the version length.
		send_data[4 + 40] = (byte) (version.length & 0xff);
		System.arraycopy(version, 0, send_data, 4 + 40 + 1, version.length);

		return send_data;
	}

	/**
	 * 1st + 2nd field를 포함하는 2단 패킷을 구성한다 (2바이트 길이 + 데이터 반복).
	 *
	 * @param msgCode  1st field
	 * @param digest   2nd field
	 * @return 구성된 패킷
	 */
	protected byte[] buildTwoPartPacket(byte[] msgCode, byte[] digest) {
		// Each field is a big-endian 2-byte length and then its data. For example, 3 and 4 bytes
		// give 0,3,m,m,m,0,4,d,d,d,d, which is 11 bytes.
		byte[] send_data = new byte[2 + msgCode.length + 2 + digest.length];

		send_data[0] = (byte) ((msgCode.length >>> 8) & 0xff);
		send_data[1] = (byte) (msgCode.length & 0xff);
		System.arraycopy(msgCode, 0, send_data, 2, msgCode.length);

		send_data[(msgCode.length + 2) + 0] = (byte) ((digest.length >>> 8) & 0xff);
		send_data[((msgCode.length + 2) + 1)] = (byte) (digest.length & 0xff);
		System.arraycopy(digest, 0, send_data, (msgCode.length + 2) + 2, digest.length);

		return send_data;
	}

	/**
	 * 1st + 2nd + 3rd + 4th field를 포함하는 4단 패킷을 구성한다 (2바이트 길이 + 데이터 반복).
	 *
	 * @param msgCode       1st field
	 * @param number        2nd field
	 * @param sessionIndex  3rd field
	 * @param encData       4th field
	 * @return 구성된 패킷
	 */
	protected byte[] buildFourPartPacket(byte[] msgCode, byte[] number,
			byte[] sessionIndex, byte[] encData) {
		// This is the same length-then-data layout as buildTwoPartPacket, repeated for four
		// fields. The read...WordField methods parse it back.
		byte[] send_data = new byte[2 + msgCode.length + 2 + number.length
				+ 2 + sessionIndex.length + 2 + encData.length];

		// 1st field
		send_data[0] = (byte) ((msgCode.length >>> 8) & 0xff);
		send_data[1] = (byte) (msgCode.length & 0xff);
		System.arraycopy(msgCode, 0, send_data, 2, msgCode.length);

		// 2nd field (number)
		send_data[(msgCode.length + 2) + 0] = (byte) ((number.length >>> 8) & 0xff);
		send_data[((msgCode.length + 2) + 1)] = (byte) (number.length & 0xff);
		System.arraycopy(number, 0, send_data, (msgCode.length + 2) + 2, number.length);

		// 3rd field (sessionIndex)
		send_data[(msgCode.length + 2 + number.length + 2) + 0] = (byte) ((sessionIndex.length >>> 8) & 0xff);
		send_data[((msgCode.length + 2 + number.length + 2) + 1)] = (byte) (sessionIndex.length & 0xff);
		System.arraycopy(sessionIndex, 0, send_data, (msgCode.length + 2 + number.length + 2) + 2, sessionIndex.length);

		// 4th field (encData)
		send_data[(msgCode.length + 2 + number.length + 2 + sessionIndex.length + 2) + 0] = (byte) ((encData.length >>> 8) & 0xff);
		send_data[((msgCode.length + 2 + number.length + 2 + sessionIndex.length + 2) + 1)] = (byte) (encData.length & 0xff);
		System.arraycopy(encData, 0, send_data, (msgCode.length + 2 + number.length + 2 + sessionIndex.length + 2) + 2, encData.length);

		return send_data;
	}

	/**
	 * 사용자 랜덤값으로 세션 키를 파생(모드 0)하여 데이터를 SEED 암호화하고 패킷을 조립한다.
	 *
	 * @param header     2바이트 헤더
	 * @param index      사용자 랜덤값 (12자리)
	 * @param data       평문 데이터
	 * @return 조립된 암호화 패킷
	 */
	protected byte[] buildEncryptedPacket(String header, String index,
			byte[] data) throws KSICRProtocolException, KSException {
		Hashtable keys = deriveSessionKeys(index, 0);

		byte[] bindex = (byte[]) keys.get("INDEX");
		byte[] key = (byte[]) keys.get("SEED_SKEY");
		byte[] iv = (byte[]) keys.get("SEED_IV");

		// encrypt data
		byte[] enData = seedEncryptPadded(data, iv, key);

		// assemble packet
		byte[] send_data = new byte[2 + 2 + 40 + 2 + enData.length];
		byte[] bc = header.getBytes();
		for (int i = 0; i < 2; i++) {
			send_data[i] += bc[i];
		}

		// The length counts the index, the 2-byte cipher length and the ciphertext. For example,
		// 20 plaintext bytes pad to 32, giving 40 + 2 + 32 = 74.
		send_data[2] = (byte) (((bindex.length + 2 + enData.length) >>> 8) & 0xff);
		send_data[3] = (byte) ((bindex.length + 2 + enData.length) & 0xff);

		System.arraycopy(bindex, 0, send_data, 2 + 2, bindex.length);

		send_data[2 + 2 + bindex.length] = (byte) ((enData.length >>> 8) & 0xff);
		send_data[2 + 2 + bindex.length + 1] = (byte) (enData.length & 0xff);
		System.arraycopy(enData, 0, send_data, 2 + 2 + bindex.length + 2, enData.length);

		return send_data;
	}

	/**
	 * index, 데이터, 타입, connect 값은 평문으로 넣고,
	 * secretKey는 세션 키로 SEED 암호화하여 패킷을 빌드한다.
	 *
	 * @param header        2바이트 헤더
	 * @param index         사용자 랜덤값 (12자리)
	 * @param data          데이터 (평문, 1바이트 길이)
	 * @param type          패킷 타입 (세션 키 파생 모드로도 사용됨)
	 * @param connect       connect 값 (1바이트 길이)
	 * @param secretKey     암호화하여 전송할 데이터
	 * @return 조립된 패킷
	 */
	protected byte[] buildIndexedPacket(String header, String index,
			byte[] data, int type, byte[] connect, byte[] secretKey)
			throws KSICRProtocolException, KSException {
		Hashtable keys = deriveSessionKeys(index, type);

		byte[] bindex = (byte[]) keys.get("INDEX");
		byte[] key = (byte[]) keys.get("SEED_SKEY");
		byte[] iv = (byte[]) keys.get("SEED_IV");

		// encrypt data
		byte[] enData = seedEncryptPadded(secretKey, iv, key);

		// assemble packet
		byte[] send_data = new byte[4 + 40 + 1 + data.length + 1 + 1 + connect.length + 2 + enData.length];
		byte[] bc = header.getBytes();
		for (int i = 0; i < 2; i++) {
			send_data[i] += bc[i];
		}

		// The length covers everything after the 4-byte prefix. For example, with data 3, connect
		// 2 and enData 16: 40+1+3+1+1+2+2+16 = 66.
		send_data[2] = (byte) (((bindex.length + 1 + data.length + 1 + 1 + connect.length + 2 + enData.length) >>> 8) & 0xff);
		send_data[3] = (byte) ((bindex.length + 1 + data.length + 1 + 1 + connect.length + 2 + enData.length) & 0xff);

		System.arraycopy(bindex, 0, send_data, 4, bindex.length);

		// bindex is the 40-byte hex index, so offset 4 + 40 equals 4 + bindex.length, which the
		// following offsets use.
		send_data[4 + 40] = (byte) (data.length & 0xff);
		System.arraycopy(data, 0, send_data, 4 + bindex.length + 1, data.length);

		// The type takes one byte and is cut to its low 8 bits. The same int also chose the
		// derivation mode above.
		send_data[4 + bindex.length + 1 + data.length] = (byte) (type & 0xff);
		send_data[4 + bindex.length + 1 + data.length + 1] = (byte) (connect.length & 0xff);
		System.arraycopy(connect, 0, send_data, 4 + bindex.length + 1 + data.length + 1 + 1,
				connect.length);

		send_data[4 + bindex.length + 1 + data.length + 1 + 1 + connect.length] = (byte) ((enData.length >>> 8) & 0xff);
		send_data[4 + bindex.length + 1 + data.length + 1 + 1 + connect.length + 1] = (byte) (enData.length & 0xff);
		System.arraycopy(enData, 0, send_data, 4 + bindex.length + 1 + data.length + 1 + 1
				+ connect.length + 2, enData.length);

		return send_data;
	}

	// ======================================================================
	// SEED 암호화/복호화
	// ======================================================================

	/**
	 * SEED CBC 암호화. null 데이터 검증 포함.
	 * 입력 데이터에 PKCS5 패딩을 추가한 후 암호화한다.
	 *
	 * @param plainText  평문 데이터
	 * @param iv         SEED IV (16바이트)
	 * @param key        SEED 비밀키 (16바이트)
	 * @return 암호화된 데이터
	 */
	protected byte[] seedEncryptPadded(byte[] plainText, byte[] iv, byte[] key)
			throws KSICRProtocolException, KSException {

		if (plainText == null) {
			throw new KSICRProtocolException("NL100");
		}
		if (iv == null) {
			throw new KSICRProtocolException("NL103");
		}
		if (key == null) {
			throw new KSICRProtocolException("NL104");
		}

		// Padding is always added, 1 to 16 bytes, each holding the pad count. For example, 5 bytes
		// get 11 bytes of value 11, making 16. An exact 16 bytes gets a full extra block of 16s,
		// making 32.
		int padding = 16 - plainText.length % 16;
		byte[] inputData = new byte[plainText.length + padding];
		System.arraycopy(plainText, 0, inputData, 0, plainText.length);

		for (int i = 0; i < padding; i++) {
			inputData[plainText.length + i] = (byte) padding;
		}

		KSSeed kss = new KSSeed();
		return kss.CBCEncrypt(inputData, iv, key);
	}

	/**
	 * SEED CBC 복호화. null 데이터 검증 포함.
	 * 복호화된 데이터에서 패딩을 제거한 원본을 반환한다.
	 *
	 * @param cipherText  암호화된 데이터
	 * @param iv          SEED IV (16바이트)
	 * @param key         SEED 비밀키 (16바이트)
	 * @return 복호화된 원본 데이터 (패딩 제거됨)
	 * @throws KSICRProtocolException 패딩이 올바르지 않으면 (PT203)
	 */
	protected byte[] seedDecryptUnpadded(byte[] cipherText, byte[] iv, byte[] key)
			throws KSICRProtocolException, KSException {

		if (cipherText == null) {
			throw new KSICRProtocolException("NL100");
		}
		if (iv == null) {
			throw new KSICRProtocolException("NL103");
		}
		if (key == null) {
			throw new KSICRProtocolException("NL104");
		}

		KSSeed kss = new KSSeed();
		byte[] outputData = kss.CBCDecrypt(cipherText, iv, key);

		// The last decrypted byte gives the pad length. It must be 1 to 16, and every one of the
		// last pad bytes must equal it, or PT203 is thrown. An empty result reads as pad 0 and is
		// rejected.
		int pad = outputData.length > 0 ? outputData[outputData.length - 1] & 0xff : 0;
		boolean badPad = pad < 1 || pad > 16;
		for (int i = outputData.length - pad; !badPad && i < outputData.length; i++) {
			badPad = outputData[i] != (byte) pad;
		}
		if (badPad) {
			throw new KSICRProtocolException("PT203");
		}

		byte[] output = new byte[outputData.length - pad];
		System.arraycopy(outputData, 0, output, 0, (outputData.length - pad));

		return output;
	}

	// ======================================================================
	// 패킷 파싱
	// ======================================================================

	/**
	 * 수신 패킷에서 헤더 코드(2바이트)를 읽는다.
	 *
	 * @param recv 수신 패킷
	 * @return 헤더 문자열
	 */
	protected String readHeaderCode(byte[] recv) {
		byte[] hcode = new byte[2];
		for (int i = 0; i < 2; i++)
			hcode[i] = recv[i];
		return new String(hcode);
	}

	/**
	 * 수신 패킷의 2바이트 길이 필드를 읽어 index(40바이트)를 뺀 본문 길이를 반환한다.
	 *
	 * @param recv 수신 패킷
	 * @return index를 제외한 본문 길이
	 * @throws KSICRProtocolException 패킷 길이 범위 초과 시 (PT203)
	 */
	protected int readBodyLength(byte[] recv) throws KSICRProtocolException {
		int blen = (recv[2] & 0xff) * 256 + (recv[3] & 0xff);

		if (blen < 0 || blen > 8192) {
			throw new KSICRProtocolException("PT203");
		}

		// The length field counts everything after the 4-byte prefix, index included. This returns
		// the part after the 40-byte index. For example, index 40 + 1 + version 5 gives 46, which
		// returns 6.
		return (blen - 40);
	}

	/**
	 * 1st field 데이터를 읽는다.
	 * 첫 바이트가 길이이고 그 뒤에 데이터가 온다.
	 *
	 * @param recv 수신 데이터
	 * @return 1st field 원시 데이터
	 */
	protected byte[] readFirstField(byte[] recv) {
		// recv here starts at the 1-byte count after the index, not at the packet header.
		int bodysize = recv[0] & 0xff;
		byte[] body = new byte[bodysize];
		System.arraycopy(recv, 1, body, 0, bodysize);
		return body;
	}

	/**
	 * 1st field 데이터를 문자열로 읽는다.
	 *
	 * @param recv 수신 데이터
	 * @return 1st field 문자열
	 */
	protected String readFirstFieldString(byte[] recv) {
		byte[] body = readFirstField(recv);
		return new String(body);
	}

	/**
	 * 2nd field 데이터를 읽는다 (1st field 뒤 2바이트 길이 + 데이터).
	 *
	 * @param recv 수신 데이터
	 * @return 2nd field 원시 데이터
	 */
	protected byte[] readSecondField(byte[] recv) {
		int firstFieldLen = this.readFirstField(recv).length;
		// The second field's 2-byte length follows the 1-byte count and the first field's data.
		int secondFieldLen = (recv[firstFieldLen + 1] & 0xff) * 256
				+ (recv[firstFieldLen + 2] & 0xff);
		byte[] secondField = new byte[secondFieldLen];
		System.arraycopy(recv, firstFieldLen + 1 + 2, secondField, 0,
				secondFieldLen);
		return secondField;
	}

	/**
	 * 2nd field 데이터를 문자열로 읽는다.
	 *
	 * @param recv 수신 데이터
	 * @return 2nd field 문자열
	 */
	protected String readSecondFieldString(byte[] recv) {
		byte[] secondField = this.readSecondField(recv);
		return new String(secondField);
	}

	/**
	 * 3rd field를 읽고 SEED 복호화한다.
	 *
	 * @param recv  수신 데이터
	 * @param iv    SEED IV (16바이트)
	 * @param key   SEED 비밀키 (16바이트)
	 * @return 복호화된 3rd field 데이터
	 */
	protected byte[] decryptThirdField(byte[] recv, byte[] iv, byte[] key)
			throws KSICRProtocolException, KSException {

		if (recv == null) {
			throw new KSICRProtocolException("NL101");
		}
		if (iv == null) {
			throw new KSICRProtocolException("NL103");
		}
		if (key == null) {
			throw new KSICRProtocolException("NL104");
		}

		// Each earlier field is parsed again just to find its length and locate the next field's
		// offset.
		int firstFieldLen = this.readFirstField(recv).length;
		int secondFieldLen = this.readSecondField(recv).length;
		int thirdFieldLen = (recv[firstFieldLen + 1 + secondFieldLen + 2] & 0xff)
				* 256
				+ (recv[firstFieldLen + 1 + secondFieldLen + 2 + 1] & 0xff);
		byte[] originData = new byte[thirdFieldLen];
		System.arraycopy(recv,
				firstFieldLen + 1 + secondFieldLen + 2 + 2,
				originData, 0, thirdFieldLen);

		return this.seedDecryptUnpadded(originData, iv, key);
	}

	// ======================================================================
	// 2바이트 길이 필드 기반 파싱
	// (buildTwoPartPacket / buildFourPartPacket 의 역변환)
	// ======================================================================

	/**
	 * 1st field를 읽는다 (2바이트 길이 + 데이터 방식).
	 * buildTwoPartPacket / buildFourPartPacket 으로 조립된 패킷용.
	 *
	 * @param recv 수신 패킷
	 * @return 1st field 원시 데이터
	 */
	protected byte[] readFirstWordField(byte[] recv) {
		// This is the inverse of the 2-byte-length layout. It reads a big-endian length at offset
		// 0 and the data from offset 2.
		int bodysize = (recv[0] & 0xff) * 256 + (recv[1] & 0xff);
		byte[] body = new byte[bodysize];
		System.arraycopy(recv, 2, body, 0, bodysize);
		return body;
	}

	/**
	 * 2nd field를 읽는다.
	 *
	 * @param recv 수신 패킷
	 * @return 2nd field 원시 데이터
	 */
	protected byte[] readSecondWordField(byte[] recv) {
		int firstFieldLen = this.readFirstWordField(recv).length;
		int secondFieldLen = (recv[firstFieldLen + 2] & 0xff) * 256
				+ (recv[firstFieldLen + 2 + 1] & 0xff);
		byte[] secondField = new byte[secondFieldLen];
		System.arraycopy(recv, firstFieldLen + 2 + 2, secondField, 0,
				secondFieldLen);
		return secondField;
	}

	/**
	 * 3rd field를 읽는다.
	 *
	 * @param recv 수신 패킷
	 * @return 3rd field 원시 데이터
	 */
	protected byte[] readThirdWordField(byte[] recv) {
		int firstFieldLen = this.readFirstWordField(recv).length;
		int secondFieldLen = (recv[firstFieldLen + 2] & 0xff) * 256
				+ (recv[firstFieldLen + 2 + 1] & 0xff);
		int thirdFieldLen = (recv[firstFieldLen + 2 + secondFieldLen + 2] & 0xff) * 256
				+ (recv[firstFieldLen + 2 + secondFieldLen + 2 + 1] & 0xff);
		byte[] thirdField = new byte[thirdFieldLen];
		System.arraycopy(recv, firstFieldLen + 2 + secondFieldLen + 2 + 2,
				thirdField, 0, thirdFieldLen);
		return thirdField;
	}

	/**
	 * 4th field를 읽는다.
	 *
	 * @param recv 수신 패킷
	 * @return 4th field 원시 데이터
	 */
	protected byte[] readFourthWordField(byte[] recv) {
		// Every preceding length is read in order, because each field's offset depends on all
		// earlier lengths.
		int firstFieldLen = this.readFirstWordField(recv).length;
		int secondFieldLen = (recv[firstFieldLen + 2] & 0xff) * 256
				+ (recv[firstFieldLen + 2 + 1] & 0xff);
		int thirdFieldLen = (recv[firstFieldLen + 2 + secondFieldLen + 2] & 0xff) * 256
				+ (recv[firstFieldLen + 2 + secondFieldLen + 2 + 1] & 0xff);
		int fourthFieldLen = (recv[firstFieldLen + 2 + secondFieldLen + 2
				+ thirdFieldLen + 2] & 0xff)
				* 256
				+ (recv[firstFieldLen + 2 + secondFieldLen + 2 + thirdFieldLen
						+ 2 + 1] & 0xff);
		byte[] fourthField = new byte[fourthFieldLen];
		System.arraycopy(recv, firstFieldLen + 2 + secondFieldLen + 2
				+ thirdFieldLen + 2 + 2, fourthField, 0, fourthFieldLen);
		return fourthField;
	}

	// ======================================================================
	// 세션 키 관리
	// ======================================================================

	/**
	 * 세션 고유값(12자리 랜덤 숫자)을 생성하고,
	 * ICRP 코어를 통해 index, SEED key, SEED IV를 파생한다.
	 *
	 * @return INDEX, USERRANDOMVALUE, SEED_SECRETKEY, SEED_IV 를 담은 Hashtable
	 */
	protected Hashtable generateSessionKeys() {
		byte[] out = new byte[20];
		byte[] iv = new byte[16];
		byte[] key = new byte[16];
		int seedlen = 12;
		Hashtable keys = new Hashtable();

		SecureRandom rnd = null;
		try {
			rnd = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// generateSeed draws fresh seed bytes rather than the PRNG stream. Exactly 12 are taken.
		byte[] seed = rnd.generateSeed(seedlen);

		for (int i = 0; i < 12; i++) {
			// Each random byte is reduced to an ASCII digit '0' to '9', so the value is 12 digit
			// characters. deriveSessionKeys can later take it back as the same 12-byte seed.
			seed[i] = (byte) (((seed[i] & 0xff) % 10) + 0x30);
		}

		String rndstr = new String(seed, 0, 12);

		if (useAltCore == false) {
			KSNative.getInstance().icrpcore(out, key, iv, seed, seed.length);
		} else if (useAltCore == true) {
			KSNative.getInstance().icrpcore2(out, key, iv, seed, seed.length);
		}

		// The core output of 20 bytes becomes 40 lowercase hex characters. That matches the
		// 40-byte index slot the builders reserve after the 4-byte prefix.
		keys.put("INDEX", KSHex.encodeLower(out).getBytes());
		keys.put("USERRANDOMVALUE", rndstr);
		// This table stores the key under SEED_SECRETKEY, while deriveSessionKeys uses SEED_SKEY.
		// Callers must read the name that matches the method that built the table.
		keys.put("SEED_SECRETKEY", key);
		keys.put("SEED_IV", iv);

		return keys;
	}

	/**
	 * 사용자 랜덤값(12자리)으로부터 세션 키를 파생한다.
	 * deriveMode가 0, 1이면 icrpcore, 2, 3이면 icrpcore2를 사용한다.
	 *
	 * @param urv        사용자 랜덤값 (12자리)
	 * @param deriveMode 파생 모드
	 * @return INDEX, USERRANDOMVALUE, SEED_SKEY, SEED_IV 를 담은 Hashtable
	 * @throws KSICRProtocolException 유저랜덤값 길이가 올바르지 않으면 (NL107)
	 */
	protected Hashtable deriveSessionKeys(String urv, int deriveMode)
			throws KSICRProtocolException {
		// The check counts chars, but the seed below comes from getBytes(). The 12-byte seed and
		// the substring rely on each char encoding to one byte, as ASCII digits do.
		if (urv.length() != 12) {
			throw new KSICRProtocolException("NL107");
		}

		byte[] out = new byte[20];
		byte[] iv = new byte[16];
		byte[] key = new byte[16];
		Hashtable keys = new Hashtable();

		byte[] seed = urv.getBytes();
		String rndstr = new String(seed, 0, 12);

		// Modes 0 and 1 select icrpcore, and modes 2 and 3 select icrpcore2. buildIndexedPacket
		// passes its packet type here, so the type also picks the core.
		if (deriveMode == 0 || deriveMode == 1) {
			KSNative.getInstance().icrpcore(out, key, iv, seed, seed.length);
		} else if (deriveMode == 2 || deriveMode == 3) {
			KSNative.getInstance().icrpcore2(out, key, iv, seed, seed.length);
		}

		keys.put("INDEX", KSHex.encodeLower(out).getBytes());
		keys.put("USERRANDOMVALUE", rndstr);
		keys.put("SEED_SKEY", key);
		keys.put("SEED_IV", iv);

		return keys;
	}

	/**
	 * 세션 키 Hashtable에서 index만 추출한다.
	 *
	 * @param keys generateSessionKeys 또는 deriveSessionKeys 가 반환한 Hashtable
	 * @return 세션 index (byte[])
	 */
	protected byte[] getIndex(Hashtable keys) {
		return (byte[]) keys.get("INDEX");
	}
}
