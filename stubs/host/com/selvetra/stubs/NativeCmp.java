/*
 * Part of the stand-in for the native core library, which can't be had here (see ShadowKSNative):
 * the CMP natives. One session at a time, as in the core: init keeps the arguments and makes the
 * RSA keys; round 1 asks the CA for its certificate (genm), round 2 reads it and sends the issue
 * (ir) or update (kur) request with the public keys, round 3 reads the issued certificates and
 * sends the confirmation (certConf). An issue is authenticated by a MAC under the authorisation
 * code with the reference number as key id, an update by a signature of the old key. Results are
 * copied into the caller's buffer and their length returned; a negative value is an error, its
 * text kept for errorMessage.
 */
package com.selvetra.stubs;

import com.selvetra.bignum.EncryptedKeyDecoder;
import com.selvetra.bignum.KSPrivateKeyInfo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContentBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateReqMessagesBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class NativeCmp {
    private static String refNum, authCode, password, error;
    private static int caId;
    private static boolean update;
    private static X509CertificateHolder oldCert, caCert;
    private static PrivateKey oldKey;
    private static KeyPair signPair, kmPair;
    private static byte[] transactionId, userCert, userKey, kmCert, kmKey;

    private static void reset(String userPwd, int caName) {
        refNum = authCode = error = null;
        oldCert = caCert = null;
        oldKey = null;
        signPair = kmPair = null;
        userCert = userKey = kmCert = kmKey = null;
        password = userPwd;
        caId = caName;
        transactionId = new byte[16];
        new SecureRandom().nextBytes(transactionId);
    }

    private static int makeKeys(int keySize) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(keySize);
            signPair = kpg.generateKeyPair();
            kmPair = kpg.generateKeyPair();
            return 0;
        } catch (Exception e) {
            return fail(-1, "키 생성 실패: " + e.getMessage());
        }
    }

    private static int fail(int code, String message) {
        error = message;
        return code;
    }

    public static int issueInit(String reqNum, String authNum, String userPwd, int caName, int keySize) {
        reset(userPwd, caName);
        update = false;
        refNum = reqNum;
        authCode = authNum;
        return makeKeys(keySize);
    }

    public static int updateInit(String userPwd, byte[] cert, int certLen, byte[] key, int keyLen, int caName, int keySize) {
        reset(userPwd, caName);
        try {
            oldCert = new X509CertificateHolder(Arrays.copyOf(cert, certLen));
        } catch (Exception e) {
            return fail(-1, "기존 인증서 오류: " + e.getMessage());
        }
        update = true;
        KSPrivateKeyInfo info = null;
        try {
            info = new EncryptedKeyDecoder().parseKeyInfo(Arrays.copyOf(key, keyLen), userPwd.getBytes());
            oldKey = privateKey(info.getEncryptedKey());
        } catch (Exception e) {
            info = null;
        }
        if (info == null) {
            return fail(-2, "인증서 비밀번호가 올바르지 않습니다.");
        }
        return makeKeys(keySize);
    }

    /** the genm asking for the CA certificate */
    public static int round1(byte[] out) {
        try {
            return copy(out, protect(builder().setBody(new PKIBody(PKIBody.TYPE_GEN_MSG,
                    new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts))))));
        } catch (Exception e) {
            return fail(-1, "genm 생성 실패: " + e.getMessage());
        }
    }

    /** reads the genp, sends ir or kur: request 0 for the signing key, 1 for the km key */
    public static int round2(byte[] out, byte[] in, int inLen) {
        try {
            ProtectedPKIMessage genp = read(in, inLen, PKIBody.TYPE_GEN_REP);
            InfoTypeAndValue[] info = GenRepContent.getInstance(genp.getBody().getContent()).toInfoTypeAndValueArray();
            caCert = new X509CertificateHolder(CMPCertificate.getInstance(
                    ASN1Sequence.getInstance(info[0].getInfoValue()).getObjectAt(0)).getX509v3PKCert());
            if (!genp.verify(new JcaContentVerifierProviderBuilder().build(caCert))
                    || !caCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))) {
                return fail(-3, "CA 서명 검증 실패");
            }
            CertificateReqMessagesBuilder reqs = new CertificateReqMessagesBuilder();
            KeyPair[] pairs = {signPair, kmPair};
            for (int i = 0; i < pairs.length; i++) {
                CertificateRequestMessageBuilder req = new CertificateRequestMessageBuilder(BigInteger.valueOf(i))
                        .setPublicKey(SubjectPublicKeyInfo.getInstance(pairs[i].getPublic().getEncoded()))
                        .setProofOfPossessionSigningKeySigner(signer(pairs[i].getPrivate()));
                if (update) {
                    req.setSubject(oldCert.getSubject());
                } else {
                    req.setAuthInfoPKMAC(pkmac(), authCode.toCharArray());
                }
                reqs.addRequest(req.build());
            }
            int type = update ? PKIBody.TYPE_KEY_UPDATE_REQ : PKIBody.TYPE_INIT_REQ;
            return copy(out, protect(builder().setBody(new PKIBody(type, reqs.build().toASN1Structure()))));
        } catch (CmpError e) {
            return fail(e.code, e.getMessage());
        } catch (Exception e) {
            return fail(-1, "인증서 요청 생성 실패: " + e.getMessage());
        }
    }

    /** reads the ip or kup, keeps the certificates issued for our keys, sends certConf */
    public static int round3(byte[] out, byte[] in, int inLen) {
        try {
            ProtectedPKIMessage rep = read(in, inLen, update ? PKIBody.TYPE_KEY_UPDATE_REP : PKIBody.TYPE_INIT_REP);
            if (!rep.verify(new JcaContentVerifierProviderBuilder().build(caCert))) {
                return fail(-3, "CA 서명 검증 실패");
            }
            CertificateConfirmationContentBuilder conf = new CertificateConfirmationContentBuilder();
            for (CertResponse r : CertRepMessage.getInstance(rep.getBody().getContent()).getResponse()) {
                if (r.getStatus().getStatus().intValue() != PKIStatus.GRANTED) {
                    return fail(-4, "인증서 발급 거부");
                }
                int id = r.getCertReqId().intValueExact();
                X509CertificateHolder cert = new X509CertificateHolder(
                        r.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getX509v3PKCert());
                KeyPair pair = id == 0 ? signPair : kmPair;
                if (!cert.getSubjectPublicKeyInfo().equals(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
                        || !cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))) {
                    return fail(-5, "발급된 인증서가 요청과 다릅니다.");
                }
                if (id == 0) {
                    userCert = cert.getEncoded();
                } else {
                    kmCert = cert.getEncoded();
                }
                conf.addAcceptedCertificate(cert, BigInteger.valueOf(id));
            }
            if (userCert == null) {
                return fail(-4, "서명용 인증서가 없습니다.");
            }
            return copy(out, protect(builder().setBody(PKIBody.TYPE_CERT_CONFIRM,
                    conf.build(new JcaDigestCalculatorProviderBuilder().build()))));
        } catch (CmpError e) {
            return fail(e.code, e.getMessage());
        } catch (Exception e) {
            return fail(-1, "인증서 응답 처리 실패: " + e.getMessage());
        }
    }

    /** encrypts the new keys with the user's password: 1 when only the signing pair came, 2 with a km pair */
    public static int finish() {
        if (userCert == null) {
            return fail(-6, "발급된 인증서가 없습니다.");
        }
        try {
            userKey = keyFile(signPair);
            kmKey = kmCert == null ? null : keyFile(kmPair);
        } catch (Exception e) {
            return fail(-1, "개인키 저장 실패: " + e.getMessage());
        }
        return kmCert == null ? 1 : 2;
    }

    public static int userCert(byte[] out) {
        return copy(out, userCert);
    }

    public static int userKey(byte[] out) {
        return copy(out, userKey);
    }

    public static int kmCert(byte[] out) {
        return copy(out, kmCert);
    }

    public static int kmKey(byte[] out) {
        return copy(out, kmKey);
    }

    public static int errorMessage(byte[] out) {
        try {
            byte[] text = (error == null ? "" : error).getBytes("EUC-KR");
            return copy(out, Arrays.copyOf(text, Math.min(text.length, out.length)));
        } catch (Exception e) {
            return -1;
        }
    }

    /** a CA error message, carried to the caller as the CA's code (negated) and text */
    private static class CmpError extends Exception {
        final int code;

        CmpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static ProtectedPKIMessage read(byte[] in, int len, int expected) throws Exception {
        ProtectedPKIMessage msg = new ProtectedPKIMessage(new GeneralPKIMessage(Arrays.copyOf(in, len)));
        int type = msg.getBody().getType();
        if (type == PKIBody.TYPE_ERROR) {
            ErrorMsgContent err = ErrorMsgContent.getInstance(msg.getBody().getContent());
            int code = err.getErrorCode() == null ? 1 : err.getErrorCode().intValueExact();
            String text = err.getErrorDetails() == null ? "CA 오류" : err.getErrorDetails().getStringAtUTF8(0).getString();
            throw new CmpError(-Math.abs(code), text);
        }
        if (type != expected) {
            throw new CmpError(-7, "예상하지 않은 CMP 메시지: " + type);
        }
        return msg;
    }

    /** header: empty sender, the CA id as recipient, the reference number as key id of an issue */
    private static ProtectedPKIMessageBuilder builder() {
        ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(new GeneralName(new X500Name(new RDN[0])),
                new GeneralName(new X500Name("CN=" + caId)));
        b.setTransactionID(transactionId);
        if (update) {
            b.addCMPCertificate(oldCert);
        } else {
            b.setSenderKID(refNum.getBytes());
        }
        return b;
    }

    private static byte[] protect(ProtectedPKIMessageBuilder b) throws Exception {
        ProtectedPKIMessage msg = update ? b.build(signer(oldKey))
                : b.build(pkmac().build(authCode.toCharArray()));
        return msg.toASN1Structure().getEncoded();
    }

    private static PKMACBuilder pkmac() {
        return new PKMACBuilder(new JcePKMACValuesCalculator());
    }

    private static org.bouncycastle.operator.ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static PrivateKey privateKey(byte[] pkcs1) throws Exception {
        RSAPrivateKey k = RSAPrivateKey.getInstance(pkcs1);
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
    }

    /** the library's key file: PKCS#1 key and a fresh 20-byte random, encrypted with the password */
    private static byte[] keyFile(KeyPair pair) throws Exception {
        byte[] pkcs1 = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        byte[] random = new byte[20];
        new SecureRandom().nextBytes(random);
        return new EncryptedKeyDecoder().encodeKeyInfo(pkcs1, password.getBytes(), random);
    }

    private static int copy(byte[] out, byte[] data) {
        if (data == null || data.length > out.length) {
            return -1;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return data.length;
    }
}
