/*
 * Runs KSCmp's issue and update against a local CaServer and checks what lands on the mounted
 * card: the certificate, the encrypted key that the password opens, and the km pair when one is
 * registered. Each test gets a fresh CaServer and a mounted card. A registration must be issued
 * before its saved folder can be updated. The error cases cover empty arguments, a closed port, a
 * CA that hangs up, a wrong password and a wrong authorisation code. Each outcome is read from the
 * CODE and MESSAGE entries of the returned Hashtable.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.selvetra.TestDevice;
import com.selvetra.ks.KSCertificate;
import com.selvetra.stubs.CaServer;

import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificate issue and renewal with a CA over CMP: KSCmp */
@RunWith(RobolectricTestRunner.class)
public class KSCmpTest {
    private static final String PW = "qwer1234!@";
    private Context ctx;
    private CaServer ca;

    @Before
    public void start() throws Exception {
        ctx = TestDevice.storage(true);
        // Each test gets a new CaServer, so registrations stay apart; stop() closes it even when
        // the test fails.
        ca = new CaServer(200, "yessign");
    }

    @After
    public void stop() throws Exception {
        ca.close();
    }

    private Hashtable issue(KSCmp cmp, String ref, String code) {
        // Uses a fixed loopback host and the server's own port, with 200 and 2048 as the last two
        // numbers. ref and code must match a registration for the issue to succeed.
        return cmp.issue(ref, code, PW, "127.0.0.1", ca.port(), 200, 2048, ctx);
    }

    /** the listed user certificate with the subject DN of cert */
    private KSCertificate saved(byte[] cert) throws Exception {
        String dn = new KSX509Util(cert).getSubjectDn();
        // Matches on the subject DN of the listed card certificates and returns the first match.
        for (Object o : KSCertificateLoader.getUserCertificateList(ctx)) {
            if (((KSCertificate) o).getSubjectDn().equals(dn)) return (KSCertificate) o;
        }
        throw new AssertionError("not listed: " + dn);
    }

    private static BigInteger modulus(byte[] cert) throws Exception {
        return RSAPublicKey.getInstance(new X509CertificateHolder(cert).getSubjectPublicKeyInfo().parsePublicKey()).getModulus();
    }

    /** the key file opens with the password and holds the key of cert */
    private static void assertKeyOf(byte[] cert, byte[] keyFile) throws Exception {
        // Decrypts the key file with PW and compares its RSA modulus with the certificate's public
        // modulus. A key belonging to another certificate therefore fails even if it decrypts.
        assertEquals(modulus(cert), RSAPrivateKey.getInstance(new KSPkcs8Util().getDecryptedPrivateKey(keyFile, PW)).getModulus());
    }

    @Test
    public void issuesAndSavesTheCertificateAndKey() throws Exception {
        ca.register("1001", "AUTH-1001", "issue()001", false);
        KSCmp cmp = new KSCmp();
        // CMP200 marks a successful issue; cmp.cert then holds the issued DER.
        assertEquals("CMP200", issue(cmp, "1001", "AUTH-1001").get("CODE"));
        KSCertificate c = saved(cmp.cert);
        assertArrayEquals(cmp.cert, c.getCertByteArray());
        assertArrayEquals(cmp.cert, cmp.getUserCert());
        assertEquals("yessign", c.getIssuerOrg());
        assertArrayEquals(cmp.getUserKey(), c.getKeyByteArray());
        assertKeyOf(cmp.cert, c.getKeyByteArray());
        // getKeyFromLocal reads the key file from a folder, and throws "Local_Sign_Key is null"
        // when the folder has no key file.
        assertArrayEquals(c.getKeyByteArray(), cmp.getKeyFromLocal(c.getDirPath()));
        assertEquals("Local_Sign_Key is null", assertThrows(KSException.class, () -> cmp.getKeyFromLocal(c.getDirPath() + "/none")).getMessage());
        // When no km pair is registered, both km getters throw.
        assertThrows(KSException.class, cmp::getKmCert);
        assertThrows(KSException.class, cmp::getKmKey);
    }

    @Test
    public void issuesAKmPairWithTheSigningPair() throws Exception {
        ca.register("1002", "AUTH-1002", "km()002", true);
        KSCmp cmp = new KSCmp();
        assertEquals("CMP200", issue(cmp, "1002", "AUTH-1002").get("CODE"));
        KSCertificate c = saved(cmp.cert);
        assertKeyOf(cmp.cert, c.getKeyByteArray());
        assertArrayEquals(cmp.getKmCert(), c.getKmCertByteArray());
        assertArrayEquals(cmp.getKmKey(), c.getKmKeyByteArray());
        assertKeyOf(c.getKmCertByteArray(), c.getKmKeyByteArray());
    }

    @Test
    public void updatesTheCertificateForANewKey() throws Exception {
        ca.register("1003", "AUTH-1003", "update()003", false);
        KSCmp cmp = new KSCmp();
        assertEquals("CMP200", issue(cmp, "1003", "AUTH-1003").get("CODE"));
        byte[] old = cmp.cert;
        String dir = saved(old).getDirPath();

        // A wrong password gives CODE -2 and a MESSAGE of 317 followed by getErrorMessage(0,
        // null).
        Hashtable r = cmp.update(dir, "wrong12345!", "127.0.0.1", ca.port(), 200, 2048, ctx);
        assertEquals("-2", r.get("CODE"));
        assertEquals("317" + cmp.getErrorMessage(0, null), r.get("MESSAGE"));

        // CMP201 marks a successful update. The new certificate has a different modulus, so update
        // certifies a freshly generated key pair.
        assertEquals("CMP201", cmp.update(dir, PW, "127.0.0.1", ca.port(), 200, 2048, ctx).get("CODE"));
        KSCertificate c = saved(cmp.cert);
        assertArrayEquals(cmp.cert, c.getCertByteArray());
        assertNotEquals(modulus(old), modulus(cmp.cert));
        assertKeyOf(cmp.cert, c.getKeyByteArray());
    }

    @Test
    public void updateReportsACaThatHangsUpAndClosesTheConnection() throws Exception {
        ca.register("1005", "AUTH-1005", "hangup()005", false);
        KSCmp cmp = new KSCmp();
        assertEquals("CMP200", issue(cmp, "1005", "AUTH-1005").get("CODE"));
        String dir = saved(cmp.cert).getDirPath();
        // Bound to loopback with a backlog of 1, since only one connection is accepted.
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // a CA that takes the request and ends its side without an answer
            CompletableFuture<Socket> peer = CompletableFuture.supplyAsync(() -> {
                try {
                    Socket s = other.accept();
                    // shutdownOutput ends the stream without an answer, which update reports as
                    // IO502.
                    s.shutdownOutput();
                    return s;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertEquals("IO502", cmp.update(dir, PW, "127.0.0.1", other.getLocalPort(), 200, 2048, ctx).get("CODE"));
            try (Socket s = peer.get()) {
                // The ten-second timeout stops readAllBytes from hanging the test if KSCmp never
                // closes its socket.
                s.setSoTimeout(10000);
                // the request, then the end of the stream once KSCmp has closed its socket
                s.getInputStream().readAllBytes();
            }
        }
    }

    @Test
    public void refusesEmptyArgumentsAndReportsAMissingServer() throws Exception {
        KSCmp cmp = new KSCmp();
        int port = ca.port();
        // Each empty argument gets its own code: reference NL700, code NL701, password NL702, host
        // NL703.
        assertEquals("NL700", cmp.issue("", "c", PW, "127.0.0.1", port, 200, 2048, ctx).get("CODE"));
        assertEquals("NL701", cmp.issue("1", "", PW, "127.0.0.1", port, 200, 2048, ctx).get("CODE"));
        assertEquals("NL702", cmp.issue("1", "c", "", "127.0.0.1", port, 200, 2048, ctx).get("CODE"));
        assertEquals("NL703", cmp.issue("1", "c", PW, "", port, 200, 2048, ctx).get("CODE"));
        // The port is freed right after binding, so nothing listens on it and issue reports NT300.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals("NT300", cmp.issue("1", "c", PW, "127.0.0.1", port, 200, 2048, ctx).get("CODE"));
    }

    @Test
    public void reportsTheRefusalOfTheCaAndHasNoResult() throws Exception {
        ca.register("1004", "AUTH-1004", "refused()004", false);
        KSCmp cmp = new KSCmp();
        Hashtable r = issue(cmp, "1004", "WRONG-1004");
        // The CA's refusal code comes back with a minus sign, and afterwards no getter has a
        // result to return.
        assertEquals("-" + CaServer.WRONG_CODE, r.get("CODE"));
        assertEquals("인가코드가 올바르지 않습니다.", r.get("MESSAGE"));
        assertThrows(KSException.class, cmp::getUserCert);
        assertThrows(KSException.class, cmp::getUserKey);
        assertThrows(KSException.class, cmp::getKmCert);
        assertThrows(KSException.class, cmp::getKmKey);
    }
}
