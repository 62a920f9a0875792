/*
 * Stand-in for the CRL check server that KSCertificateManager.crlVerify asks, which can't be had
 * here. After the key exchange (KeyExchangeServer) it opens the request token (type -16: the
 * certificate with a 2-byte length) and answers a sealed status token when the certificate is on
 * its good list (status 0) or is the one set as revoked (status 1), an empty token otherwise.
 */
package com.selvetra.stubs;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;

public class CrlServer extends KeyExchangeServer {
    private final List<byte[]> good;
    /** a certificate answered with the sealed status 1 (revoked) */
    public volatile byte[] revoked;

    public CrlServer(byte[] certificate, PrivateKey key, byte[]... good) throws IOException {
        super(certificate, key);
        this.good = Arrays.asList(good);
    }

    @Override
    protected void serve() throws Exception {
        handshake();
        byte[] request = session.open(read(-16));
        byte[] cert = Arrays.copyOfRange(request, 2, 2 + ((request[0] & 0xFF) << 8 | request[1] & 0xFF));
        boolean valid = good.stream().anyMatch(g -> Arrays.equals(g, cert));
        // the client opens the token and reads its status: 0 valid, anything else not
        boolean known = valid || Arrays.equals(revoked, cert);
        write(-16, known ? session.seal(new byte[] {(byte) (valid ? 0 : 1)}) : new byte[0]);
    }
}
