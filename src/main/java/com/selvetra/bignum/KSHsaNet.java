package com.selvetra.bignum;

import android.content.Context;

import java.io.IOException;

/**
 * 네트워크 상에서 인증서를 획득하는 클래스
 *
 */
public class KSHsaNet extends KeyExchangeClient {

    private SocketConnection    connection = null;

    private boolean                authenticated;

    private boolean                connected = false;

    private int                    result;

    private String                cnum;

    private String                savedCertPath;

    private String                host;

    private int                    port, timeout;

    private String                account;

    private boolean                certificateMode;

    private Context                context;

    private String mode = "normal"; // [normal], [sofo]

    /**
     *
     * IDV 값
     *
     */
    private String idv = "";

    /**
     *
     * @param certificateMode
     * 인증서 발급에 대한 모드 (사용자 정의)
     *
     */
    public void setCertificateMode(boolean certificateMode) {
        this.certificateMode = certificateMode;
    }

    /**
     *
     * @param host
     * 인증서 서버 IP
     * @param port
     * 인증서 서버 PORT
     * @param account
     * 서비스 어카운트 ID
     * @param timeout
     * 연결 시도 최대 시간 [초단위 입력]
     * @param context
     * android 컨텍스트
     * @throws KSException
     *
     */
    public KSHsaNet(String host, int port, String account, int timeout, Context context) throws KSException {

        super(context);
        this.context = context;
        this.host = host;
        this.port = port;
        this.account = account;
        this.timeout = timeout;
        this.mode = "normal";
    }

    /**
     *
     * @param host
     * 인증서 서버 IP
     * @param port
     * 인증서 서버 PORT
     * @param account
     * 서비스 어카운트 ID
     * @param timeout
     * 연결 시도 최대 시간 [초단위 입력]
     * @param idv
     * IDV 값
     *
     */
    public KSHsaNet(String idv, String host, int port, String account, int timeout, Context context) {

        super(idv);
        this.idv = idv;
        this.context = context;
        this.host = host;
        this.port = port;
        this.account = account;
        this.timeout = timeout;
        this.mode = "normal";
    }

    /**
     *
     * @param host
     * 인증서 서버 IP
     * @param port
     * 인증서 서버 PORT
     * @param account
     * 서비스 어카운트 ID
     * @param timeout
     * 연결 시도 최대 시간 [초단위 입력]
     * @param idv
     * IDV 값
     *
     */
    public KSHsaNet( String host, int port, String account, int timeout, String idv ) {
        super(idv);
        this.idv        = idv;
        this.host        = host;
        this.port        = port;
        this.account    = account;
        this.timeout    = timeout;
        this.mode        = "sofo";
    }

    /**
     *
     * @param connected
     * 연결에 대한 모드
     *
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     *
     * @return 서버로부터 받은 데이터
     * @throws KSException
     *
     */
    private byte[] readPacket() throws KSException {
        // The frame is 1 byte of message code, then a 2-byte big-endian length, then the payload.
        // The code byte is read but thrown away.
        byte[] header = new byte[3];

        // ==========================================================
        // 헤더를 읽음
        // ----------------------------------------------------------
        try {
            connection.readFully(header);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new KSException("-207["+e.getMessage()+"]");
        }

        // 데이터 길이를 구함(두번째 byte부터 세번째 byte까지 2byte에 담겨 있음)
        int length = 0;

        // For example, the bytes 0x01 0x00 give a length of 256. The result is always in 0..65535,
        // so the negative check can never trigger. The upper limit is 8192.
        length = (header[1] & 0xff) * 256 + (header[2] & 0xff);

        if (length < 0 || length > 8192)
                throw new KSException("Invalid data length : " + length);

        // ==========================================================
        // 헤더에 표시된 길이만큼 데이터를 읽음
        // ----------------------------------------------------------
        byte[] data = new byte[length];

        try {
            connection.readFully(data);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new KSException("-207["+e.getMessage()+"]");
        }

        return data;
    }

    /**
     *
     * @param data 데이터
     * @param msgCode 메시지 코드
     *
     */
    private void sendPacket(byte[] data, int msgCode) throws KSException {

        // ==========================================================
        // data에 헤더를 붙임
        // ----------------------------------------------------------
        byte[] packet = new byte[data.length + 3];

        // Uses the same framing that readPacket reads. Data longer than 65535 bytes would have
        // its length cut to the low 16 bits.
        packet[0] = (byte) msgCode;

        int length = data.length;

        packet[1] = (byte) ((length >>> 8) & 0xff); // 최상위 byte
        packet[2] = (byte) ((length) & 0xff); // 하위 byte

        System.arraycopy(data, 0, packet, 3, data.length);

        // ==========================================================
        // packet을 전송함
        // ----------------------------------------------------------
        try {
            connection.writeBytes(packet);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new KSException("-208["+e.getMessage()+"]");
        }
    }

    /**
     * 인증 번호에 대한 결과 값.
     *
     * @return int
     * @throws KSException
     */
    public int requestResult() throws KSException {

        //        연결 요청을 보낸다.
        try {
            // The key-init request goes out as message 0x01, and the reply is read straight after,
            // so the two must stay paired.
            sendPacket(beginKeyInit(), 0x01);
        }
        catch (KSException e) {
            e.printStackTrace();
            throw new KSException(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new KSException(e.getMessage());
        }

        try {
            return finishKeyInit(readPacket());
        } catch (KSException e) {
            e.printStackTrace();
            throw new KSException(e.getMessage());
        }

    }

    /**
     *
     * 서버와 소켓 연결
     *
     * @throws KSException 실행 예외
     * @throws SocketConnectionException 소켓 예외
     *
     */
    public void ensureConnected() throws KSException, SocketConnectionException {
        // The socket is opened only once. A later call reuses it until close sets connection to
        // null.
        if(connection == null) {
            try {
                connection = new SocketConnection(host, port, account, timeout);
            }
            catch (SocketConnectionException e) {
                e.printStackTrace();
                throw new SocketConnectionException("[-210]["+e.getMessage()+"]");
            }
            setConnected(true);
        }

        if(authenticated == false) {
            try {
                result = requestResult();
            } catch (KSException e) {
                e.printStackTrace();
                throw new KSException("[-210]" + e.getMessage());
            }
            // A result of -100 triggers exactly one retry. Any other result that is not positive
            // ends the attempt with "[-210]" and the code.
            if(result == -100) {
                try {
                    result = requestResult();
                } catch (KSException e) {
                    e.printStackTrace();
                    throw new KSException("[-210]" + e.getMessage());
                }
            }
            // Only a positive result marks the session as authenticated. After that, later calls
            // skip the key exchange.
            if(result > 0) {
                authenticated = true;
            }
            else {
                throw new KSException("[-210]" + result);
            }
        }
    }

    /**
     *
     * 서버에 수신자의 IDV 입력
     *
     * @return 결과( 에러 코드 값 )
     *
     */

    public int putIdv() {
        // cnum is cleared first, so a failed attempt never leaves an old value behind.
        cnum = null;
        // A null or empty idv returns -211 without contacting the server.
        if(idv != null && !idv.equals("")) {
            try {
                ensureConnected();
            }
            catch (KSException e1) {
                // Error codes returned here: -210 for a key-exchange failure, -209 for a socket
                // failure, -208 for a send failure and -207 for a receive failure. The connection
                // stays open on every failure.
                return -210;
            }
            catch (SocketConnectionException e1) {
                return -209;
            }

            try {
                // The handshake must go in this order: 0x65 request, then read the cnum reply,
                // then send 0x67. The reply is read with readPacket.
                sendPacket(createHandshakeRequest(), 0x65);
            } catch (KSException e) {
                return -208;
            }

            try {
                byte[] v = readPacket();
                // Decodes the unwrapped payload with the platform default charset.
                cnum = new String(unwrapPayload(v));
            } catch (KSException e) {
                return -207;
            }

            authenticated = true;

            try {
                sendPacket(buildEncryptedHeader(), 0x67);
            } catch (KSException e) {
                return -208;
            }
        }
        else {
            return -211;
        }
        return 0;
    }

    /**
     *
     * 서버에 수신자의 휴대폰 번호 입력
     *
     * @return 결과( 에러 코드 값 )
     *
     */

    public int putPhoneNumber() {
        // Runs the same steps as putIdv but has no idv check.
        cnum = null;
        try {
            ensureConnected();
        }
        catch (KSException e1) {
            return -210;
        }
        catch (SocketConnectionException e1) {
            return -209;
        }

        try {
            sendPacket(createHandshakeRequest(), 0x65);
        } catch (KSException e) {
            return -208;
        }

        try {
            byte[] v = readPacket();
            cnum = new String(unwrapPayload(v));
        } catch (KSException e) {
            return -207;
        }

        authenticated = true;

        try {
            sendPacket(buildEncryptedHeader(), 0x67);
        } catch (KSException e) {
            return -208;
        }

        return 0;
    }

    /**
     *
     * 수신자에게 보내는 방법.
     *
     * @return cnum or null
     *
     */

    public String getCnum() throws KSException {
        // In "sofo" mode nothing is sent, and the current cnum is returned unchanged, which may be
        // null.
        if(mode.equals("normal")) {
            try {
                ensureConnected();
            } catch (KSException e) {
                e.printStackTrace();
                // Each failure closes the connection before throwing, but only when it is marked
                // as connected.
                if (connected) {
                    connected = false;
                    close();
                }
                throw new KSException("\uc778\uc99d\ubc88\ud638 \uc694\uccad\uc744 \uc704\ud55c \uc11c\ubc84\uc640\uc758 \ubcf4\uc548\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
            } catch (SocketConnectionException e) {
                e.printStackTrace();
                if (connected) {
                    connected = false;
                    close();
                }
                throw new KSException("\uc778\uc99d\ubc88\ud638 \uc694\uccad\uc744 \uc704\ud55c \uc11c\ubc84\uc640\uc758 \ud1b5\uc2e0\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4." + e.getMessage());
            }

            try {
                sendPacket(createHandshakeRequest(), 0x65);
            } catch (KSException e) {
                e.printStackTrace();
                if (connected) {
                    connected = false;
                    close();
                }
                throw new KSException("\uc778\uc99d\ubc88\ud638 \uc694\uccad\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
            }

            try {
                byte[] v = readPacket();
                cnum = new String(unwrapPayload(v));
            } catch (KSException e) {
                e.printStackTrace();
                if (connected) {
                    connected = false;
                    close();
                }
                throw new KSException("\uc778\uc99d\ubc88\ud638\ub97c \ubc1b\uc544\uc624\ub294\ub370 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
            }

            authenticated = true;

            try {
                sendPacket(buildEncryptedHeader(), 0x67);
            } catch (KSException e) {
                e.printStackTrace();
                if (connected) {
                    connected = false;
                    close();
                }
                throw new KSException("\uc778\uc99d\uc11c \uc804\uc1a1\uc900\ube44\uc5d0 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
            }
        }
        else if(mode.equals("sofo")) {

        }

        return cnum;
    }

    /**
     *
     * 인증서 발급.
     *
     * @return 결과 값
     *
     */
    public int getCertificate() throws KSException {

        // This preset value is overwritten on success. Every failure path throws, so the preset is
        // never returned.
        result = -209;

        try {
            ensureConnected();
        }
        catch (KSException e1) {
            e1.printStackTrace();
            throw new KSException("\uc778\uc99d\uc11c \uc804\uc1a1\uc744 \uc704\ud55c \uc11c\ubc84\uc640\uc758 \ubcf4\uc548\uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e1.getMessage() );
        }
        catch (SocketConnectionException e2) {
            e2.printStackTrace();
            throw new KSException("\uc778\uc99d\uc11c \uc804\uc1a1\uc744 \uc704\ud55c \uc11c\ubc84\uc640\uc758 \ud1b5\uc2e0\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4.[" + e2.getMessage() + "]" );
        }

        // The mode must be set before processKeyResponse reads the server's message.
        setCertificateMode(true);

        try {
            // Every failure in this step loses its cause and throws the same fixed message.
            processKeyResponse(readPacket());
        } catch (KSException e) {
            e.printStackTrace();
            throw new KSException("\uc778\uc99d\uc11c \uc804\uc1a1\uc744 \ucde8\uc18c\ud558\uc168\uc2b5\ub2c8\ub2e4." );
        }

        try {
            sendPacket(buildEncryptedHandshake(), 0x69);
        } catch (KSException e) {
            e.printStackTrace();
            throw new KSException( "\uc778\uc99d\uc11c \uc804\uc1a1\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage() );
        }

        try {
            result = processCertReply(readPacket());
        } catch (KSException e) {
            e.printStackTrace();
            throw new KSException("\uc778\uc99d\uc11c \uc804\uc1a1\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
        }

        try {
            // The certificate is saved only after processCertReply has filled certificate and key.
            // A false return is also turned into an exception.
            boolean ret = saveCertificate();
            // On every failure, including a failed save, the connection is left open.
            if(ret == false) {
                throw new KSException("\uc778\uc99d\uc11c \uc800\uc7a5\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new KSException("\uc778\uc99d\uc11c \uc800\uc7a5\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getMessage());
        }

        return result;
    }

    /**
     *
     * 인증서 발급
     *
     * @return 결과( 에러 코드 값 )
     */

    public int getCertificateSofo() {

        try {
            ensureConnected();
        }
        catch (KSException e1) {
            return -210;
        }
        catch (SocketConnectionException e3) {
            return -209;
        }

        setCertificateMode(true);

        try {
            processKeyResponse(readPacket());
        } catch (KSException e) {
            return -207;
        }

        try {
            sendPacket(buildEncryptedHandshake(), 0x69);
        } catch (KSException e) {
            return -208;
        }

        try {
            result = processCertReply(readPacket());
        } catch (KSException e) {
            return -207;
        } finally {
            if(connected) {
                connected = false;
                close();
            }
        }

        return result;
    }

    /**
     *
     * 인증서가 어디에 저장되어있는지 알려주는 주소
     *
     * @return 주소값(route)
     *
     */

    public String getSavedCertAbsolutePath() {
        // Nothing in this class assigns savedCertPath, so this returns null unless it is set
        // elsewhere.
        return savedCertPath;
    }

    /**
     *
     * 인증서를 리턴
     * @return byte[]
     */

    public byte[] getHsaCert() {
        return certificate;
    }

    /**
     *
     * 개인키를 리턴
     * @return byte[]
     *
     */

    public byte[] getHsaKey() {
        return key;
    }

    /**
     *
     * 인증서 저장 ( android 환경 )
     * @return boolean 성공/실패
     * @throws IOException IO예외
     *
     */
    public boolean saveCertificate() throws IOException {

        return KSCertificateManager.saveCertAndKey(certificate, key, context);

    }

    /**
     *
     * 통신 종료(접속 해지).
     *
     */

    public void close() {
        // close is called on the connection twice, once in the try block and again in finally.
        // The closed connection is then dropped, so the next call connects and authenticates again.
        try {
            connected = false;
            if (connection != null) connection.close();
        } catch (SocketConnectionException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SocketConnectionException e) {
                    e.printStackTrace();
                }
            }
            connection = null;
            authenticated = false;
        }
    }
}
