/*
 * Tests the static helpers of KSUtil: file saving and reading, SEED-CBC with and without padding,
 * certificate and key path derivation, password rules with their error codes, and byte conversion
 * and comparison.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetra.bignum.KSException;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KSUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] hex(String s) {
        // KSHex.decode returns null for an odd number of digits, so each literal here must have an
        // even length.
        return KSHex.decode(s);
    }

    @Test
    public void savesAppendsAndReadsFiles() throws Exception {
        String path = new File(tmp.getRoot(), "f").getPath();
        KSUtil.saveFile(path, new byte[] {1});
        // saveFile appends: two calls leave {1, 2}. saveFileAppend with false overwrites, leaving
        // only {3}. Reading a file that does not exist throws IOException.
        KSUtil.saveFile(path, new byte[] {2});
        assertArrayEquals(new byte[] {1, 2}, KSUtil.readFile(path));
        KSUtil.saveFileAppend(path, new byte[] {3}, false);
        assertArrayEquals(new byte[] {3}, KSUtil.readFile(path));
        try {
            KSUtil.readFile(path + "x");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void seedCbcMatchesTheRfc4269VectorAndRoundTrips() {
        // RFC 4269: key 00..0F, plaintext zero -> c11f22f2...; with a zero IV the first CBC block is that block
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] iv = new byte[16];
        // CBC XORs the first block with the IV, so with a zero IV the output is the plain block
        // cipher result.
        assertArrayEquals(hex("c11f22f20140505084483597e4370f43"), KSUtil.encryptSeedNoPadding(new byte[16], iv, key));
        assertArrayEquals(new byte[16], KSUtil.decryptSeedNoPadding(hex("c11f22f20140505084483597e4370f43"), iv, key));
        // Without padding, input must fill whole 16-byte blocks; 15 bytes give null.
        assertNull(KSUtil.encryptSeedNoPadding(new byte[15], iv, key));

        byte[] twenty = "twenty bytes of text".getBytes();
        // 20 bytes pad up to 32.
        byte[] enc = KSUtil.encryptSeed(twenty, iv, key);
        assertEquals(32, enc.length);
        assertArrayEquals(twenty, KSUtil.decryptSeed(enc, iv, key));
        // a last byte of zero is no pad count
        assertNull(KSUtil.decryptSeed(KSUtil.encryptSeedNoPadding(new byte[16], iv, key), iv, key));
        // Input that already fills whole blocks still gains a full pad block: 32 becomes 48.
        assertEquals(48, KSUtil.encryptSeed(new byte[32], iv, key).length);
    }

    @Test
    public void buildsCertificateAndKeyPaths() throws Exception {
        File user = tmp.newFolder("NPKI", "yessign", "USER", "cn=a");
        new File(user, "signCert.der").createNewFile();
        new File(user, "signPri.key").createNewFile();
        String dir = user.getPath();
        // NPKI paths map to the fixed names signCert.der and signPri.key in the same folder, from
        // either the key path or the folder path.
        assertEquals(dir + "/signCert.der", KSUtil.makeCertFilePath(dir + "/signPri.key"));
        assertEquals(dir + "/signPri.key", KSUtil.makeKeyFilePath(dir));
        // GPKI paths swap the _sig.key and _sig.cer endings; these files do not exist, yet a path
        // still comes back.
        assertEquals("/s/GPKI/class2/a_sig.cer", KSUtil.makeCertFilePath("/s/GPKI/class2/a_sig.key"));
        assertEquals("/s/GPKI/class2/a_sig.key", KSUtil.makeKeyFilePath("/s/GPKI/class2/a_sig.cer"));
        // null comes back for a folder without the files and for a folder that does not exist.
        assertNull(KSUtil.makeCertFilePath(tmp.getRoot().getPath()));
        assertNull(KSUtil.makeKeyFilePath(dir + "x"));
    }

    /**
     * Returns 0 when the password is accepted; otherwise it returns the negative code carried as
     * the KSException message.
     */
    private static int passwordCode(String password) {
        try {
            assertTrue(KSUtil.isValidPassword(password.getBytes()));
            return 0;
        } catch (KSException e) {
            return Integer.parseInt(e.getMessage());
        }
    }

    @Test
    public void passwordRulesGiveTheirCodes() {
        // The accepted password has 10 characters with letters, digits and a special character.
        // Each case below breaks it one way: 7 characters, no letters, no digits, no special
        // character, or a '|' character.
        assertEquals(0, passwordCode("abcdef123!"));
        assertEquals(-1501, passwordCode("abc123!"));
        assertEquals(-1502, passwordCode("1234567890!"));
        assertEquals(-1503, passwordCode("abcdefghij!"));
        assertEquals(-1504, passwordCode("abcdef12345"));
        assertEquals(-1505, passwordCode("abcdef123|!"));
    }

    @Test
    public void intToBytesIsBigEndianAndBytesEqualComparesContent() {
        // The most significant byte comes first.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, KSUtil.intToBytes(0x01020304));
        assertTrue(KSUtil.bytesEqual(new byte[] {1, 2}, new byte[] {1, 2}));
        assertFalse(KSUtil.bytesEqual(new byte[] {1, 2}, new byte[] {1, 3}));
        // Arrays of different length are unequal, even when one is a prefix of the other.
        assertFalse(KSUtil.bytesEqual(new byte[] {1}, new byte[] {1, 2}));
    }
}
