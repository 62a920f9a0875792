/*
 * Tests QRRelay end to end against a local QrRelayServer. Each QR text carries the relay's port,
 * an auth number and a seed key, is sealed by NativeQr and then Base64-encoded. QRRelay takes that
 * text and a keystore, given as an asset name or as Base64, hex or PEM text, and fetches the
 * certificate and key the relay holds. The fixture gives the relay one pair before each test and
 * closes it afterwards. Other tests check saving the pair so it shows in the user certificate
 * list, reading the app version and label, and the error message raised for each failing input.
 */
package com.selvetra.qrrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selvetra.TestDevice;
import com.selvetra.TestPki;
import com.selvetra.bignum.KSCertificateLoader;
import com.selvetra.ks.KSCertificate;
import com.selvetra.stubs.NativeQr;
import com.selvetra.stubs.QrRelayServer;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificate import by QR code through the relay stand-in */
@RunWith(RobolectricTestRunner.class)
public class QRRelayTest {
    private static final String ASSET = "qrrelay.bks";
    /**
     * The same 16 bytes go into every QR text and into the relay's hold call, so both sides use
     * one seed key.
     */
    private static final byte[] SEED_KEY = "sixteen byte key".getBytes();

    private final Context context = TestDevice.storage(true);
    private QrRelayServer relay;
    private byte[] cert, key;

    /** the relay holds a certificate and key file for auth_num 20240001 */
    @Before
    public void startRelay() throws Exception {
        relay = new QrRelayServer();
        TestPki.Cert c = new TestPki.Cert();
        c.cn = "큐알()0098765432100010";
        cert = c.build();
        key = TestPki.keyFile(TestPki.key(1), "qwer1234!@", "twenty random bytes.".getBytes());
        relay.hold("20240001", SEED_KEY, cert, key);
    }

    @After
    public void stop() {
        relay.close();
    }

    /** the QR text: Base64 of the QR side's sealing of [3 header bytes][len][url][len][auth_num][len][key] */
    private static String qr(int port, String authNum) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { 'Q', 'R', 1 });
        for (byte[] f : new byte[][] { ("https://localhost:" + port + "/relay").getBytes(), authNum.getBytes(), SEED_KEY }) {
            b.write(f.length);
            b.write(f);
        }
        return Base64.getEncoder().encodeToString(NativeQr.encrypt(b.toByteArray()));
    }

    /**
     * Passes only when the constructor throws QRRelayException with exactly the expected message;
     * constructing without an error fails the test, and any other runtime exception propagates and
     * fails it too.
     */
    private static void fails(String expected, String qr, String keystore, Context c, String sourceType) {
        try {
            new QRRelay(qr, keystore, c, sourceType);
            fail("no error for " + expected);
        } catch (QRRelayException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void fetchesThePairWithEveryKeystoreSource() throws Exception {
        // The same keystore bytes are turned into each textual form: plain Base64, lower-case hex
        // from Bouncy Castle, and a PEM-style block with 64-character lines between BEGIN BKS and
        // END BKS markers.
        byte[] bks = Files.readAllBytes(Paths.get("src/test/assets", ASSET));
        String b64 = Base64.getEncoder().encodeToString(bks);
        String pem = "-----BEGIN BKS-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(bks) + "\n-----END BKS-----\n";
        String qr = qr(relay.port(), "20240001");
        // The three-argument form gets the asset file name, as the explicit "assets" source does
        // in the other tests; all four must yield the same pair.
        QRRelay[] fetched = { new QRRelay(qr, ASSET, context), new QRRelay(qr, b64, context, "base64"),
                new QRRelay(qr, Hex.toHexString(bks), context, "hex"), new QRRelay(qr, pem, context, "pem") };
        for (QRRelay r : fetched) {
            assertArrayEquals(cert, r.getCertByte());
            assertArrayEquals(key, r.getKeyByte());
        }
    }

    @Test
    public void savesTheFetchedPairWhereTheListShowsIt() throws Exception {
        QRRelay r = new QRRelay(qr(relay.port(), "20240001"), ASSET, context, "assets");
        assertTrue(r.saveCertAndKey(r.getCertByte(), r.getKeyByte(), context));
        // The DN is read from the very certificate bytes the relay held, so a saved copy must
        // carry the same subject.
        String dn = new KSCertificate(cert, "").getSubjectDn();
        boolean listed = false;
        // Any entry with a matching subject DN counts, so other certificates already in storage
        // don't affect the result; the DN is the message shown if none matches.
        for (Object o : KSCertificateLoader.getUserCertificateList(context)) {
            listed |= dn.equals(((KSCertificate) o).getSubjectDn());
        }
        assertTrue(dn, listed);
    }

    @Test
    public void readsTheAppVersionAndLabel() {
        assertEquals("1.0_1", QRRelay.getAppVersion(context));
        assertEquals("Selvetra Security", QRRelay.getAppLabel(context));
    }

    @Test
    public void reportsEachError() throws Exception {
        String qr = qr(relay.port(), "20240001");
        // -713 covers text that is not Base64 and Base64 of 64 zero bytes that is not a sealed QR
        // payload; -700 covers a missing keystore asset and the unaccepted source type "der"; an
        // auth number the relay doesn't hold gives a message text instead of a code.
        fails("-713", "not base64 !", ASSET, context, "assets");
        fails("-713", Base64.getEncoder().encodeToString(new byte[64]), ASSET, context, "assets");
        fails("-700", qr, "missing.bks", context, "assets");
        fails("-700", qr, ASSET, context, "der");
        fails("인증번호가 올바르지 않습니다.", qr(relay.port(), "20249999"), ASSET, context, "assets");
        // Binding to port 0 and closing the socket leaves a port that was free a moment ago and
        // now has no listener, so the connection is refused and -709 is expected.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        fails("-709", qr(closed, "20240001"), ASSET, context, "assets");
    }
}
