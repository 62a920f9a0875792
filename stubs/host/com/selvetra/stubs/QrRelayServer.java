/*
 * Stand-in for the QR relay server, which can't be had here: an HTTPS server on 127.0.0.1 with its
 * own TLS certificate for localhost (qrrelay-tls.p12). It takes the form that QRRelay posts and
 * answers a held auth_num with "APP0000<TAB>hex" of the pair sealed under the QR's SEED key, any
 * other value with an error code and message.
 */
package com.selvetra.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

public class QrRelayServer implements AutoCloseable {
    private final Map<String, String> sealed = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public QrRelayServer() throws Exception {
        char[] pw = "relay1234".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = QrRelayServer.class.getResourceAsStream("/qrrelay-tls.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** holds a certificate and key for an auth_num: [len2][cert][len2][key], SEED-CBC, zero IV, PKCS#7 */
    public void hold(String authNum, byte[] seedKey, byte[] cert, byte[] key) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] f : new byte[][] { cert, key }) {
            b.write(f.length >> 8);
            b.write(f.length);
            b.write(f);
        }
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        c.init(true, new ParametersWithIV(new KeyParameter(seedKey), new byte[16]));
        byte[] out = new byte[c.getOutputSize(b.size())];
        int n = c.processBytes(b.toByteArray(), 0, b.size(), out, 0);
        c.doFinal(out, n);
        sealed.put(authNum, Hex.toHexString(out));
    }

    private void answer(HttpExchange x) throws IOException {
        String auth = null;
        for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (kv.startsWith("auth_num=")) auth = URLDecoder.decode(kv.substring(9), UTF_8);
        }
        String hex = auth == null ? null : sealed.get(auth);
        byte[] body = (hex != null ? "APP0000\t" + hex : "APP9001\t인증번호가 올바르지 않습니다.").getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
