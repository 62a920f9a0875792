package com.selvetra.bignum;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSSign;
import com.selvetra.ks.KSUtil;

import com.keypad.cipher.KeypadCipher;

import java.io.IOException;

/**
* 코스콤 인증용 클래스.
*
*/
public class KSKoscom {

   /**
   *
   * 인증서 파일에서 공개키를 추출
   *
   * @return byte[]
   *
   */
   public static byte[] getPubKey(String path) throws KSException{

      byte[] ret =null;
      byte[] cert = null;

      try {
         // On a read failure this returns null. A certificate that cannot be parsed throws a
         // KSException instead.
         String p = KSUtil.makeCertFilePath(path);

         cert = KSUtil.readFile(p);

      } catch (IOException e) {
         e.printStackTrace();
         return ret;
      }

      KSX509Util x509 = new KSX509Util (cert);
      ret = x509.getPublicKeyBytes();

      return ret;
   }

   /**
   *
   * 인증서에서 공개키를 추출
   *
   * @return byte[]
   *
   */

   public static byte[] getPubKey(byte[] cert) {
      byte[] ret =null;
      KSX509Util x509 = null;

      // Any parse failure returns null and never throws.
      try {
         x509 = new KSX509Util(cert);
      } catch (KSException e) {
         return ret;
      }
      ret = x509.getPublicKeyBytes();

      return ret;
   }

   /**
    * 코스콤 전자서명 (Practical Sign) 네이티브함수 호출 인터페이스.
    *
    * @param signature
    *          전자서명 결과 값.
    * @param cert
    *          전자서명 인증서.
    * @param key
    *          전자서명 개인키
    * @param password
    *          전자서명 암호.
    * @return 전자서명 결과 값.
    */
   public static int koscomSign(byte[] signature, byte[] cert, String key,
         String password) {
      KSNative natives = KSNative.getInstance();
      return natives.koscomSignByName(signature, cert, key, password
            .getBytes());
   }

   /**
   * 코스콤 전자서명 (Practical Sign) 함수.
   *
   * @param key 인증서 정보
   *          [KSCertificate 를 입력하면 됨.]
   * @param msg
   *          명확한 메세지.
   * @param password
   *          전자서명 암호. [KSCertificate password를 입력하면 됨.]
   * @return 전자서명 결과 값.
   * @throws KSException
   * 서명 실패시, 에러 발생!
   */
   public static byte[] koscomSign(KSCertificate key, String msg,
         String password) throws KSException {

      byte[] retsign = null;
      int ret = 0;

      // The output buffer allows 4096 bytes plus the length of the encoded message. The native
      // call is assumed to fit within it.
      byte[] signature = new byte[4096 + msg.getBytes().length];

      // The message is converted to bytes with the platform default charset.
      ret = KSSign.koscomCMSSign(signature, msg.getBytes(), key.getPath(),
            password);

      // Every negative code, -401 included, is thrown as a KSException carrying that code. A
      // non-negative return is the length of the signature.
      if (ret < 0) {
         if (ret == -401) {
            throw new KSException(ret);
         } else {
            throw new KSException(ret);
         }
      } else {
         retsign = new byte[ret];
         System.arraycopy(signature, 0, retsign, 0, retsign.length);
      }

      return retsign;
   }

   /**
    * 코스콤 전자서명 (Practical Sign) 네이티브함수 호출 인터페이스.
    *
    * @param signature
    *          전자서명 결과 값.
    * @param cert
    *          전자서명 인증서.
    * @param key
    *          전자서명 개인키
    * @param password
    *          전자서명 암호.
    * @return 전자서명 결과 값.
    */
   public static int koscomBriefSign(byte[] signature, byte[] cert, String key,
         String password) {
      KSNative natives = KSNative.getInstance();
      return natives.koscomBriefSignByName(signature, cert, key, password
            .getBytes());
   }

   /**
   * 코스콤 전자서명 (Practical Sign) 함수.
   *
   * @param key 인증서 정보
   *          [KSCertificate 를 입력하면 됨.]
   * @param msg
   *          명확한 메세지.
   * @param password
   *          전자서명 암호. [KSCertificate password를 입력하면 됨.]
   * @return 전자서명 결과 값.
   * @throws KSException
   * 서명 실패시, 에러 발생!
   */
   public static byte[] koscomBriefSign(KSCertificate key, String msg,
         String password) throws KSException {

      byte[] retsign = null;
      int ret = 0;

      // Uses the same buffer sizing and error handling as koscomSign.
      byte[] signature = new byte[4096 + msg.getBytes().length];

      ret = KSSign.koscomBriefSign(signature, msg.getBytes(),
            key.getPath(), password);

      if (ret < 0) {
         if (ret == -401) {
            throw new KSException(ret);
         } else {
            throw new KSException(ret);
         }
      } else {
         retsign = new byte[ret];
         System.arraycopy(signature, 0, retsign, 0, retsign.length);
      }

      return retsign;
   }

   /**
    * 전자서명 네이티브함수 호출 인터페이스.
    *
    * @param signature
    *          전자서명 결과 값.
    * @param cert
    *          전자서명 인증서.
    * @param key
    *          전자서명 개인키
    * @param password
    *          전자서명 암호.
    * @return 전자서명 결과 값.
    */
   public static int cmsSign(byte[] signature, byte[] cert, String key,
         String password) {
      KSNative natives = KSNative.getInstance();
      return natives.cmsSignByName(signature, cert, key, password
            .getBytes());
   }

   /**
   * CMS 전자서명 함수.
   *
   * @param key 인증서 정보
   *          [KSCertificate 를 입력하면 됨.]
   * @param msg
   *          명확한 메세지.
   * @param password
   *          전자서명 암호. [KSCertificate password를 입력하면 됨.]
   * @return 전자서명 결과 값.
   * @throws KSException
   * 서명 실패시, 에러 발생!
   */
   public static byte[] cmsSign(KSCertificate key, String msg,
         String password) throws KSException {

      byte[] retsign = null;
      int ret = 0;

      // Uses the same buffer sizing and error handling as koscomSign.
      byte[] signature = new byte[4096 + msg.getBytes().length];

      ret = KSSign.CMSSign(signature, msg.getBytes(), key.getPath(),
            password);

      if (ret < 0) {
         if (ret == -401) {
            throw new KSException(ret);
         } else {
            throw new KSException(ret);
         }
      } else {
         retsign = new byte[ret];
         System.arraycopy(signature, 0, retsign, 0, retsign.length);
      }

      return retsign;
   }

   /**
    * 전자서명 네이티브함수 호출 인터페이스.
    *
    * @param signature
    *          전자서명 결과 값.
    * @param cert
    *          전자서명 인증서.
    * @param key
    *          전자서명 개인키
    * @param password
    *          전자서명 암호.
    * @return 전자서명 결과 값.
    */
   public static int briefSign(byte[] signature, byte[] cert, String key,
         String password) {
      KSNative natives = KSNative.getInstance();
      // This calls the gpki native entry point, not one of the koscom ones.
      return natives.gpkiSignByName(signature, cert, key, password
            .getBytes());
   }

   /**
   * 간략 전자서명 함수.
   *
   * @param key 인증서 정보
   *          [KSCertificate 를 입력하면 됨.]
   * @param msg
   *          명확한 메세지.
   * @param password
   *          전자서명 암호. [KSCertificate password를 입력하면 됨.]
   * @return 전자서명 결과 값.
   * @throws KSException
   * 서명 실패시, 에러 발생!
   */
   public static byte[] briefSign(KSCertificate key, String msg,
         String password) throws KSException {

      byte[] retsign = null;
      int ret = 0;

      // Uses the same buffer sizing and error handling as koscomSign.
      byte[] signature = new byte[4096 + msg.getBytes().length];

      ret = KSSign.briefSign(signature, msg.getBytes(), key.getPath(),
            password);

      if (ret < 0) {
         if (ret == -401) {
            throw new KSException(ret);
         } else {
            throw new KSException(ret);
         }
      } else {
         retsign = new byte[ret];
         System.arraycopy(signature, 0, retsign, 0, retsign.length);
      }

      return retsign;
   }

   /**
   *
   * 트랜스키 보안 키패드 name/pack 호출을 통한 암호 복호화
   * 코스콤 전용 서명 함수(COSIGN_BRIEF_SIGN).
   *
   * @param signature 서명값
   * @param signcert 인증서
   * @param key 개인키
   * @param hash  TransKey 로 암호된 비밀번호
   * @param pack1024  TransKey pack1024
   * @param name  TransKey 보안키패드 name
   *
   * @return 에러 코드
   *
   */
   public static int koscomBriefSignTransKey(byte[] signature,
         byte[] signcert, String key, String hash, byte[] pack1024, String name) {
      String pw = transKeyDecrypt(hash, pack1024, name);

      // A null password from decryption returns -501 before any native call is made.
      if (pw == null) {
         return -501;
      }

      KSNative natives = KSNative.getInstance();
      return natives.koscomBriefSignByName(signature, signcert, key, pw
            .getBytes());
   }

   /**
   *
   * 트랜스키 보안 키패드 name/pack 호출을 통한 암호 복호화
   * 코스콤 전용 서명 함수  (COSIGN).
   *
   * @param signature 서명값
   * @param signcert 인증서
   * @param key 개인키
   * @param hash  TransKey 로 암호된 비밀번호
   * @param pack1024  TransKey pack1024
   * @param name  TransKey 보안키패드 name
   *
   * @return 에러 코드
   *
   */
   public static int koscomSignTransKey(byte[] signature,
         byte[] signcert, String key, String hash, byte[] pack1024, String name) {
      String pw = transKeyDecrypt(hash, pack1024, name);

      if (pw == null) {
         return -501;
      }

      KSNative natives = KSNative.getInstance();
      return natives.koscomSignByName(signature, signcert, key, pw
            .getBytes());
   }

   /**
   *
   * 트랜스키 보안 키패드 name/pack 호출을 통한 암호 복호화
   * 코스콤 전용 서명 함수  (COSIGN_CMS).
   *
   * @param signature 서명값
   * @param signcert 인증서
   * @param key 개인키
   * @param hash  TransKey 로 암호된 비밀번호
   * @param pack1024  TransKey pack1024
   * @param name  TransKey 보안키패드 name
   *
   * @return 에러 코드
   *
   */
   public static int koscomCMSSignTransKey(byte[] signature,
         byte[] signcert, String key, String hash, byte[] pack1024, String name) {
      String pw = transKeyDecrypt(hash, pack1024, name);

      if (pw == null) {
         return -501;
      }

      KSNative natives = KSNative.getInstance();
      return natives.cmsSignByName(signature, signcert, key, pw
            .getBytes());
   }

   /**
   *
   * 트랜스키 보안 키패드 입력 결과값 검증
   *
   * @param hash 암호된 암호 값
   * @param pack1024 TransKey pack1024
   * @param name  TransKey 보안키패드 name
   *
   * @return 복호화된 결과값
   */
   public static String checkTransKey(String hash, byte[] pack1024,
         String name) {
      // A null result is passed back to the caller unchanged.
      String pw = null;

      KeypadCipher TransKey = new KeypadCipher(name);
      TransKey.loadPack(pack1024);
      pw = TransKey.decrypt(hash);
      return pw;
   }

   /**
   *
   * TransKey 로 암호된 비밀번호 복호화
   *
   * @param hash TransKey 로 암호된 비밀번호
   * @param pack TransKey pack1024
   * @param name  TransKey 보안키패드 name
   *
   * @return 복호화된 값
   */
   private static String transKeyDecrypt(String hash, byte[] pack, String name) {
      KeypadCipher TransKey = new KeypadCipher(name);

      TransKey.loadPack(pack);

      String pw = TransKey.decrypt(hash);

      return pw;

   }

}
