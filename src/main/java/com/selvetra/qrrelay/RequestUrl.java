/*
 * Holds a relay URL split at '?' into its base plus the first query name and value; QRRelay
 * overwrites name and value before posting.
 */
package com.selvetra.qrrelay;

public class RequestUrl {
	private String url;
	private String paramName;
	private String paramValue;
	
	public void setUrl(String url){
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
