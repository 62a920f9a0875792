/*
 * Holds what QRRelay.parsePayload reads from a decrypted QR code: three header bytes, the relay
 * URL, the auth value, and the key later used to decrypt the server reply. Arrays are kept by
 * reference.
 */
package com.selvetra.qrrelay;

public class RelayPayload {

	private byte header0;
	private byte header1;
	private byte header2;
	private byte[] urlBytes;
	private byte[] valueBytes;
	private byte[] keyBytes;
	
	public void setHeader0(byte b){
		header0 = b;
	}
	
	public void setHeader1(byte b){
		header1 = b;
	}
	
	public void setHeader2(byte b){
		header2 = b;
	}

	public byte[] getUrlBytes() {
		return urlBytes;
	}
	
	public void setUrlBytes(byte[] b){
		urlBytes = b;
	}

	public byte[] getValueBytes() {
		return valueBytes;
	}

	public void setValueBytes(byte[] b) {
		valueBytes = b;
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	public void setKeyBytes(byte[] b) {
		keyBytes = b;
	}
	
	
}
