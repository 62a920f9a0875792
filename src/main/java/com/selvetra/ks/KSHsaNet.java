/*
 * Runs a framed request and response exchange over one socket. Every packet is a type byte, a
 * two-byte big-endian length and a body. connect() opens the socket lazily and performs the
 * key-init handshake once per connection, and every public operation relies on the connection and
 * authenticated state it sets. The cnum step (getCnum, putIdv or putPhoneNumber) sends 0x65, reads
 * the number and sends 0x67. The certificate step then reads the server's request, sends 0x69 and
 * reads the result. The int-returning methods map failures to codes: -207 read, -208 write, -209
 * socket, -210 handshake and -211 missing idv. The other methods throw KSException. close() resets
 * the state so the next call starts over.
 */
package com.selvetra.ks;

import com.selvetra.bignum.KSCertificateManager;
import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KeyExchangeClient;
import com.selvetra.bignum.SocketConnection;
import com.selvetra.bignum.SocketConnectionException;

import android.content.Context;

import java.io.IOException;

/**
 * Client for receiving a certificate over a SocketConnection. It authenticates, obtains the
 * authentication number (cnum), then reads the server's certificate request and sends the
 * certificate. The Context constructors set mode "normal", and the idv-only constructor sets
 * "sofo".
 */
public class KSHsaNet extends KeyExchangeClient {
	/**
	 * Created lazily by connect() and reused until close() sets it back to null.
	 */
	private SocketConnection connection = null;
	private boolean authenticated;
	/**
	 * Tells whether the cleanup paths close the connection. connect() sets it when it opens the
	 * socket, and setOwnsConnection can also set it.
	 */
	private boolean ownsConnection = false;

	private Context context = null;

	private String account;
	private int accountType;
	private String host;
	private int port;

	private int resultCode;
	private boolean certRequested;

	private String cnum;
	private String savedCertPath;		

	/**
	 * In "sofo" mode getCnum does no network work and just returns the current cnum.
	 */
	private String mode = "normal";
	private String idv = "";



	public void setCertRequested(boolean certRequested) {
		this.certRequested = certRequested;
	}

	public KSHsaNet(String host, int port, String account, int accountType, Context context) throws KSException {
		super(context);
		this.context = context;
		this.host = host;
		this.port = port;
		this.account = account;
		this.accountType = accountType;
		this.mode = "normal";
	}

	/**
	 * Although it takes an idv, this constructor keeps mode "normal", so getCnum runs the full
	 * exchange.
	 */
	public KSHsaNet(String idv, String host, int port, String account, int accountType, Context context) {
		super(idv);
		this.idv = idv;
		this.context = context;
		this.host = host;
		this.port = port;
		this.account = account;
		this.accountType = accountType;
		this.mode = "normal";
	}

	/**
	 * The only constructor without a Context: context stays null, and saveCertificate passes that
	 * field on.
	 */
	public KSHsaNet(String host, int port, String account, int accountType, String idv) {
		super(idv);

		this.idv = idv;
		this.host = host;
		this.port = port;
		this.account = account;
		this.accountType = accountType;
		this.mode = "sofo";
	}

	public void setOwnsConnection(boolean owns) {
		this.ownsConnection = owns;
	}

	private byte[] readPacket () throws KSException {
		// 1. 패킷 길이 먼저 읽기
		byte[] packet = new byte[3];
		try {
			connection.readFully(packet);
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("-207[" + e.getMessage() + "]");
		}

		// Byte 0, the packet type, is read but ignored, and bytes 1 and 2 give the body length
		// big-endian. For example, 0x01 0x02 gives 258. The result is between 0 and 65535, so only
		// the 8192 cap can reject it.
		int len = (packet[1] & 0xFF) * 256 + (packet[2] & 0xFF);
		if (len < 0 || len > 8192) {
			throw new KSException("Invalid data length : " + len);
		}

		// 2. 패킷 본문 읽기
		packet = new byte[len];
		try {
			connection.readFully(packet);

		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("-207[" + e.getMessage() + "]");
		}

		return packet;
	}

	private void sendPacket (byte[] data, int type) throws KSException {

		// type(1) + length(2) + data
		byte[] packet = new byte[data.length + 3];
		packet[0] = (byte)type;
		// Only the low 16 bits of the length are sent, so correct framing needs at most 65535
		// bytes of data. For example, 300 bytes gives 0x01 0x2C.
		packet[1] = (byte)((data.length >>> 8) & 0xFF);
		packet[2] = (byte)(data.length & 0xFF);
		System.arraycopy(data, 0, packet, 3, data.length);

		try {
			connection.writeBytes(packet);
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("-208[" + e.getMessage() + "]");
		}
	}

	public int exchangeResult() throws KSException {
		byte[] data;
		try {
			// The handshake sends beginKeyInit's output as type 0x01 and passes the reply body to
			// finishKeyInit. Its return value becomes the result code.
			sendPacket(beginKeyInit(), 0x01);
			data = readPacket();
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		}

		int result;
		try {
			result = finishKeyInit(data);

		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		}

		return result;
	}

	public void connect() throws KSException, SocketConnectionException {
		// An existing connection is reused as is. Only a socket opened here marks this object as
		// its owner.
		if (connection == null) {
			try {
				connection = new SocketConnection(host, port, account, accountType);

			} catch (SocketConnectionException e) {
				e.printStackTrace();
				throw new SocketConnectionException("[-210][" + e.getMessage() + "]");
			}

			setOwnsConnection(true);
		}

		if (!authenticated) {
			try {
				resultCode = exchangeResult();
			} catch (KSException e) {
				e.printStackTrace();
				throw new KSException("[-210]" + e.getMessage());
			}

			// -100 gets exactly one retry on the same connection, and the second code is final.
			if (resultCode == -100) {
				// -100이면 한 번 더 시도
				try {
					resultCode = exchangeResult();
				} catch (KSException e) {
					e.printStackTrace();
					throw new KSException("[-210]" + e.getMessage());
				}
			}

			// Only a positive code authenticates. Zero or a negative code throws with the code
			// embedded, and the connection stays open.
			if (resultCode > 0) {
				authenticated = true;
			} else {
				throw new KSException("[-210][" + resultCode + "]");
			}
		}
	}

	public int putIdv() {
		byte[] data;
		// Cleared first, so a failure before the reply leaves cnum null.
		cnum = null;

		// Checked before connecting, so a missing idv makes no network contact.
		if (idv == null || idv.equals("")) {
			return -211;
		}

		try {
			connect();
		} catch (KSException e) {
			return -210;

		} catch (SocketConnectionException e) {
			return -209;
		}

		// 인증번호 요청 보내기

		try {
			sendPacket(createHandshakeRequest(), 0x65);
		} catch (KSException e) {
			return -208;
		}

		// 인증번호 받기

		try {
			data = readPacket();
			cnum = new String(unwrapPayload(data));

		} catch (KSException e) {
			return -207;
		}

		// 인증서 전송준비 요청 보내기

		authenticated = true;
		try {
			sendPacket(buildEncryptedHeader(), 0x67);
		} catch (KSException e) {
			return -208;
		}

		return 0;
	}



	/**
	 * Runs the same sequence as putIdv without the idv check, and returns 0 or a negative code.
	 */
	public int putPhoneNumber() {
		byte[] data;
		cnum = null;

		try {
			connect();
		} catch (KSException e) {
			return -210;

		} catch (SocketConnectionException e) {
			return -209;
		}

		// 인증번호 요청 보내기

		try {
			sendPacket(createHandshakeRequest(), 0x65);
		} catch (KSException e) {
			return -208;
		}

		// 인증번호 받기

		try {
			data = readPacket();
			cnum = new String(unwrapPayload(data));

		} catch (KSException e) {
			return -207;
		}

		// 인증서 전송준비 요청 보내기

		authenticated = true;
		try {
			sendPacket(buildEncryptedHeader(), 0x67);
		} catch (KSException e) {
			return -208;
		}

		return 0;
	}

	public String getCnum() throws KSException {
		byte[] data = null;

		// In normal mode every failure closes the connection if this object owns it, then throws
		// with a step-specific message. Unlike putIdv, cnum is not cleared first.
		if (mode.equals("normal")) {
			try {
				connect();

			} catch (KSException e) {
				e.printStackTrace();
				if (ownsConnection) {
					ownsConnection = false;
					close();
				}
				throw new KSException("인증번호 요청을 위한 서버와의 보안연결에 실패하였습니다." + e.getMessage());
			} catch (SocketConnectionException e) {
				e.printStackTrace();
				if (ownsConnection) {
					ownsConnection = false;
					close();
				}
				throw new KSException("인증번호 요청을 위한 서버와의 통신에 문제가 있습니다." + e.getMessage());
			}

			// 인증번호 요청 보내기

			try {
				sendPacket(createHandshakeRequest(), 0x65);
			} catch (KSException e) {
				e.printStackTrace();
				if (ownsConnection) {
					ownsConnection = false;
					close();
				}
				throw new KSException("인증번호 요청에 실패하였습니다." + e.getMessage());
			}

			// 인증번호 받기

			try {
				data = readPacket();
				cnum = new String(unwrapPayload(data));

			} catch (KSException e) {
				e.printStackTrace();
				if (ownsConnection) {
					ownsConnection = false;
					close();
				}
				throw new KSException("인증번호를 받아오는데 실패하였습니다." + e.getMessage());
			}

			// 인증서 전송준비 요청 보내기

			authenticated = true;
			try {
				sendPacket(buildEncryptedHeader(), 0x67);
			} catch (KSException e) {
				e.printStackTrace();
				if (ownsConnection) {
					ownsConnection = false;
					close();
				}
				throw new KSException("인증서 전송준비에 실패 하였습니다." + e.getMessage());
			}
		}else if(mode.equals("sofo")) {

		}


		return cnum;
	}



	public int getCertificate() throws KSException {

		byte[] data = null;

		// The preset -209 is only a default, since every failure below throws instead of returning
		// a code. The connection is not closed here, on success or on failure.
		resultCode = -209;

		try {
			connect();

		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException("인증서 전송을 위한 서버와의 보안연결에 실패하였습니다." + e.getMessage());
		} catch (SocketConnectionException e) {
			e.printStackTrace();
			throw new KSException("인증서 전송을 위한 서버와의 통신에 문제가 있습니다.[" + e.getMessage() + "]");
		}

		setCertRequested(true);

		// 인증서 요청 받기
		try {
			data = readPacket();
			// Any failure reading or processing the server's certificate request is reported as a
			// cancellation message.
			processKeyResponse(data);

		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException("인증서 전송을 취소하셨습니다.");
		}

		// 인증서 전송
		try {
			sendPacket(buildEncryptedHandshake(), 0x69);
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException("인증서 전송에 실패하였습니다." + e.getMessage());
		}

		// 인증서 전송 성공했으니 결과 요청
		try {
			data = readPacket();
			resultCode = processCertReply(data);

		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException("인증서 전송에 실패하였습니다." + e.getMessage());
		}

		try {
			// Saving runs after the server's reply, so a save failure throws even when the server
			// reported success.
			boolean res = saveCertificate();


			if (!res) {
				throw new KSException("인증서 저장에 실패하였습니다." + res);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("인증서 저장에 실패하였습니다." + e.getMessage());
		}

		return resultCode;
	}

	/**
	 * Returns codes instead of throwing. The finally covers only the last read, so the connection
	 * is closed after that step whether it succeeds or fails. Nothing is saved. The certificate
	 * and key remain available through getHsaCert and getHsaKey.
	 */
	public int getCertificateSofo() {

		byte[] data;

		try {
			connect();

		} catch (KSException e) {
			return -210;
		} catch (SocketConnectionException e) {
			return -209;
		}

		setCertRequested(true);

		// 인증서 요청 받기
		try {
			data = readPacket();
			processKeyResponse(data);

		} catch (KSException e) {
			return -207;
		}

		// 인증서 전송
		try {
			sendPacket(buildEncryptedHandshake(), 0x69);
		} catch (KSException e) {
			return -208;
		}

		// 인증서 전송 성공했으니 결과 요청
		try {
			data = readPacket();
			resultCode = processCertReply(data);

		} catch (KSException e) {
			return -207;

		} finally {
			if (ownsConnection) {
				ownsConnection = false;
				close();
			}
		}

		return resultCode;
	}

	public String getSavedCertAbsolutePath() {
		return savedCertPath;
	}

	public byte[] getHsaCert() {
		return certificate;
	}

	public byte[] getHsaKey() {
		return key;
	}

	public boolean saveCertificate() throws IOException {
		// Passes the inherited certificate and key fields, together with this object's context, to
		// the certificate manager.
		return KSCertificateManager.saveCertAndKey(certificate, key, context);
	}

	public void close() {
		// Ownership is cleared before closing. Close errors are printed and not thrown. The closed
		// connection is dropped, so the next call connects and authenticates again.
		try {
			ownsConnection = false;
			if (connection != null) {
				connection.close();
			}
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
