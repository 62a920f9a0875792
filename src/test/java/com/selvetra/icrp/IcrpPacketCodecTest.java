/*
 * Tests IcrpPacketCodec through the subclass Client, because its packet methods are protected.
 * deriveSessionKeys(random, mode) returns a Hashtable with INDEX, SEED_SKEY and SEED_IV entries,
 * and getIndex gives the 40-byte index that every builder places at bytes 4 to 43; the body starts
 * at offset 44. Each packet kind is built and then read back with its matching readers. Further
 * tests check how modes and the static useAltCore flag choose the key core, that generated keys
 * match the keys derived from the same random, and that failures raise KSICRProtocolException with
 * their codes as messages.
 */
package com.selvetra.icrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ICRP packets and session keys through a caller's subclass of IcrpPacketCodec */
@RunWith(RobolectricTestRunner.class)
public class IcrpPacketCodecTest {
    /**
     * Twelve digits: generated randoms also carry 12 digits, and the 5-digit value in
     * errorsCarryTheirCodes is rejected with NL107.
     */
    private static final String RANDOM = "123456789012";

    /** a caller's codec: the packet methods are protected, so callers derive from it */
    static class Client extends IcrpPacketCodec {
    }

    /**
     * JUnit builds a new test instance for each test method, so c is never shared between tests;
     * only the static useAltCore is.
     */
    private final Client c = new Client();

    private static byte[] body(byte[] packet) {
        // Offset 44 is the 2-byte header code, the 2 bytes that readBodyLength checks, and the
        // 40-byte index.
        return Arrays.copyOfRange(packet, 44, packet.length);
    }

    @Test
    public void eachPacketIsReadBackByItsReaders() throws Exception {
        Hashtable keys = c.deriveSessionKeys(RANDOM, 0);
        byte[] index = c.getIndex(keys);
        // The header index comes from the mode-0 keys, and the body holds "1.0.2" as its first
        // field.
        byte[] p = c.buildPacket("IH", index, "1.0.2".getBytes());
        assertEquals("IH", c.readHeaderCode(p));
        assertEquals(p.length - 44, c.readBodyLength(p));
        assertArrayEquals(index, Arrays.copyOfRange(p, 4, 44));
        assertEquals("1.0.2", c.readFirstFieldString(body(p)));

        // The 300-byte second field round-trips, so a field length is not limited to what one byte
        // can count.
        byte[] two = c.buildTwoPartPacket("code".getBytes(), new byte[300]);
        assertEquals("code", new String(c.readFirstWordField(two)));
        assertArrayEquals(new byte[300], c.readSecondWordField(two));

        byte[] four = c.buildFourPartPacket("code".getBytes(), "01012345678".getBytes(), index, new byte[] {1, 2, 3});
        assertEquals("code", new String(c.readFirstWordField(four)));
        assertEquals("01012345678", new String(c.readSecondWordField(four)));
        assertArrayEquals(index, c.readThirdWordField(four));
        assertArrayEquals(new byte[] {1, 2, 3}, c.readFourthWordField(four));

        // type 0 and the connect length read as the 2-byte length of the second field
        // a first field over 127 bytes: its one-byte length is unsigned
        String data = "d".repeat(130);
        // buildIndexedPacket derives its own keys from RANDOM. Its header index and its encrypted
        // third field must match the mode-0 keys from the start of this test, which shows the
        // builder uses mode 0.
        byte[] ip = c.buildIndexedPacket("IR", RANDOM, data.getBytes(), 0, "conn".getBytes(), "secret key".getBytes());
        assertEquals("IR", c.readHeaderCode(ip));
        assertEquals(ip.length - 44, c.readBodyLength(ip));
        assertArrayEquals(index, Arrays.copyOfRange(ip, 4, 44));
        assertEquals(data, c.readFirstFieldString(body(ip)));
        assertEquals("conn", c.readSecondFieldString(body(ip)));
        assertEquals("secret key", new String(c.decryptThirdField(body(ip), (byte[]) keys.get("SEED_IV"), (byte[]) keys.get("SEED_SKEY"))));
    }

    @Test
    public void encryptedPacketOpensWithTheDerivedKeys() throws Exception {
        // 25 bytes pad up to two 16-byte SEED blocks, hence the 32-byte field checked below.
        byte[] data = "sixteen byte msg and more".getBytes();
        byte[] p = c.buildEncryptedPacket("IE", RANDOM, data);
        // A separate Client derives the same keys, so the keys depend only on the random and the
        // mode, not on codec state.
        Hashtable keys = new Client().deriveSessionKeys(RANDOM, 0);
        assertEquals("IE", c.readHeaderCode(p));
        assertArrayEquals(c.getIndex(keys), Arrays.copyOfRange(p, 4, 44));
        byte[] enc = c.readFirstWordField(body(p));
        assertEquals(32, enc.length);
        assertArrayEquals(data, c.seedDecryptUnpadded(enc, (byte[]) keys.get("SEED_IV"), (byte[]) keys.get("SEED_SKEY")));
    }

    @Test
    public void modesAndAltCoreChooseTheCore() throws Exception {
        Hashtable[] m = new Hashtable[4];
        for (int i = 0; i < 4; i++)
            m[i] = c.deriveSessionKeys(RANDOM, i);
        for (String k : new String[] {"INDEX", "SEED_SKEY", "SEED_IV"}) {
            assertArrayEquals((byte[]) m[0].get(k), (byte[]) m[1].get(k));
            assertArrayEquals((byte[]) m[2].get(k), (byte[]) m[3].get(k));
            assertFalse(Arrays.equals((byte[]) m[0].get(k), (byte[]) m[2].get(k)));
        }
        assertEquals(40, c.getIndex(m[0]).length);
        assertEquals(16, ((byte[]) m[0].get("SEED_SKEY")).length);

        // a generated random gives the keys that the other side derives from it
        try {
            for (int mode : new int[] {0, 2}) {
                // generateSessionKeys has no mode argument and reads the static useAltCore
                // instead, so mode 2 derivation must match generation with the flag set.
                IcrpPacketCodec.useAltCore = mode == 2;
                Hashtable g = c.generateSessionKeys();
                String urv = (String) g.get("USERRANDOMVALUE");
                // Only the digits are counted, so the random may also hold other characters;
                // exactly 12 digits must be present.
                assertEquals(12, urv.replaceAll("[^0-9]", "").length());
                Hashtable d = c.deriveSessionKeys(urv, mode);
                assertArrayEquals(c.getIndex(d), c.getIndex(g));
                // The generated table names the key SEED_SECRETKEY, while the derived table names
                // it SEED_SKEY.
                assertArrayEquals((byte[]) d.get("SEED_SKEY"), (byte[]) g.get("SEED_SECRETKEY"));
                assertArrayEquals((byte[]) d.get("SEED_IV"), (byte[]) g.get("SEED_IV"));
            }
        } finally {
            // The flag is static and is reset even when an assertion fails, so later tests see the
            // default core.
            IcrpPacketCodec.useAltCore = false;
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Fails if call returns normally. Any exception other than KSICRProtocolException propagates
     * and fails the test as well.
     */
    private static void assertCode(String code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (KSICRProtocolException e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        byte[] k = new byte[16];
        // The random has 5 digits instead of 12.
        assertCode("NL107", () -> c.deriveSessionKeys("12345", 0));
        assertCode("NL100", () -> c.buildEncryptedPacket("IE", RANDOM, null));
        // A null second argument, the IV, gives NL103; a null third argument, the key, gives
        // NL104.
        assertCode("NL103", () -> c.seedEncryptPadded(k, null, k));
        assertCode("NL104", () -> c.seedEncryptPadded(k, k, null));
        assertCode("NL108", () -> c.buildPacket("IH", null, k));
        byte[] p = c.buildPacket("IH", c.getIndex(c.deriveSessionKeys(RANDOM, 0)), k);
        // Overwriting bytes 2 and 3 leaves a length field that readBodyLength rejects with PT203.
        p[2] = 0x20;
        p[3] = 0x01;
        assertCode("PT203", () -> c.readBodyLength(p));

        // a packet opened with the other core's keys: its padding is wrong
        Hashtable other = c.deriveSessionKeys(RANDOM, 2);
        byte[] ip = c.buildIndexedPacket("IR", RANDOM, k, 0, k, "secret key".getBytes());
        assertCode("PT203", () -> c.decryptThirdField(body(ip), (byte[]) other.get("SEED_IV"), (byte[]) other.get("SEED_SKEY")));
    }
}
