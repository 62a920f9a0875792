/*
 * Wraps the DER bytes of one certificate. A parsing helper is built from those bytes in the
 * constructor, and most getters pass straight through to it. The SHA-1 hash of the raw bytes is
 * also taken once, there. The two-argument constructor places the signing key and certificate
 * under dirPath with fixed file names, and the four-argument one takes them as given. Key-material
 * getters read files on each call and return null when a file is absent or unreadable. Several
 * getters overwrite a cached field each time they run, so those fields hold only the latest
 * result.
 */
package com.selvetra.ks;

import com.selvetra.bignum.KSException;
import com.selvetra.bignum.KSSha1;
import com.selvetra.bignum.KSX509Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

public class KSCertificate {

	private byte[] certBytes = null;
	private byte[] certHash = null;
	private String subjectName = null;
	private String issuerName = null;

	private String dirPath = null;
	private String certPath = null;
	private String keyPath = null;

	private String policy = null;
	private String expiredTime = null;
	private boolean expired = false;

	KSX509Util x509Util = null;
	
	public KSCertificate(byte[] certBytes, String dirPath) throws KSException {
		this.certBytes = certBytes;
		this.x509Util = new KSX509Util(this.certBytes);
		
		this.dirPath = dirPath;

		// keyPath and certPath always start null, so in this constructor both defaults are always
		// applied.
		if(keyPath == null) {
			keyPath = this.dirPath + "/signPri.key";
		}
		
		if(certPath == null) {
			certPath = this.dirPath + "/signCert.der";
		}

		KSSha1 sha1 = new KSSha1();
		// The hash is taken from the raw bytes once, here. getCertHashHex only formats it.
		certHash = sha1.digest(certBytes);
	}

	public KSCertificate(byte[] certBytes, String dirPath, String certPath, String keyPath) throws KSException {
		this.certBytes = certBytes;
		this.x509Util = new KSX509Util(this.certBytes);
		
		this.dirPath = dirPath;
		this.certPath = certPath;
		// Paths are stored as given, with no default filled in. The km files still come from
		// dirPath.
		this.keyPath = keyPath;

		KSSha1 sha1 = new KSSha1();
		certHash = sha1.digest(certBytes);
	}

	public String getPath() {
		
		String path = "";
		// Returns certPath for a government (GPKI) certificate, which is addressed by its file, and
		// the directory otherwise.
		if(x509Util.isKoreanCertificate()) {
			path = certPath;
		} else {
			path = dirPath;
		}
		return path;
	}
	
	public String getDirPath() {
		return dirPath;
	}

	public String getCertPath() {
		return certPath;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public String getPolicy() {
		try {
			policy = x509Util.getPolicyDescription();
			if(policy == null) {
				// A null description is turned into an exception, so it takes the same fallback as
				// a parse failure. The label then depends on whether dirPath contains "KISA".
				throw new Exception();
			}
		} catch (Exception ex) {
			if(dirPath.indexOf("KISA") != -1) {
				policy = "최상위CA";
			} else {
				policy = "공인CA";
			}
		}
		return policy;
	}

	public String getPolicyNumString() {
		try {
			// Unlike getPolicy, a null OID is returned as is. Only a KSException selects the
			// fallback label.
			policy = x509Util.getPolicyOidFromBytes();
		} catch (KSException ex) {
			if(dirPath.indexOf("KISA") != -1) {
				policy = "최상위CA";
			} else {
				policy = "공인CA";
			}
		}
		return policy;
	}

	public String getSubjectName() {
		subjectName = x509Util.getSubjectNameOnly();
		return new String(subjectName.getBytes());
	}

	public String getIssuerName()  {
		try {
			issuerName = x509Util.getOrganizationName();
		} catch (UnsupportedEncodingException e) {
			// An encoding failure gives the four-letter text "null", not a null reference.
			issuerName = "null";
		}
		return issuerName;
	}

	public String getIssuerOrg() {
		return getIssuerName();
	}

	public String getSubjectDn() {
		return x509Util.getSubjectDn();
	}

	public String getIssuerDn() {
		return x509Util.getIssuerDn();
	}

	public String getIssuerCn()
	{
		issuerName = x509Util.getIssuerDn();
		// Takes the first comma-separated part of the issuer DN and returns the text after its
		// first "=". For example, "CN=Root CA,O=X" gives "CN=Root CA" and then "Root CA". If that
		// part has no "=", the call throws ArrayIndexOutOfBoundsException.
		String[] split = issuerName.split("\\,");
		split = split[0].split("\\=");
		return split[1];
	}

	public String getExpiredTime() {
		expiredTime = x509Util.getExpiryDate(3);
		return expiredTime;
	}

	/**
	 * 인증서 기간이 지낫는지 여부 boolean 값.
	 *
	 * @return  boolean - 인증서 기간이 지낫는지 여부
	 */
	public boolean isExpired()
	{
		// The string must start with YYMMDDHHMMSS, and the century is fixed to 20. For example,
		// "291231235959" becomes 2029-12-31 23:59:59. A string shorter than 12 characters throws.
		String dateStr = new String(x509Util.getExpiryDate(0));

		String yy = "20";
		yy += dateStr.substring(0, 2);
		String mm = dateStr.substring(2, 4);
		String dd = dateStr.substring(4, 6);
		String hh = dateStr.substring(6, 8);
		String mi = dateStr.substring(8, 10);
		String ss = dateStr.substring(10, 12);

		int nYy = Integer.parseInt(yy);
		// Calendar months are zero-based, so "12" becomes 11.
		int nMm = Integer.parseInt(mm) - 1;
		int nDd = Integer.parseInt(dd);
		int nHh = Integer.parseInt(hh);
		int nMi = Integer.parseInt(mi);
		int nSs = Integer.parseInt(ss);

		// The fields are read in the device's default time zone.
		GregorianCalendar gc = new GregorianCalendar(nYy, nMm, nDd);
		gc.set(GregorianCalendar.HOUR_OF_DAY , nHh);
		gc.set(GregorianCalendar.MINUTE , nMi);
		gc.set(GregorianCalendar.SECOND , nSs);

		GregorianCalendar now = new GregorianCalendar();

		// after() is strict, so an expiry equal to the current instant counts as expired.
		if (gc.after(now)) expired = false;
		else expired = true;

		return expired;
	}

	/**
	 * 만료기간. <br> <br>
	 * 유효기간이 31일보다 많이 남아 있으면 1 <br>
	 * 유효기간이 31일 이하로 남아 있지만, 아직 만료되지는 않았으면 0 <br>
	 * 유효기간이 만료되었으면 -1
	 *
	 * @return  int - 만료 상태
	 */
	public int isExpiredTime()
	{
		int nResult = -1;
		long l = 0;
		long lCurrentTime = 0;
		// Parsed the same way as in isExpired, but the string comes from formatExpiryDate rather
		// than getExpiryDate.
		String dateStr = new String(x509Util.formatExpiryDate(0));

		String yy = "20";
		yy += dateStr.substring(0, 2);
		String mm = dateStr.substring(2, 4);
		String dd = dateStr.substring(4, 6);
		String hh = dateStr.substring(6, 8);
		String mi = dateStr.substring(8, 10);
		String ss = dateStr.substring(10, 12);

		int nYy = Integer.parseInt(yy);
		int nMm = Integer.parseInt(mm) - 1;
		int nDd = Integer.parseInt(dd);
		int nHh = Integer.parseInt(hh);
		int nMi = Integer.parseInt(mi);
		int nSs = Integer.parseInt(ss);

		GregorianCalendar gc = new GregorianCalendar(nYy, nMm, nDd);
		gc.set(GregorianCalendar.HOUR_OF_DAY , nHh);
		gc.set(GregorianCalendar.MINUTE , nMi);
		gc.set(GregorianCalendar.SECOND , nSs);

		GregorianCalendar now = new GregorianCalendar();

		l = gc.getTimeInMillis();
		lCurrentTime = now.getTimeInMillis();

		// l is the time left in milliseconds. The 31-day limit is 2,678,400,000 ms, which is
		// beyond int range, hence the 24L. Exactly 31 days left gives 0, and 31 days plus 1 ms
		// gives 1. Unlike isExpired, l == 0 is not treated as expired here.
		l = l - lCurrentTime;
		if (l >= 0) {
			// 현재 날짜보다 이후
			if (l > 24L * 60 * 60 * 1000 * 31) {
				// 31일보다 많이 남음
				nResult = 1;
			}
			else {
				// 31일 이하로 남음
				nResult = 0;
			}
		}
		else if (l < 0) {
			// 현재 날짜보다 이전 - 이미 만료된 인증서
			nResult = -1;
		}

		return nResult;
	}

	public String getCertHashHex() {
		// Spaces between bytes become colons. For example, {0xAB, 0x01} gives "ab 01" and then
		// "ab:01". A 20-byte SHA-1 hash gives 59 characters.
		return KSHex.encodeLowerSpace(certHash).replace(' ', ':');
	}

	public String getVersion() {
		return x509Util.getVersionString();
	}

	public String getSerialNumberInt() {
		return x509Util.getSerialNumber();
	}

	public String getSerialNumberHex() {
		return x509Util.getSerialNumberHex();
	}

	public String getSignatureAlgorithm() {
		return x509Util.getSignatureAlgorithm();
	}

	public String getNotBefore() {
		return x509Util.getIssueDateDisplay();
	}

	public String getNotAfter() {
		return x509Util.getExpiryDateDisplay();
	}
	
	public byte[] getVidMsg() {
		return x509Util.getVidMsg();
	}

	public byte[] getPublicKey() {
		return x509Util.getSubjectPublicKey_ByteArray();
	}

	public String getPublicKey_HexLow() {
		return KSHex.encodeLower(x509Util.getSubjectPublicKey_ByteArray());
	}

	public String getPublicKey_HexUpper() {
		return KSHex.encodeUpper(x509Util.getSubjectPublicKey_ByteArray());
	}

	public String getOID() {
		return x509Util.getPolicyOid();
	}

	public String getOID(byte[] bytes) {
		return x509Util.decodeObjectIdentifier(bytes);
	}

	public byte[] getOIDBytes() {
		return x509Util.getPolicyOidBytes();
	}

	public byte[] getCertByteArray() {
		return certBytes;
	}

	public byte[] getKeyByteArray() {
		// The file is read again on every call. A missing file or an IOException gives null, not
		// an exception.
		File file = new File(keyPath);
		byte[] keyBytes = null;
		if(file.exists()) {
			try {
				keyBytes = KSUtil.readFile(keyPath);
			} catch(IOException e) {
				keyBytes = null;
			}
		}
		return keyBytes;
	}

	public byte[] getKmCertByteArray() {
		// The km files always use fixed names under dirPath, whatever paths the four-argument
		// constructor received.
		File file = new File(this.dirPath + "/kmCert.der");
		byte[] kmCertBytes = null;
		if(file.exists()) {
			try {
				kmCertBytes = KSUtil.readFile(this.dirPath + "/kmCert.der");
			}catch(IOException e) {
				kmCertBytes = null;
			}
		}
		return kmCertBytes;
	}

	public byte[] getKmKeyByteArray() {
		File file = new File(this.dirPath + "/kmPri.key");
		byte[] kmKeyBytes = null;
		if(file.exists()) {
			try {
				kmKeyBytes = KSUtil.readFile(this.dirPath + "/kmPri.key");
			} catch(IOException e) {
				kmKeyBytes = null;
			}

		}
		return kmKeyBytes;
	}
}
