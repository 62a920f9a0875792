/*
 * Shared result codes, where 0 means success and failures are negative. Failures are grouped by
 * hundreds: -1xx password, -2xx the HSA exchange including network and handshake steps, -3xx
 * certificate and key deletion, -4xx PKCS key handling, -5xx decryption and cipher input checks,
 * -6xx library, null-input and certificate-list checks, and -7xx QR requests. The positive 700 to
 * 702 values report native initialisation success and differ from the negative -700 to -702 QR
 * codes only in sign. Constants live in an interface, so code reads them as KSResult.NAME or by
 * implementing it.
 */
package com.selvetra.bignum;

public interface KSResult {
    public static final int SUCC = 0;
    public static final int FAIL_INVALID_PASSWORD = -101;
    public static final int FAIL_HSA_READ_CERT = -201;
    public static final int FAIL_HSA_ENCRYPTION = -202;
    public static final int FAIL_HSA_DECRYPTION = -203;
    public static final int FAIL_HSA_KEY_INIT = -204;
    public static final int FAIL_HSA_KEY_FINAL = -205;
    public static final int FAIL_HSA_NOT_MATCHED = -206;
    public static final int FAIL_HSA_NETWORK_READ = -207;
    public static final int FAIL_HSA_NETWORK_WRITE = -208;
    public static final int FAIL_HSA_NETWORK_CONNECTION = -209;
    public static final int FAIL_HSA_HANDSHAKE = -210;
    public static final int FAIL_HSA_PUTIDV = -211;
    public static final int FAIL_HSA_PUT_PHONENUM = -212;
    public static final int FAIL_CERT_INVALID_INPUT = -301;
    public static final int FAIL_CERT_DELETE = -302;
    public static final int FAIL_KEY_DELETE = -303;
    /**
     * KSPkcs8Util returns -401 when parsing with the password gives null, -403 when parsing
     * throws, -404 on a VID byte mismatch, -405 when a file read or rewrite fails, and -407 for
     * other errors and unsupported signature algorithms.
     */
    public static final int FAIL_PKCS_INVALID_PWD = -401;
    public static final int FAIL_PKCS_MAKE_SIGNEDMSG = -402;
    public static final int FAIL_PKCS_DEC_PRIKEY = -403;
    public static final int FAIL_PKCS_VERIFY = -404;
    public static final int FAIL_PKCS_IO = -405;
    public static final int FAIL_PKCS_BUFFER_OVERFLOW = -406;
    public static final int FAIL_PKCS_ETC = -407;
    public static final int FAIL_TRANSKEY_DECRYPT = -501;
    public static final int CRYPTO_BLOCKSIZE_IS_INVALID = -502;
    public static final int CRYPTO_PLAINTEXT_IS_NULL = -503;
    public static final int CRYPTO_IV_IS_NULL = -504;
    public static final int CRYPTO_KEY_IS_NULL = -505;
    public static final int CRYPTO_PADDING_IS_INVALID = -506;
    public static final int CRYPTO_ENCRYPTING_IS_FAILED = -507;
    public static final int CRYPTO_DECRYPTING_IS_FAILED = -508;
    public static final int FAIL_NOT_EXIST_LIBRARY = -601;
    public static final int KSCERTIFICATE_IS_NULL = -602;
    public static final int PASSWORD_IS_NULL = -603;
    public static final int FAIL_MAKECERTLIST = -604;

    /**
     * Korean-language text messages, not numeric codes, for the outcomes of a certificate
     * revocation list check against a server, from loading the certificate to the valid or invalid
     * verdict.
     */
    public static final String FAIL_CRL_READ_CERT = "인증서를 로드할 수 없습니다.";
    public static final String FAIL_CRL_CONNECT_SERVER = "CRL 검증 서버와 연결할 수 없습니다.";
    public static final String FAIL_CRL_HANDSHAKE = "CRL 검증 서버와 키교환을 실패하였습니다.";
    public static final String FAIL_CRL_SEND_SERVER = "CRL 검증 서버로 메시지를 전송할 수 없습니다.";
    public static final String FAIL_CRL_RECV_SERVER = "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";
    public static final String FAIL_CRL_INVALID_CERT = "해당 인증서는 유효하지 않은 인증서입니다.";
    public static final String SUCC_CRL_VALID_CERT = "해당 인증서는 유효한 인증서입니다.";

    /**
     * These are the only positive codes, so a test of result < 0 counts them as non-failures.
     */
    public static final int APP_NATIVE_INIT_SUCC = 700;
    public static final int SYSTEM_NATIVE_INIT_SUCC = 701;
    public static final int PATH_NATIVE_INIT_SUCC = 702;
    
    public static final int QR_READING_CERT_IS_FAILED = -700;
    public static final int QR_SERVERCERT_IS_INVALID = -701;
    public static final int QR_NO_SUCH_ALGORITHM = -702;
    public static final int QR_KEY_MANAGEMENT = -703;
    public static final int QR_KEY_STORE = -704;
    public static final int QR_UNCOVERABLE_KEY = -705;
    public static final int QR_UNSUPPORTED_ENCODING = -706;
    public static final int QR_CLIENT_PROTOCOL = -707;
    public static final int QR_NO_PEER_CERTIFICATE = -708;
    public static final int QR_REQUEST_IS_FAILED = -709;
    public static final int QR_RESPONSE_IS_FAILED = -710;
    public static final int QR_PARSING_RESULT_IS_FAILED = -711;
    public static final int QR_VALUE_IS_INVALID = -712;
    public static final int QR_CODE_IS_INVALID = -713;
}
