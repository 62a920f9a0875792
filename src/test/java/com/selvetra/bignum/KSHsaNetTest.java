/*
 * Runs the relay client of both packages against a local HsaRelay stub that serves a freshly built
 * user pair. Each test starts a relay through relay(...), which also keeps the expected
 * certificate and key bytes in fields, and the @After hook closes it. Clients come in three forms:
 * the context form reads the phone number from the telephony shadow, the IDV form sends the given
 * identifier, and the sofo form takes the identifier as its last argument. The checks use return
 * codes, the cnum and deviceId fields the relay records, and the pairs saved in device storage.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.selvetra.TestDevice;
import com.selvetra.TestPki;
import com.selvetra.ks.KSCertificate;
import com.selvetra.stubs.HsaRelay;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.ServerSocket;
import java.security.PrivateKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receiving a certificate over the HSA relay, both KSHsaNet classes */
@RunWith(RobolectricTestRunner.class)
public class KSHsaNetTest {
    private static final String PW = "qwer1234!@";
    private static final String PHONE = "01012345678";
    private static final String IDV = "IDV012345678";
    private static final String HOST = "127.0.0.1";
    private byte[] userCert;
    private byte[] userKey;
    private HsaRelay relay;

    @After
    public void stop() throws Exception {
        if (relay != null) relay.close();
    }

    /** a relay holding a pair whose subject has the given common name, with its RSA key */
    private int relay(String cn, PrivateKey serverKey) throws Exception {
        // The user pair has key(3) as its subject, and its key file is encrypted under PW with a
        // fixed 20-byte random. Both byte arrays stay in fields so the sofo test can compare them
        // with what the client receives.
        TestPki.Cert user = new TestPki.Cert();
        user.cn = cn;
        user.subject = TestPki.key(3);
        userCert = user.build();
        userKey = TestPki.keyFile(TestPki.key(3), PW, "twenty random bytes.".getBytes());
        TestPki.Cert server = new TestPki.Cert();
        server.cn = "relay";
        server.subject = TestPki.key(2);
        // Only key(2)'s private key matches the server certificate built above. The failure test
        // passes key(1) instead, and both clients report that as -210.
        relay = new HsaRelay(server.build(), serverKey, userCert, userKey);
        return relay.port();
    }

    private int relay(String cn) throws Exception {
        return relay(cn, TestPki.key(2).getPrivate());
    }

    /** the number the relay gave last (read after the call that got it) */
    private void assertCnum(String got) {
        // Java evaluates the argument first, so in assertCnum(net.getCnum()) the client call
        // finishes before relay.cnum is read.
        assertEquals(relay.cnum, got);
    }

    private static Context phone() {
        Context context = TestDevice.storage(true);
        // The shadowed line is +82 followed by PHONE without its leading 0, that is +821012345678.
        // The tests expect the relay to record 01012345678, so the client turns the prefix back
        // into 0.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82" + PHONE.substring(1));
        return context;
    }

    /** the saved certificate of the relay's pair, or null */
    private KSCertificate saved(Context context) throws Exception {
        // Stored pairs are matched by subject DN against the relay's user certificate, and the
        // first match in the loader's list is returned.
        String dn = new KSX509Util(userCert).getSubjectDn();
        for (Object o : KSCertificateLoader.getUserCertificateList(context)) {
            if (dn.equals(((KSCertificate) o).getSubjectDn())) return (KSCertificate) o;
        }
        return null;
    }

    private void assertSavedAndOpens(Context context) throws Exception {
        KSCertificate cert = saved(context);
        assertNotNull(cert);
        assertTrue(KSCertificateManager.checkPwd(cert, PW));
    }

    private void removeSaved(Context context) throws Exception {
        KSCertificate cert = saved(context);
        if (cert != null) {
            // Deleting both files lets assertSavedAndOpens prove that the following getCertificate
            // call wrote the pair, rather than some earlier save.
            new File(cert.getCertPath()).delete();
            new File(cert.getKeyPath()).delete();
        }
    }

    @Test
    public void getCertificateSavesThePairOfTheContextForm() throws Exception {
        Context context = phone();
        int port = relay("hsa()0012345678901234");
        removeSaved(context);
        KSHsaNet net = new KSHsaNet(HOST, port, "account", 30, context);
        assertCnum(net.getCnum());
        assertEquals(PHONE, relay.deviceId);
        assertEquals(0, net.getCertificate());
        net.close();
        assertSavedAndOpens(context);

        // Cleared again so the second package has to save the pair by itself.
        removeSaved(context);
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, context);
        assertCnum(ks.getCnum());
        assertEquals(0, ks.getCertificate());
        ks.close();
        assertSavedAndOpens(context);
    }

    @Test
    public void getCnumOfTheIdvAndSofoForms() throws Exception {
        Context context = phone();
        int port = relay("hsa()0012345678901234");
        KSHsaNet net = new KSHsaNet(IDV, HOST, port, "account", 30, context);
        assertCnum(net.getCnum());
        assertEquals(IDV, relay.deviceId);
        net.close();
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(IDV, HOST, port, "account", 30, context);
        assertCnum(ks.getCnum());
        ks.close();
        // the sofo form sends nothing for getCnum and gives the number putIdv received
        KSHsaNet sofo = new KSHsaNet(HOST, port, "account", 30, IDV);
        assertEquals(0, sofo.putIdv());
        assertCnum(sofo.getCnum());
        sofo.close();
    }

    @Test
    public void putIdvAndPutPhoneNumber() throws Exception {
        Context context = phone();
        int port = relay("hsa()0012345678901234");
        KSHsaNet net = new KSHsaNet(IDV, HOST, port, "account", 30, context);
        assertEquals(0, net.putIdv());
        assertEquals(IDV, relay.deviceId);
        net.close();
        // Reset so the next check proves the ks client sent the IDV itself, rather than leaving
        // the value from the previous call in place.
        relay.deviceId = null;
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, IDV);
        assertEquals(0, ks.putIdv());
        assertEquals(IDV, relay.deviceId);
        ks.close();
        // An empty IDV gives -211 in both packages, through the IDV constructor and the sofo
        // constructor.
        assertEquals(-211, new KSHsaNet("", HOST, port, "account", 30, context).putIdv());
        assertEquals(-211, new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, "").putIdv());

        net = new KSHsaNet(HOST, port, "account", 30, context);
        assertEquals(0, net.putPhoneNumber());
        assertEquals(PHONE, relay.deviceId);
        net.close();
        relay.deviceId = null;
        ks = new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, context);
        assertEquals(0, ks.putPhoneNumber());
        assertEquals(PHONE, relay.deviceId);
        ks.close();
    }

    @Test
    public void getCertificateSofoGivesThePairWithoutSaving() throws Exception {
        Context context = phone();
        int port = relay("sofo()0012345678901234");
        KSHsaNet sofo = new KSHsaNet(HOST, port, "account", 30, IDV);
        assertEquals(0, sofo.putIdv());
        assertEquals(0, sofo.getCertificateSofo());
        // getCertificateSofo hands back exactly the certificate and key-file bytes the relay
        // holds, through getHsaCert and getHsaKey.
        assertArrayEquals(userCert, sofo.getHsaCert());
        assertArrayEquals(userKey, sofo.getHsaKey());
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, IDV);
        assertEquals(0, ks.putIdv());
        assertEquals(0, ks.getCertificateSofo());
        assertArrayEquals(userCert, ks.getHsaCert());
        assertArrayEquals(userKey, ks.getHsaKey());
        assertNull(saved(context));
    }

    @Test
    public void failsWhenNothingListensOrTheHandshakeFails() throws Exception {
        Context context = phone();
        int closedPort;
        // Binding port 0 gets a free port. The socket closes at the end of the try block, so
        // nothing listens there, and both packages report that as -209.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-209, new KSHsaNet(IDV, HOST, closedPort, "account", 30, context).putIdv());
        assertEquals(-209, new com.selvetra.ks.KSHsaNet(HOST, closedPort, "account", 30, context).putPhoneNumber());
        // a relay whose RSA key is not that of its certificate
        int port = relay("hsa()0012345678901234", TestPki.key(1).getPrivate());
        KSHsaNet net = new KSHsaNet(HOST, port, "account", 30, context);
        assertEquals(-210, net.putPhoneNumber());
        net.close();
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(IDV, HOST, port, "account", 30, context);
        assertEquals(-210, ks.putIdv());
        ks.close();
    }

    @Test
    public void aTamperedMacIsRejectedAndTheRetryConnectsAgain() throws Exception {
        Context context = phone();
        int port = relay("hsa()0012345678901234");
        // With tamper set, getCnum is still called first, and only getCertificate is expected to
        // throw a KSException carrying [-206].
        relay.tamper = true;
        KSHsaNet net = new KSHsaNet(HOST, port, "account", 30, context);
        net.getCnum();
        try {
            net.getCertificate();
            fail();
        } catch (KSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[-206]"));
        }
        net.close();
        com.selvetra.ks.KSHsaNet ks = new com.selvetra.ks.KSHsaNet(HOST, port, "account", 30, context);
        ks.getCnum();
        try {
            ks.getCertificate();
            fail();
        } catch (KSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[-206]"));
        }
        ks.close();
        // after the failure and close, the same object connects again and gets the pair
        relay.tamper = false;
        // As with a fresh client, getCnum runs again before getCertificate.
        assertCnum(ks.getCnum());
        assertEquals(0, ks.getCertificate());
        ks.close();
    }
}
