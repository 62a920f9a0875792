/*
 * Part of the stand-in for the native core library, which can't be had here (see ShadowKSNative):
 * SHA-256, the signers over a decrypted PKCS#1 key, and the IDN/random envelope. Results are
 * written into the caller's buffer and their length returned; a negative value is an error.
 */
package com.selvetra.stubs;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class NativeSigner {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public static int sha256(byte[] out, byte[] in, int len) {
        try {
            return copy(out, MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(in, len)));
        } catch (Exception e) {
            return -1;
        }
    }

    /** the signature algorithm of a type: 2 SHA-1, 20 SHA-256, 6 and 9 RSA-PSS with SHA-256 */
    private static String algorithm(int type) {
        switch (type) {
            case 2: return "SHA1withRSA";
            case 20: return "SHA256withRSA";
            case 6:
            case 9: return "SHA256withRSAandMGF1";
            default: return null;
        }
    }

    private static PrivateKey privateKey(byte[] pkcs1, int len) throws Exception {
        RSAPrivateKey k = RSAPrivateKey.getInstance(Arrays.copyOf(pkcs1, len));
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
    }

    private static int sign(byte[] out, byte[] data, int dataLen, byte[] key, int keyLen, String algorithm) {
        try {
            Signature s = Signature.getInstance(algorithm, BC);
            s.initSign(privateKey(key, keyLen));
            s.update(data, 0, dataLen);
            return copy(out, s.sign());
        } catch (Exception e) {
            return -1;
        }
    }

    public static int briefSign(byte[] out, byte[] data, int dataLen, byte[] key, int keyLen, int hashType) {
        return hashType == 2 || hashType == 20 ? sign(out, data, dataLen, key, keyLen, algorithm(hashType)) : -1;
    }

    public static int gpkiBriefSign(byte[] out, byte[] data, int dataLen, byte[] key, int keyLen, int algCode) {
        return algCode == 6 || algCode == 9 ? sign(out, data, dataLen, key, keyLen, algorithm(algCode)) : -1;
    }

    /** CMS SignedData holding the content and the signer's certificate */
    public static int cmsSign(byte[] out, byte[] data, int dataLen, byte[] cert, int certLen, byte[] key, int keyLen, int algCode) {
        try {
            String algorithm = algorithm(algCode);
            if (algorithm == null) {
                return -1;
            }
            X509Certificate signer = certificate(cert, certLen);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(privateKey(key, keyLen)), signer));
            gen.addCertificates(new JcaCertStore(Collections.singletonList(signer)));
            return copy(out, gen.generate(new CMSProcessableByteArray(Arrays.copyOf(data, dataLen)), true).getEncoded());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * RSA(session key) || SEED-CBC(zero IV, session key) of SEQUENCE { PrintableString idn, BIT STRING
     * random }, the idn left out when none is given; sealed for the certificate's public key.
     */
    public static int envelope(byte[] out, byte[] idn, int idnLen, byte[] random, int randomLen, byte[] cert, int certLen) {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            if (idn != null) {
                v.add(new DERPrintableString(new String(idn, 0, idnLen, "US-ASCII")));
            }
            v.add(new DERBitString(Arrays.copyOf(random, randomLen)));
            byte[] content = new DERSequence(v).getEncoded();

            byte[] sessionKey = new byte[16];
            new SecureRandom().nextBytes(sessionKey);
            PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
            seed.init(true, new ParametersWithIV(new KeyParameter(sessionKey), new byte[16]));
            byte[] sealed = new byte[seed.getOutputSize(content.length)];
            seed.doFinal(sealed, seed.processBytes(content, 0, content.length, sealed, 0));

            PublicKey recipient = certificate(cert, certLen).getPublicKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, recipient);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(rsa.doFinal(sessionKey));
            result.write(sealed);
            return copy(out, result.toByteArray());
        } catch (Exception e) {
            return -1;
        }
    }

    static X509Certificate certificate(byte[] cert, int len) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(cert, 0, len));
    }

    static int copy(byte[] out, byte[] result) {
        if (result.length > out.length) {
            return -1;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }
}
