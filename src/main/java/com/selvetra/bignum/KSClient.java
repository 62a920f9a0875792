/*
 * Runs the client side of a key exchange and then protects application records with the keys it
 * derives. keyInit builds the first message and keeps its body in handshakeData. When a
 * certificate is present, that body carries a certificate hash and a random 48-byte premaster
 * secret RSA-encrypted under the certificate's public key. keyFinal checks the server reply,
 * derives MAC keys, IVs and cipher keys with hmac and pHash, and verifies the server's handshake
 * MAC. encrypt and decrypt, or their 4-byte-length variants, can only run after a successful
 * keyFinal, because they read sessionId and the derived keys and advance the per-direction
 * sequence counters.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

public class KSClient {

	/**
	 * Static, so shared by every KSClient in the JVM. It picks the padding scheme in encrypt and
	 * decrypt, and sets the pad-type byte (1 when true, 4 when false) in every record header this
	 * class builds.
	 */
	public static boolean mIsExtendedPadding 		= false;
	/**
	 * Static and shared like the flag above. When true, encrypt and decrypt hand off to
	 * encryptLong and decryptLong, which use 4-byte length fields and a 7-byte record header
	 * instead of 2-byte fields and a 5-byte header.
	 */
	public static boolean mIsLength4Byte  = false;
	
	private byte[] certificate;
	
	/**
	 * Always 20 bytes. keyInit sends it, and the new-profile branch of keyFinal recomputes it from
	 * the certificate the server sends.
	 */
	private byte[] certificateHash;
	private byte[] premasterSecret;
	/**
	 * Body of the keyInit message without its 5-byte record header. keyFinal puts it in front of
	 * the server's body when it builds the handshake hash, so keyInit must run first.
	 */
	private byte[] handshakeData;
	private byte[] sendMacKey;
	private byte[] recvMacKey;
	private byte[] sendIv;
	private byte[] recvIv;
	private byte[] sendKey;
	private byte[] recvKey;
	/**
	 * Both counters are reset to 0 by keyFinal. encrypt increments sendSequence before writing it,
	 * and decrypt accepts only recvSequence + 1, so the first record each way carries 1.
	 */
	private int	   sendSequence;
	private int	   recvSequence;
	private byte[] sessionId;
	String filePath = null;
	
	public KSClient(){
		
	}
	
	/**
	 * This writes the static field, so it changes the record format for every instance, not only
	 * the one being built.
	 */
	public KSClient(boolean is4ByteLength){
        mIsLength4Byte = is4ByteLength;
	}
	
	public KSClient(byte[] certificate) {
		// A private copy is kept, so later changes to the caller's array do not affect the
		// certificate that is hashed and used for encryption.
		this.certificate = new byte[certificate.length];
		System.arraycopy(certificate, 0, this.certificate, 0, certificate.length);
	}
	
	/**
	 * 클라이언트 생성자
	 * @param filePath	사설인증서 파일 경로
	 */
	public KSClient(String filePath){
		this.filePath = filePath;
		byte[] fileData;
		try{
			fileData = KSUtil.readFile(filePath);
		}catch (Exception e){
			// If the file cannot be read, certificate stays null and keyInit later takes its
			// no-certificate path.
			return;
		}
		this.certificate = new byte[fileData.length];
		System.arraycopy(fileData, 0, this.certificate, 0, fileData.length);
	}
		
	/**
	 * A new KSHmacSha is built on each call. Callers treat the result as 20 bytes, which is the
	 * size of the MAC keys and tags copied elsewhere.
	 */
	public byte[] hmac(byte[] key, byte[] data) {
		KSHmacSha hMac = new KSHmacSha(key);
		hMac.update(data);
		return hMac.doFinal();
	}
	/**
	 * <pre>
	 * keyFinal 에서 받은 sid를 반환한다.
	 * </pre>
	 * @return  keyFinal 을 호출해야만 유효한 sid를 반환.
	 */
	public byte[] getSid() {
		return sessionId;
	}
	
	/**
	 * Needs both certificate and premasterSecret. keyInit calls it only after it has set
	 * premasterSecret.
	 */
	private byte[] rsaEncryptPremaster() throws KSException {
		KSX509Util x509 = new KSX509Util(certificate);
		KSPkcs1 pkcs1 = new KSPkcs1();
		KSPkcs1PublicKey pubKey = x509.getPublicKey();
		return pkcs1.RsaesPkcs1V15Encrypt(pubKey, premasterSecret);
	}
	
	private byte[] sha1(byte[] message) {
		KSSha1 sha1 = new KSSha1();
		byte[] hash = new byte[20];
		sha1.update(message, 0, message.length);
		sha1.doFinal(hash, 0);
		return hash;
	}
	
	/**
	 * Expands secret and seed into pseudo-random bytes. A(1) = HMAC(secret, seed), each output
	 * block is HMAC(secret, A(i) || seed), and A(i+1) = HMAC(secret, A(i)). The result is rounded
	 * up to a multiple of 20 and not trimmed, so callers read only the prefix they need.
	 */
	private byte[] pHash(int length, byte[] secret, byte[] seed) {
		byte[] result = null;
		byte[] curA = hmac(secret, seed);
		// Example for keyFinal's request of 104: 104 % 20 = 4, so l2 = 16 and total = 120, which
		// is six 20-byte blocks. The caller uses the first 104.
		int l2 = 20 - (length % 20);
		if (l2 == 20) l2 = 0;
		int total = length + l2;
		result = new byte[total];
		byte[] temp = new byte[20 + seed.length];
		int resultI = 0;
		// One block is written before the exit test, so length must be at least 1, otherwise the
		// first copy overruns an empty result.
		while (true) {
			System.arraycopy(curA, 0, temp, 0, 20);
			System.arraycopy(seed, 0, temp, 20, seed.length);
			byte[] temp2 = hmac(secret, temp);
			System.arraycopy(temp2, 0, result, resultI, 20);
			
			resultI += 20;
			if (total <= resultI) break;
			curA = hmac(secret, curA);
		}
		return result;
	}
	
	/**
	 * 
	 * <pre>
	 * [설명]
	 * 	Klient로 전송 되어지는 첫번째 바이트 스트림. 
	 * </pre>
	 * @return 성공 시 리턴되는 Klient로 전송 되어지는 첫번째 바이트 스트림.
	 * @throws KSException
	 */
	public byte[] keyInit() throws KSException {
		final String clientRandom = "KEYINIT_____";
		byte[] contents = null;
		SeedRandom random = new SeedRandom();
		
		/* Prepare encrypted secret and certificate hash */
		if (certificate == null) {
			// Without a certificate the hash field is zero-filled, contents stays null, and no
			// premaster secret is generated.
			if (certificateHash == null) {
				certificateHash = new byte[20];
			}
			for (int i = 0; i < 20; i++) {
				certificateHash[i] = 0;
			}
		} else {
			/* Hash certificate */	certificateHash = sha1(certificate);
			/* Generate premaster secret */  premasterSecret = random.generateBytes(48);
			/* Encrypt premaster secret */ contents = rsaEncryptPremaster();
		}
		
		/* Make handshake message */
		int j = 5;
		// The fixed part is 48 bytes: version 1, pad type 1, random length 1, random 20, profile
		// 4, certificate hash 20, premaster length 1. With no certificate, len = 48 and the
		// message is 53 bytes.
		int len =  48 + (contents == null ? 0 : contents.length);
		byte[] body = new byte[len + 5];
		body[j++] = 2;
		body[j++] = mIsExtendedPadding?(byte)1:(byte)4;//PAD_TYPE
		//Client Random
		body[j++] = 20;
		System.arraycopy(random.generateBytes(20), 0, body, j, 20);
		j += 20;
		//Profile
		body[j++] = 1;
		body[j++] = 1;
		body[j++] = 33;
		body[j++] = 0;
		//Certificate hash
		System.arraycopy(certificateHash, 0, body, j, 20);
		j += 20;
		//Premaster Secret
		if (contents != null) {
			// The premaster length is stored in a single byte.
			body[j++] = (byte)contents.length;
			System.arraycopy(contents, 0, body, j, contents.length);
			j += contents.length;
		} else {
			body[j++] = 0;
		}
		
		//Copy body without record header for the handshake hash
		handshakeData = new byte[len];
		System.arraycopy(body, 5, handshakeData, 0, len);
		
		//Make record header
		body[0] = 1;
		body[1] = 2;
		//PAD_TYPE
		body[2] = mIsExtendedPadding?(byte)1:(byte)4;
		// Big-endian 2-byte body length. For len = 48, bytes 3 and 4 are 0x00 and 0x30.
		body[3] = (byte) ((len >>> 8) & 0xFF);
		body[4] = (byte) (len & 0xFF);
		contents = body;
		
		return contents;
	}
	
	/**
	 * 
	 * <pre>
	 * [설명]
	 * 	서버로부터 받은 바이트 스트림을 검증하고 세션 키를 생성한다.
	 * </pre>
	 * @param hello 서버로부터 받은 바이트 스트림
	 * @return handshaking 성공 여부 (1 - 성공). 
	 * @throws KSException
	 */
	public int keyFinal(byte[] hello) throws KSException {
		int i = 0;
		int j = 0;
		
		/* Parse header */
		i++; //Content type, checked in switch below
		// The header layout is content type, version (must be 2), pad type (ignored) and a 2-byte
		// body length. The content type is only read later, in the switch.
		if (hello[i++] != 2) {
			throw new KSException("Invalid version");
		}
		i++; //Padding Type
		int len = ((hello[i++] & 0xFF) << 8) | (hello[i++] & 0xFF);
		// Rejects a declared body longer than the received bytes. Trailing extra bytes are not
		// rejected here.
		if (i + len > hello.length) {
			throw new KSException("Invalid input length");
		}
		
		switch (hello[0]) {
		case 2: //ks_serv_hello
			/* Check version */
			if (hello[i++] != 2) {
				throw new KSException("Invalid version : " + hello[i-1]);
			}
			i++;
			// hsh_off and hsh_len track the first length-prefixed field plus the session-id field.
			// Both, with the 20 bytes after the profile, make up verifyData.
			int hsh_off = i;
			int hsh_len = 1 + (hello[i] & 0xFF);
			i += 1 + (hello[i] & 0xFF);	//Skip length-prefixed field
			/* Session ID */
			sessionId = new byte[hello[i] & 0xFF];
			System.arraycopy(hello, i + 1, sessionId, 0, hello[i] & 0xFF);
			hsh_len += 1 + sessionId.length;
			i += 1 + sessionId.length;
			/* Check profile */
			if ((hello[i] != 1) ||
				(hello[i + 1] != 33) ||
				(hello[i + 2] != 0)) {
				throw new KSException("Invalid profile");
			}
			i += 3;
			
			/* Add handshake status */
			byte[] verifyData = new byte[hsh_len + 20];
			System.arraycopy(hello, hsh_off, verifyData, 0, hsh_len);
			System.arraycopy(hello, i, verifyData, hsh_len, 20);
			i += 20;
			
			
			/* Make handshake hash */
			byte[] hshake = new byte[handshakeData.length + i - 5];
			System.arraycopy(handshakeData, 0, hshake, 0, handshakeData.length);
			System.arraycopy(hello, 5, hshake, handshakeData.length, hello.length - 20 - 5);
			byte[] hash = sha1(hshake);
			
			/* Copy handshake MAC from server */
			byte[] handshakeStatus = new byte[20];
			System.arraycopy(hello, i, handshakeStatus, 0, 20);
			i += 20;		
				

			
			/* Generate session keys and IVs */
			byte[] masterSecret = hmac(premasterSecret, verifyData);
			// The 104 bytes split as 20 send MAC key, 20 receive MAC key, 16 send IV, 16 receive
			// IV, 16 send key and 16 receive key, in that order.
			byte[] keys = pHash(104, masterSecret, verifyData);
			
			/* Copy keys and IVs */
			sendMacKey = new byte[20];
			recvMacKey = new byte[20];
			sendIv = new byte[16];
			recvIv = new byte[16];
			sendKey = new byte[16];
			recvKey = new byte[16];
			j = 0;
			System.arraycopy(keys, j, sendMacKey, 0, 20);
			j += 20;
			System.arraycopy(keys, j, recvMacKey, 0, 20);
			j += 20;
			System.arraycopy(keys, j, sendIv, 0, 16);
			j += 16;
			System.arraycopy(keys, j, recvIv, 0, 16);
			j += 16;
			System.arraycopy(keys, j, sendKey, 0, 16);
			j += 16;
			System.arraycopy(keys, j, recvKey, 0, 16);
			j += 16;
			sendSequence = 0;
			recvSequence = 0;
			
			/* Check handshake integrity */
			byte[] temp3 = hmac(recvMacKey, hash);
			for (i = 0; i < handshakeStatus.length; i++) {
				if (handshakeStatus[i] != temp3[i]) {
					throw new KSException("Invalid handshake MAC");
				}
			}
			return 1;
			
		case 10: //ks_new_profile
			//Skip length-prefixed field
			i++;
			// Skips a field whose length is in the byte just passed. After that come a type byte
			// (must be 1), a 2-byte certificate length, and the certificate itself.
			int off = i + hello[i - 1];
			if (hello[off++] != 1) {
				throw new KSException("Invalid new profile type");
			}
			int len1 = ((hello[off++] & 0xFF) << 8) | (hello[off++] & 0xFF);
			certificate = new byte[len1];
			System.arraycopy(hello, off, certificate, 0, len1);
			
			/* Set verification data */
			this.certificateHash = sha1(certificate);
			
			/* Parse server certificate */
			new KSX509Util(certificate);
			int ret = 1;
			if(ret < 0) return ret; 
			// Returns -100 rather than 1, so the caller can tell this reply apart from a completed
			// handshake. No session keys are derived on this path.
			return -100;
		default:
			throw new KSException("Invalid content type (" + hello[0] + ")");		
		}
	}
	
	/**
	 * 
	 * <pre>
	 * [설명]
	 * 	핸드세이킹 후의 데이터 암호화
	 * </pre>
	 * @param plain 암호화하고자 하는 데이터
	 * @return 성공 시 리턴되는 데이터
	 * @throws KSException
	 */
	public byte[] encrypt(byte[] plain) throws KSException {
		if(mIsLength4Byte){
			return encryptLong(plain);
		}
		/* Check input length */
		if (plain == null || plain.length == 0) {
			throw new KSException("Invalid input");
		}
		if (plain.length >= 65536) {
			throw new KSException("Input is too large (more than 64K)");
		}
		
		int i = 0;
		int padLen = 0;
		if (mIsExtendedPadding) {
			// Example, extended scheme with 10 plain bytes: (10+7) % 16 = 1, so padLen = 15 and 16
			// bytes of value 15 follow, giving 32 bytes. Plain scheme: (10+6) % 16 = 0 gives
			// padLen 16, so the pad is always 1 to 16 bytes.
			padLen = (16 - (plain.length + 2 + 4 + 1) % 16) % 16;
		} else {
			padLen = 16 - (plain.length + 2 + 4) % 16;
		}
		byte[] plainPacket = new byte[6 + plain.length + padLen + (mIsExtendedPadding ? 1 : 0)];
		
		/* Put sequence, encryption mode and data length */
		sendSequence++;
		plainPacket[i++] = (byte)((sendSequence >> 24) & 0xFF);
		plainPacket[i++] = (byte)((sendSequence >> 16) & 0xFF);
		plainPacket[i++] = (byte)((sendSequence >> 8) & 0xFF);
		plainPacket[i++] = (byte)(sendSequence & 0xFF);
		
		plainPacket[i++] = (byte)((plain.length >> 8) & 0xFF);
		plainPacket[i++] = (byte)(plain.length & 0xFF);
		
		System.arraycopy(plain, 0, plainPacket, i, plain.length);
		
		/* Put padding */
		if (mIsExtendedPadding) {
			for (int j = 0; j < padLen + 1; j++) {
				plainPacket[i + plain.length + j] = (byte)padLen;
			}
		} else {
			for (int j = 0; j < padLen; j++) {
				plainPacket[i + plain.length + j] = (byte)padLen;
			}
		}
		/* Encrypt and HMAC */
		KSSeed seed = new KSSeed();
		byte[] encryptedPacket = seed.CBCEncrypt(plainPacket, sendIv, sendKey);
		
		int j = 5;
		// Layout is 5 header bytes, 1 session-id length byte, the session id, a 2-byte ciphertext
		// length, the ciphertext and a 20-byte MAC, which gives 8 + sid + ciphertext + 20.
		byte[] cipherPacket = new byte[8 + sessionId.length + encryptedPacket.length + 20];
		cipherPacket[j++] = (byte)sessionId.length;
		System.arraycopy(sessionId, 0, cipherPacket, j, sessionId.length);
		j += sessionId.length;
		
		cipherPacket[j++] = (byte)((encryptedPacket.length >> 8) & 0xFF);
		cipherPacket[j++] = (byte)(encryptedPacket.length & 0xFF);
		
		System.arraycopy(encryptedPacket, 0, cipherPacket, j, encryptedPacket.length);
		j += encryptedPacket.length;
		/* HMAC */

		byte[] hashTarget = new byte[1+2+sessionId.length+encryptedPacket.length];
		System.arraycopy(cipherPacket, 5, hashTarget, 0, hashTarget.length );
		
		byte[] hashed = hmac(sendMacKey,hashTarget);
		System.arraycopy(hashed, 0, cipherPacket, j,20); // hmac sha
		j += 20;
		
		/* Make record header */
		cipherPacket[0] = 3;
		cipherPacket[1] = 2;
		//PAD_TYPE
		cipherPacket[2] = mIsExtendedPadding ? (byte) 1 : (byte) 4;
		// The record length is everything after the 5-byte header, MAC included.
		cipherPacket[3] = (byte)(((j - 5) >> 8) & 0xFF);
		cipherPacket[4] = (byte)((j - 5) & 0xFF);
		
		return cipherPacket;
	}
	
	/**
	 * Same record as encrypt, but the plaintext and ciphertext lengths and the record length are 4
	 * bytes each, and the header is 7 bytes. There is no 64K input limit.
	 */
	public byte[] encryptLong(byte[] plain) throws KSException {
		/* Check input length */
		int i;
		int padLen;

		if (plain == null || plain.length == 0) {
			throw new KSException("Invalid input");
		}

		i = 0;
		padLen = 0;
		if (mIsExtendedPadding) {
			// With 8 header bytes inside the packet, 10 plain bytes in the plain scheme give
			// (10+8) % 16 = 2 and padLen 14, for 32 bytes in total.
			padLen = (16 - (plain.length + 4 + 4 + 1) % 16) % 16;
		} else {
			padLen = 16 - (plain.length + 4 + 4) % 16;
		}
		byte[] plainPacket = new byte[8 + plain.length + padLen + (mIsExtendedPadding ? 1 : 0)];

		/* Put sequence, encryption mode and data length */
		sendSequence++;
		plainPacket[i++] = (byte)((sendSequence >> 24) & 0xFF);
		plainPacket[i++] = (byte)((sendSequence >> 16) & 0xFF);
		plainPacket[i++] = (byte)((sendSequence >> 8) & 0xFF);
		plainPacket[i++] = (byte)(sendSequence & 0xFF);

		plainPacket[i++] = (byte)((plain.length >> 24) & 0xFF);
		plainPacket[i++] = (byte)((plain.length >> 16) & 0xFF);
		plainPacket[i++] = (byte)((plain.length >> 8) & 0xFF);
		plainPacket[i++] = (byte)(plain.length & 0xFF);

		System.arraycopy(plain, 0, plainPacket, i, plain.length);

		/* Put padding */
		if (mIsExtendedPadding) {
			for (int j = 0; j < padLen + 1; j++) {
				plainPacket[i + plain.length + j] = (byte)padLen;
			}
		} else {
			for (int j = 0; j < padLen; j++) {
				plainPacket[i + plain.length + j] = (byte)padLen;
			}
		}
		/* Encrypt and HMAC */
		KSSeed seed = new KSSeed();
		byte[] encryptedPacket = seed.CBCEncrypt(plainPacket, sendIv, sendKey);

		// Writing starts after the 7-byte header, which is filled in last once the total length i
		// is known.
		i = 7;
		byte[] cipherPacket = new byte[12 + sessionId.length + encryptedPacket.length + 20];
		cipherPacket[i++] = (byte)sessionId.length;
		System.arraycopy(sessionId, 0, cipherPacket, i, sessionId.length);
		i += sessionId.length;

		cipherPacket[i++] = (byte)((encryptedPacket.length >> 24) & 0xFF);
		cipherPacket[i++] = (byte)((encryptedPacket.length >> 16) & 0xFF);
		cipherPacket[i++] = (byte)((encryptedPacket.length >> 8) & 0xFF);
		cipherPacket[i++] = (byte)(encryptedPacket.length & 0xFF);

		System.arraycopy(encryptedPacket, 0, cipherPacket, i, encryptedPacket.length);
		i += encryptedPacket.length;

		byte[] hashTarget = new byte[1+4+sessionId.length+encryptedPacket.length];
		System.arraycopy(cipherPacket, 7, hashTarget, 0, hashTarget.length);
		byte[] hashed = hmac(sendMacKey, hashTarget);

		System.arraycopy(hashed, 0, cipherPacket, i, 20);
		i += 20;

		/* Make record header */
		cipherPacket[0] = 3;
		cipherPacket[1] = 2;
		//PAD_TYPE
		cipherPacket[2] = mIsExtendedPadding ? (byte) 1 : (byte) 4;
		cipherPacket[3] = (byte)(((i - 7) >> 24) & 0xFF);
		cipherPacket[4] = (byte)(((i - 7) >> 16) & 0xFF);
		cipherPacket[5] = (byte)(((i - 7) >> 8) & 0xFF);
		cipherPacket[6] = (byte)((i - 7) & 0xFF);

		return cipherPacket;
	}
	
	
	/**
	 * 
	 * <pre>
	 * [설명]
	 * 	핸드세이킹 후의 데이터 복호화
	 * </pre>
	 * @param ciphered 복호화하고자 하는 데이터
	 * @return 성공 시 리턴되는 복호화 데이터
	 * @throws KSException
	 */
	public byte[] decrypt(byte[] ciphered) throws KSException {
		if(mIsLength4Byte){
			return decryptLong( ciphered);
		}
		/* Check input length */
		if (ciphered == null || ciphered.length == 0) {
			throw new KSException("Invalid input");
		}
		
		int i = 0;
		// Expects the 5-byte header from encrypt: type 3, version 2, pad type (ignored) and a
		// 2-byte length that must exactly match the remaining bytes.
		if (ciphered[i++] != 3) {
			throw new KSException("Invalid content type");
		}
		if (ciphered[i++] != 2) {
			throw new KSException("Invalid version");
		}
		i++; //Padding Type
		int len = ((ciphered[i++] & 0xFF) << 8) | (ciphered[i++] & 0xFF);
		if (len + i != ciphered.length) {
			throw new KSException("Invalid message length");
		}
		
		// The session-id length and bytes must equal those received in keyFinal, so this cannot
		// run before a successful handshake.
		int sidLen = ciphered[i++];
		if (sessionId.length != sidLen) {
			throw new KSException("Invalid session id length");
		}
		for (int j = 0; j < sidLen; j++) {
			if (ciphered[i + j] != sessionId[j]) {
				throw new KSException("Invalid session id not matched");
			}
		}
		i += sidLen;

		// The MAC over everything after the header, up to the last 20 bytes, is checked with the
		// receive MAC key before any decryption. A mismatch throws.
		byte[] macContents = new byte[ciphered.length - 5 - 20];
		System.arraycopy(ciphered, 5, macContents, 0, macContents.length);
		byte[] hashed = hmac(recvMacKey, macContents);
		for (int j = 0; j < 20; j++) {
			if (hashed[j] != ciphered[5 + macContents.length + j]) {
				throw new KSException("Bad mac");
			}
		}
		
		// The 2-byte ciphertext length is read after the session id and copied from the bytes that
		// follow it.
		len = ((ciphered[i++] & 0xFF) << 8) | (ciphered[i++] & 0xFF);
		byte[] encrypted = new byte[len];
		System.arraycopy(ciphered, i, encrypted, 0, len);
		
		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encrypted, recvIv, recvKey);
		// Only the last pad byte is range-checked: at most 15 for the extended scheme, 16
		// otherwise. Padding is dropped by using dataLen rather than by stripping it.
		if(mIsExtendedPadding) {
			if ((decrypted[decrypted.length - 1]) > 15){
				throw new KSException("Invalid padding. padLen = " + (decrypted[decrypted.length - 1]));
			}
		} else {
			if ((decrypted[decrypted.length - 1]) > 16){
				throw new KSException("Invalid padding. padLen = " + (decrypted[decrypted.length - 1]));
			}
		}
		
		int seq = 0;
		for (int k = 0; k < 4; k++) {
			seq = seq << 8;
			seq = seq | (decrypted[k] & 0xff);
		}
		// Only the next sequence number in order is accepted, so repeated or reordered records
		// throw and recvSequence is not advanced.
		if (seq != recvSequence + 1) {
			throw new KSException("Invalid sequence");
		}
		recvSequence = seq;
		// The plaintext length comes from bytes 4 and 5 of the decrypted packet, and the data
		// starts at offset 6.
		int dataLen = ((decrypted[4] & 0xFF) << 8) | (decrypted[5] & 0xFF);
		byte[] plain = new byte[dataLen];
		System.arraycopy(decrypted, 6, plain, 0, dataLen);
		
		return plain;
	}
	
	/**
	 * Mirrors decrypt with the 7-byte header, 4-byte ciphertext length, and a plaintext length at
	 * bytes 4 to 7 with data from offset 8.
	 */
	public byte[] decryptLong(byte[] ciphered) throws KSException {
		/* Check input length */
		if (ciphered == null || ciphered.length == 0) {
			throw new KSException("Invalid input");
		}

		int i = 0;
		if (ciphered[i++] != 3) {
			throw new KSException("Invalid content type");
		}
		if (ciphered[i++] != 2) {
			throw new KSException("Invalid version");
		}
		i++; //Padding Type
		// The 4-byte big-endian length is assembled one byte at a time across this line and the
		// next two.
		int len = ((ciphered[i++] & 0xFF) << 8) | (ciphered[i++] & 0xFF);
		len = (len << 8) | (ciphered[i++] & 0xFF);
		len = (len << 8) | (ciphered[i++] & 0xFF);
		if (len + i != ciphered.length) {
			throw new KSException("Invalid message length");
		}

		int sidLen = ciphered[i++];
		if (sessionId.length != sidLen) {
			throw new KSException("Invalid session id length");
		}
		for (int j = 0; j < sidLen; j++) {
			if (ciphered[i + j] != sessionId[j]) {
				throw new KSException("Invalid session id not matched");
			}
		}
		i += sidLen;

		// The MAC region starts after the 7-byte header here.
		byte[] macContents = new byte[ciphered.length - 7 - 20];
		System.arraycopy(ciphered, 7, macContents, 0, macContents.length);
		byte[] hashed = hmac(recvMacKey, macContents);
		for (int j = 0; j < 20; j++) {
			if (hashed[j] != ciphered[7 + macContents.length + j]) {
				throw new KSException("Bad mac");
			}
		}

		len = ((ciphered[i++] & 0xFF) << 8) | (ciphered[i++] & 0xFF);
		len = (len << 8) | (ciphered[i++] & 0xFF);
		len = (len << 8) | (ciphered[i++] & 0xFF);
		byte[] encrypted = new byte[len];
		System.arraycopy(ciphered, i, encrypted, 0, len);

		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encrypted, recvIv, recvKey);
		if(mIsExtendedPadding) {
			if ((decrypted[decrypted.length - 1]) > 15){
				throw new KSException("Invalid padding. padLen = " + (decrypted[decrypted.length - 1]));
			}
		} else {
			if ((decrypted[decrypted.length - 1]) > 16){
				throw new KSException("Invalid padding. padLen = " + (decrypted[decrypted.length - 1]));
			}
		}

		int seq = 0;
		for (int k = 0; k < 4; k++) {
			seq = seq << 8;
			seq = seq | (decrypted[k] & 0xff);
		}
		if (seq != recvSequence + 1) {
			throw new KSException("Invalid sequence");
		}
		recvSequence = seq;
		int dataLen = ((decrypted[4] & 0xFF) << 8) | (decrypted[5] & 0xFF);
		dataLen = (dataLen << 8) | (decrypted[6] & 0xFF);
		dataLen = (dataLen << 8) | (decrypted[7] & 0xFF);
		byte[] plain = new byte[dataLen];
		System.arraycopy(decrypted, 8, plain, 0, dataLen);

		return plain;
	}
}
