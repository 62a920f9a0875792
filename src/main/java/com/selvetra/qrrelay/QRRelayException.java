/*
 * Carries either a server message or a numeric code as its text, e.g. -713 becomes "-713".
 */
package com.selvetra.qrrelay;

public class QRRelayException extends Exception {
	public QRRelayException(){
		super();
	}
	
	public QRRelayException(String errorMessage){
		super(errorMessage);
	}
	
	public QRRelayException(int errorCode){
		super(Integer.toString(errorCode));
	}
}
