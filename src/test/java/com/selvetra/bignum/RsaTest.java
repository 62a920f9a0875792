/*
 * Checks the RSA code of the bignum and ks packages against BigInteger and the JDK providers, all
 * with TestPki key pair 1. publicKeyDer strips the SubjectPublicKeyInfo wrapper, so the
 * KSPkcs1PublicKey constructors receive only the DER RSAPublicKey, and private keys arrive as
 * TestPki.pkcs1 bytes. Each result is checked independently: ciphertexts are opened by a JDK
 * Cipher, and signatures are checked by a JDK Signature through verifies. words and value convert
 * between BigInteger and the word arrays that BigNumberArith works on.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetra.TestPki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

/** RSA of both packages: PKCS#1 v1.5 encryption and signatures, key parsing */
public class RsaTest {
    private static final byte[] MSG = "message to protect".getBytes();

    private static byte[] publicKeyDer(KeyPair kp) throws Exception {
        // getPublicKeyData returns the contents of the BIT STRING, which is the DER sequence of
        // modulus and public exponent without the algorithm identifier.
        return SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()).getPublicKeyData().getBytes();
    }

    /**
     * Uses the default JDK provider and the pair's public key over MSG, so a signature passes only
     * if it was made with the matching private key and the named digest.
     */
    private static boolean verifies(String alg, KeyPair kp, byte[] signature) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(kp.getPublic());
        s.update(MSG);
        return s.verify(signature);
    }

    /** little-endian 32-bit words, as BigNumberArith holds numbers */
    private static int[] words(BigInteger v, int n) {
        int[] w = new int[n];
        // intValue keeps the low 32 bits of the shifted value, so word i holds bits 32i to 32i+31
        // and words past the value's length come out 0. For example, 0x100000002 with n = 2 gives
        // {2, 1}.
        for (int i = 0; i < n; i++) w[i] = v.shiftRight(32 * i).intValue();
        return w;
    }

    private static BigInteger value(int[] w) {
        BigInteger v = BigInteger.ZERO;
        // The mask reads each word as unsigned; without it, BigInteger.valueOf of a word such as
        // 0xFFFFFFFF would be -1, and the OR would set every higher bit.
        for (int i = w.length - 1; i >= 0; i--) v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
        return v;
    }

    @Test
    public void bigNumbersAgreeWithBigInteger() throws Exception {
        // a message representative shorter than the modulus
        KeyPair kp = TestPki.key(1);
        BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
        BigInteger e = ((RSAPublicKey) kp.getPublic()).getPublicExponent();
        // A one-word message {2} sits far below the modulus, so rawPublicOp must work on an input
        // much shorter than n; the result must equal 2^e mod n.
        int[] c = new KSPkcs1().rawPublicOp(new KSPkcs1PublicKey(publicKeyDer(kp)), new int[] {2});
        assertEquals(BigInteger.TWO.modPow(e, n), value(c));

        // a two-word divisor whose top bit is clear, and dividend words with their top bit set
        BigInteger a = new BigInteger("F00000008000000112345678FFFFFFFF", 16);
        BigInteger p = new BigInteger("123456789ABCDEF1", 16);
        // The words are {0xFFFFFFFF, 0x12345678, 0x80000001, 0xF0000000}, and p gives {0x9ABCDEF1,
        // 0x12345678}, so the divisor's leading word is below 2^31 while three dividend words are
        // not.
        int[] aw = words(a, 4);
        assertEquals(a.mod(p), value(new BigNumberArith().mod(aw, aw.length, words(p, 2), 2)));

        // The low word 0x7FFFFFFF becomes 0x80000000 and must not carry into 0x50000000. The
        // expected value is 0x5000000080000000, read back unsigned.
        assertEquals(BigInteger.valueOf(0x50000000L).shiftLeft(32).add(BigInteger.valueOf(0x80000000L)),
                value(new BigNumberArith().increment(new int[] {0x7FFFFFFF, 0x50000000})));
    }

    @Test
    public void encryptsAndSignsInTheBignumPackage() throws Exception {
        KeyPair kp = TestPki.key(1);
        KSPkcs1PrivateKey pri = new KSPkcs1PrivateKey(TestPki.pkcs1(kp));
        byte[] c = new KSPkcs1().RsaesPkcs1V15Encrypt(new KSPkcs1PublicKey(publicKeyDer(kp)), MSG);
        // The ciphertext is as long as the modulus, 256 bytes for key 1.
        assertEquals(256, c.length);
        assertArrayEquals(MSG, new KSPkcs1().RsaesPkcs1V15Decrypt(pri, c));
        // Because the JDK's PKCS1Padding cipher opens the same ciphertext, the padding written by
        // RsaesPkcs1V15Encrypt is standard PKCS#1 v1.5 encryption padding.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(MSG, jdk.doFinal(c));

        // The no-argument KSPkcs1 signs with SHA-256, and DIGEST_SHA1 switches it to SHA-1, as the
        // two verify algorithms show.
        assertTrue(verifies("SHA256withRSA", kp, new KSPkcs1().pkcs1Sign(TestPki.pkcs1(kp), MSG)));
        assertTrue(verifies("SHA1withRSA", kp, new KSPkcs1(KSPkcs1.DIGEST_SHA1).pkcs1Sign(TestPki.pkcs1(kp), MSG)));
        // without the CRT parts the private operation uses d directly
        pri.exponent1Words = 0;
        assertTrue(verifies("SHA256withRSA", kp, new KSPkcs1().RsassaPkcs1V15Sign(pri, MSG)));
    }

    @Test
    public void encryptsAndSignsInTheKsPackage() throws Exception {
        KeyPair kp = TestPki.key(1);
        com.selvetra.ks.KSPkcs1PrivateKey pri = new com.selvetra.ks.KSPkcs1PrivateKey(TestPki.pkcs1(kp));
        com.selvetra.ks.KSPkcs1 rsa = new com.selvetra.ks.KSPkcs1();
        byte[] c = rsa.RsaesPkcs1V15Encrypt(new com.selvetra.ks.KSPkcs1PublicKey(publicKeyDer(kp)), MSG);
        assertArrayEquals(MSG, rsa.RsaesPkcs1V15Decrypt(pri, c));

        assertTrue(verifies("SHA256withRSA", kp, rsa.pkcs1Sign(TestPki.pkcs1(kp), MSG)));
        assertTrue(verifies("SHA1withRSA", kp, new com.selvetra.ks.KSPkcs1(com.selvetra.ks.KSPkcs1.DIGEST_SHA1).pkcs1Sign(TestPki.pkcs1(kp), MSG)));
        // In this package the CRT parts are gated by dmp1Words; zeroing it sends
        // RsassaPkcs1V15Sign to the non-CRT path, and the signature must still verify.
        pri.dmp1Words = 0;
        assertTrue(verifies("SHA256withRSA", kp, rsa.RsassaPkcs1V15Sign(pri, MSG)));
    }

    @Test
    public void refusesWrongLengthBadPaddingAndLongMessages() throws Exception {
        KeyPair kp = TestPki.key(1);
        KSPkcs1PrivateKey pri = new KSPkcs1PrivateKey(TestPki.pkcs1(kp));
        com.selvetra.ks.KSPkcs1PrivateKey ksPri = new com.selvetra.ks.KSPkcs1PrivateKey(TestPki.pkcs1(kp));
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        // The block keeps a leading zero so it stays below the modulus, but its second byte is
        // 0x01 instead of the encryption block type, and no zero separator follows, so decryption
        // yields invalid padding.
        byte[] block = new byte[256];
        Arrays.fill(block, 1, 256, (byte) 0x5a);
        block[1] = 0x01;
        byte[] badPadding = raw.doFinal(block);
        // The first input is 255 bytes, one short of the 256-byte modulus; the second has the
        // right length but bad padding. Both packages must reject each with KSException.
        byte[][] inputs = {new byte[255], badPadding};
        for (byte[] input : inputs) {
            try {
                new KSPkcs1().RsaesPkcs1V15Decrypt(pri, input);
                fail();
            } catch (KSException expected) {
            }
            try {
                new com.selvetra.ks.KSPkcs1().RsaesPkcs1V15Decrypt(ksPri, input);
                fail();
            } catch (KSException expected) {
            }
        }
        try {
            // With a 256-byte modulus, PKCS#1 v1.5 leaves room for at most 256 - 11 = 245 message
            // bytes, so 246 is one byte too many.
            new KSPkcs1().RsaesPkcs1V15Encrypt(new KSPkcs1PublicKey(publicKeyDer(kp)), new byte[246]);
            fail();
        } catch (KSException expected) {
        }
        try {
            // Trailing zero bytes pad the DER key to 300 bytes, and the constructor must reject it
            // with the message "Invalid input length".
            new KSPkcs1PublicKey(Arrays.copyOf(publicKeyDer(kp), 300));
            fail();
        } catch (KSException expected) {
            assertEquals("Invalid input length", expected.getMessage());
        }
    }
}
