/*
 * Stand-in for the HSA certificate relay server that KSHsaNet (both packages) talks to, which
 * can't be had here. It holds one certificate and key file as the PC side uploaded them. After the
 * key exchange (KeyExchangeServer): token 0x65 brings the marker, the 12-byte phone number or IDV
 * and the phone's DH public value and gets a fresh authentication number; token 0x67 (transfer
 * ready) gets the relay's DH public value and the device id sealed under the DH key; token 0x69
 * gets the certificate and key sealed under the DH key with their MAC.
 */
package com.selvetra.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public class HsaRelay extends KeyExchangeServer {
    private final byte[] userCert;
    private final byte[] userKey;
    /** the last authentication number given and the device id (phone number or IDV) it was given to */
    public volatile String cnum, deviceId;
    /** sends a wrong MAC with the pair, as if it was changed on the way */
    public volatile boolean tamper;
    private byte[] dhKeys;

    public HsaRelay(byte[] certificate, PrivateKey key, byte[] userCert, byte[] userKey) throws IOException {
        super(certificate, key);
        this.userCert = userCert;
        this.userKey = userKey;
    }

    private static byte[] length2(byte[] b) {
        return new byte[] {(byte) (b.length >> 8), (byte) b.length};
    }

    /** SEED-CBC under the DH key (key, IV: the first 32 bytes of the SHA-1 chain), padded to blocks */
    private byte[] dhSeal(byte[] data) throws Exception {
        byte[] padding = new byte[16 - data.length % 16];
        Arrays.fill(padding, (byte) padding.length);
        return seed(true, Arrays.copyOfRange(dhKeys, 0, 16), Arrays.copyOfRange(dhKeys, 16, 32), concat(data, padding));
    }

    @Override
    protected void serve() throws Exception {
        handshake();
        byte[] request = session.open(read(0x65));
        byte[] id = Arrays.copyOfRange(request, 1, 13);
        BigInteger phonePub = new BigInteger(1, Arrays.copyOfRange(request, 14, 14 + (request[13] & 0xFF)));
        deviceId = new String(id).trim();
        cnum = String.format("%08d", RANDOM.nextInt(100000000));
        write(0x65, session.seal(concat(new byte[] {(byte) cnum.length()}, cnum.getBytes())));

        session.open(read(0x67));
        BigInteger p = NativeDh.GROUP.getP();
        BigInteger x = BigIntegers.createRandomInRange(BigInteger.TWO, p.subtract(BigInteger.TWO), RANDOM);
        byte[] first = sha1(BigIntegers.asUnsignedByteArray(128, phonePub.modPow(x, p)));
        byte[] second = sha1(first);
        dhKeys = concat(first, second, sha1(second));
        byte[] sealedId = dhSeal(id);
        // device id, DH public value, empty signature, certificate-verify and pad fields, sealed device id
        write(0x67, session.seal(concat(id, new byte[] {(byte) 128}, BigIntegers.asUnsignedByteArray(128, NativeDh.GROUP.getG().modPow(x, p)),
                new byte[] {0, 0, 0, 0, 0, (byte) sealedId.length}, sealedId)));

        session.open(read(0x69));
        byte[] pair = concat(length2(userCert), userCert, length2(userKey), userKey);
        byte[] mac = hmac(Arrays.copyOfRange(dhKeys, 32, 52), pair);
        if (tamper) {
            mac[0] ^= 1;
        }
        // two leading bytes that the phone skips, then the sealed pair and its MAC
        write(0x69, session.seal(concat(new byte[2], dhSeal(concat(pair, new byte[] {(byte) mac.length}, mac)))));
    }
}
