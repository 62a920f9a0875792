/*
 * Checks that the hex, base64 and PEM helpers of the ks and bignum packages encode to identical
 * text and decode each other's output. PEM is also tested through files in a temporary folder, and
 * against text whose end line was cut off. data(n) gives repeatable test bytes.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvetra.bignum.KSBase64;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KSHex, KSPem and KSBase64 of both packages */
public class EncodingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        // The cast keeps the low 8 bits, so values wrap: i = 40 gives 280, which is stored as 24.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    @Test
    public void hexEncodesAndDecodesInBothPackages() {
        byte[] b = {0x0a, (byte) 0xff, 0x1b};
        assertEquals("0a ff 1b", KSHex.encodeLowerSpace(b));
        assertEquals("0AFF1B", KSHex.encodeUpper(b));
        assertEquals("0a ff 1b", com.selvetra.bignum.KSHex.encodeLowerSpace(b));
        assertEquals("0AFF1B", com.selvetra.bignum.KSHex.encodeUpper(b));
        // 16 bytes give 16 two-digit pairs and 15 separating spaces, 47 characters, so there is no
        // trailing space.
        assertEquals(47, KSHex.encodeLowerSpace(new byte[16]).length());
        assertEquals(47, com.selvetra.bignum.KSHex.encodeLowerSpace(new byte[16]).length());
        // Decoding accepts mixed case and needs no spaces.
        assertArrayEquals(b, KSHex.decode("0aFF1b"));
        assertArrayEquals(b, com.selvetra.bignum.KSHex.decode("0aFF1b"));
        // An odd number of digits returns null instead of throwing.
        assertNull(KSHex.decode("0af"));
        assertNull(com.selvetra.bignum.KSHex.decode("0af"));
    }

    @Test
    public void base64RoundTripsAndRefusesOtherText() {
        assertEquals("AQID", new String(KSBase64.encode(new byte[] {1, 2, 3})));
        assertArrayEquals(new byte[] {1, 2, 3}, KSBase64.decode("AQID"));
        try {
            KSBase64.decode("not base64!");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pemRoundTripsThroughStringsAndFiles() throws Exception {
        byte[] b = data(100);
        String pem = KSPem.encode("CERTIFICATE", b);
        // PEM lines end with CRLF, and the bignum encoder must produce exactly the same text.
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\r\n"));
        assertEquals(pem, com.selvetra.bignum.KSPem.encode("CERTIFICATE", b));
        assertArrayEquals(b, KSPem.decode(pem));
        assertArrayEquals(b, com.selvetra.bignum.KSPem.decode(pem));

        String src = new File(tmp.getRoot(), "src.der").getPath();
        String dst = new File(tmp.getRoot(), "dst.der").getPath();
        KSUtil.saveFile(src, b);
        KSUtil.saveFile(dst, b);
        // encodePemFile returns the PEM text of src, and decodePemFile writes its bytes to dst.
        // dst already held b, and reading it back still gives b alone, so decodePemFile replaces
        // the file rather than appending as saveFile does.
        KSPem.decodePemFile(dst, com.selvetra.bignum.KSPem.encodePemFile(src, "CERTIFICATE"));
        assertArrayEquals(b, KSUtil.readFile(dst));
        com.selvetra.bignum.KSPem.decodePemFile(dst, pem);
        assertArrayEquals(b, KSUtil.readFile(dst));
    }

    @Test
    public void pemWithoutEndLineLosesItsLastLine() throws Exception {
        String pem = KSPem.encode("X", data(100));
        String noEnd = pem.substring(0, pem.indexOf("-----END"));
        // 100 bytes are 136 base64 characters. Keeping 96 bytes means the first 128 characters
        // survive, so lines hold 64 characters and the final 8-character line is lost when no end
        // line follows it.
        assertArrayEquals(Arrays.copyOf(data(100), 96), KSPem.decode(noEnd));
        assertArrayEquals(Arrays.copyOf(data(100), 96), com.selvetra.bignum.KSPem.decode(noEnd));
    }
}
