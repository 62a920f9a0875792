/*
 * Stand-in for the server side of the library's key exchange and secure channel (the peer of
 * KSClient), which can't be had here; CrlServer and HsaRelay build on it. It listens on 127.0.0.1
 * at a free port and serves one connection at a time; tokens are a type byte, a 2-byte big-endian
 * length and the payload. Session answers keyInit records (its certificate first when the client
 * lacks it, then the server hello) and opens and seals the records that follow.
 */
package com.selvetra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public abstract class KeyExchangeServer implements Closeable {
    static final SecureRandom RANDOM = new SecureRandom();
    private final ServerSocket listener;
    private final byte[] certificate;
    private final PrivateKey key;
    private DataInputStream in;
    private DataOutputStream out;
    protected Session session;
    /** type byte of the last token read */
    protected int type;

    protected KeyExchangeServer(byte[] certificate, PrivateKey key) throws IOException {
        this.certificate = certificate;
        this.key = key;
        listener = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try (Socket s = listener.accept()) {
                in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                session = new Session(certificate, key);
                serve();
            } catch (Exception e) {
                // the connection ends here; the client sees it closed
            }
        }
    }

    /** one connection's exchange */
    protected abstract void serve() throws Exception;

    protected byte[] read(int expectedType) throws IOException {
        type = in.readByte();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        if (type != (byte) expectedType) {
            throw new IOException("unexpected token type " + type);
        }
        return payload;
    }

    protected void write(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /** answers keyInit tokens (type 1) until the secure channel stands */
    protected void handshake() throws Exception {
        while (!session.ready()) {
            write(1, session.answer(read(1)));
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    static byte[] sha1(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** SEED-CBC over whole blocks */
    static byte[] seed(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        BufferedBlockCipher c = new BufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] result = new byte[data.length];
        c.doFinal(result, c.processBytes(data, 0, data.length, result, 0));
        return result;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** the server side of one KSClient's handshake and records */
    public static class Session {
        private final byte[] certificate;
        private final PrivateKey key;
        private byte[] sid;
        private byte padType = 4;
        private boolean long4;
        private int sequence;
        private byte[] keys;

        public Session(byte[] certificate, PrivateKey key) {
            this.certificate = certificate;
            this.key = key;
        }

        public boolean ready() {
            return keys != null;
        }

        private byte[] record(int contentType, byte[] body) {
            return concat(new byte[] {(byte) contentType, 2, padType, (byte) (body.length >> 8), (byte) body.length}, body);
        }

        /**
         * Answers a keyInit record (body: version, pad type, 20-byte random, profile, hash of the
         * server certificate, premaster secret under its RSA key): its certificate when the hash
         * is not that of its own, else the server hello.
         */
        public byte[] answer(byte[] keyInit) throws Exception {
            padType = keyInit[2];
            byte[] body = Arrays.copyOfRange(keyInit, 5, keyInit.length);
            byte[] clientRandom = Arrays.copyOfRange(body, 3, 23);
            if (!Arrays.equals(Arrays.copyOfRange(body, 27, 47), sha1(certificate))) {
                // new profile: an empty field, type 1, the certificate with a 2-byte length
                return record(10, concat(new byte[] {0, 1, (byte) (certificate.length >> 8), (byte) certificate.length}, certificate));
            }
            // the encrypted premaster secret fills the rest of the body
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] premaster = rsa.doFinal(body, 48, body.length - 48);
            sid = random(16);
            // version, pad type, server random, session id, chosen profile, the client's random
            byte[] hello = concat(new byte[] {2, padType, 20}, random(20), new byte[] {(byte) sid.length}, sid,
                    new byte[] {1, 33, 0}, clientRandom);
            byte[] verify = concat(Arrays.copyOfRange(hello, 2, 24 + sid.length), clientRandom);
            byte[] master = hmac(premaster, verify);
            // P_SHA1: client send MAC, server send MAC, client IV, server IV, client key, server key
            ByteArrayOutputStream material = new ByteArrayOutputStream();
            for (byte[] a = hmac(master, verify); material.size() < 104; a = hmac(master, a)) {
                material.write(hmac(master, concat(a, verify)));
            }
            keys = material.toByteArray();
            return record(2, concat(hello, hmac(part(20, 20), sha1(concat(body, hello)))));
        }

        private byte[] part(int from, int length) {
            return Arrays.copyOfRange(keys, from, from + length);
        }

        private static byte[] number(long value, int n) {
            byte[] b = new byte[n];
            for (int i = n - 1; i >= 0; i--, value >>= 8) {
                b[i] = (byte) value;
            }
            return b;
        }

        private static int number(byte[] b, int off, int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 8) | (b[off + i] & 0xFF);
            }
            return v;
        }

        /** the plain data of a client record, in the length form the record has */
        public byte[] open(byte[] rec) throws Exception {
            long4 = number(rec, 3, 2) + 5 != rec.length;
            int n = long4 ? 4 : 2;
            byte[] inner = Arrays.copyOfRange(rec, 3 + n, rec.length - 20);
            if (rec[0] != 3 || !MessageDigest.isEqual(hmac(part(0, 20), inner), Arrays.copyOfRange(rec, rec.length - 20, rec.length))
                    || !Arrays.equals(Arrays.copyOfRange(inner, 0, 1 + sid.length), concat(new byte[] {(byte) sid.length}, sid))) {
                throw new GeneralSecurityException("bad record");
            }
            byte[] plain = seed(false, part(72, 16), part(40, 16), Arrays.copyOfRange(inner, 1 + sid.length + n, inner.length));
            return Arrays.copyOfRange(plain, 4 + n, 4 + n + number(plain, 4, n));
        }

        /** a record for the client, in the length form and padding of its last records */
        public byte[] seal(byte[] data) throws Exception {
            int n = long4 ? 4 : 2;
            boolean extended = padType == 1;
            int pad = extended ? (16 - (data.length + 4 + n + 1) % 16) % 16 : 16 - (data.length + 4 + n) % 16;
            byte[] padding = new byte[pad + (extended ? 1 : 0)];
            Arrays.fill(padding, (byte) pad);
            byte[] enc = seed(true, part(88, 16), part(56, 16), concat(number(++sequence, 4), number(data.length, n), data, padding));
            byte[] inner = concat(new byte[] {(byte) sid.length}, sid, number(enc.length, n), enc);
            return concat(new byte[] {3, 2, padType}, number(inner.length + 20, n), inner, hmac(part(20, 20), inner));
        }
    }
}
