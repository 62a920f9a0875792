package com.selvetra.bignum;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <h1>KSPkcs7</h1>
 * PKCS7 EnvelopedData / SignedAndEnvelopedData 인코딩 및 파싱
 */
public class KSPkcs7 implements Serializable {

    /**
     * Shared encoder instance; the methods below call the static Asn1Util helpers instead.
     */
    public Asn1Util der = new Asn1Util();

    /**
     * Written by encryptSessionKey when encoding and by decryptSessionKey when parsing, then read
     * by encryptContent and decryptContent, so each call must follow the step that fills it.
     */
    private byte[] sessionKey;
    /**
     * Written by encodeSeedParams or parseSeedParams, and used as the SEED CBC initial vector by
     * the content cipher steps that follow.
     */
    private byte[] iv;
    /**
     * Holds the result of the last dEncodeEncryptedData call; decryptContent fills it and the
     * outer method returns it.
     */
    public byte[] plainText;
    // KCP 인증서용
    KSPrivateKeyInfo privateKeyInfo;
    /**
     * decryptSessionKey refuses to run while this is null, so parsing needs it set beforehand.
     */
    public KSPkcs1PrivateKey privateKey = null;


    /**
     * Static, so every instance shares one value, and EncodeSignedAndEnvelopedDataForKCP resets it
     * for all of them.
     */
    public static int kcpVersion = 2;
    int mode;


    // 생성자
    public KSPkcs7() {
        // creator
        sessionKey = null;
        iv = null;
        mode = 1;
    }


    /**
     * 공프라에 넣을 데이터를 암호화하여 EnvelopedData를 생성한다.
     * @param contentData 입력데이터
     * @param destUserCertifacte 수신자의 인증서
     * @return EnvelopedData DER
     * @throws KSException
     */
    public byte[] EncodeEnvelopedData(byte[] contentData, byte[] destUserCertifacte) throws KSException {

        if (contentData == null)
            throw new KSException("src is null");
        if (destUserCertifacte == null)
            throw new KSException("cert is null");

        // The content type OID goes first in the outer SEQUENCE, and checkContentType expects it
        // at the same place when parsing.
        byte[] contentType = Oids.ENVELOPED_DATA_TYPE;
        // The body goes inside explicit tag [0] after the content type, so parsing unwraps a
        // context tag there.
        byte[] recipientinfo = Asn1Util.encodeExplicitTag(encodeRecipientInfo(contentData, destUserCertifacte), (byte) 0);

        byte[] arrTmp1 = new byte[contentType.length + recipientinfo.length];
        System.arraycopy(contentType, 0, arrTmp1, 0, contentType.length);
        System.arraycopy(recipientinfo,
                0,
                arrTmp1,
                contentType.length,
                recipientinfo.length);

        // Result: SEQUENCE { contentType, [0] { body } }.
        return Asn1Util.encodeSequence(arrTmp1);

    }

    /**
     * KCP 데이터 형태에서 EnvelopedData만 걸러낸다.
     * @param envelopedData EnvelopedData
     * @return 복호화된 데이터
     * @throws KSException
     */
    public byte[] dEncodeEnvelopedData(byte[] envelopedData) throws KSException {

        // The offset only moves forward past headers and fields. A wrong header length makes every
        // later field read from the wrong place.
        TlvElement tlv = null;
        int offset = 0;
        int position = 0;

        //=====================================================================
        // SEQUENCE Tag Check & ContentType & Changed to constructed type : 0
        //=====================================================================
        tlv = Asn1Util.parseSequence(envelopedData, offset);                        //SEQUENCE

        offset += tlv.headerLength;
        position = offset;

        // checkContentType returns how many bytes it consumed, so the offset advances past the
        // OID.
        offset = position + checkContentType(envelopedData, position);
        position = offset;


        tlv = Asn1Util.parseContextTag(envelopedData, position);
        // Only tag number 0 from parseContextTag is accepted here; anything else stops the parse.
        if (tlv.tagNumber != 0) {
            throw new KSException("Tag is not constructed type");
        }

        offset = position + tlv.headerLength;

        //=====================================================================
        // EnvelopedData
        //=====================================================================
        offset += skipEnvelopedData(envelopedData, offset);

        // Returns the field that decryptContent set, not a value made in this call.
        return plainText;
    }

    /**
     * Envelop Data의 ContentType 체크
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int checkContentType(byte[] buffer, int position) throws KSException {
        // Compares raw bytes of the whole encoded OID, tag and length included, so a different
        // encoding of the same OID is rejected.
        int offset = 0;

        // 원본데이터와 같은 값이면 0 return.
        if (Asn1Util.compareRange(buffer,
                position,
                Oids.ENVELOPED_DATA_TYPE,
                offset,
                Oids.ENVELOPED_DATA_TYPE.length) != 0)
            throw new KSException("Content type is not match");

        offset = position + Oids.ENVELOPED_DATA_TYPE.length;
        // Always equals the encoded OID length, because a mismatch throws before this line.
        return offset - position;

    }

    /**
     *  EnvelopedData 값을 Parsing 하여 Content를 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int skipEnvelopedData(byte[] buffer, int position) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        // The same pattern appears in each parse method: remember the start and return how many
        // bytes were consumed, so callers can add the result to their own offset.
        int length = position;

        offset = length;

        //==================================================
        // Sequence
        //==================================================
        tlv = Asn1Util.parseSequence(buffer, offset);
        offset += tlv.headerLength;

        //==================================================
        // Version
        //==================================================
        offset += checkVersion(buffer, offset, 0); // kcp Version

        //==================================================
        // skipRecipientInfos
        //==================================================
        offset += skipRecipientInfos(buffer, offset); // 세션키 정보

        //==================================================
        // skipEncryptedContentInfo
        //==================================================
        offset += skipEncryptedContentInfo(buffer, offset); // 암,복호화	정보

        return offset - length; // Return value : Length
    }

    /**
     * PKCS7의 Version를 만든다.
     * @return String DER
     */

    public byte[] encodeVersion() {

        // The no-argument form writes version 1; the enveloped body and KeyTransRecipientInfo use
        // encodeVersion(0) instead.
        return encodeVersion(1);
    }

    /**
     * PKCS7의 Version를 만든다.
     * @param version 버젼값
     * @return String DER
     */
    public byte[] encodeVersion(int version) {

        // Always a three-byte INTEGER with a single content byte. Only values 0 to 127 encode as
        // the intended positive integer; the cast keeps only the low 8 bits.
        byte[] intField = new byte[3];
        intField[0] = 0x02; // tag
        intField[1] = 0x01; // value length
        intField[2] = (byte) version;

        return intField;
    }

    /**
     * PKCS7 Version 값을 확인한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @param version 기대하는 PKCS7 Version
     * @return 읽은 길이
     * @throws KSException
     */
    public int checkVersion(byte[] buffer, int position, int version) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        tlv = Asn1Util.parseInteger(buffer, offset);
        offset += tlv.headerLength;

        // The integer is compared with the expected version exactly; any other value throws.
        if (tlv.integerValue != version)
            throw new KSException("Invalid version");

        return offset - length;
    }

    /**
     * KCP의 IssuerAndSerial 포멧을 만든다.
     * @param certificate 인증서
     * @return IssuerAndSerial Format의 String
     * @throws KSException
     */

    public byte[] encodeCertificateId(byte[] certificate) throws KSException {
        // The encoded issuer name and serial number are put into one SEQUENCE in this order.
        // skipOctetString parses that SEQUENCE back as a single block.
        KSX509Util cert = new KSX509Util(certificate);
        byte[] issuer = cert.getRawSignature();
        byte[] serial = cert.serialNumberEncoded;


        // The parts are joined without any extra tagging, so each must already be DER-encoded.
        byte[] arrTmp = new byte[issuer.length + serial.length];
        System.arraycopy(issuer, 0, arrTmp, 0, issuer.length);
        System.arraycopy(serial, 0, arrTmp, issuer.length, serial.length);

        arrTmp = Asn1Util.encodeSequence(arrTmp);

        return arrTmp;
    }

    /**
     * IssuerAndSerial Sequence를 Parsing 한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int skipOctetString(byte[] buffer, int position) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        // The SEQUENCE is skipped as a whole, header plus content, without checking what is
        // inside.
        tlv = Asn1Util.parseSequence(buffer, offset);
        offset += tlv.headerLength;

        //==================================================
        // Serial
        //==================================================
        byte[] serial = new byte[tlv.contentLength];
        System.arraycopy(buffer, offset, serial, 0, tlv.contentLength);

        offset += tlv.contentLength;

        return offset - length;

    }

    /**
     * KCP의 EnvelopedData 본문(Version, RecipientInfos, EncryptedContentInfo)을 만든다.
     * @param contentData   공프라에 들어갈 원본 데이터
     * @param destUserCertificate 수신자의 인증서
     * @return EnvelopedData 본문 DER
     * @throws KSException
     */
    public byte[] encodeRecipientInfo(byte[] contentData, byte[] destUserCertificate) throws KSException {
        // Order matters: encodeKeyInfo creates sessionKey, and encodeEncryptedContentInfo then
        // encrypts with that key. Swapping these two calls would encrypt with a null or stale key.
        byte[] encodedVersion = encodeVersion(0);
        byte[] encodedKeyInfo = encodeKeyInfo(destUserCertificate);
        byte[] encodedEnvelopedContentInfo = encodeEncryptedContentInfo(contentData);

        // Body layout: version, RecipientInfos SET, EncryptedContentInfo. skipEnvelopedData reads
        // the fields in the same order.
        byte[] arrTmp = new byte[encodedVersion.length + encodedKeyInfo.length + encodedEnvelopedContentInfo.length];
        int arrStartpoint = 0;


        System.arraycopy(encodedVersion,
                0,
                arrTmp,
                arrStartpoint,
                encodedVersion.length);
        arrStartpoint += encodedVersion.length;

        System.arraycopy(encodedKeyInfo,
                0,
                arrTmp,
                arrStartpoint,
                encodedKeyInfo.length);
        arrStartpoint += encodedKeyInfo.length;


        System.arraycopy(encodedEnvelopedContentInfo,
                0,
                arrTmp,
                arrStartpoint,
                encodedEnvelopedContentInfo.length);

        arrStartpoint += encodedEnvelopedContentInfo.length;

        arrTmp = Asn1Util.encodeSequence(arrTmp);

        return arrTmp;
    }

    /**
     * KCP의 REcipientInfos 포멧을 만든다.
     * @param destUserCertificate 수신자의 인증서
     * @return RecpientInfos Format의 String
     * @throws KSException
     */
    public byte[] encodeKeyInfo(byte[] destUserCertificate) throws KSException {

        //SET
        return Asn1Util.encodeSet(encodeKeyTransRecipientInfo(destUserCertificate));
    }

    /**
     * KCP RecipientInfos 값을 Parsing 하여 세션키 정보를 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int skipRecipientInfos(byte[] buffer, int position) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        // Only the first KeyTransRecipientInfo in the SET is read; the SET length itself is not
        // used to bound the parse.
        tlv = Asn1Util.parseSet(buffer, offset);
        offset += tlv.headerLength;

        offset += skipKeyTransRecipientInfo(buffer, offset); // Token Data

        return offset - length;

    }

    /**
     * KCP의 encodeKeyTransRecipientInfo 만든다.
     * @param destUserCertificate 수신자의 인증서
     * @return KeyTransRecipientInfo Format의 String
     * @throws KSException
     */
    public byte[] encodeKeyTransRecipientInfo(byte[] destUserCertificate) throws KSException {
        // Field order is version, certificate id, algorithm, encrypted key.
        // skipKeyTransRecipientInfo checks them in that order.
        byte[] encodedVersion = encodeVersion(0);
        byte[] encodedCertificateId = encodeCertificateId(destUserCertificate);
        byte[] encodedKeyEncryptionAlgorithm = Oids.KEY_ENCRYPTION_ALGORITHM;
        // Side effect: this call generates and stores a fresh sessionKey on the instance.
        byte[] encryptedKey = encryptSessionKey(destUserCertificate);

        byte[] arrTmp = new byte[encodedVersion.length +
                encodedCertificateId.length +
                encodedKeyEncryptionAlgorithm.length +
                encryptedKey.length];
        int arrStartpoint = 0;


        System.arraycopy(encodedVersion,
                0,
                arrTmp,
                arrStartpoint,
                encodedVersion.length);
        arrStartpoint += encodedVersion.length;

        System.arraycopy(encodedCertificateId,
                0,
                arrTmp,
                arrStartpoint,
                encodedCertificateId.length);
        arrStartpoint += encodedCertificateId.length;


        System.arraycopy(encodedKeyEncryptionAlgorithm,
                0,
                arrTmp,
                arrStartpoint,
                encodedKeyEncryptionAlgorithm.length);

        arrStartpoint += encodedKeyEncryptionAlgorithm.length;

        System.arraycopy(encryptedKey,
                0,
                arrTmp,
                arrStartpoint,
                encryptedKey.length);

        arrStartpoint += encryptedKey.length;

        arrTmp = Asn1Util.encodeSequence(arrTmp);

        return arrTmp;

    }

    /**
     * KCP KeyTransRecipientInfo 값을 Parsing 하여 세션키를 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int skipKeyTransRecipientInfo(byte[] buffer, int position) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;
        //KeyTransRecipientInfo
        tlv = Asn1Util.parseSequence(buffer, offset);
        offset += tlv.headerLength;

        offset += checkVersion(buffer, offset, 0); // Version
        offset += skipOctetString(buffer, offset); // IssurserAndSerial

        // The algorithm is matched as a fixed byte sequence, so parameters encoded differently are
        // rejected.
        if (Asn1Util.compareRange(buffer, offset, Oids.KEY_ENCRYPTION_ALGORITHM, 0, Oids.KEY_ENCRYPTION_ALGORITHM.length) != 0)
            throw new KSException("Invalid KeyEncryptionAlgorithm");

        offset += Oids.KEY_ENCRYPTION_ALGORITHM.length;

        // Must come last in this structure: it consumes the OCTET STRING and sets sessionKey.
        offset += decryptSessionKey(buffer, offset);

        return offset - length;
    }


    /**
     * 세션키를 생성하고 암호화한다.
     * @param certificate 수신자의 인증서
     * @return 암호화된 세션키 (OCTET STRING)
     * @throws KSException
     */
    public byte[] encryptSessionKey(byte[] certificate) throws KSException {
        SeedRandom rand = new SeedRandom();

        //==============================================
        // Session 키 생성
        //==============================================
        sessionKey = null;
        // A new 16-byte key is made on every call, so calling it twice replaces the key used by
        // later content encryption.
        sessionKey = rand.generateBytes(16);

        //==============================================
        // Session 키를 암호화
        //==============================================
        KSX509Util x509 = new KSX509Util(certificate);
        KSPkcs1PublicKey publicKey = x509.getPublicKey();
        // RSAES-PKCS1-v1_5 with the recipient certificate's public key; only the matching private
        // key can recover sessionKey.
        byte[] encryptedkey = new KSPkcs1().RsaesPkcs1V15Encrypt(publicKey, sessionKey);

        return Asn1Util.encodeOctetString(encryptedkey);
    }

    /**
     * OCTET String 값을 Parsing 하여 Session 키를 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int decryptSessionKey(byte[] buffer, int position) throws KSException {
        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;


        //==============================================
        // Parse OctetData
        //==============================================
        tlv = Asn1Util.parseOctetString(buffer, offset);
        // Only the header length is added to the offset, while the key bytes are taken from
        // tlv.value. Any bytes that follow are read relative to this offset.
        offset += tlv.headerLength;

        //==============================================
        // Session 키 추출
        //==============================================
        if (privateKey == null) throw new KSException("mPrivateKey is null");

        KSPkcs1 rsa = new KSPkcs1();
        // The decrypted value replaces sessionKey for the decryptContent call that follows.
        sessionKey = rsa.RsaesPkcs1V15Decrypt(privateKey, tlv.value);

        return offset - length;
    }

    /**
     * KCP Envelope의 ContentInfo 포멧을 만든다.
     * @param contentData   공프라에 들어갈 원본 데이터
     * @return EncryptedContentInfo DER
     * @throws KSException
     */
    public byte[] encodeEncryptedContentInfo(byte[] contentData) throws KSException {
        // Field order is content type, SEED parameters, then ciphertext. encodeSeedParams must run
        // before encryptContent because it sets iv.
        byte[] encodedContentType = Oids.DATA_CONTENT_TYPE;
        byte[] encodedEncodeSeedParams = encodeSeedParams();
        byte[] encodeEncryptedData = encryptContent(contentData);

        byte[] arrTmp = new byte[encodedContentType.length + encodedEncodeSeedParams.length + encodeEncryptedData.length];
        int arrStartpoint = 0;


        System.arraycopy(encodedContentType,
                0,
                arrTmp,
                arrStartpoint,
                encodedContentType.length);
        arrStartpoint += encodedContentType.length;


        System.arraycopy(encodedEncodeSeedParams,
                0,
                arrTmp,
                arrStartpoint,
                encodedEncodeSeedParams.length);
        arrStartpoint += encodedEncodeSeedParams.length;


        System.arraycopy(encodeEncryptedData,
                0,
                arrTmp,
                arrStartpoint,
                encodeEncryptedData.length);
        arrStartpoint += encodeEncryptedData.length;

        arrTmp = Asn1Util.encodeSequence(arrTmp);

        return arrTmp;
    }

    /**
     * KCP EncryptedContentInfo 값을 Parsing 하여 Content를 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int skipEncryptedContentInfo(byte[] buffer, int position) throws KSException {

        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        //==============================================
        // Sequence : EncryptedContentInfo
        //==============================================
        tlv = Asn1Util.parseSequence(buffer, offset);
        offset += tlv.headerLength;

        if (Asn1Util.compareRange(buffer, offset, Oids.DATA_CONTENT_TYPE, 0, Oids.DATA_CONTENT_TYPE.length) != 0)
            throw new KSException("contentType mismatch");

        offset += Oids.DATA_CONTENT_TYPE.length;

        // parseSeedParams sets iv, which decryptContent needs, so these two lines must stay in
        // this order.
        offset += parseSeedParams(buffer, offset);
        offset += decryptContent(buffer, offset);

        return offset - length;

    }


    /**
     * KCP Envelope의 Seed-Param 포멧을 만든다.
     * @return Seed-Param DER
     */
    public byte[] encodeSeedParams() {
        byte[] encodedAlgorithmIdentifier = Oids.SEED_CBC_ALGORITHM;
        SeedRandom rand = new SeedRandom();

        // A fresh 16-byte IV is made on each call and kept on the instance for encryptContent.
        iv = rand.generateBytes(16);
        byte[] encodedIv = iv;
        // The IV is carried in clear text as an OCTET STRING so the receiver can rebuild it.
        byte[] encodedIvOctet = Asn1Util.encodeOctetString(encodedIv);

        byte[] arrTmp = new byte[encodedAlgorithmIdentifier.length + encodedIvOctet.length];

        int arrStartpoint = 0;

        System.arraycopy(encodedAlgorithmIdentifier,
                0,
                arrTmp,
                arrStartpoint,
                encodedAlgorithmIdentifier.length);
        arrStartpoint += encodedAlgorithmIdentifier.length;


        System.arraycopy(encodedIvOctet,
                0,
                arrTmp,
                arrStartpoint,
                encodedIvOctet.length);
        arrStartpoint += encodedIvOctet.length;

        arrTmp = Asn1Util.encodeSequence(arrTmp);

        return arrTmp;

    }

    /**
     * KCP SEED Alogrithm 값을 Parsing 하여 IV 값을 추출한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 길이
     * @throws KSException
     */
    public int parseSeedParams(byte[] buffer, int position) throws KSException {

        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        //==============================================
        //Sequence : Seed Param
        //==============================================
        tlv = Asn1Util.parseSequence(buffer, offset);
        offset += tlv.headerLength;

        //==============================================
        // OID : 1.2.410.200004.1.4
        //==============================================
        if (Asn1Util.compareRange(buffer,
                offset,
                Oids.SEED_CBC_ALGORITHM,
                0,
                Oids.SEED_CBC_ALGORITHM.length) != 0)
            throw new KSException("Not supported alogrithm");

        offset += Oids.SEED_CBC_ALGORITHM.length;


        //==============================================
        //IV Octet TAG
        //==============================================
        tlv = Asn1Util.parseOctetString(buffer, offset);
        // As with decryptSessionKey, only the header length is added; the IV is copied from
        // tlv.value.
        offset += tlv.headerLength;
        //==============================================
        // 16byte IV
        //==============================================
        iv = null;
        // The IV takes whatever length the OCTET STRING declares; no 16-byte check is made here.
        iv = new byte[tlv.contentLength];
        System.arraycopy(tlv.value, 0, iv, 0, tlv.contentLength);

        return offset - length;
    }


    /**
     * SEED CBC로 데이터를 암호화 한다.
     * @param content   원본데이터
     * @return 암호화한 데이터
     * @throws KSException
     */
    public byte[] encryptContent(byte[] content) throws KSException {
        //==============================================
        //SEED CBC 암호화
        //==============================================
        // The result is always between 1 and 16, never 0. For example, 20 bytes gives a fill size
        // of 12 and a 32-byte input, while 32 bytes gives 16, adding a whole extra block.
        // decryptContent depends on the last byte being this count.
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

        // Requires iv and sessionKey to be set already by encodeSeedParams and encryptSessionKey.
        filldata = seedEnc.CBCEncrypt(filldata, iv, sessionKey);

        // Encode Tlv
        filldata = Asn1Util.encodeImplicitTag(filldata, (byte) 0);

        return filldata;
    }

    /**
     * EncryptedContent 값을 Parsing 하여 Content를 복호화한다.
     * @param buffer 입력 데이터
     * @param position 시작 위치
     * @return 읽은 헤더 길이
     * @throws KSException
     */
    public int decryptContent(byte[] buffer, int position) throws KSException {

        TlvElement tlv = null;
        int offset = 0;
        int length = position;

        offset = length;

        // Unlike the other parse methods, the header length and the content length are added to
        // different places: offset moves past the header only, while the ciphertext is
        // tlv.contentLength bytes copied from there.
        tlv = Asn1Util.parseContextTag(buffer, offset);
        offset += tlv.headerLength;

        // Implicit Tag가 붙으면 아래처럼 실행한다.
        KSSeed seedEnc = new KSSeed();
        byte[] encryptedData = new byte[tlv.contentLength];
        System.arraycopy(buffer, offset, encryptedData, 0, tlv.contentLength);

        byte[] paddedPlaintext = seedEnc.CBCDecrypt(encryptedData, iv, sessionKey);
        // The last plaintext byte gives the pad count. The & 0xff keeps it in the range 0 to 255
        // before the range check.
        int fillSize = paddedPlaintext[paddedPlaintext.length - 1] & 0xff;
        if (fillSize == 0 || fillSize > 16) {
            throw new KSException("Invalid padding length : len = " + fillSize);
        }
        // With a fill size of 16 and a 16-byte input, the result is empty.
        plainText = new byte[paddedPlaintext.length - fillSize];

        System.arraycopy(paddedPlaintext, 0, plainText, 0, paddedPlaintext.length - fillSize);

        return offset - length;
    }


    /**
     * 데이터를  KCP 형식으로 암호화 한다.
     * @param plainText 공프라에 들어갈 원본 데이터
     * @param cert 개인키의 인증서
     * @param key 개인키
     * @param passwd 개인키 인증서의 패스워드
     * @param recipientCertificate 수신자의 인증서
     * @return 공프라
     * @throws KSException
     */
    public byte[] EncodeSignedAndEnvelopedDataForKCP(byte[] plainText,
                                                     byte[] cert,
                                                     byte[] key,
                                                     String passwd,
                                                     byte[] recipientCertificate) throws KSException {

        if (plainText == null)
            throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : src is null");

        if (cert == null)
            throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : cert is null");

        if (key == null)
            throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : key is null");

        if (passwd == null)
            throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : passwd is null");

        if (recipientCertificate == null)
            throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : recipientCert is null");

        // version param
        kcpVersion = 2;

        //private key decrypt
        KSPkcs8Util pkcs8Util = new KSPkcs8Util();
        // Decrypts the private key with the password. privateKeyInfo is filled from the same
        // KSPkcs8Util afterwards, so the call must come first.
        byte[] privateKey = pkcs8Util.getDecryptedPrivateKey(key, passwd);
        privateKeyInfo = pkcs8Util.getPrivateKeyInfo();

        byte[] random = privateKeyInfo.getRandom();

        // The random value is appended in Base64 form, not as raw bytes.
        random = KSBase64.encode(random);


        // The plaintext and the Base64 random value are joined with no separator or length, so the
        // receiver must know where one ends.
        byte[] concatPlainText = new byte[plainText.length + random.length];
        System.arraycopy(plainText, 0, concatPlainText, 0, plainText.length);

        System.arraycopy(random,
                0,
                concatPlainText,
                plainText.length,
                random.length);


        // privateKey here is a local DER buffer. It shadows the field, which stays unchanged.
        return encodeKcpEnvelope(concatPlainText, cert, privateKey, recipientCertificate);
    }

    /**
     * 서명Attribute 부분만들기
     * @param mDigest   서명할 원본 데이터
     * @return signedAttributes
     * @throws KSException
     */

    public byte[] encodeSignedAttributes(byte[] mDigest) throws KSException {
        byte[] attribute = {
                // SET
                0x31, 0x69,
                // contentType : data
                0x30, 0x18, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x03,
                0x31, 0x0b, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01,
                // signingTime : UTCTime
                0x30, 0x1c, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x05,
                0x31, 0x0f, 0x17, 0x0d,
                0x30, 0x33, 0x30, 0x34, 0x32, 0x33, 0x30, 0x37, 0x30, 0x34, 0x35, 0x32, 0x5a,
                // messageDigest
                0x30, 0x2f, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x04,
                0x31, 0x22, 0x04, 0x20,
                0x6a, (byte) 0xd8, (byte) 0xbd, 0x32, (byte) 0x88, (byte) 0x9c, (byte) 0xc0, (byte) 0xd7,
                (byte) 0xd5, 0x45, 0x35, 0x3a, (byte) 0x9a, (byte) 0xa2, 0x73, (byte) 0x9b,
                0x5a, (byte) 0xae, 0x7c, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // Twelve characters in the format yyMMddHHmmss, formatted in UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currentTime = new Date();
        String dateString = formatter.format(currentTime);

        // UTCTime 값 (offset 45)
        System.arraycopy(dateString.getBytes(),
                0,
                attribute,
                45,
                dateString.getBytes().length);

        KSSha2 sha = new KSSha2();
        // The argument is replaced by its digest, and only the digest goes into the template.
        mDigest = sha.digest(mDigest);

        // messageDigest 값 (offset 75)
        System.arraycopy(mDigest,
                0,
                attribute,
                75,
                mDigest.length);

        return attribute;
    }

    /**
     *서명값을 생성한다.
     * @param digestContent 서명할 signedAttributes
     * @param key   개인키
     * @return  암호화된 서명값
     * @throws KSException
     */
    public byte[] encodeSignature(byte[] digestContent, byte[] key) throws KSException {
        byte[] ctxTmp = null;
        byte[] ctxTmp1 = null;

        KSPkcs1PrivateKey privateKey = new KSPkcs1PrivateKey(key);
        KSPkcs1 pkcs1 = new KSPkcs1();
        // Signs the attributes exactly as passed in, so the caller must not change them before
        // this call.
        ctxTmp = pkcs1.RsassaPkcs1V15Sign(privateKey, digestContent);

        // The signature is encrypted with the current iv and sessionKey, so those must already be
        // set.
        ctxTmp1 = encryptContent(ctxTmp);

        // Replaces the implicit [0] tag byte from encryptContent with the OCTET STRING tag; the
        // length bytes stay as they are.
        ctxTmp1[0] = 0x04;

        return ctxTmp1;

    }

    /**
     * 전달받은 데이터를 서명한다.
     * @param contentData   전달받을 원본 데이터
     * @param serverCert    서명자 인증서
     * @param key   개인키
     * @return  SignerInfos DER
     * @throws KSException
     */
    public byte[] encodeSignedData(byte[] contentData, byte[] serverCert, byte[] key) throws KSException {
        return Asn1Util.encodeSet(encodeSignedDataBody(contentData, serverCert, key));
    }


    /**
     * 전달받은 데이터를 서명한다.
     * @param contentData   전달받을 원본 데이터
     * @param serverCert    서명자 인증서
     * @param key   개인키
     * @return  SignerInfo DER
     * @throws KSException
     */
    public byte[] encodeSignedDataBody(byte[] contentData, byte[] serverCert, byte[] key) throws KSException {
        byte[] encodedVersion = encodeVersion();
        byte[] encodedCertificateId = encodeCertificateId(serverCert);
        byte[] encodedDigestAlgorithms = Oids.DIGEST_ALGORITHM;
        byte[] encodedSignedAttributes = encodeSignedAttributes(contentData);
        byte[] encodedDigestEncryptionAlgorithm = Oids.KEY_ENCRYPTION_ALGORITHM;
        // The signature is computed while the attributes still start with the SET tag. The tag
        // change on the next line must happen after signing, not before.
        byte[] signature = encodeSignature(encodedSignedAttributes, key);

        // After signing, the first byte becomes context tag [0], and the length is left as it is.
        encodedSignedAttributes[0] = (byte) 0xa0;

        int arrStartpoint = 0;
        byte[] arrTmp = null;
        arrTmp = new byte[encodedVersion.length +
                encodedCertificateId.length +
                encodedDigestAlgorithms.length +
                encodedSignedAttributes.length +
                encodedDigestEncryptionAlgorithm.length +
                signature.length];


        System.arraycopy(encodedVersion,
                0,
                arrTmp,
                arrStartpoint,
                encodedVersion.length);
        arrStartpoint += encodedVersion.length;

        System.arraycopy(encodedCertificateId,
                0,
                arrTmp,
                arrStartpoint,
                encodedCertificateId.length);
        arrStartpoint += encodedCertificateId.length;


        System.arraycopy(encodedDigestAlgorithms,
                0,
                arrTmp,
                arrStartpoint,
                encodedDigestAlgorithms.length);
        arrStartpoint += encodedDigestAlgorithms.length;

        System.arraycopy(encodedSignedAttributes,
                0,
                arrTmp,
                arrStartpoint,
                encodedSignedAttributes.length);
        arrStartpoint += encodedSignedAttributes.length;

        System.arraycopy(encodedDigestEncryptionAlgorithm,
                0,
                arrTmp,
                arrStartpoint,
                encodedDigestEncryptionAlgorithm.length);

        arrStartpoint += encodedDigestEncryptionAlgorithm.length;

        System.arraycopy(signature,
                0,
                arrTmp,
                arrStartpoint,
                signature.length);

        arrStartpoint += signature.length;


        //SEQUENCE
        arrTmp = Asn1Util.encodeSequence(arrTmp);


        return arrTmp;

    }


    /**
     * KCP SignedAndEnvelopedData 구조를 만든다.
     * @param plainText 공프라에 들어갈 원본 데이터
     * @param cert 개인키의 인증서
     * @param key 복호화된 개인키
     * @param recipientCertificate 수신자의 인증서
     * @return SignedAndEnvelopedData DER
     * @throws KSException
     */
    public byte[] encodeKcpEnvelope(byte[] plainText, byte[] cert, byte[] key, byte[] recipientCertificate) throws KSException {

        byte[] encodedVersion = null;
        byte[] encodedRecipientInfos = null;
        byte[] encodedSet = null;
        byte[] encodedEncryptedContentInfo = null;
        byte[] signedData = null;

        byte[] arrTmp1 = null;
        int arrStartpoint = 0;

        encodedVersion = encodeVersion();
        // Must run before encodeEncryptedContentInfo and encodeSignedData, because it generates
        // the sessionKey they both encrypt with.
        encodedRecipientInfos = encodeKeyInfo(recipientCertificate);
        encodedSet = Asn1Util.encodeSet(Oids.DIGEST_ALGORITHM);
        // Sets iv. encodeSignedData below reuses the same iv and key to encrypt the signature.
        encodedEncryptedContentInfo = encodeEncryptedContentInfo(plainText);
        // The signer certificate is placed in explicit tag [0].
        byte[] encodecontentSpecific = Asn1Util.encodeExplicitTag(cert, (byte) 0);
        // Signs the same plainText that was encrypted above, including the appended random value.
        signedData = encodeSignedData(plainText, cert, key);

        //===================================================
        //EnvelopeData Sequenced String
        //===================================================
        arrTmp1 = new byte[encodedVersion.length +
                encodedRecipientInfos.length +
                encodedSet.length +
                encodedEncryptedContentInfo.length +
                encodecontentSpecific.length +
                signedData.length];

        arrStartpoint = 0;
        System.arraycopy(encodedVersion, 0, arrTmp1, arrStartpoint, encodedVersion.length);
        arrStartpoint += encodedVersion.length;
        System.arraycopy(encodedRecipientInfos,
                0,
                arrTmp1,
                arrStartpoint,
                encodedRecipientInfos.length);
        arrStartpoint += encodedRecipientInfos.length;
        System.arraycopy(encodedSet, 0, arrTmp1, arrStartpoint, encodedSet.length);
        arrStartpoint += encodedSet.length;
        System.arraycopy(encodedEncryptedContentInfo,
                0,
                arrTmp1,
                arrStartpoint,
                encodedEncryptedContentInfo.length);
        arrStartpoint += encodedEncryptedContentInfo.length;
        System.arraycopy(encodecontentSpecific,
                0,
                arrTmp1,
                arrStartpoint,
                encodecontentSpecific.length);
        arrStartpoint += encodecontentSpecific.length;

        System.arraycopy(signedData, 0, arrTmp1, arrStartpoint, signedData.length);
        arrStartpoint += signedData.length;

        //=================================================================
        // Sequence로 감싼다.
        //=================================================================
        //EnvelopeData
        arrTmp1 = Asn1Util.encodeSequence(arrTmp1);

        return arrTmp1;
    }
}
