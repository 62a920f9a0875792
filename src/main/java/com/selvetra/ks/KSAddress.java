/*
 * Constants for reaching certificate servers: four provider codes spaced 100 apart, an environment
 * selector, and a host and port for each provider in a real and a test variant. Every port shown
 * is the same in both variants, so only the host can differ, and for two providers the hosts match
 * as well.
 */
package com.selvetra.ks;

public class KSAddress {

	/**
	 * Provider codes; they are kept apart from the REAL and TEST values below.
	 */
	public static final int YESSIGN = 200;
	public static final int SIGNKOREA = 300;
	public static final int SIGNGATE = 400;
	public static final int CROSSCERT = 500;
	
	/**
	 * Environment selector: 0 picks the _REAL constants and 1 picks the _TEST ones.
	 */
	public static final int REAL = 0;
	public static final int TEST = 1;
	
	/**
	 * The registration endpoint has one host and port, with no real and test split.
	 */
	public static final String RA_YESSIGN_IP = "210.124.178.77";
	public static final int RA_YESSIGN_PORT = 19610;

	public static final String CA_YESSIGN_IP_REAL = "203.233.91.71";
	public static final String CA_YESSIGN_IP_TEST = "203.233.91.231";

	public static final int CA_YESSIGN_PORT_REAL = 4512;
	public static final int CA_YESSIGN_PORT_TEST = 4512;
	
	public static final String CA_SIGNKOREA_IP_REAL = "210.207.195.100";
	public static final String CA_SIGNKOREA_IP_TEST = "211.175.81.101";
	public static final int CA_SIGNKOREA_PORT_REAL = 4099;
	public static final int CA_SIGNKOREA_PORT_TEST = 4099;
	
	public static final String CA_SIGNGATE_IP_REAL = "61.72.247.152";
	public static final String CA_SIGNGATE_IP_TEST = "61.72.247.152";
	public static final int CA_SIGNGATE_PORT_REAL = 4502;
	public static final int CA_SIGNGATE_PORT_TEST = 4502;
	
	public static final String CA_CROSSCERT_IP_REAL = "203.248.34.28";
	public static final String CA_CROSSCERT_IP_TEST = "203.248.34.28";
	public static final int CA_CROSSCERT_PORT_REAL = 4512;
	public static final int CA_CROSSCERT_PORT_TEST = 4512;
}
