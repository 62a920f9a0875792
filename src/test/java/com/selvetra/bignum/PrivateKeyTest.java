/*
 * Builds encrypted key files and a user certificate folder in a temporary directory. It then
 * checks that the key utilities of both packages open them, check and change passwords, read the
 * stored random, and match the VID against an IDN. userFolder writes a sign certificate, its key
 * file and a km pair, and returns a KSCertificate pointing at them, so each test starts from a
 * fresh copy. opensEveryKeyFileFormat encrypts one PrivateKeyInfo under seven derivation and
 * cipher combinations, built directly with BouncyCastle and the JCE, and requires each one to
 * decrypt back to the PKCS#1 key.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvetra.TestPki;
import com.selvetra.ks.KSCertificate;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Key files, passwords and the VID check: KSCertificateManager, both KSPkcs8Utils and KSPrivateKeyInfos */
public class PrivateKeyTest {
    private static final String PW = "qwer1234!@";
    private static final String IDN = "8001011234567";
    private static final byte[] RANDOM = "twenty random bytes.".getBytes();
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** an NPKI user folder holding a sha1RSA certificate with the VID of IDN, its key file and a km pair */
    private KSCertificate userFolder() throws Exception {
        File dir = tmp.newFolder("NPKI", "yessign", "USER", "cn=user");
        TestPki.Cert c = new TestPki.Cert();
        c.sigAlg = "SHA1withRSA";
        // The VID is made from IDN and RANDOM with SHA-1, and the same RANDOM goes into the key
        // file, so userVerify succeeds only when both the password and the IDN are right.
        c.vid = TestPki.vid(IDN, RANDOM, "SHA-1");
        byte[] der = c.build();
        Files.write(new File(dir, "signCert.der").toPath(), der);
        Files.write(new File(dir, "signPri.key").toPath(), TestPki.keyFile(TestPki.key(1), PW, RANDOM));
        // The km files hold one distinct byte each, and readsTheFilesOfAFolder expects exactly
        // those bytes back.
        Files.write(new File(dir, "kmCert.der").toPath(), new byte[] {7});
        Files.write(new File(dir, "kmPri.key").toPath(), new byte[] {8});
        // The directory-path overloads used in the tests find the files under the names written
        // here.
        return new KSCertificate(der, dir.getPath(), dir + "/signCert.der", dir + "/signPri.key");
    }

    @Test
    public void checksAndChangesThePassword() throws Exception {
        KSCertificate cert = userFolder();
        assertTrue(KSCertificateManager.checkPwd(cert, PW));
        assertTrue(KSCertificateManager.checkPwd(cert.getDirPath(), PW));
        assertTrue(KSCertificateManager.checkBytePwd(cert, PW.getBytes()));
        // A wrong password gives false rather than an exception.
        assertFalse(KSCertificateManager.checkPwd(cert, "wrong12345!"));
        assertFalse(KSCertificateManager.checkBytePwd(cert, "wrong12345!".getBytes()));

        // The failed change leaves the old password in place, which the next line relies on when
        // it changes from PW.
        assertEquals(-401, KSCertificateManager.changePwd(cert, "wrong12345!", "new12345!@"));
        assertEquals(0, KSCertificateManager.changePwd(cert, PW, "new12345!@"));
        assertFalse(KSCertificateManager.checkPwd(cert, PW));
        assertTrue(KSCertificateManager.checkPwd(cert, "new12345!@"));
        // Changing back to PW is needed because getRandom and getPri below use PW.
        assertEquals(0, KSCertificateManager.changeBytePwd(cert, "new12345!@".getBytes(), PW.getBytes()));
        assertArrayEquals(RANDOM, KSCertificateManager.getRandom(cert, PW));
        assertArrayEquals(TestPki.pkcs1(TestPki.key(1)), new KSPkcs8Util().getDecryptedPrivateKey(KSCertificateManager.getPri(cert), PW));
        // A key path that names no file, and a directory holding no files, both give -405.
        KSCertificate noKey = new KSCertificate(cert.getCertByteArray(), cert.getDirPath(), cert.getCertPath(), cert.getDirPath() + "/none.key");
        assertEquals(-405, KSCertificateManager.changePwd(noKey, PW, "new12345!@"));
        assertEquals(-405, KSCertificateManager.changePwd(cert.getDirPath() + "/none", PW, "new12345!@"));
    }

    @Test
    public void verifiesTheVidOfTheKeyOwner() throws Exception {
        KSCertificate cert = userFolder();
        assertEquals(0, KSCertificateManager.userVerify(cert, PW, IDN));
        assertEquals(0, KSCertificateManager.userVerify(cert.getDirPath(), PW, IDN));
        assertEquals(0, KSCertificateManager.userByteVerify(cert, PW.getBytes(), IDN.getBytes()));
        // An IDN that differs only in its last digit gives -404, so the whole value is compared.
        assertEquals(-404, KSCertificateManager.userVerify(cert, PW, "8001011234568"));
        assertEquals(-401, KSCertificateManager.userVerify(cert, "wrong12345!", IDN));
        assertEquals(-401, KSCertificateManager.userByteVerify(cert, "wrong12345!".getBytes(), IDN.getBytes()));
    }

    @Test
    public void readsTheFilesOfAFolder() throws Exception {
        KSCertificate cert = userFolder();
        assertArrayEquals(cert.getCertByteArray(), KSCertificateManager.getCert(cert));
        assertArrayEquals(cert.getCertByteArray(), KSCertificateManager.getCert(cert.getDirPath()));
        assertArrayEquals(cert.getKeyByteArray(), KSCertificateManager.getPri(cert.getDirPath()));
        assertArrayEquals(new byte[] {7}, KSCertificateManager.getKmCert(cert));
        assertArrayEquals(new byte[] {8}, KSCertificateManager.getKmPri(cert));
        // A missing km key file gives null, not an exception.
        assertNull(KSCertificateManager.getKmPri(cert.getDirPath() + "/none"));
    }

    @Test
    public void ksPackageChecksChangesAndVerifies() throws Exception {
        KSCertificate cert = userFolder();
        com.selvetra.ks.KSPkcs8Util ks = new com.selvetra.ks.KSPkcs8Util();
        assertTrue(ks.checkFilePwd(cert.getKeyPath(), PW));
        assertFalse(ks.checkFilePwdBytes(cert.getKeyPath(), "wrong12345!".getBytes()));
        // A wrong password gives -401 and a missing file gives -405, as in KSCertificateManager.
        assertEquals(-401, ks.changePwdFile(cert.getKeyPath(), "wrong12345!", "new12345!@"));
        assertEquals(-405, ks.changePwdFile(cert.getKeyPath() + "x", PW, "new12345!@"));
        // From here on the file's password is new12345!@, which the later calls use; the final
        // call with PW gives -401.
        assertEquals(0, ks.changePwdFileBytes(cert.getKeyPath(), PW.getBytes(), "new12345!@".getBytes()));
        assertArrayEquals(RANDOM, ks.getRandom(cert.getKeyPath(), "new12345!@"));
        assertArrayEquals(TestPki.pkcs1(TestPki.key(1)), ks.decryptPrivateKeyBytes(com.selvetra.ks.KSUtil.readFile(cert.getKeyPath()), "new12345!@".getBytes()));
        // getPrivateKeyInfo takes no file, so it returns what the preceding decryptPrivateKeyBytes
        // decoded and has to come after it.
        assertArrayEquals(RANDOM, ks.getPrivateKeyInfo().getRandom());
        assertEquals(0, ks.verifySignatureFile(cert.getCertPath(), cert.getKeyPath(), IDN, "new12345!@"));
        assertEquals(-404, ks.verifySignatureFileBytes(cert.getCertPath(), cert.getKeyPath(), "8001011234568".getBytes(), "new12345!@".getBytes()));
        assertEquals(-401, ks.verifySignatureFile(cert.getCertPath(), cert.getKeyPath(), IDN, PW));
    }

    @Test
    public void privateKeyInfoOfBothPackagesKeepsKeyAndRandom() throws Exception {
        byte[] key = TestPki.pkcs1(TestPki.key(1));
        // Round trip: the constructor parses the buildEncoded output, and getEncryptedKey gives
        // back the PKCS#1 bytes that went in.
        KSPrivateKeyInfo info = new KSPrivateKeyInfo(new KSPrivateKeyInfo().buildEncoded(key, RANDOM));
        assertArrayEquals(key, info.getEncryptedKey());
        assertArrayEquals(RANDOM, info.getRandom());
        com.selvetra.ks.KSPrivateKeyInfo ks = new com.selvetra.ks.KSPrivateKeyInfo(new com.selvetra.ks.KSPrivateKeyInfo().encodePrivateKeyInfo(key, RANDOM));
        assertArrayEquals(key, ks.getPrivateKey());
        assertArrayEquals(RANDOM, ks.getRandom());
        // without the random attribute there is no random
        assertNull(new KSPrivateKeyInfo(new KSPrivateKeyInfo().buildEncoded(key, null)).getRandom());
        assertNull(new com.selvetra.ks.KSPrivateKeyInfo(new com.selvetra.ks.KSPrivateKeyInfo().encodePrivateKeyInfo(key, null)).getRandom());
    }

    /**
     * 200 is 0xC8, whose high bit would read as negative, so the expected DER is 02 02 00 C8.
     */
    @Test
    public void iterationCountOfAKeyFileEncodesAsPositiveInteger() throws Exception {
        // a count from 128 to 255 needs the leading zero byte of DER
        assertArrayEquals(new ASN1Integer(200).getEncoded(), Asn1Util.encodeInteger(200));
    }

    private static byte[] cbc(BlockCipher engine, byte[] key, byte[] iv, byte[] data) throws Exception {
        // PaddedBufferedBlockCipher pads with PKCS#7 by default. Output is the input rounded up to
        // the next 16-byte SEED or ARIA block, with a full extra block when the input is already
        // aligned.
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
        c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(data.length)];
        // processBytes writes whole blocks and returns how many bytes it wrote. doFinal appends
        // the padded last block after them.
        int n = c.processBytes(data, 0, data.length, out, 0);
        c.doFinal(out, n);
        return out;
    }

    private static ASN1Encodable seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    private static ASN1ObjectIdentifier oid(String s) {
        return new ASN1ObjectIdentifier(s);
    }

    /**
     * The single-OID form is a SEQUENCE of the algorithm identifier and the ciphertext as an OCTET
     * STRING.
     */
    private static byte[] keyFile(ASN1Encodable alg, byte[] encrypted) throws Exception {
        return new DERSequence(new ASN1Encodable[] {alg, new DEROctetString(encrypted)}).getEncoded();
    }

    private static ASN1Encodable saltAndCount() {
        // 2048 iterations, matching sha1Chain, PBKDF2 and the PKCS#12 generator below.
        return seq(new DEROctetString(SALT), new ASN1Integer(2048));
    }

    /** SHA-1 applied count times to password || salt, the key derivation of the single-OID forms */
    private static byte[] sha1Chain() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // Both the password and the salt go through ISO-8859-1, so each salt byte maps to exactly
        // one input byte.
        byte[] h = sha.digest((PW + new String(SALT, "ISO-8859-1")).getBytes("ISO-8859-1"));
        // One digest before the loop plus 2047 inside it makes 2048, the count in saltAndCount.
        for (int i = 1; i < 2048; i++) h = sha.digest(h);
        return h;
    }

    @Test
    public void opensEveryKeyFileFormat() throws Exception {
        KeyPair kp = TestPki.key(1);
        byte[] plain = new KSPrivateKeyInfo().buildEncoded(TestPki.pkcs1(kp), RANDOM);
        byte[] h = sha1Chain();
        // The first 16 bytes of the 20-byte chain are the key. The ARIA single-OID form hashes the
        // last 4 bytes and keeps 16 bytes of that hash as its IV.
        byte[] key16 = Arrays.copyOf(h, 16);
        byte[] derivedIv = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(h, 16, 20)), 16);
        // A 128-bit length gives the 16-byte key that the SEED and ARIA ciphers take in the
        // wrapped forms.
        byte[] pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(PW.toCharArray(), SALT, 2048, 128)).getEncoded();
        byte[] iv = "an explicit IV!!".getBytes();
        PKCS12ParametersGenerator p12 = new PKCS12ParametersGenerator(new SHA1Digest());
        p12.init(PBEParametersGenerator.PKCS12PasswordToBytes(PW.toCharArray()), SALT, 2048);
        // The SHA-1 PKCS#12 generator derives both a 128-bit key and a 128-bit IV from the
        // password, salt and count.
        ParametersWithIV p12Params = (ParametersWithIV) p12.generateDerivedParameters(128, 128);
        byte[] p12Key = ((KeyParameter) p12Params.getParameters()).getKey();
        // Only salt and count, unlike the full parameters below.
        ASN1Encodable pbkdf2Params = seq(oid("1.2.840.113549.1.5.12"), saltAndCount());
        // PBKDF2 parameters that also name the key length and the PRF (hmacWithSHA1)
        ASN1Encodable pbkdf2FullParams = seq(oid("1.2.840.113549.1.5.12"), seq(new DEROctetString(SALT), new ASN1Integer(2048),
                new ASN1Integer(16), seq(oid("1.2.840.113549.2.7"), DERNull.INSTANCE)));

        // Entries differ in how the key and IV are derived and in which cipher runs. Each encrypts
        // the same PrivateKeyInfo carrying RANDOM, so each must yield the same key and random.
        byte[][] files = {
            TestPki.keyFile(kp, PW, RANDOM),
            keyFile(seq(oid("1.2.410.200004.1.4"), saltAndCount()), cbc(new SEEDEngine(), key16, "0123456789012345".getBytes(), plain)),
            keyFile(seq(oid("1.2.410.200004.1.20"), saltAndCount()), cbc(new ARIAEngine(), key16, derivedIv, plain)),
            keyFile(seq(oid("1.2.410.200004.1.12"), saltAndCount()), cbc(new SEEDEngine(), p12Key, p12Params.getIV(), plain)),
            keyFile(seq(oid("1.2.840.113549.1.5.13"), seq(pbkdf2Params, seq(oid("1.2.410.200004.1.4"), new DEROctetString(iv)))),
                    cbc(new SEEDEngine(), pbkdf2, iv, plain)),
            keyFile(seq(oid("1.2.840.113549.1.5.13"), seq(pbkdf2Params, seq(oid("1.2.410.200046.1.1.2"), new DEROctetString(iv)))),
                    cbc(new ARIAEngine(), pbkdf2, iv, plain)),
            keyFile(seq(oid("1.2.840.113549.1.5.13"), seq(pbkdf2FullParams, seq(oid("1.2.410.200004.1.4"), new DEROctetString(iv)))),
                    cbc(new SEEDEngine(), pbkdf2, iv, plain)),
        };
        for (byte[] file : files) {
            // A new util per file, so nothing decoded from one file carries into the next.
            KSPkcs8Util util = new KSPkcs8Util();
            assertArrayEquals(TestPki.pkcs1(kp), util.decryptPrivateKey(file, PW.getBytes()));
            assertArrayEquals(RANDOM, util.extractRandom(file, PW));
            // A wrong password yields null rather than an exception, in every format.
            assertNull(util.decryptPrivateKey(file, "wrong12345!".getBytes()));
            assertTrue(new com.selvetra.ks.KSPkcs8Util().checkPwd(file, PW));
        }
    }
}
