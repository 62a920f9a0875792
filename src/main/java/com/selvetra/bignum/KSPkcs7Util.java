package com.selvetra.bignum;

public class KSPkcs7Util extends KSPkcs7 {


    /**
     * KCP의 HashContent 포멧을 만든다.
     * @param idn 식별자
     * @param random 인증서의 랜덤블록 정보
     * @return HashData Format의 String
     */
    public byte[] encodeHashContent(byte[] idn, byte[] random) {
        byte[] data = null;

        int length = 0;

        // The 5 covers the extra header bytes: 2 for the IDN TLV, and 3 for the bit string tag,
        // length and unused-bits byte.
        length = idn.length +
                random.length +
                5;

        // All lengths are written as single short-form bytes, so the total and each part must be
        // 127 or less. The cast keeps only the low 8 bits.
        data = new byte[length + 2];
        int position = 0;
        data[position++] = 0x30;
        data[position++] = (byte) length;

        //IDN
        data[position++] = 0x13;
        data[position++] = (byte) idn.length;
        System.arraycopy(idn, 0, data, position, idn.length);
        position += idn.length;

        //RANDOM
        data[position++] = 0x03;                    // Tag
        // The bit string length includes the leading unused-bits byte, which is 0.
        data[position++] = (byte) (random.length + 1);          // length
        data[position++] = 0x00;
        System.arraycopy(random, 0, data, position, random.length);
        position += random.length;

        return data;
    }

    /**
     * 식별자와  RandomBlock 값을 암호화 한다.
     * @param content hash data
     * @param iv Seed CBC mode initial vector
     * @param sessionKey 세션키
     * @return 암호화한 데이터
     * @throws KSException
     */
    public byte[] encodeEncryptedContent(byte[] content,
                                         byte[] iv,
                                         byte[] sessionKey) throws KSException {


        // Same padding as encryptContent: always 1 to 16 bytes, each holding the count. For
        // example, a 40-byte input gets 8 bytes of value 8.
        int fillsize = 16 - (content.length % 16);
        byte[] filldata = new byte[content.length + fillsize];
        System.arraycopy(content, 0, filldata, 0, content.length);

        for (int i = content.length; i < filldata.length; i++) {
            filldata[i] = (byte) fillsize; // 공백을 fillsize 만큼 채운다.
        }
        //==================================================
        // 암호화
        //==================================================
        KSSeed seedEnc = new KSSeed();

        // Unlike encryptContent, the ciphertext is returned without a tag.
        filldata = seedEnc.CBCEncrypt(filldata, iv, sessionKey);

        return filldata;
    }


    /**
     * hashData안에 식별자 정보와 RandomBlockData 값을 넣고 암호화한다.
     * @param idn   식별자
     * @param random 랜덤블록 정보
     * @param serverCertificate 서버인증서
     * @return 암호화된 세션키와 암호문을 이어 붙인 값
     * @throws KSException
     */

    public byte[] envlopeIdAndRandom(String idn, byte[] random, byte[] serverCertificate) throws KSException {

        if (idn == null)
            throw new KSException("idn is null");

        if (random == null)
            throw new KSException("random is null");

        if (serverCertificate == null)
            throw new KSException("serverCert is null");

        SeedRandom rand = new SeedRandom();


        byte[] content = encodeHashContent(idn.getBytes(), random);

        // A new 16-byte session key is made for each call, separate from the instance field.
        byte[] sessionKey = rand.generateBytes(16);

        content = encodeEncryptedContent(content, new byte[16], sessionKey);

        KSX509Util x509 = new KSX509Util(serverCertificate);
        KSPkcs1PublicKey publicKey = x509.getPublicKey();

        KSPkcs1 pkcs1 = new KSPkcs1();
        byte[] encryptedSessionKey = pkcs1.RsaesPkcs1V15Encrypt(publicKey, sessionKey);

        // The output is the RSA-encrypted key followed directly by the ciphertext, with no length.
        // The receiver splits it at the RSA output length.
        byte[] envelopedData = new byte[encryptedSessionKey.length + content.length];

        System.arraycopy(encryptedSessionKey, 0, envelopedData, 0, encryptedSessionKey.length);
        System.arraycopy(content,
                0,
                envelopedData,
                encryptedSessionKey.length,
                content.length);

        return envelopedData;
    }

    /**
     *  개인키 파일과 패스워드로 random 데이터를 추출하고 식별자와 함께 암호화한다.
     * @param idn 식별자
     * @param serverfileBuf 서버인증서
     * @param fileBuf 개인키 파일
     * @param password 인증서 비밀번호
     * @return 암호화된 세션키와 암호문을 이어 붙인 값
     * @throws KSException
     */
    public byte[] envlopeIdAndRandom(String idn, byte[] serverfileBuf, byte[] fileBuf, String password) throws KSException {
        byte[] random = null;

        KSPkcs8Util pkcs8util = new KSPkcs8Util();

        // Gets the random value from the key file and password, then delegates to the other
        // overload.
        random = pkcs8util.extractRandom(fileBuf, password);
        return envlopeIdAndRandom(idn, random, serverfileBuf);
    }

}
