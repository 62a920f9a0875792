package com.selvetra.icrp;

/**
 * ICRP packet error; the message is the NL/PT error code.
 */
public class KSICRProtocolException extends Exception {
	/**
	 * The error code becomes getMessage(), so callers read the code from there.
	 */
	public KSICRProtocolException(String errorCode){
		super(errorCode);
	}
}
