/*
 * Signs through the KSKoscom classes of both packages, KSSign and KSNative, and checks every
 * result against TestPki key pair 1. npki and gpki write a certificate and its key file, encrypted
 * under PW, into temporary NPKI- and GPKI-style folders. Raw signatures are checked with a
 * BouncyCastle Signature through verifies, and CMS output through cmsVerifies. Methods that return
 * arrays report failures as KSException with a numeric message, read by code; methods that fill an
 * output buffer return the written length or a negative code. Further tests cover key-derived VIDs
 * sealed for a server, algorithm codes, user verification, and locating the library file.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetra.TestPki;
import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSNative;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing through the native core: KSKoscom of both packages, KSSign and KSNative */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    private static final String PW = "qwer1234!@";
    private static final String MSG = "transfer 1000 won";
    private static final String IDN = "8001011234567";
    /**
     * The same 20 bytes seed both the certificate's VID and the key file, and userVerify accepts
     * IDN while rejecting a number that differs in its last digit.
     */
    private static final byte[] RANDOM = "twenty random bytes.".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** an NPKI user folder holding a sha256RSA certificate with the VID of IDN and its key */
    private KSCertificate npki() throws Exception {
        File dir = tmp.newFolder("NPKI", "yessign", "USER", "cn=user");
        TestPki.Cert c = new TestPki.Cert();
        c.vid = TestPki.vid(IDN, RANDOM, "SHA-256");
        byte[] der = c.build();
        Files.write(new File(dir, "signCert.der").toPath(), der);
        // The key file pairs key pair 1 with PW, so a wrong password must fail with -1001.
        Files.write(new File(dir, "signPri.key").toPath(), TestPki.keyFile(TestPki.key(1), PW, RANDOM));
        return new KSCertificate(der, dir.getPath());
    }

    /** a government RSA-PSS certificate in a GPKI class2 folder, with or without its key file */
    private KSCertificate gpki(boolean withKey) throws Exception {
        // The GPKI/Certificate/class2 layout and the _sig.cer/_sig.key names follow the GPKI path
        // rules tested in KSUtilTest.
        File dir = new File(tmp.newFolder(), "GPKI/Certificate/class2");
        dir.mkdirs();
        TestPki.Cert c = new TestPki.Cert();
        c.issuerOrg = c.org = "Government of Korea";
        // A PSS certificate makes the bignum briefSign produce an RSA-PSS signature, checked as
        // SHA256withRSAandMGF1.
        c.pss = true;
        byte[] der = c.build();
        Files.write(new File(dir, "gov_sig.cer").toPath(), der);
        // Without the key file, signing fails with -405.
        if (withKey) Files.write(new File(dir, "gov_sig.key").toPath(), TestPki.keyFile(TestPki.key(1), PW, RANDOM));
        return new KSCertificate(der, dir.getPath(), dir + "/gov_sig.cer", dir + "/gov_sig.key");
    }

    private static boolean verifies(String alg, byte[] signature) throws Exception {
        // The BouncyCastle provider supplies the SHA256withRSAandMGF1 name used for the PSS
        // signature.
        Signature s = Signature.getInstance(alg, new BouncyCastleProvider());
        s.initVerify(TestPki.key(1).getPublic());
        s.update(MSG.getBytes());
        return s.verify(signature);
    }

    private static boolean cmsVerifies(byte[] cms) throws Exception {
        CMSSignedData signed = new CMSSignedData(cms);
        // The content must be embedded in the CMS and byte-equal to MSG; a detached signature
        // would fail here.
        assertArrayEquals(MSG.getBytes(), (byte[]) signed.getSignedContent().getContent());
        // Only the first signer is checked.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
                .build(TestPki.key(1).getPublic()));
    }

    /**
     * The numeric code is the exception message.
     */
    private static int code(KSException e) {
        return Integer.parseInt(e.getMessage());
    }

    @Test
    public void koscomOfBothPackagesSignsWithCertificateAndPassword() throws Exception {
        KSCertificate npki = npki();
        assertTrue(cmsVerifies(KSKoscom.koscomSign(npki, MSG, PW)));
        assertTrue(cmsVerifies(KSKoscom.cmsSign(npki, MSG, PW)));
        assertTrue(verifies("SHA256withRSA", KSKoscom.koscomBriefSign(npki, MSG, PW)));
        assertTrue(verifies("SHA256withRSA", KSKoscom.briefSign(npki, MSG, PW)));
        assertTrue(cmsVerifies(com.selvetra.bignum.KSKoscom.koscomSign(npki, MSG, PW)));
        assertTrue(cmsVerifies(com.selvetra.bignum.KSKoscom.cmsSign(npki, MSG, PW)));
        assertTrue(verifies("SHA256withRSA", com.selvetra.bignum.KSKoscom.koscomBriefSign(npki, MSG, PW)));
        // The certificate is PSS, so this signature is checked as SHA256withRSAandMGF1 instead of
        // SHA256withRSA.
        assertTrue(verifies("SHA256withRSAandMGF1", com.selvetra.bignum.KSKoscom.briefSign(gpki(true), MSG, PW)));
        try {
            KSKoscom.cmsSign(npki, MSG, "wrong12345!");
            fail();
        } catch (KSException e) {
            assertEquals(-1001, code(e));
        }
        try {
            com.selvetra.bignum.KSKoscom.koscomBriefSign(gpki(false), MSG, PW);
            fail();
        } catch (KSException e) {
            assertEquals(-405, code(e));
        }
        new File(npki.getDirPath(), "signPri.key").delete();
        // With the key file deleted, this buffer overload returns -405 instead of throwing.
        assertEquals(-405, KSKoscom.koscomSign(new byte[4096], MSG.getBytes(), npki.getDirPath(), PW));
    }

    @Test
    public void cmsSignaturesHoldALongKoreanMessage() throws Exception {
        KSCertificate npki = npki();
        // Each of the four signers must embed the long message unchanged, compared as
        // default-charset bytes.
        String msg = "한글 이체 내용 ".repeat(500);
        byte[][] signed = {KSKoscom.koscomSign(npki, msg, PW), KSKoscom.cmsSign(npki, msg, PW),
                com.selvetra.bignum.KSKoscom.koscomSign(npki, msg, PW), com.selvetra.bignum.KSKoscom.cmsSign(npki, msg, PW)};
        for (byte[] cms : signed) {
            assertArrayEquals(msg.getBytes(), (byte[]) new CMSSignedData(cms).getSignedContent().getContent());
        }
    }

    /** the keypad's encrypted text for the stand-in: hex of AES-CBC under SHA-256(name || pack) */
    private static String keypadText(String name, byte[] pack, String text) throws Exception {
        // The key is the first 16 bytes of SHA-256 over the field name followed by the pack, used
        // with a zero IV and PKCS5 padding. A different name therefore gives a different key, and
        // checkTransKey returns null for it.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(name.getBytes());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(pack), 16), "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        for (byte b : aes.doFinal(text.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void transKeyFormsSignWithTheKeypadPassword() throws Exception {
        KSCertificate npki = npki();
        byte[] pack = "pack1024 of the keypad".getBytes();
        String typed = keypadText("pwd", pack, PW);
        byte[] out = new byte[4096];
        assertEquals(PW, KSKoscom.checkTransKey(typed, pack, "pwd"));
        assertEquals(PW, com.selvetra.bignum.KSKoscom.checkTransKey(typed, pack, "pwd"));
        assertNull(KSKoscom.checkTransKey(typed, pack, "other"));

        // The TransKey variants take the certificate path, the encrypted text, the pack and the
        // field name, and return the length written to out.
        int n = KSKoscom.koscomBriefSignTransKey(out, MSG.getBytes(), npki.getPath(), typed, pack, "pwd");
        assertTrue(verifies("SHA256withRSA", Arrays.copyOf(out, n)));
        n = com.selvetra.bignum.KSKoscom.koscomCMSSignTransKey(out, MSG.getBytes(), npki.getPath(), typed, pack, "pwd");
        assertTrue(cmsVerifies(Arrays.copyOf(out, n)));
        n = KSKoscom.koscomSignTransKey(out, MSG.getBytes(), npki.getPath(), typed, pack, "pwd");
        assertTrue(cmsVerifies(Arrays.copyOf(out, n)));
        // Text that does not decrypt ("zz"), or a field name that gives another key, both give
        // -501.
        assertEquals(-501, KSKoscom.koscomCMSSignTransKey(out, MSG.getBytes(), npki.getPath(), "zz", pack, "pwd"));
        assertEquals(-501, com.selvetra.bignum.KSKoscom.koscomSignTransKey(out, MSG.getBytes(), npki.getPath(), typed, pack, "other"));
    }

    @Test
    public void ksSignCoversEveryFamily() throws Exception {
        KSCertificate npki = npki();
        byte[] data = MSG.getBytes();
        // The buffer overloads of KSSign take the certificate bytes and a bare PKCS#1 private key
        // instead of a password.
        byte[] key = TestPki.pkcs1(TestPki.key(1));
        byte[] out = new byte[4096];
        assertTrue(cmsVerifies(KSSign.cmsSign(npki, MSG, PW)));
        assertTrue(cmsVerifies(KSSign.cmsByteSign(npki, data, PW.getBytes())));
        assertTrue(cmsVerifies(Arrays.copyOf(out, KSSign.CMSSign(out, data, npki.getCertByteArray(), key))));
        assertTrue(verifies("SHA256withRSA", KSSign.briefSign(npki, MSG, PW)));
        assertTrue(verifies("SHA256withRSA", KSSign.briefByteSign(npki, data, PW.getBytes())));
        assertTrue(verifies("SHA256withRSA", Arrays.copyOf(out, KSSign.briefSign(out, data, npki.getCertByteArray(), key))));
        assertTrue(cmsVerifies(KSSign.koscomSign(npki, MSG, PW)));
        assertTrue(cmsVerifies(KSSign.koscomByteSign(npki, data, PW.getBytes())));
        assertTrue(cmsVerifies(Arrays.copyOf(out, KSSign.koscomCMSSign(out, data, npki.getCertByteArray(), key))));
        assertTrue(verifies("SHA256withRSA", KSSign.koscomBriefSign(npki, MSG, PW)));
        assertTrue(verifies("SHA256withRSA", KSSign.koscomByteBriefSign(npki, data, PW.getBytes())));
        assertTrue(verifies("SHA256withRSA", Arrays.copyOf(out, KSSign.koscomBriefSign(out, data, npki.getCertByteArray(), key))));
        // A null key gives -1001, the same code as a wrong password.
        assertEquals(-1001, KSSign.koscomBriefSign(out, data, npki.getCertByteArray(), null));
    }

    @Test
    public void xwVidSealsTheRandomForTheServer() throws Exception {
        KSCertificate npki = npki();
        // A default TestPki certificate carries key pair 1, so the test can open what is sealed to
        // it with key 1's private key.
        byte[] server = new TestPki.Cert().build();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, TestPki.key(1).getPrivate());
        for (String idn : new String[] {IDN, null}) {
            byte[] sealed = KSSign.xwVid(npki, PW, idn, server);
            // The first 256 bytes are a PKCS#1 v1.5 RSA encryption of a session key for the
            // server. The rest is SEED-CBC under that key with a zero IV.
            byte[] sessionKey = rsa.doFinal(Arrays.copyOf(sealed, 256));
            byte[] padded = new com.selvetra.bignum.KSSeed().CBCDecrypt(Arrays.copyOfRange(sealed, 256, sealed.length), new byte[16], sessionKey);
            // The padding is removed by the count in the last byte, and the remainder parses as an
            // ASN.1 sequence.
            ASN1Sequence content = ASN1Sequence.getInstance(Arrays.copyOf(padded, padded.length - padded[padded.length - 1]));
            // With an ID number, the sequence holds two elements, the first being IDN as a
            // PrintableString; with null, it holds one.
            assertEquals(idn == null ? 1 : 2, content.size());
            if (idn != null) assertEquals(IDN, DERPrintableString.getInstance(content.getObjectAt(0)).getString());
        }
        // A null password gives -602. A wrong password fails while reading the random from the
        // key, with KS_ERR_SIGN_FAIL_TO_GET_RANDOM.
        assertEquals(-602, code(assertThrows(KSException.class, () -> KSSign.xwVid(npki, null, IDN, server))));
        assertEquals(KSException.KS_ERR_SIGN_FAIL_TO_GET_RANDOM,
                code(assertThrows(KSException.class, () -> KSSign.xwVid(npki, "wrong12345!", IDN, server))));
    }

    @Test
    public void nativeFacePicksTheAlgorithmAndChecksTheSha256Vid() throws Exception {
        KSCertificate npki = npki();
        KSNative ksn = KSNative.getInstance();
        TestPki.Cert sha1 = new TestPki.Cert();
        sha1.sigAlg = "SHA1withRSA";
        // The expected codes are 2 for a sha1RSA certificate, 20 for sha256RSA, 6 for the PSS GPKI
        // certificate, and -1102 for bytes that do not parse.
        assertEquals(2, ksn.getCertAlgCode(sha1.build()));
        assertEquals(20, ksn.getCertAlgCode(npki.getCertByteArray()));
        assertEquals(6, ksn.getCertAlgCode(gpki(true).getCertByteArray()));
        assertEquals(-1102, ksn.getCertAlgCode(new byte[] {1, 2, 3}));

        byte[] out = new byte[4096];
        // gpkiSignByName also accepts an NPKI folder, and here yields a plain SHA256withRSA
        // signature.
        int n = ksn.gpkiSignByName(out, MSG.getBytes(), npki.getDirPath(), PW.getBytes());
        assertTrue(verifies("SHA256withRSA", Arrays.copyOf(out, n)));
        assertEquals(-1001, ksn.cmsSignByName(out, MSG.getBytes(), npki.getDirPath(), "wrong12345!".getBytes()));
        // A one-byte certificate is refused with -402 before the key is used.
        assertEquals(-402, ksn.koscomBriefSignWithCert(out, MSG.getBytes(), new byte[] {1}, TestPki.pkcs1(TestPki.key(1))));

        // userVerify returns 0 when the ID number matches the certificate's VID, and -404 when one
        // digit differs.
        assertEquals(0, KSCertificateManager.userVerify(npki, PW, IDN));
        assertEquals(-404, KSCertificateManager.userVerify(npki, PW, "8001011234568"));
    }

    @Test
    public void libraryInitialisesFromTheFoundPath() throws Exception {
        File dir = tmp.newFolder("lib");
        // A folder without the library file gives -601. Once the file exists, the result is 702
        // and libPath holds the file's full path.
        assertEquals(-601, KSCertificateManager.libInitialize(dir.getPath()));
        new File(dir, "libKeySharp_Android_Core.so").createNewFile();
        assertEquals(702, KSCertificateManager.libInitialize(dir.getPath()));
        assertEquals(dir + "/libKeySharp_Android_Core.so", KSCertificateManager.libPath);
        // Called without arguments after a path has been found, the result is 701.
        assertEquals(701, KSCertificateManager.libInitialize());
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The lookup through a Context uses this fixed app library path on the real filesystem.
        // The file is deleted first so the -601 case holds, created for the 700 case, and deleted
        // at the end so later runs start without it.
        File installed = new File("/data/data/com.selvetra/lib/libKeySharp_Android_Core.so");
        installed.delete();
        assertEquals(-601, KSCertificateManager.libInitialize(context));
        installed.getParentFile().mkdirs();
        installed.createNewFile();
        assertEquals(700, KSCertificateManager.libInitialize(context));
        installed.delete();
    }
}
