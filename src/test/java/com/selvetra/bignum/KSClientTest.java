/*
 * Tests KSClient's key exchange and encrypted records against KeyExchangeServer,
 * KSCertificateManager.crlVerify against CrlServer, and KeyExchangeClient's payload unwrapping.
 * KSClient's two static flags choose one of four record forms, and every instance shares them. The
 * loop sets them for each form, and defaultForms resets them after every test so that later tests
 * run on the default form. Server certificates use key 2 as their subject key, matching the
 * private key the servers hold.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.selvetra.TestDevice;
import com.selvetra.TestPki;
import com.selvetra.ks.KSCertificate;
import com.selvetra.stubs.CrlServer;
import com.selvetra.stubs.KeyExchangeServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivateKey;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The secure channel of KSClient and the CRL check of KSCertificateManager */
@RunWith(RobolectricTestRunner.class)
public class KSClientTest {
    /**
     * The servers' private key, from key pair 2, which is the subject key of every server
     * certificate built here.
     */
    private static final PrivateKey SERVER_KEY = TestPki.key(2).getPrivate();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultForms() {
        KSClient.mIsExtendedPadding = false;
        KSClient.mIsLength4Byte = false;
    }

    private static byte[] cert(String cn, int key) throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        c.cn = cn;
        c.subject = TestPki.key(key);
        return c.build();
    }

    @Test
    public void whatOneSideEncryptsTheOtherDecrypts() throws Exception {
        byte[] serverCert = cert("keyexchange", 2);
        // Bit 0 of form turns on extended padding and bit 1 turns on four-byte lengths, so 0 to 3
        // cover every combination.
        for (int form = 0; form < 4; form++) {
            KSClient.mIsExtendedPadding = (form & 1) != 0;
            KSClient.mIsLength4Byte = (form & 2) != 0;
            KSClient client = new KSClient();
            KeyExchangeServer.Session server = new KeyExchangeServer.Session(serverCert, SERVER_KEY);
            // the first keyInit lacks the server certificate: the server sends it and the client retries
            assertEquals(-100, client.keyFinal(server.answer(client.keyInit())));
            assertEquals(1, client.keyFinal(server.answer(client.keyInit())));
            // lengths around the padding edges of each form
            for (int len : new int[] {1, 8, 9, 10, 300}) {
                byte[] m = new byte[len];
                for (int i = 0; i < len; i++) m[i] = (byte) (i * 7 + form);
                // Each direction is checked on its own: the server opens what the client encrypts,
                // and the client decrypts what the server seals.
                assertArrayEquals(m, server.open(client.encrypt(m)));
                assertArrayEquals(m, client.decrypt(server.seal(m)));
            }
            // each record is taken once: the same record a second time is refused
            byte[] once = server.seal("once".getBytes());
            client.decrypt(once);
            // The second decrypt of the same record is rejected with "Invalid sequence".
            assertEquals("Invalid sequence", assertThrows(KSException.class, () -> client.decrypt(once)).getMessage());
            byte[] changed = server.seal("reply".getBytes());
            // One bit is flipped 25 bytes from the end of a fresh record. Decrypting it must fail
            // with "Bad mac" rather than return altered plaintext.
            changed[changed.length - 25] ^= 1;
            try {
                client.decrypt(changed);
                fail();
            } catch (KSException e) {
                assertEquals("Bad mac", e.getMessage());
            }
        }
    }

    /** an NPKI user folder holding a certificate */
    private File folder(String cn, byte[] der) throws Exception {
        // Creates an NPKI user folder named cn=<cn> under the temporary root, with signCert.der
        // inside it; no key file is written.
        File dir = tmp.newFolder("NPKI", "yessign", "USER", "cn=" + cn);
        Files.write(new File(dir, "signCert.der").toPath(), der);
        return dir;
    }

    @Test
    public void crlVerifyAsksTheServer() throws Exception {
        TestDevice.storage(true);
        byte[] good = cert("good()0012345678901234", 1);
        byte[] revoked = cert("revoked()0012345678901234", 1);
        File goodDir = folder("good", good);
        File revokedDir = folder("revoked", revoked);
        try (CrlServer crl = new CrlServer(cert("crl", 2), SERVER_KEY, good)) {
            // A certificate passed by path is reported valid when it is the one CrlServer was
            // built with. The revoked certificate, passed as a KSCertificate, is reported invalid
            // both before and after crl.revoked is set.
            assertEquals("해당 인증서는 유효한 인증서입니다.", KSCertificateManager.crlVerify(goodDir + "/signCert.der", "127.0.0.1", crl.port()));
            KSCertificate cert = new KSCertificate(revoked, revokedDir.getPath(), revokedDir + "/signCert.der", revokedDir + "/signPri.key");
            assertEquals("해당 인증서는 유효하지 않은 인증서입니다.", KSCertificateManager.crlVerify(cert, "127.0.0.1", crl.port()));
            // the server answers the revoked status instead of an empty token
            crl.revoked = revoked;
            assertEquals("해당 인증서는 유효하지 않은 인증서입니다.", KSCertificateManager.crlVerify(cert, "127.0.0.1", crl.port()));
        }
    }

    @Test
    public void unwrapPayloadTakesLengthsUpTo255() throws Exception {
        KeyExchangeClient hsa = new KeyExchangeClient("01012345678");
        KeyExchangeServer.Session server = new KeyExchangeServer.Session(cert("hsa", 2), SERVER_KEY);
        // The exchange runs twice, like KSClient's keyInit, because the first round lacks the
        // server certificate.
        hsa.finishKeyInit(server.answer(hsa.beginKeyInit()));
        hsa.finishKeyInit(server.answer(hsa.beginKeyInit()));
        byte[] payload = new byte[200];
        payload[0] = 1;
        payload[199] = 2;
        // The record is a one-byte length of 200 followed by the payload. A length above 127
        // checks that this byte is read as unsigned.
        byte[] record = new byte[201];
        record[0] = (byte) 200;
        System.arraycopy(payload, 0, record, 1, 200);
        assertArrayEquals(payload, hsa.unwrapPayload(server.seal(record)));
    }

    @Test
    public void crlVerifyReportsConnectAndLoadFailures() throws Exception {
        TestDevice.storage(true);
        File dir = folder("good", cert("good()0012345678901234", 1));
        int closedPort;
        // Binding to port 0 and closing the socket leaves a port with no listener, so any
        // connection to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals("CRL 검증 서버와 연결할 수 없습니다.", KSCertificateManager.crlVerify(dir.getPath(), "127.0.0.1", closedPort));
        // a GPKI or NPKI certificate whose file is gone
        assertEquals("인증서를 로드할 수 없습니다.", KSCertificateManager.crlVerify(tmp.getRoot() + "/GPKI/class2/none_sig.cer", "127.0.0.1", closedPort));
        // A missing file inside an NPKI folder gives the same load message as the missing GPKI
        // path. Since neither reports a connection error, loading is checked before connecting.
        assertEquals("인증서를 로드할 수 없습니다.", KSCertificateManager.crlVerify(dir + "/none", "127.0.0.1", closedPort));
    }
}
