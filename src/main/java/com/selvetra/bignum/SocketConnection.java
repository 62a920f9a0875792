/*
 * Wraps a blocking TCP socket with data streams and a simple framing. A token is one type byte, a
 * 16-bit big-endian length and a payload, and raw byte reads and writes are offered as well. Both
 * constructors resolve the host, connect and open the output and input streams, turning each
 * failure into SocketConnectionException. Only the four-argument constructor also sets a read
 * timeout. readToken records the received type in mTokenType; close releases the input stream, the
 * output stream and the socket, in that order.
 */
package com.selvetra.bignum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketConnection {
    protected Socket mSocket = null;
    protected DataOutputStream mOutBound = null;
    protected DataInputStream mInBound = null;
    /**
     * Type byte of the last token read by readToken; writeToken leaves it unchanged.
     */
    protected byte mTokenType;
    private boolean mConnected = false;

    /**
     * No read timeout is set here, so reads can block with no limit.
     */
    public SocketConnection(String url, int port) throws SocketConnectionException {
        try {
            InetAddress serverAddr = InetAddress.getByName(url);
            this.mSocket = new Socket(serverAddr, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new SocketConnectionException("Socket Create Error");
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("UnknownHost Error");
        }
        try {
            this.mOutBound = new DataOutputStream(this.mSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("onBound Create Error");
        }
        try {
            this.mInBound = new DataInputStream(this.mSocket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("inBound Create Error");
        }
    }

    public SocketConnection(String url, int port, String secondaryHost, int secondaryPort) throws SocketConnectionException {
        try {
            InetAddress serverAddr = InetAddress.getByName(url);
            this.mSocket = new Socket(serverAddr, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new SocketConnectionException("Create Socket Error");
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("UnknownHost Error");
        }
        try {
            this.mOutBound = new DataOutputStream(this.mSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("Create onBound Error");
        }
        try {
            this.mInBound = new DataInputStream(this.mSocket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SocketConnectionException("Create inBound Error");
        }
        this.mConnected = true;
        if (!this.mConnected) {
            try {
                InetAddress serverAddr = InetAddress.getByName(url);
                this.mSocket = new Socket(serverAddr, port);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                throw new SocketConnectionException("Create Socket Error");
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("UnknownHost Error");
            }
            try {
                this.mOutBound = new DataOutputStream(this.mSocket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("Create onBound Error");
            }
            try {
                this.mInBound = new DataInputStream(this.mSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("Create inBound Error");
            }
        }
        try {
            // A read waiting longer than 300000 ms throws SocketTimeoutException, an IOException,
            // which readToken turns into SocketConnectionException.
            this.mSocket.setSoTimeout(300000);
        } catch (SocketException e) {
            e.printStackTrace();
            throw new SocketConnectionException("Set Timeout error");
        }
    }

    /**
     * Each resource is nulled after a successful close, so a second call skips it. A failure
     * throws at once and leaves the resources after it unclosed.
     */
    public void close() throws SocketConnectionException {
        if (this.mInBound != null) {
            try {
                this.mInBound.close();
                this.mInBound = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("inBound Close Error" + e.getMessage());
            }
        }

        if (this.mOutBound != null) {
            try {
                this.mOutBound.close();
                this.mOutBound = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("outBound Close Error" + e.getMessage());
            }
        }

        if (this.mSocket != null) {
            try {
                this.mSocket.close();
                this.mSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new SocketConnectionException("socket Close Error" + e.getMessage());
            }
        }

    }

    // A token is one type byte, a two-byte big-endian length and the payload.
    public byte[] readToken() throws SocketConnectionException {
        byte[] header = new byte[3];
        try {
            this.mInBound.readFully(header);
            this.mTokenType = header[0];

            // The length is read as unsigned: bytes 01 00 give 256 and FF FF give 65535.
            int length = (header[1] & 255) * 256 + (header[2] & 255);
            if (length >= 0 && length <= 65536) {

                // An empty payload returns null rather than a zero-length array, so callers must
                // check for null; the type byte is still recorded.
                if (length == 0) {
                    return null;
                }

                byte[] payload = new byte[length];
                // A stream that ends early throws EOFException, which the catch below reports as
                // SocketConnectionException without the cause.
                this.mInBound.readFully(payload);

                return payload;
            }

            throw new SocketConnectionException("Invalid data length : " + length);
        } catch (IOException e) {
            throw new SocketConnectionException("readToken error ");
        }
    }

    /**
     * Only the low 16 bits of data.length are written, so a payload must be under 65536 bytes to
     * read back correctly. Header and payload go out in one write.
     */
    public void writeToken(byte[] data, byte type) throws SocketConnectionException {
        try {
            byte[] token = new byte[data.length + 3];
            token[0] = type;
            token[1] = (byte) (data.length >> 8 & 255);
            token[2] = (byte) (data.length & 255);
            System.arraycopy(data, 0, token, 3, data.length);
            this.mOutBound.write(token);
        } catch (IOException e) {
            throw new SocketConnectionException("writeToken error ");
        }
    }

    /**
     * Uses this class's readFully, so a short stream raises EOFException that states how many
     * bytes are missing.
     */
    public void readBytes(byte[] buffer) throws IOException {
        readFully(buffer);
    }

    public void writeBytes(byte[] buffer) throws IOException {
        this.mOutBound.write(buffer);
    }

    /**
     * Loops because read may return fewer bytes than asked; for example, a 10-byte buffer filled
     * as 6 bytes then 4 ends with remaining at 0.
     */
    public void readFully(byte[] buffer) throws IOException {
        int remaining = buffer.length;

        int read;
        for (int offset = 0; remaining > 0; offset += read) {
            read = this.mInBound.read(buffer, offset, remaining);
            if (read == -1) {
                throw new EOFException("readFully error : " + remaining + " bytes missing");
            }

            remaining -= read;
        }
    }
}
