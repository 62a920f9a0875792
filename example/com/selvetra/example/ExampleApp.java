/*
 * Runs the library end to end under Robolectric. It points the emulated external storage at
 * target/sdcard and mounts it, then has KSCmp issue a certificate from a local CaServer onto that
 * card. It picks the new certificate from the user list by subject name, prints its fields and
 * checks its password. Finally it signs a text with KSKoscom and verifies the CMS signature with
 * Bouncy Castle against the certificate's own public key. The steps must run in this order:
 * issuing needs the mounted card, and the listing only finds what the issue saved.
 */
package com.selvetra.example;

import android.content.Context;
import android.os.Environment;

import com.selvetra.bignum.KSCertificateLoader;
import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSCmp;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSKoscom;
import com.selvetra.stubs.CaServer;

import java.io.File;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library as an app uses it, with Robolectric as the phone: the CA stand-in issues a
 * certificate into the NPKI folder, which is then listed, shown, unlocked and used to sign.
 * Run with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * The password that issue encrypts the key file with; checkPwd and cmsSign must be given the
     * same value to unlock that key.
     */
    private static final String PASSWORD = "qwer1234!@";

    @Test
    public void run() throws Exception {
        // the host's part: a phone with a mounted card
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();

        // The reference and authorisation code registered here must match the first two arguments
        // that issue sends, or the CA refuses the request.
        CaServer ca = new CaServer(200, "yessign");
        ca.register("20261212", "AUTH-0001", "홍길동()0012345", false);
        System.out.println("issue: " + new KSCmp().issue("20261212", "AUTH-0001", PASSWORD, "127.0.0.1", ca.port(), 200, 2048, context).get("CODE"));
        ca.close();

        // chosen stays null if no listed certificate has that subject name, and the first print
        // below then throws NullPointerException. If several certificates match, the last one
        // listed wins.
        KSCertificate chosen = null;
        for (Object o : KSCertificateLoader.getUserCertificateList(context)) {
            if (((KSCertificate) o).getSubjectName().equals("홍길동()0012345")) chosen = (KSCertificate) o;
        }
        System.out.println("subject: " + chosen.getSubjectDn());
        System.out.println("issuer: " + chosen.getIssuerDn());
        System.out.println("policy: " + chosen.getPolicy() + " (" + chosen.getOID() + ")");
        System.out.println("expires: " + chosen.getNotAfter());
        System.out.println("password ok: " + KSCertificateManager.checkPwd(chosen, PASSWORD));

        byte[] signature = KSKoscom.cmsSign(chosen, "I agree to the terms.", PASSWORD);
        // Only the first signer is checked. The verifier is built from the chosen certificate's
        // DER, so verified is true only when that certificate's key made the signature over the
        // signed content.
        SignerInformation signer = new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
        boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
                new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(chosen.getCertByteArray()))));
        System.out.println("signature: " + signature.length + " bytes, verified: " + verified);
    }
}
