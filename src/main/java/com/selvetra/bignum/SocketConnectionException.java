/*
 * Checked exception that SocketConnection throws for connect, stream, framing and close failures.
 */
package com.selvetra.bignum;

public class SocketConnectionException extends Exception {
    public SocketConnectionException() {
    }

    public SocketConnectionException(String message) {
        super(message);
    }
}
