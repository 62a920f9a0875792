/*
 * Checks that certificates saved through KSCertificateManager land in the NPKI and GPKI folder
 * trees, and that KSCertificateLoader lists, looks up, filters and deletes them. The same steps
 * run first on a mounted external card and then, with the card removed, under the app's data
 * folder. clean() wipes both places before each test, so saved files never carry over between
 * tests. savesAndLists must run before deletes, since deletes expects the three certificates that
 * savesAndLists stored.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvetra.TestDevice;
import com.selvetra.TestPki;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KSCertificateLoader lists and filters, KSCertificateManager save and delete, on the card and in the app's data */
@RunWith(RobolectricTestRunner.class)
public class CertificateFoldersTest {
    /**
     * The password the shared key file is encrypted with; checkPwd must accept it.
     */
    private static final String PW = "qwer1234!@";
    private static final long YEAR = 365 * TestPki.DAY;

    @Before
    public void clean() {
        TestDevice.wipe();
    }

    private static byte[] cert(String org, String cn, String policy, long notAfter) throws Exception {
        TestPki.Cert c = new TestPki.Cert();
        c.issuerOrg = org;
        c.org = org;
        c.cn = cn;
        c.policy = policy;
        c.notAfter = notAfter;
        return c.build();
    }

    private static List<String> dns(Iterable certs) {
        List<String> dns = new ArrayList<String>();
        for (Object c : certs) dns.add(((KSCertificate) c).getSubjectDn());
        return dns;
    }

    /** saves two NPKI users (one expired, one with a km pair) and a GPKI pair through the manager, then lists them */
    private List<String> savesAndLists(Context context, String root) throws Exception {
        // a is valid for a year under the general personal policy, while b expired a day ago. The
        // user list below still holds both, so listing does not filter by expiry.
        byte[] a = cert("yessign", "userA", TestPki.POLICY_GENERAL_PERSONAL, System.currentTimeMillis() + YEAR);
        byte[] b = cert("SignKorea", "userB", "1.2.410.200004.5.1.1.5", System.currentTimeMillis() - TestPki.DAY);
        // One key file is saved with all three certificates.
        byte[] key = TestPki.keyFile(TestPki.key(1), PW, new byte[20]);
        assertTrue(KSCertificateManager.saveCertAndKey(a, key, context));
        assertTrue(KSCertificateManager.saveCertAndKey(b, key, context));
        // This certificate goes to the GPKI tree. It is absent from the NPKI user list and counted
        // only by the WithGpki and Gpki lists.
        assertTrue(KSCertificateManager.saveCertAndKey(cert("Government of Korea", "gov", null, System.currentTimeMillis() + YEAR), key, context));
        String dnA = new KSX509Util(a).getSubjectDn();
        assertTrue(new File(root + "/NPKI/yessign/USER/" + dnA + "/signPri.key").exists());
        // A km certificate is added by hand beside userA's signing pair. userA still appears only
        // once in the user list.
        KSUtil.saveFile(root + "/NPKI/yessign/USER/" + dnA + "/kmCert.der", a);
        // initDir writes the CA certificates under root; afterwards root/NPKI/KISA/signCert.der
        // exists.
        KSCertificateLoader.initDir(root, context);
        assertTrue(new File(root + "/NPKI/KISA/signCert.der").exists());

        assertEquals("KISA", new KSX509Util(((KSCertificate) KSCertificateLoader.getRootCertificateList(context).get(0))
                .getCertByteArray()).getOrganizationName());
        assertEquals(6, KSCertificateLoader.getCACertificateList(context).size());
        Vector users = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(new HashSet<String>(Arrays.asList(dnA, new KSX509Util(b).getSubjectDn())), new HashSet<String>(dns(users)));
        // Three with GPKI: the two NPKI users plus the GPKI one. The overload that takes root
        // gives the same count.
        assertEquals(3, KSCertificateLoader.getUserCertificateListWithGpki(context).size());
        assertEquals(3, KSCertificateLoader.getUserCertificateListWithGpki(root, context).size());
        assertEquals(Arrays.asList("cn=gov,ou=XYZ Bank,ou=personal4IB,o=Government of Korea,c=kr"),
                dns(KSCertificateLoader.getGpkiUserCertificateList(context)));
        // Lookup ignores case: the upper-cased DN returns the index that the list holds it at. An
        // unknown DN returns -301.
        assertEquals(dns(users).indexOf(dnA), KSCertificateLoader.getUserCertificate(dnA.toUpperCase(), context));
        assertEquals(-301, KSCertificateLoader.getUserCertificate("cn=nobody", context));
        assertTrue(KSCertificateManager.checkPwd((KSCertificate) users.get(dns(users).indexOf(dnA)), PW));
        return dns(users);
    }

    private void deletes(Context context, String root) throws Exception {
        // The GPKI certificate is deleted three times. With both files present the result is 0.
        // With nothing left it is -302. With only the certificate file restored it is -303. So
        // -302 means the certificate file is missing and -303 means the key file is missing.
        KSCertificate gov = (KSCertificate) KSCertificateLoader.getGpkiUserCertificateList(context).get(0);
        assertEquals(0, KSCertificateManager.deleteCert(gov));
        assertEquals(-302, KSCertificateManager.deleteCert(gov));
        KSUtil.saveFile(gov.getCertPath(), gov.getCertByteArray());
        assertEquals(-303, KSCertificateManager.deleteCert(gov));

        String userA = root + "/NPKI/yessign/USER/cn=userA,ou=XYZ Bank,ou=personal4IB,o=yessign,c=kr";
        // Deleting by the signCert.der path removes the whole user folder, including the km file
        // added earlier.
        assertEquals(0, KSCertificateManager.deleteCert(userA + "/signCert.der"));
        assertFalse(new File(userA).exists());
        assertEquals(-302, KSCertificateManager.deleteCert(userA + "/signCert.der"));
        // The folder is rebuilt with only a one-byte certificate and deleted by its folder path,
        // which gives -303. The folder is empty afterwards, so File.delete on it succeeds.
        new File(userA).mkdirs();
        KSUtil.saveFile(userA + "/signCert.der", new byte[] {1});
        assertEquals(-303, KSCertificateManager.deleteCert(userA));
        assertTrue(new File(userA).delete()); // the certificate went before the key check failed
        // An empty path counts as a missing certificate.
        assertEquals(-302, KSCertificateManager.deleteCert(""));
        // Only userB is left after gov and userA are deleted.
        assertEquals(1, KSCertificateLoader.getUserCertificateListWithGpki(context).size());
    }

    @Test
    public void worksOnTheMountedCard() throws Exception {
        Context context = TestDevice.storage(true);
        String root = TestDevice.CARD.getPath();
        // other certificates in the card's CA folders: the trust lists read the app's own copies
        for (String ca : new String[] {"KISA", "yessign"}) {
            new File(root + "/NPKI/" + ca).mkdirs();
            KSUtil.saveFile(root + "/NPKI/" + ca + "/signCert.der", cert("Other", "other", null, System.currentTimeMillis() + YEAR));
        }
        List<String> users = savesAndLists(context, root);
        // This runs after savesAndLists, so the app's CA copies exist by now. No listed CA
        // certificate carries the organisation Other.
        for (Object ca : KSCertificateLoader.getCACertificateList(context)) {
            assertFalse("Other".equals(new KSX509Util(((KSCertificate) ca).getCertByteArray()).getOrganizationName()));
        }
        // The card listing holds the same DNs as the user list. They are compared by count and as
        // sets, so order does not matter.
        List<String> listed = dns(KSCertificateLoader.getCertificateListfromSDCard(context));
        assertEquals(users.size(), listed.size());
        assertEquals(new HashSet<String>(users), new HashSet<String>(listed));
        deletes(context, root);
    }

    @Test
    public void worksInTheAppDataWithoutACard() throws Exception {
        // storage(false) reports the card as removed, so saving and listing fall back to the app's
        // data folder as root.
        Context context = TestDevice.storage(false);
        String root = TestDevice.APP_DATA.getPath();
        assertEquals(new HashSet<String>(savesAndLists(context, root)), new HashSet<String>(dns(KSCertificateLoader.getCertificateListfromApp(context))));
        deletes(context, root);
    }

    @Test
    public void savesKmPairsAndRefusesEscapingNames() throws Exception {
        Context context = TestDevice.storage(true);
        String root = TestDevice.CARD.getPath();
        byte[] sign = cert("KICA", "kmUser", null, System.currentTimeMillis() + YEAR);
        String user = root + "/NPKI/KICA/USER/" + new KSX509Util(sign).getSubjectDn();
        // The sign and km save writes four files into the user folder. Saving the km key again
        // replaces kmPri.key rather than adding a fifth file, as the count of 4 and the byte 4
        // read back show.
        assertTrue(KSCertificateManager.saveCertAndKey_Sign_Km(sign, new byte[] {1}, new byte[] {2}, new byte[] {3}, context));
        assertTrue(KSCertificateManager.saveCertAndKey_Km(sign, new byte[] {4}, context));
        assertEquals(4, new File(user).list().length);
        assertEquals(4, KSUtil.readFile(user + "/kmPri.key")[0]);

        // A CN with ../ segments would put the user folder outside NPKI. The save returns false,
        // and no such folder appears beside the card.
        assertFalse(KSCertificateManager.saveCertAndKey(cert("yessign", "../../../../../../escape", null,
                System.currentTimeMillis() + YEAR), new byte[] {6}, context));
        assertFalse(new File(root).getParentFile().toPath().resolve("escape,ou=XYZ Bank,ou=personal4IB,o=yessign,c=kr").toFile().exists());
        // without a card a government km pair goes to the app's data folder
        byte[] gov = cert("Government of Korea", "gov", null, System.currentTimeMillis() + YEAR);
        assertTrue(KSCertificateManager.saveCertAndKey_Km(gov, new byte[] {5}, TestDevice.storage(false)));
        assertEquals(5, KSUtil.readFile(TestDevice.APP_DATA + "/GPKI/Certificate/class2/kmPri.key")[0]);
    }

    @Test
    public void filtersByExpiryIssuerAndPolicy() throws Exception {
        // Each KSCertificate gets only "/x" as its path; no files exist for them.
        Vector certs = new Vector();
        certs.add(new KSCertificate(cert("yessign", "a", TestPki.POLICY_GENERAL_PERSONAL, System.currentTimeMillis() + YEAR), "/x"));
        certs.add(new KSCertificate(cert("KICA", "b", "1.2.410.200004.5.2.1.2", System.currentTimeMillis() + YEAR), "/x"));
        certs.add(new KSCertificate(cert("yessign", "c", TestPki.POLICY_GENERAL_PERSONAL, System.currentTimeMillis() - TestPki.DAY), "/x"));

        // The expiry filter drops only c.
        assertEquals(2, KSCertificateLoader.FilterByExpiredTime(certs).size());
        // An empty CN filter returns the input unchanged. The upper-cased issuer CN keeps the two
        // certificates from that issuer, so this match ignores case.
        assertEquals(certs, KSCertificateLoader.cnCertFilter(certs, ""));
        assertEquals(2, KSCertificateLoader.cnCertFilter(certs, "YESSIGNCA").size());
        assertEquals(1, KSCertificateLoader.issuerCertFilter(certs, "cn=KICACA,ou=XYZ Bank,ou=personal4IB,o=KICA,c=kr").size());
        assertEquals(certs, KSCertificateLoader.policyOidCertFilter(certs, null));
        // The policy filter takes OIDs separated by |, and a certificate matching any one of them
        // is kept. Both OIDs keep all three certificates, an unlisted OID keeps none, and null
        // keeps all.
        assertEquals(3, KSCertificateLoader.policyOidCertFilter(certs, TestPki.POLICY_GENERAL_PERSONAL + "|1.2.410.200004.5.2.1.2").size());
        assertEquals(0, KSCertificateLoader.policyOidCertFilter(certs, "1.2.3").size());
    }
}
