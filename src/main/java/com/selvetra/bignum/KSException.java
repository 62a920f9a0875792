/*
 * Declares a checked exception for the crypto layer. It carries a message, and one constructor
 * turns a numeric code into that message. It also holds shared integer result codes: zero for
 * success, negative values for password, signing, CMP update, connection and key exchange
 * failures.
 */
package com.selvetra.bignum;

/**
 * 암호화 시 사용되는 Exception
 */
public class KSException extends Exception {
  public int errorCode;

  private String detail = "";

  public KSException() {
    super();
  }

  /**
   * @param enc
   *          String 예외상태를 표현하는 String
   */
  public KSException(String enc) {
    super(enc);
  }

  /**
   * The message becomes the decimal text of the code, so passing -1201 gives the message "-1201".
   */
  public KSException(int errorCode) {
    super(Integer.toString(errorCode));
  }

  public static final int SUCC = 0;
  public static final boolean IS_NEW = true;
  /** 사용자 패스워드가 유효하지 않은 경우 */
  public static final int KS_INVALID_PASSWORD = -1001;
  /** 사용자 패스워드는 유효하나 변경이 되지 않은 경우 */
  public static final int KS_FAIL_TO_CHANGE_PASSWORD = -1002;

  /**
   * Password policy failures share the -1501 to -1505 block, apart from the -1001/-1002 password
   * checks.
   */
  public static final int KS_INVALID_PWD_SHORT_LENGTH = -1501;
  public static final int KS_INVALID_PWD_NO_ALPHABET = -1502;
  public static final int KS_INVALID_PWD_NO_NUMERIC = -1503;
  public static final int KS_INVALID_PWD_NO_SPECIAL_CHAR = -1504;
  public static final int KS_INVALID_PWD_UNAVAILABLE_CHAR = -1505;

  public static final int KS_ERR_SIGN_FAIL = -1101;
  public static final int KS_ERR_SIGN_NOT_SUPPORTED_ALG_ID = -1102;
  public static final int KS_ERR_SIGN_FAIL_TO_GET_RANDOM = -1103;
  public static final int KS_ERR_SIGN_FAIL_TO_GET_ENVELOPE = -1104;
  public static final int KS_ERR_SIGN_FAIL_TO_GET_VIDRANDOM = -1105;
  public static final int KS_ERR_SIGN_FAIL_TO_SELF_VERIFY = -1106;

  public static final int KS_ERR_CMP_FAIL_TO_UPDATE = -1201;

  public static final int KS_FAIL_CONNECT_SERVER = -1000;
  public static final int KS_FAIL_EXCHANGE_KEY = -2000;

}
