/*
 * Builds certificates with TestPki.Cert and parses them with KSCertificate, comparing each getter
 * with the builder's settings or with the JDK's parse of the same DER. The two-argument
 * constructor takes a directory and also loads the key files found there. The four-argument form
 * takes explicit certificate and key paths and reports the certificate file as its path. Further
 * tests cover serial numbers, the three expiry states, SHA-1 VIDs, certificates without a policy,
 * and unknown policies.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvetra.TestPki;
import com.selvetra.bignum.KSX509Util;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KSCertificateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheFieldsOfAnAccreditedCertificate() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        // A VID built from an ID number, 20 zero random bytes and SHA-256, matching the
        // certificate's sha256RSA signature.
        c.vid = TestPki.vid("8001011234567", new byte[20], "SHA-256");
        byte[] der = c.build();
        // The folder holds signPri.key and kmCert.der but no km key file, so the key and
        // km-certificate getters return these bytes and getKmKeyByteArray returns null.
        File dir = tmp.newFolder("USER");
        Files.write(new File(dir, "signPri.key").toPath(), new byte[] {1, 2});
        Files.write(new File(dir, "kmCert.der").toPath(), new byte[] {3});

        KSCertificate cert = new KSCertificate(der, dir.getPath());
        // The JDK parse supplies the reference public key and validity dates.
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

        assertEquals(c.cn, cert.getSubjectName());
        assertEquals("cn=" + c.cn + ",ou=XYZ Bank,ou=personal4IB,o=yessign,c=kr", cert.getSubjectDn());
        assertEquals("yessign", cert.getIssuerName());
        assertEquals("cn=yessignCA,ou=XYZ Bank,ou=personal4IB,o=yessign,c=kr", cert.getIssuerDn());
        assertEquals("yessignCA", cert.getIssuerCn());
        assertEquals("범용개인", cert.getPolicy());
        assertEquals(TestPki.POLICY_GENERAL_PERSONAL, cert.getPolicyNumString());
        assertEquals(TestPki.POLICY_GENERAL_PERSONAL, cert.getOID());
        // Serial 0x01020304 is shown as spaced hex, and in decimal as 16777216 + 131072 + 768 + 4
        // = 16909060.
        assertEquals("01 02 03 04", cert.getSerialNumberHex());
        assertEquals("16909060", cert.getSerialNumberInt());
        assertEquals("V3", cert.getVersion());
        assertEquals("sha256RSA", cert.getSignatureAlgorithm());
        assertFalse(cert.isExpired());
        // isExpiredTime returns 1 for the builder's default validity, 0 when ten days remain and
        // -1 when expired, as traced in expiryStateFollowsTheNotAfterDate.
        assertEquals(1, cert.isExpiredTime());
        assertArrayEquals(c.vid, cert.getVidMsg());
        assertArrayEquals(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(jdk.getPublicKey().getEncoded())
                .getPublicKeyData().getBytes(), cert.getPublicKey());
        assertEquals(KSHex.encodeUpper(cert.getPublicKey()), cert.getPublicKey_HexUpper());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(der);
        // The certificate hash is SHA-1 over the whole DER, written as lowercase hex bytes joined
        // by colons.
        assertEquals(KSHex.encodeLowerSpace(sha1).replace(' ', ':'), cert.getCertHashHex());
        assertEquals(dir.getPath(), cert.getPath());
        assertArrayEquals(new byte[] {1, 2}, cert.getKeyByteArray());
        assertArrayEquals(new byte[] {3}, cert.getKmCertByteArray());
        assertNull(cert.getKmKeyByteArray());

        // not-after is shown in Korean time (UTC+9)
        SimpleDateFormat kst = new SimpleDateFormat("yy년 MM월 dd일HH시mm분ss초");
        kst.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        // The pattern has a two-digit year, so "20" is prepended to match the four-digit year from
        // getNotAfter; this holds for years 2000 to 2099.
        assertEquals("20" + kst.format(jdk.getNotAfter()), cert.getNotAfter());
        assertEquals("20" + kst.format(jdk.getNotBefore()), cert.getNotBefore());
    }

    @Test
    public void serialNumberOfFourBytesAndMoreIsPositive() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        // The top bit is set, so a signed reading would be negative. The expected 2655502546 is
        // 0x9E47C0D2 read unsigned.
        c.serial = new BigInteger("9E47C0D2", 16);
        assertEquals("2655502546", new KSCertificate(c.build(), "/x").getSerialNumberInt());
    }

    @Test
    public void expiryStateFollowsTheNotAfterDate() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        // One day in the past gives expired and -1; ten days ahead gives not expired but 0, a
        // state apart from the 1 of a long-valid certificate.
        c.notAfter = System.currentTimeMillis() - TestPki.DAY;
        KSCertificate expired = new KSCertificate(c.build(), "/x");
        assertTrue(expired.isExpired());
        assertEquals(-1, expired.isExpiredTime());

        c.notAfter = System.currentTimeMillis() + 10 * TestPki.DAY;
        KSCertificate soon = new KSCertificate(c.build(), "/x");
        assertFalse(soon.isExpired());
        assertEquals(0, soon.isExpiredTime());
    }

    @Test
    public void sha1CertificateCarriesA20ByteVid() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        c.sigAlg = "SHA1withRSA";
        c.vid = TestPki.vid("8001011234567", new byte[20], "SHA-1");
        KSCertificate cert = new KSCertificate(c.build(), "/x");
        assertEquals("sha1RSA", cert.getSignatureAlgorithm());
        assertArrayEquals(c.vid, cert.getVidMsg());
    }

    @Test
    public void governmentCertificateIsKoreanAndAddressedByItsFile() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        c.issuerOrg = "Government of Korea";
        c.org = "Government of Korea";
        c.policy = null;
        byte[] der = c.build();
        assertTrue(new KSX509Util(der).isKoreanCertificate());
        // getPath returns the certificate file given here, not the directory, unlike the
        // two-argument constructor.
        KSCertificate cert = new KSCertificate(der, "/GPKI/Certificate/class2", "/GPKI/Certificate/class2/a_sig.cer", "/GPKI/Certificate/class2/a_sig.key");
        assertEquals("/GPKI/Certificate/class2/a_sig.cer", cert.getPath());
        // With no policy extension, the OID is the empty string and the policy text is the
        // no-policy label.
        assertEquals("", cert.getOID());
        assertEquals("정책 없음", cert.getPolicy());
        assertFalse(new KSX509Util(new TestPki.Cert().build()).isKoreanCertificate());
    }

    @Test
    public void unknownPolicyIsAGeneralCertificate() throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        // A policy OID outside the known list maps to the general-certificate label instead of
        // failing.
        c.policy = "1.2.3.4";
        assertEquals("일반 인증서", new KSCertificate(c.build(), "/x").getPolicy());
    }
}
