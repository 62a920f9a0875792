package com.selvetra.bignum;

import java.io.Serializable;

/**
* PKCS1에 따라 RSA 암호 및 서명 처리를 담당합니다.
* <p> 
* RSAES-PKCS1-V1_5-ENCRYPT : RSA 공개키로 데이터를 암호화합니다. (RsaesPkcs1V15Encrypt() 함수)
* RSAES-PKCS1-V1_5-DECRYPT : RSA 개인키를 이용해 암호 데이터를 복호화 합니다. (RsaesPkcs1V15Decrypt() 함수)
* RSASSA-PKCS1-V1_5-SIGN : 입력 데이터의 해쉬값을 생성하고, 개인키로 서명합니다. (pkcs1Sign() 함수)
* <p>
*/
public class KSPkcs1 implements Serializable {

	/** SHA1을 디제스트 함수로 사용 */
	public static final int DIGEST_SHA1 = 1;

	/**  SHA2(padding이 sha1과 다름)을 디제스트 함수로 사용 */
	public static final int DIGEST_SHA2 = 2;

	int hashLength = 20;

	byte[] hashSeed = {
			(byte)0xDA, 0x39, (byte)0xA3, (byte)0xEE, 0x5E, 0x6B, 0x4B, 0x0D, 0x32, 0x55,
			(byte)0xBF, (byte)0xEF, (byte)0x95, 0x60, 0x18, (byte)0x90, (byte)0xAF,
			(byte)0xD8, 0x07, 0x09,
	};
	/**
	 * SHA-256 is the default digest unless the int constructor chooses otherwise.
	 */
	int digestAlgorithm = DIGEST_SHA2;
	/**
	 * 디폴트 생성자
	 */
	public KSPkcs1() {}

	/**
	 * SHA1(KSPkcs1.DIGEST_SHA1), SHA2(KSPkcs1.DIGEST_SHA2) 알고리즘을 지정한다.
	 * 
	 * @param digestAlgorithm  KSPkcs1.DIGEST_SHA1 or KSPkcs1.DIGEST_SHA2
	 */
	public KSPkcs1(int digestAlgorithm) {
		this.digestAlgorithm =  digestAlgorithm;
	}

	/**
	 * 주어진 PKCS#1 공개키를 이용하여 하나의 블록(블록 타입 0x02)을 암호화한다.
	 * 
	 * @param pubKey 암호화 수행에 사용할 공개키를 가진 객체
	 * @param m 암호화할 입력 데이터
	 * @return 암호화 결과
	 * @throws KSException 예외 발생
	 */
	public byte[] RsaesPkcs1V15Encrypt(KSPkcs1PublicKey pubKey, byte[] m) throws KSException{

		// k is used below as the modulus length in bytes: it sizes the output and is compared with
		// the ciphertext length.
		int k = BigNumberArith.byteLength(pubKey.modulus, pubKey.modulusWords);
		// The block is padded to k-1 bytes so it starts with 0x02; the leading 0x00 of the k-byte
		// block is implied by the numeric value. For example, k=256 gives a 255-byte block.
		int[] em = bytesToInts(pkcs1v15Pad(m,(k-1)));	
		int[] c = rawPublicOp(pubKey, em);
		byte[] rsaEncryptedData = intsToBytes(c,k);

		return rsaEncryptedData;
	}


	/**
	 * 주어진 PKCS#1 개인키를 이용하여 하나의 블록을 복호화하고 패딩 부분들을 제거한다.
	 * 
	 * @param priKey 복호화 수행에 사용할 개인키를 가진 객체
	 * @param c 복호화할 입력 데이터
	 * @return 복호화 결과
	 * @throws KSException 예외 발생
	 */
	public byte[] RsaesPkcs1V15Decrypt(KSPkcs1PrivateKey priKey, byte[] c) throws KSException{
		int k = BigNumberArith.byteLength(priKey.modulus, priKey.modulusWords);
		// The ciphertext must be exactly k bytes long; shorter or longer input is rejected before
		// any private-key operation runs.
		if (k != c.length)
			throw new KSException("decryption error");

		int[] m = rawPrivateOp(priKey, bytesToInts(c));

		// Converting to k-1 bytes drops the leading zero byte, so the unpad step sees 0x02 at
		// index 0.
		byte[] M = pkcs1v15Unpad(intsToBytes(m,k-1));   
		return M;
	}

	/**
	 * 주어진 PKCS#1 개인키를 이용하여 DigestInfo 다이제스트 인코딩 과정과
	 * RSA 서명 과정으로 주어진 데이터에 대한 서명값을 생성한다.
	 * 
	 * @param priKey 서명 수행에 사용할 개인키를 가진 객체
	 * @param m 서명할 입력 데이터
	 * @return 서명 결과
	 * @throws KSException 예외 발생
	 */
	public byte[] RsassaPkcs1V15Sign(KSPkcs1PrivateKey priKey, byte[] m) throws KSException{
		int k = BigNumberArith.byteLength(priKey.modulus, priKey.modulusWords);
		int[] em = bytesToInts(emsaPkcs1Encode(m,(k-1)));

		int[] s = rawPrivateSign(priKey, em);

		byte[] resultData = intsToBytes(s,k);     
		return resultData;
	}
	
	/**
	 * 입력 데이터에 대한 서명을 한다.
	 * 
	 * @param privKey 서명수행에 사용할 PKCS#1 개인키
	 * @param src 서명을 수행할 입력 바이트열
	 * @return 서명결과를 반환한다.
	 */
	public byte[] pkcs1Sign(byte[] privKey, byte[] src) {
		KSPkcs1PrivateKey rsaPri = null;
		try {
			rsaPri = new KSPkcs1PrivateKey(privKey);
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			byte[] sign = RsassaPkcs1V15Sign(rsaPri,src);
			return sign;
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 주어진 1차원 배열 입력에 대해 PKCS#1 v1.5 패딩을 수행한다.
	 * 
	 * @param m 패딩을 수행할 입력 데이터
	 * @param emLen 패딩을 수행할 원하는 데이터의 크기
	 * @return PKCS#1 v1.5 패딩 적용 결과
	 * @throws KSException
	 */
	public byte[] pkcs1v15Pad(byte[] m, int emLen) throws KSException {
		int mLen = m.length;

		// This keeps at least 8 padding bytes, because emLen - mLen - 2 >= 8. For emLen=255,
		// messages of up to 245 bytes are accepted.
		if (mLen > emLen - 10) {
			throw new KSException ("message too long : mLen = "+mLen+", emLen = "+emLen);
		} else {
			int psLen = emLen - mLen - 2;
			SeedRandom random = new SeedRandom((short)0x01);
			byte[] ps = random.generateBytes(psLen);
			int i;
			for (i = 0; i < psLen; i++) {
				// The padding must contain no zero bytes, because the first 0x00 marks where the
				// message begins; zero bytes are redrawn until they are nonzero.
				if (ps[i] == 0x00) {
					do {
						ps[i] = (random.generateBytes(1))[0];
					} while(ps[i] == 0x00);
				}
			}

			byte[] em = new byte[emLen];
			int pos = 0;
			em[pos++] = 0x02; 
			System.arraycopy(ps,0,em,pos,psLen);
			pos += psLen;
			em[pos++] = 0x00;
			System.arraycopy(m,0,em,pos,mLen);

			return em;
		}
	}

	/**
	 * 주어진 1차원 배열 입력 데이터에 대해 PKCS#1 v1.5 패딩 제거를 수행한다.
	 * 
	 * @param em 패딩 제거를 수행할 입력 데이터
	 * @return PKCS#1 v1.5 패딩 제거 적용 결과
	 * @throws KSException
	 */
	public byte[] pkcs1v15Unpad(byte[] em) throws KSException {
		if (em.length < 10)
			throw new KSException("decoding error");

		// 첫 바이트는 0x02 이어야 한다
		int bad = (em[0] & 0xFF) ^ 0x02;

		// 첫 번째 0x00 구분자의 위치를 입력 값에 따른 분기 없이 찾는다
		int sep = 0;
		int found = 0;
		for (int j = 1; j < em.length; j++) {
			// (b - 1) >>> 31 is 1 only when b is 0, since only 0 - 1 = -1 has its top bit set.
			int isZero = (((em[j] & 0xFF) - 1) >>> 31) & 1;
			int first = isZero & ~found & 1;
			// -first is all ones only at the first zero byte, so sep records that index and
			// ignores later zeros.
			sep |= (-first) & j;
			found |= isZero;
		}

		// 구분자가 있어야 하고 PS의 길이는 8 바이트 이상이어야 한다
		bad |= found ^ 1;
		// sep < 9 means fewer than 8 padding bytes between index 1 and the separator. If no
		// separator is found, sep stays 0, and that case is also caught by the found check.
		bad |= ((sep - 9) >>> 31) & 1;

		if (bad != 0)
			throw new KSException ("decoding error");

		// i는 0x00 구분자 바로 다음 위치
		int i = sep + 1;

		byte[] m = new byte[em.length - i];
		System.arraycopy(em,i,m,0,em.length - i);

		return m;
	}

	/**
	 * 주어진 1차원 배열 입력 데이터에 대해 DigestInfo 타입의 RSA 서명 패딩을 수행한다.
	 * 
	 * @param m 패딩을 수행할 입력 데이터
	 * @param emLen 패딩을 수행할 원하는 데이터의 크기
	 * @return DigestInfo 타입의 RSA 서명 패딩 적용 결과
	 * @throws KSException
	 */
	public byte[] emsaPkcs1Encode(byte[] m,int emLen) throws KSException {
		byte[] diHash = null;
		byte[] digestInfo = null;
		// kcpVersion == 1 forces SHA-1 even when SHA-256 was chosen.
		if(digestAlgorithm == DIGEST_SHA1 || KSPkcs7.kcpVersion == 1)
		{
			diHash = new byte[20];
			KSSha1 sha = new KSSha1();
			sha.update(m, 0, m.length);
			sha.doFinal(diHash, 0);
			
			int i = 0;
	        // Bytes 0 and 1 are reserved for the SEQUENCE tag and length, which are written after
	        // the branch.
	        i += 2;
	        
        	digestInfo = new byte[Oids.sha1Prefix.length + diHash.length + 4];
        	System.arraycopy(Oids.sha1Prefix,0,digestInfo,i,Oids.sha1Prefix.length);
        	i += Oids.sha1Prefix.length;
        	// An OCTET STRING tag follows, with length 0x14 (20), the SHA-1 digest size.
        	digestInfo[i++] = 0x04;
        	digestInfo[i++] = 0x14;
        	System.arraycopy(diHash,0,digestInfo,i,diHash.length);
		}
		else
		{
			diHash = new byte[32];
			KSSha2 sha = new KSSha2();
			sha.update(m, 0, m.length);
			sha.doFinal(diHash, 0);
			
			int i = 0;
	        i += 2;
	        
        	digestInfo = new byte[Oids.sha256Prefix.length + diHash.length + 4];
        	System.arraycopy(Oids.sha256Prefix,0,digestInfo,i,Oids.sha256Prefix.length);
        	i += Oids.sha256Prefix.length;
        	digestInfo[i++] = 0x04;
        	// 0x20 (32) is the SHA-256 digest size.
        	digestInfo[i++] = 0x20;
        	System.arraycopy(diHash,0,digestInfo,i,diHash.length);
		}
        digestInfo[0] = 0x30;
        // The length is written as a single short-form byte, so it covers only DigestInfo lengths
        // below 128.
        digestInfo[1] = (byte)(digestInfo.length - 2);

		// This guarantees at least 8 0xFF padding bytes.
		if (emLen < digestInfo.length + 10) 
			throw new KSException ("intended encoded message length too short : "+emLen);

		byte[]ps = new byte[emLen - digestInfo.length - 2];
		
		for(int i = 0; i < ps.length; i++){
			ps[i] = (byte)0xFF;
		}

		byte[] em = new byte[emLen];
		// The block starts with 0x01 rather than 0x00 0x01, because emLen is k-1 and the leading
		// zero is implied.
		em[0] = 0x01;
		System.arraycopy(ps,0,em,1,ps.length);
		em[1 + ps.length] = 0x00;
		System.arraycopy(digestInfo,0,em,1+ps.length+1, digestInfo.length);

		return em;

	}

	/**
	 * 주어진 PKCS#1 공개키를 이용하여 하나의 정수 배열 입력(M)에 대해 RSA 암호 연산(M <sup> e</sup> mod n)을 수행한다.
	 * 
	 * @param pubKey 암호화 수행에 사용할 공개키를 가진 객체
	 * @param m 암호화할 정수 배열
	 * @return 암호화 결과
	 * @throws KSException
	 */
	public int[] rawPublicOp(KSPkcs1PublicKey pubKey, int[] m) throws KSException{
		int[] c = null;
		BigNumberArith ba = new BigNumberArith();

		if (m.length > pubKey.modulusWords)
			throw new KSException ("message representative out of range : m.length = "+m.length+", pubKey.nWordSize = "+pubKey.modulusWords);

		c = ba.modPowWindow(m, m.length, pubKey.publicExponent, pubKey.publicExponent.length, pubKey.modulus, pubKey.modulus.length);

		return c;

	}

	/**
	 * 주어진 PKCS#1 개인키를 이용하여 하나의 정수 배열 입력(C)에 대해 RSA 복호화 연산(C <sup> d</sup> mod n)을 수행한다.
	 * 
	 * @param priKey 복호화 수행에 사용할 개인키를 가진 객체
	 * @param c 복호화할 정수 배열
	 * @return 복호화 결과
	 * @throws KSException
	 */
	public int[] rawPrivateOp(KSPkcs1PrivateKey priKey, int[] c) throws KSException{
		int[] m = null;
		BigNumberArith ba = new BigNumberArith();

		if (c.length > priKey.modulusWords)
			throw new KSException ("ciphertext representative out of range : c.length = "+c.length);

		// If any CRT component is missing, a full exponentiation with d is done instead of the CRT
		// path.
		if (priKey.exponent1Words == 0 || priKey.exponent2Words == 0 || priKey.coefficientWords == 0) {
			m = ba.modPow(c, priKey.privateExponent, priKey.modulus);
		} else {
			int[] cip1 = new int[c.length];
			System.arraycopy(c,0,cip1,0,c.length);
			int[] rem1 = ba.mod(cip1, cip1.length, priKey.prime1, priKey.prime1Words);
			int[] m1 = ba.modPowWindow(rem1, rem1.length, priKey.exponent1, priKey.exponent1Words, priKey.prime1, priKey.prime1Words);

			System.arraycopy(c,0,cip1,0,c.length);
			int[] rem2 = ba.mod(cip1, cip1.length, priKey.prime2, priKey.prime2Words);
			int[] m2 = ba.modPowWindow(rem2, rem2.length, priKey.exponent2, priKey.exponent2Words, priKey.prime2, priKey.prime2Words);

			// cipher = ((m1-m2)*coeffi mod prime1)*prime2 + m2
			int compareResult = ba.compare(m1, m1.length, m2, m2.length);
			int idx;
			// When m1 < m2, p is added until the value is at least m2, so the subtraction never
			// goes negative.
			if (compareResult < 0) {
				idx = ba.add(m1, m1.length, priKey.prime1, priKey.prime1Words);
				while (ba.compare(ba.v_iBnAdd64, idx, m2, m2.length) < 0) {
					idx = ba.add(ba.v_iBnAdd64, idx, priKey.prime1, priKey.prime1Words);
				}
				idx = ba.subtract(ba.v_iBnAdd64, idx, m2, m2.length);
			} else {
				idx = ba.subtract(m1, m1.length, m2, m2.length);
			}

			// CRT recombination: h = (m1 - m2) * coefficient mod p, and the result is m2 + h * q.
			int[] cip2 = ba.multiply(ba.v_iBnSub64, idx, priKey.coefficient, priKey.coefficientWords);
			cip2 = ba.mod(cip2, cip2.length, priKey.prime1, priKey.prime1Words);
			cip2 = ba.multiply(cip2, cip2.length, priKey.prime2, priKey.prime2Words);
			int idx2 = ba.add(m2, m2.length, cip2, cip2.length);
			m = new int[idx2];
			System.arraycopy(ba.v_iBnAdd64,0,m,0,idx2);
		}

		return m;
	}

	/**
	 * 주어진 PKCS#1 개인키를 이용하여 하나의 정수 배열 입력(M)에 대해 RSA 서명 연산(M <sup> d</sup> mod n)을 수행한다.
	 * 
	 * @param priKey 서명 수행에 사용할 개인키를 가진 객체
	 * @param m 서명할 정수 배열
	 * @return 서명 결과
	 * @throws KSException
	 */
	public int[] rawPrivateSign(KSPkcs1PrivateKey priKey, int[] m) throws KSException{
		int[] s = null;
		BigNumberArith ba = new BigNumberArith();

		if (m.length > priKey.modulusWords)
			throw new KSException ("message representative out of range : m.length = "+m.length);

		s = rawPrivateOp(priKey, m);

		return s;
	}

	/**
	 * 1차원 바이트 배열을 대응되는 1차원 정수 배열로 변환한다(정수 배열의 길이는
	 * 바이트 배열의 크기를 4로 나눈 값을 올림한 값과 같음).
	 * 
	 * @param x 1차원 바이트 배열
	 * @return 정수 배열
	 */
	public static int[] bytesToInts(byte[] x) {
		// Bytes are big-endian and words are little-endian. For example, 5 bytes give 2 words, and
		// the last byte becomes the low byte of y[0].
		int[] y = new int[(x.length + 3) / 4];
		for (int i = 0; i < x.length; i++)
			y[i >>> 2] ^= (x[x.length - i - 1] & 0xFF) << (8 * (i & 3));
		return y;
	}

	/**
	 * 입력 1차원 바이트 배열에서 지정한 위치(footPt, OFFSET)에서부터 대응되는 1차원 정수 배열로 변환한다.
	 * 
	 * @param x 1차원 바이트 배열
	 * @param footPt 바이트 배열 변환을 시작할 위치
	 * @return 정수 배열
	 */
	public static int[] bytesToIntsOffset(byte[] x, int footPt) {
		// The first footPt bytes, the leading zeros, are skipped; only the remaining bytes are
		// converted.
		int[] y = new int[(x.length - footPt + 3) / 4];
		for (int i = 0; i < x.length - footPt; i++)
			y[i >>> 2] ^= (x[x.length - i - 1] & 0xFF) << (8 * (i & 3));
		return y;
	}

	/**
	 * 1차원 정수 배열을 대응되는 1차원 바이트 배열로 변환한다.
	 * 
	 * @param x 정수 배열
	 * @param n 얻고자 하는 바이트배열의 길이
	 * @return 1차원 바이트 배열
	 */
	public static byte[] intsToBytes(int[] x, int n) {
		byte[] y = new byte[n];
		// Byte i counted from the end comes from word i/4 at bit shift 8*(i%4); the output is
		// exactly n bytes long.
		for (int i = 0; i < n; i++)
			y[n - i - 1] = (byte)((x[i >>> 2] >>> ((i & 3) << 3)) & 0xFF);
		return y;
	}

}
