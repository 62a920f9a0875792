/*
 * Stand-in for a certificate authority's CMP server, which can't be had here. It listens on
 * 127.0.0.1 at a free port and speaks CMP in the framing KSCmp uses (4-byte big-endian length of
 * the payload plus one, a zero byte, the DER PKIMessage): it answers genm with its CA certificate,
 * issues certificates for the keys of an ir (authenticated by a MAC under the authorisation code
 * of a registered reference number) or a kur (signed by the key of a certificate it issued), and
 * takes the certConf, after which the reference number is used up. Refusals are CMP error
 * messages with a code and a text.
 */
package com.selvetra.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertConfirmContent;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateStatus;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CaServer implements Closeable {
    public static final int UNKNOWN_CA = 1100, UNKNOWN_REFERENCE = 1101, WRONG_CODE = 1102, UNKNOWN_CERT = 1103, BAD_REQUEST = 1104;
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    private final GeneralName self;
    private final String org;
    private final KeyPair caKey;
    private final X509CertificateHolder caCert;
    private final Map<String, Enrolment> enrolled = new ConcurrentHashMap<>();
    private final Set<X500Name> withKm = ConcurrentHashMap.newKeySet();
    private long serial = System.currentTimeMillis();

    /** a user the registration office enrolled */
    private static class Enrolment {
        final String refNum, authCode;
        final X500Name subject;
        final boolean km;

        Enrolment(String refNum, String authCode, X500Name subject, boolean km) {
            this.refNum = refNum;
            this.authCode = authCode;
            this.subject = subject;
            this.km = km;
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** the CA with the given id, issuing under the organisation name org */
    public CaServer(int caId, String org) throws Exception {
        this.org = org;
        self = new GeneralName(new X500Name("CN=" + caId));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        caKey = kpg.generateKeyPair();
        X500Name caName = name(org + "CA", "AccreditedCA");
        caCert = certificate(caName, caName, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), true,
                KeyUsage.keyCertSign | KeyUsage.cRLSign);
        Thread t = new Thread(this::serve, "CaServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** enrols a user: reference number, authorisation code, common name, and whether a km pair is issued too */
    public void register(String refNum, String authCode, String cn, boolean km) {
        enrolled.put(refNum, new Enrolment(refNum, authCode, name(cn, "personal"), km));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private X500Name name(String cn, String ou) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "kr").addRDN(BCStyle.O, org)
                .addRDN(BCStyle.OU, ou).addRDN(BCStyle.CN, cn).build();
    }

    private synchronized X509CertificateHolder certificate(X500Name issuer, X500Name subject, SubjectPublicKeyInfo key,
            boolean ca, int usage) throws Exception {
        long now = System.currentTimeMillis();
        BcX509ExtensionUtils ext = new BcX509ExtensionUtils();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(++serial),
                new Date(now - 60000), new Date(now + YEAR), subject, key);
        b.addExtension(Extension.authorityKeyIdentifier, false,
                ext.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded())));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            // the general personal policy of an accredited certificate
            b.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.1"))));
        }
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (Exception e) {
                // a broken connection ends its session only
            }
        }
    }

    /** one client connection: genm, ir or kur, certConf */
    private void session(DataInputStream in, DataOutputStream out) throws Exception {
        Map<BigInteger, X509CertificateHolder> issued = new HashMap<>();
        while (true) {
            byte[] head = new byte[5];
            try {
                in.readFully(head);
            } catch (EOFException e) {
                return;
            }
            byte[] packet = new byte[ByteBuffer.wrap(head).getInt() - 1];
            in.readFully(packet);
            ProtectedPKIMessage msg = new ProtectedPKIMessage(new GeneralPKIMessage(packet));
            PKIBody reply;
            try {
                reply = answer(msg, authenticate(msg), issued);
            } catch (Refusal r) {
                PKIFreeText text = new PKIFreeText(r.getMessage());
                reply = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(
                        new PKIStatusInfo(PKIStatus.rejection, text), new ASN1Integer(r.code), text));
            }
            // A certConf gets no reply here and ends the session, while a CMP server following RFC
            // 4210 answers certConf with a pkiConf message.
            if (reply == null) {
                return;
            }
            byte[] payload = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), msg.getHeader().getSender())
                    .setTransactionID(msg.getHeader().getTransactionID().getOctets()).setBody(reply).addCMPCertificate(caCert)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).toASN1Structure().getEncoded();
            out.write(ByteBuffer.allocate(5).putInt(payload.length + 1).array());
            out.write(payload);
            out.flush();
        }
    }

    /** the enrolment behind a message: by the MAC of an issue, or by the signature of a certificate this CA issued */
    private Enrolment authenticate(ProtectedPKIMessage msg) throws Exception {
        if (!self.equals(msg.getHeader().getRecipient())) {
            throw new Refusal(UNKNOWN_CA, "지원하지 않는 인증기관입니다.");
        }
        if (msg.hasPasswordBasedMacProtection()) {
            String ref = msg.getHeader().getSenderKID() == null ? "" : new String(msg.getHeader().getSenderKID().getOctets());
            Enrolment e = enrolled.get(ref);
            if (e == null) {
                throw new Refusal(UNKNOWN_REFERENCE, "등록되지 않은 참조번호입니다.");
            }
            if (!msg.verify(new PKMACBuilder(new JcePKMACValuesCalculator()), e.authCode.toCharArray())) {
                throw new Refusal(WRONG_CODE, "인가코드가 올바르지 않습니다.");
            }
            return e;
        }
        X509CertificateHolder[] certs = msg.getCertificates();
        if (certs.length == 0 || !certs[0].isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))
                || !certs[0].isValidOn(new Date()) || !msg.verify(new JcaContentVerifierProviderBuilder().build(certs[0]))) {
            throw new Refusal(UNKNOWN_CERT, "이 인증기관이 발급한 유효한 인증서가 아닙니다.");
        }
        return new Enrolment(null, null, certs[0].getSubject(), withKm.contains(certs[0].getSubject()));
    }

    private PKIBody answer(ProtectedPKIMessage msg, Enrolment e, Map<BigInteger, X509CertificateHolder> issued) throws Exception {
        int type = msg.getBody().getType();
        if (type == PKIBody.TYPE_GEN_MSG) {
            return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts,
                    new DERSequence(new CMPCertificate(caCert.toASN1Structure())))));
        }
        boolean issue = type == PKIBody.TYPE_INIT_REQ && e.refNum != null;
        if (issue || type == PKIBody.TYPE_KEY_UPDATE_REQ && e.refNum == null) {
            List<CertResponse> responses = new ArrayList<>();
            for (CertReqMsg m : CertReqMessages.getInstance(msg.getBody().getContent()).toCertReqMsgArray()) {
                CertificateRequestMessage req = new CertificateRequestMessage(m);
                boolean km = req.getCertReqId().intValueExact() == 1;
                if (km && !e.km) {
                    continue;
                }
                SubjectPublicKeyInfo key = req.getCertTemplate().getPublicKey();
                ContentVerifierProvider pop = new JcaContentVerifierProviderBuilder().build(key);
                if (!(issue ? req.isValidSigningKeyPOP(pop, new PKMACBuilder(new JcePKMACValuesCalculator()), e.authCode.toCharArray())
                        : req.isValidSigningKeyPOP(pop))) {
                    throw new Refusal(BAD_REQUEST, "개인키 소유 증명이 올바르지 않습니다.");
                }
                X509CertificateHolder cert = certificate(caCert.getSubject(), e.subject, key, false,
                        km ? KeyUsage.keyEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
                issued.put(req.getCertReqId().getValue(), cert);
                responses.add(new CertResponse(req.getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                        new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()))), null));
            }
            if (e.km) {
                withKm.add(e.subject);
            }
            return new PKIBody(issue ? PKIBody.TYPE_INIT_REP : PKIBody.TYPE_KEY_UPDATE_REP,
                    new CertRepMessage(null, responses.toArray(new CertResponse[0])));
        }
        if (type == PKIBody.TYPE_CERT_CONFIRM) {
            for (CertificateStatus s : new CertificateConfirmationContent(CertConfirmContent.getInstance(msg.getBody().getContent()))
                    .getStatusMessages()) {
                X509CertificateHolder cert = issued.get(s.getCertRequestID());
                if (cert == null || !s.isVerified(cert, new JcaDigestCalculatorProviderBuilder().build())) {
                    throw new Refusal(BAD_REQUEST, "확인된 인증서가 발급한 것과 다릅니다.");
                }
            }
            if (e.refNum != null) {
                enrolled.remove(e.refNum);
            }
            return null;
        }
        throw new Refusal(BAD_REQUEST, "지원하지 않는 요청입니다.");
    }
}
