/*
 * Builds test certificates and encrypted key files. Four RSA-2048 key pairs are generated lazily
 * and cached, so every test reuses them, and key 0 signs every certificate as the issuing CA. Cert
 * assembles an X.509 v3 certificate carrying the names, policy, subject alternative name, CRL and
 * OCSP extensions that the library reads. vid computes the hash that goes into a Cert's vid field.
 * pkcs1 and keyFile turn a key pair into the library's own signPri.key format through
 * EncryptedKeyDecoder.
 */
package com.selvetra;

import com.selvetra.bignum.EncryptedKeyDecoder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificates and key files shaped like Korean accredited ones, made for the tests. */
public class TestPki {
    /**
     * Milliseconds in one day, used for validity offsets; for example, 365 * DAY is one year.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    public static final String POLICY_GENERAL_PERSONAL = "1.2.410.200005.1.1.1";
    /**
     * Filled lazily by key(). An index outside 0 to 3 throws ArrayIndexOutOfBoundsException inside
     * the try, which the catch rethrows as IllegalStateException.
     */
    private static final KeyPair[] KEYS = new KeyPair[4];

    /** one of four cached RSA-2048 key pairs; 0 is the issuing CA's */
    public static synchronized KeyPair key(int i) {
        try {
            // Each slot is generated once and then reused, because RSA-2048 generation is slow.
            // The method is synchronized, so concurrent callers cannot fill the same slot twice.
            if (KEYS[i] == null) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                KEYS[i] = kpg.generateKeyPair();
            }
            return KEYS[i];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X500Name name(String org, String cn) {
        // The RDNs are added in the order C, O, OU, OU, CN. The library prints a DN from CN down,
        // so name(org, "gov") shows as cn=gov,ou=XYZ Bank,ou=personal4IB,o=<org>,c=kr in the
        // folder tests.
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "kr").addRDN(BCStyle.O, org)
                .addRDN(BCStyle.OU, "personal4IB").addRDN(BCStyle.OU, "XYZ Bank").addRDN(BCStyle.CN, cn).build();
    }

    /** the VID hash: the double hash of SEQUENCE { PrintableString idn, BIT STRING random } */
    public static byte[] vid(String idn, byte[] random, String digest) throws Exception {
        // The DER SEQUENCE is hashed and its digest is hashed again with the same MessageDigest.
        // digest() resets the MessageDigest after each call, so the result is H(H(DER)): 20 bytes
        // for SHA-1 and 32 for SHA-256.
        byte[] source = new DERSequence(new ASN1Encodable[] {
                new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
        MessageDigest md = MessageDigest.getInstance(digest);
        return md.digest(md.digest(source));
    }

    /**
     * Tests overwrite these public fields and then call build(), which reads them at that moment,
     * so one Cert can produce several certificates.
     */
    public static class Cert {
        public String issuerOrg = "yessign";
        public String org = "yessign";
        public String cn = "홍길동()0012345678901234";
        public String sigAlg = "SHA256withRSA";
        public String policy = POLICY_GENERAL_PERSONAL;
        /**
         * This default is computed when the Cert is constructed, not at build(). notBefore, by
         * contrast, is always 30 days before the build time.
         */
        public long notAfter = System.currentTimeMillis() + 365 * DAY;
        public byte[] vid;
        public boolean pss;
        public KeyPair subject = key(1);
        /**
         * Every Cert has the same default serial, so certificates that keep it differ only by
         * subject, key and dates.
         */
        public BigInteger serial = BigInteger.valueOf(0x01020304);

        public byte[] build() throws Exception {
            long now = System.currentTimeMillis();
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(subject.getPublic().getEncoded());
            // With pss set, the key's algorithm identifier becomes RSASSA-PSS without parameters,
            // while the key bits stay those of subject.
            if (pss) {
                spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS), spki.parsePublicKey());
            }
            // The issuer is name(issuerOrg, issuerOrg + "CA"), so an issuerOrg of X gives the
            // issuer CN XCA. The issuer and CN filter tests match on this name.
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(name(issuerOrg, issuerOrg + "CA"),
                    serial, new Date(now - 30 * DAY), new Date(notAfter), name(org, cn), spki);
            JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
            // The authority key identifier always comes from key 0, the same key that signs the
            // certificate at the end of build().
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(key(0).getPublic()));
            b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subject.getPublic()));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            // A null policy leaves out the certificatePolicies extension altogether.
            if (policy != null) {
                PolicyQualifierInfo cps = new PolicyQualifierInfo("http://www.yessign.or.kr/cps.htm");
                PolicyQualifierInfo notice = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                        new UserNotice(null, new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING, "공인인증서")));
                b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
                        new ASN1ObjectIdentifier(policy), new DERSequence(new ASN1Encodable[] { cps, notice }))));
            }
            // The VID sits in a subject alternative name otherName. Its algorithm identifier is
            // the SHA-1 OID when vid is 20 bytes and the SHA-256 OID for any other length, so the
            // output of vid(..., "SHA-256") gets the second.
            if (vid != null) {
                DERSequence vidInfo = new DERSequence(new ASN1Encodable[] {
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier(vid.length == 20 ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1")),
                        new DEROctetString(vid) });
                DERSequence identifyData = new DERSequence(new ASN1Encodable[] {
                        new DERUTF8String("홍길동"), new DERSequence(new DERSequence(vidInfo)) });
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
                        new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identifyData)))));
            }
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
                            "ldap://ds.yessign.or.kr:389/ou=dp5p1,ou=AccreditedCA,o=yessign,c=kr"))), null, null) }));
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.yessign.org:4612"))));
            // sigAlg selects only the signature algorithm; the signing key is always key 0's
            // private key.
            return b.build(new JcaContentSignerBuilder(sigAlg).build(key(0).getPrivate())).getEncoded();
        }
    }

    /** the RSAPrivateKey (PKCS#1) DER of a key pair */
    public static byte[] pkcs1(KeyPair kp) throws Exception {
        // Unwraps the PKCS#8 PrivateKeyInfo that getEncoded returns down to its inner
        // RSAPrivateKey structure.
        return PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
    }

    /** a signPri.key as the library itself writes it, holding the given 20-byte random */
    public static byte[] keyFile(KeyPair kp, String password, byte[] random) throws Exception {
        // password.getBytes() uses the platform's default charset, which matters only for
        // passwords that are not ASCII.
        return new EncryptedKeyDecoder().encodeKeyInfo(pkcs1(kp), password.getBytes(), random);
    }
}
