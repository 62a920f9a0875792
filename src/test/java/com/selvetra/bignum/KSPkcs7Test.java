/*
 * Builds PKCS#7 structures with KSPkcs7 and KSPkcs7Util and opens them again, partly through the
 * reader's own step methods and partly with BouncyCastle or the JCE. The step methods share state
 * on one reader. privateKey must be set before a session key is recovered, decryptContent then
 * uses that session key, and decrypted bytes land in plainText. In all three tests the recipient
 * is the default TestPki certificate, which key(1) opens.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.selvetra.TestPki;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class KSPkcs7Test {
    private static final byte[] CONTENT = "content for the recipient".getBytes();

    @Test
    public void envelopedDataOpensWithTheRecipientKey() throws Exception {
        byte[] recipient = new TestPki.Cert().build();
        byte[] enveloped = new KSPkcs7().EncodeEnvelopedData(CONTENT, recipient);

        KSPkcs7 reader = new KSPkcs7();
        reader.privateKey = new KSPkcs1PrivateKey(TestPki.pkcs1(TestPki.key(1)));
        assertArrayEquals(CONTENT, reader.dEncodeEnvelopedData(enveloped));

        // content whose last byte is zero has no valid pad count
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, TestPki.key(1).getPublic());
        byte[] sessionKey = new byte[16];
        // decryptSessionKey takes a DER octet string holding the RSA-encrypted key, reads it from
        // offset 0, and keeps the key on the reader.
        reader.decryptSessionKey(new DEROctetString(rsa.doFinal(sessionKey)).getEncoded(), 0);
        // The IV is element 1 of the reader's own SEED parameters, so the ciphertext below is made
        // with the same IV that decryptContent will use.
        byte[] iv = ASN1OctetString.getInstance(ASN1Sequence.getInstance(reader.encodeSeedParams()).getObjectAt(1)).getOctets();
        byte[] zeroEnded = new KSSeed().CBCEncrypt(new byte[16], iv, sessionKey);
        assertThrows(KSException.class,
                () -> reader.decryptContent(new DERTaggedObject(false, 0, new DEROctetString(zeroEnded)).getEncoded(), 0));

        // BouncyCastle finds the recipient by issuer and serial number and opens the envelope too
        X509CertificateHolder holder = new X509CertificateHolder(recipient);
        // The lookup finds the recipient only if its identifier carries the certificate's issuer
        // and serial number.
        RecipientInformation info = new CMSEnvelopedData(enveloped).getRecipientInfos()
                .get(new KeyTransRecipientId(holder.getIssuer(), holder.getSerialNumber()));
        assertArrayEquals(CONTENT, info.getContent(new JceKeyTransEnvelopedRecipient(TestPki.key(1).getPrivate())
                .setProvider(new BouncyCastleProvider())));
    }

    @Test
    public void signedAndEnvelopedDataCarriesAVerifiableSignature() throws Exception {
        KeyPair signer = TestPki.key(2);
        TestPki.Cert c = new TestPki.Cert();
        c.subject = signer;
        byte[] signerCert = c.build();
        byte[] random = "twenty random bytes.".getBytes();
        byte[] kcp = new KSPkcs7().EncodeSignedAndEnvelopedDataForKCP(CONTENT, signerCert,
                TestPki.keyFile(signer, "qwer1234!@", random), "qwer1234!@", new TestPki.Cert().build());

        // version, recipientInfos, digestAlgorithms, encryptedContentInfo, [0] certificate, signerInfos
        ASN1Sequence seq = ASN1Sequence.getInstance(kcp);
        assertEquals(6, seq.size());
        KSPkcs7 reader = new KSPkcs7();
        reader.privateKey = new KSPkcs1PrivateKey(TestPki.pkcs1(TestPki.key(1)));
        // skipRecipientInfos recovers the session key from element 1, and skipEncryptedContentInfo
        // needs that key to decrypt element 3 into plainText.
        reader.skipRecipientInfos(seq.getObjectAt(1).toASN1Primitive().getEncoded(), 0);
        reader.skipEncryptedContentInfo(seq.getObjectAt(3).toASN1Primitive().getEncoded(), 0);
        byte[] signedContent = reader.plainText;
        assertArrayEquals(CONTENT, Arrays.copyOf(signedContent, CONTENT.length));
        // The random read from the signer's key file follows CONTENT, in Base64.
        assertArrayEquals(KSBase64.encode(random), Arrays.copyOfRange(signedContent, CONTENT.length, signedContent.length));

        ASN1Sequence signerInfo = ASN1Sequence.getInstance(ASN1Set.getInstance(seq.getObjectAt(5)).getObjectAt(0));
        byte[] attributes = signerInfo.getObjectAt(3).toASN1Primitive().getEncoded();
        // Signed attributes are stored under the implicit [0] tag but signed as a SET, so the
        // first byte becomes 0x31 before verifying.
        attributes[0] = 0x31;
        byte[] encryptedSignature = signerInfo.getObjectAt(5).toASN1Primitive().getEncoded();
        // Retagged as [0] primitive (0x80) so that decryptContent accepts the encrypted signature
        // and leaves the RSA signature in plainText.
        encryptedSignature[0] = (byte) 0x80;
        reader.decryptContent(encryptedSignature, 0);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(signer.getPublic());
        verify.update(attributes);
        assertTrue(verify.verify(reader.plainText));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedContent);
        // The message digest sits at bytes 75 to 106 of the re-tagged attributes.
        assertArrayEquals(digest, Arrays.copyOfRange(attributes, 75, 107));
    }

    @Test
    public void envelopesIdnAndRandomForTheServer() throws Exception {
        byte[] random = "twenty random bytes.".getBytes();
        byte[] sealed = new KSPkcs7Util().envlopeIdAndRandom("8001011234567", random, new TestPki.Cert().build());

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, TestPki.key(1).getPrivate());
        // The sealed bytes have no ASN.1 wrapper. The first 256 bytes are the RSA-encrypted
        // session key, and the rest is SEED-CBC ciphertext under a zero IV.
        byte[] sessionKey = rsa.doFinal(Arrays.copyOf(sealed, 256));
        byte[] padded = new KSSeed().CBCDecrypt(Arrays.copyOfRange(sealed, 256, sealed.length), new byte[16], sessionKey);
        // The last byte gives the count of pad bytes to strip; for example, a final 3 drops three
        // bytes. What remains is a sequence of the IDN as PrintableString and the random as BIT
        // STRING.
        ASN1Sequence hashContent = ASN1Sequence.getInstance(Arrays.copyOf(padded, padded.length - padded[padded.length - 1]));
        assertEquals("8001011234567", DERPrintableString.getInstance(hashContent.getObjectAt(0)).getString());
        assertArrayEquals(random, DERBitString.getInstance(hashContent.getObjectAt(1)).getBytes());
    }
}
