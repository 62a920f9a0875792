package com.selvetra.bignum;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Utility class for X.509 certificate decoding.
 *
 */
public class KSX509Util extends Certificate {

	private String	separator       = ",";
	
	private String	cnPrefix        = "cn=";
	private String	ouPrefix        = "ou=";
	private String	oPrefix         = "o=";
	private String	cPrefix         = "c=";

	private byte[] certBytes        = null;
	
	/************************************************************************************************
	 * Constructors.
	 ************************************************************************************************/

	/**
	 * Empty constructor.
	 */
	public KSX509Util() {
		// empty constructor
	}

	/**
	 * Checks if certificate is a Korean certificate.
	 * 
	 * @return boolean
	 *         <UL>
	 *         <LI>true - Korean certificate
	 *         <LI>false - Not a Korean certificate
	 *         </UL>
	 */
	public boolean isKoreanCertificate() {
		try {
			String organisation = getOrganizationName();

			// Only these four exact issuer organization strings count; the comparison is
			// case-sensitive and ignores surrounding spaces.
			if ("Private of Korea".equals(organisation)
					|| "Government of Korea".equals(organisation)
					|| "Republic of Korea".equals(organisation)
					|| "Public of Korea".equals(organisation)) {
				return true;
			} else {
				return false;
			}
		} catch (UnsupportedEncodingException uecException) {
			// A decoding failure is reported as "not Korean" rather than thrown.
			return false;
		}
	}

	/**
	 * Constructs this by DER format certificate bytes
	 * 
	 * @param encodedCert
	 *            DER format certificate bytes
	 * @throws KSException
	 *             KSException
	 */
	public KSX509Util(byte[] encodedCert) throws KSException {
		super(encodedCert);
		// Keeps its own copy, so later changes to the caller's array do not affect getCert().
		this.certBytes = new byte[encodedCert.length];
		System.arraycopy(encodedCert, 0, this.certBytes, 0, encodedCert.length);
	}

	/************************************************************************************************
	 * Data extraction.
	 ************************************************************************************************/

	/**
	 * Gets the certificate version prefixed with "V".
	 * 
	 * @return String version
	 */
	public String getVersionString() {
		return new String(new StringBuilder("V").append(version).toString());
	}

	/**
	 * Gets serial number in hex.
	 * 
	 * @return String serialNumber
	 */
	public String getSerialNumberHex() {
		return KSHex.encodeLowerSpace(serialNumber);
	}

	/**
	 * Gets serial number as a string.
	 * 
	 * @return String serialNumber
	 */
	public String getSerialNumber() {
		return new BigInteger(serialNumber).toString();
	}

	/**
	 * Gets signature algorithm in string.
	 * 
	 * @return String signatureAlgorithm
	 */
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Returns the issue date as year, month, day, hour, minute and second
	 * with Korean unit labels.
	 * 
	 * @return String issueDate
	 */
	public String getIssueDateDisplay() {
		String issueDate = formatIssueDate(0);

		// Assumes at least 12 characters in YYMMDDhhmmss order and prefixes the century "20". A
		// shorter value throws StringIndexOutOfBoundsException.
		return (new StringBuilder())
				.append("20").append(issueDate.substring(0, 2)) // Year
				.append("년 ").append(issueDate.substring(2, 4)) // Month
				.append("월 ").append(issueDate.substring(4, 6)) // Day
				.append("일").append(issueDate.substring(6, 8)) // Time : Hour
				.append("시").append(issueDate.substring(8, 10)) // Minute
				.append("분").append(issueDate.substring(10, 12)) // Second
				.append("초").toString();
	}

	/**
	 * formatIssueDate function
	 * 
	 * @param type
	 *            (0:database, 1:'yyyy.MM.dd',
	 *            2:'yyyy.MMMMM.dd GGG hh:mm aaa')
	 * @return String :issueDate
	 */
	public String formatIssueDate(int type) {
		// Any type other than 0, 1 or 2 returns an empty string.
		String issueDate = ""; // case of wrong type

		if (type == 0) {
			issueDate = new String(notBefore);
		} else if (type == 1) {
			issueDate = formatDotDate(new String(notBefore), "yyyy.MM.dd");
		} else if (type == 2) {
			issueDate = formatDotDate(new String(notBefore),
					"yyyy.MMMMM.dd GGG hh:mm aaa");
		}

		return issueDate;
	}

	/**
	 * Returns the expiration date as year, month, day, hour, minute and
	 * second with Korean unit labels.
	 * 
	 * @return String expiryDate
	 */
	public String getExpiryDateDisplay() {
		String expiryDate = formatExpiryDate(0);

		return (new StringBuilder())
				.append("20").append(expiryDate.substring(0, 2)) // Year
				.append("년 ").append(expiryDate.substring(2, 4)) // Month
				.append("월 ").append(expiryDate.substring(4, 6)) // Day
				.append("일").append(expiryDate.substring(6, 8)) // Time : Hour
				.append("시").append(expiryDate.substring(8, 10)) // Minute
				.append("분").append(expiryDate.substring(10, 12)) // Second
				.append("초").toString();
	}

	/**
	 * Expiration date of the certificate.
	 * 
	 * @param type
	 *            (0:database, 1:'yyyy.MM.dd',
	 *            2:'yyyy.MMMMM.dd GGG hh:mm aaa' 3:'yyyy-MM-dd')
	 * @return String expiryDate
	 */
	public String getExpiryDate(int type) {
		return formatExpiryDate(type);
	}

	/**
	 * formatExpiryDate function
	 * 
	 * @param type
	 *            (0:database, 1:'yyyy.MM.dd',
	 *            2:'yyyy.MMMMM.dd GGG hh:mm aaa' 3:'yyyy-MM-dd')
	 * @return String expiryDate
	 */
	public String formatExpiryDate(int type) {
		// Any type other than 0 to 3 returns an empty string.
		String expiryDate = ""; // case of wrong type

		if (type == 0) {
			expiryDate = new String(notAfter);
		} else if (type == 1) {
			expiryDate = formatDotDate(new String(notAfter), "yyyy.MM.dd");
		} else if (type == 2) {
			expiryDate = formatDotDate(new String(notAfter),
					"yyyy.MMMMM.dd GGG hh:mm aaa");
		} else if (type == 3) {
			expiryDate = formatDotDate(new String(notAfter), "yyyy-MM-dd");
		}

		return expiryDate;
	}

	/**
	 * Formats a YYMMDD... date as 'yyyy.MM.dd'. The format argument is not
	 * applied.
	 * 
	 * @return String date
	 */
	public String formatDotDate(String date, String dotFormat) {

		// YY
		String issueYear = date.substring(0, 2);
		// MM
		String issueMonth = date.substring(2, 4);
		// DD
		String issueDate = date.substring(4, 6);

		// Always produces "20YY.MM.DD" whatever dotFormat holds. For example, "250131..." becomes
		// "2025.01.31".
		return new String(new StringBuilder().append("20").append(issueYear)
				.append(".").append(issueMonth).append(".").append(issueDate)
				.toString());
	}

	/**
	 * Gets SubjectPublicKeyInfo bytes.
	 * 
	 * @return byte[] SubjectPublicKeyInfo bytes
	 */
	public byte[] getSubjectPublicKey_ByteArray() {
		return this.publicKeyBytes;

	}

	/**
	 * Gets Public key bytes.
	 * 
	 * @return byte[] Returns the publicKey.
	 */
	public byte[] getPublicKeyBytes() {
		return this.publicKeyBytes;
	}

	/**
	 * Gets Public key Object. (Pkcs1PublicKey Object Type)
	 * 
	 * @exception KSException
	 *                KSException
	 * @return Pkcs1PublicKey publicKey
	 */
	public KSPkcs1PublicKey getPublicKey() throws KSException {
		KSPkcs1PublicKey publicKey = new KSPkcs1PublicKey(this.publicKeyBytes);
		return publicKey;
	}

	/**
	 * Gets policy OID in bit string.
	 * 
	 * @return byte[] policyIdentifier
	 */
	public byte[] getPolicyOidBytes() {
		
		// Unlike getPolicyOid, there is no guard when policies is null, so that case throws
		// NullPointerException.
		return this.extensions.policies.policyId;
		
	}

	/**
	 * 
	 * @return String policyIdentifier
	 */
	public String getPolicyOid() {
		// CertificatePolicies 확장이 없는 경우에 대한 예외처리
		if( this.extensions.policies == null ) return "";

		byte[] tmpBytes = this.extensions.policies.policyId;

		
		return decodeObjectIdentifier(tmpBytes);
	}
	
	public String decodeObjectIdentifier(byte[] tmpBytes){
		StringBuffer objId = new StringBuffer();
		long value = 0;
		BigInteger bigValue = null;
		boolean first = true;

		// Walks the DER content octets of an OBJECT IDENTIFIER: each sub-identifier is a run of
		// 7-bit groups, and a clear high bit marks its last byte. An empty array yields an empty
		// string.
		for (int pos = 0; pos != tmpBytes.length; pos++) {
			int b = tmpBytes[pos] & 0xff;

			// switch to BigInteger once the value could overflow a long
			if (value < 0x80000000000000L) {
				value = value * 128 + (b & 0x7f);

				if ((b & 0x80) == 0) {
					if (first) {
						// the first sub-identifier encodes the first two arcs
						switch ((int) value / 40) {
							case 0:
								objId.append('0');
								break;
							case 1:
								objId.append('1');
								value -= 40;
								break;
							default:
								objId.append('2');
								value -= 80;
								break;
						}
						first = false;
					}
					objId.append('.');
					objId.append(value);
					// Reset so the next sub-identifier starts from zero.
					value = 0;
				}
			} else {
				// The BigInteger branch never handles the first two arcs; it only appends the
				// finished value.
				if (bigValue == null) {
					bigValue = BigInteger.valueOf(value);
				}
				bigValue = bigValue.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));

				if ((b & 0x80) == 0) {
					objId.append('.');
					objId.append(bigValue);
					bigValue = null;
					// Clearing both accumulators returns the next sub-identifier to the long path.
					value = 0;
				}
			}
		}
		
		return objId.toString();
	}

	/**
	 * 인증서 종류를 반환한다.
	 * 
	 * @return String policyName
	 * @exception KSException 에러
	 */
	public String getPolicyDescription() throws KSException {

		String policyName;

		// CertificatePolicies 확장이 없는 경우에 대한 예외처리
		if( this.extensions.policies == null ) return "정책 없음";

		byte[] byteTemp = this.extensions.policies.policyId;

		// Several OIDs share one label, and the first exact byte match wins. Any unknown OID gets
		// the final generic label.
		if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_PERSONAL)) {
			policyName = new String("범용개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_BANK_PERSONAL)) {
			policyName = new String("은행개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_USE)) {
			policyName = new String("용도제한용");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_CREDIT_CARD)) {
			policyName = new String("신용카드");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SPECIAL_PERSONAL)) {
			policyName = new String("스페셜 개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_PERSONAL_2)) {
			policyName = new String("범용개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_CORPORATE)) {
			policyName = new String("범용기업");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SECURITIES_INSURANCE)) {
			policyName = new String("증권/보험용");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_CREDIT_CARD_2)) {
			policyName = new String("신용카드");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SILVER_PERSONAL)) {
			policyName = new String("실버 개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_CORPORATE_2)) {
			policyName = new String("범용기업");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_PERSONAL_3)) {
			policyName = new String("범용개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_BANK_PERSONAL_2)) {
			policyName = new String("은행개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_BANK_CORPORATION)) {
			policyName = new String("은행법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_CREDIT_CARD_3)) {
			policyName = new String("신용카드");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_PERSONAL_4)) {
			policyName = new String("범용개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_CORPORATION)) {
			policyName = new String("범용법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_SERVER)) {
			policyName = new String("범용서버");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_BANK)) {
			policyName = new String("용도제한/은행");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_SECURITIES)) {
			policyName = new String("용도제한/증권");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_CIVIL_SERVICE)) {
			policyName = new String("용도제한/전자민원");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_PERSONAL)) {
			policyName = new String("용도제한/개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_CORPORATION)) {
			policyName = new String("용도제한/법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_PERSONAL_5)) {
			policyName = new String("범용개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_CORPORATION_2)) {
			policyName = new String("범용법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_GENERAL_SERVER_2)) {
			policyName = new String("범용서버");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_BANK_2)) {
			policyName = new String("용도제한/은행");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_SECURITIES_2)) {
			policyName = new String("용도제한/증권");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_CREDIT_CARD)) {
			policyName = new String("용도제한/신용카드");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_TRADE_PERSONAL)) {
			policyName = new String("용도제한/전자무역개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_TRADE_CORPORATION)) {
			policyName = new String("용도제한/전자무역법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_RESTRICTED_TRADE_SERVER)) {
			policyName = new String("용도제한/전자무역서버");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SPECIAL_PURPOSE_PERSONAL)) {
			policyName = new String("특수목적/개인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SPECIAL_PURPOSE_CORPORATION)) {
			policyName = new String("특수목적/법인");
		} else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_SPECIAL_PURPOSE_SERVER)) {
			policyName = new String("특수목적/서버");
		}

		else if (0 == Asn1Util.compareBytes(byteTemp, Oids.POLICY_OFFICIAL_SIGNATURE)) {
			policyName = new String("공무원 전자서명");
		} else {
			policyName = new String("일반 인증서");
		}

		return policyName;
	}

	/**
	 * Gets policy OID as a dotted string.
	 * 
	 * @return String policyIdentifierString
	 */
	public String getPolicyOidFromBytes() throws KSException {

		// Output always starts with "1.2" and each decoded group is appended after a dot, so the
		// leading arcs come from this literal, not from the bytes.
		String policyIdentifierString = "1.2";
		
		long tempBytes = 0;

		// CertificatePolicies 확장이 없는 경우에 대한 예외처리
		if( this.extensions.policies == null ) return "";

		byte[] byteTemp = this.extensions.policies.policyId;

		if (byteTemp == null) {
			return "";
		} else {
			// Only the first four slots are ever written, because the nesting below stops after
			// four 7-bit groups.
			byte[] tmp = new byte[64];
			// The first content byte holds the arcs 1.2 that the literal already gives, so the
			// groups are read from the second byte on.
			int h = 1;

			while (h != byteTemp.length) {
				int i = 0;
				int l = 0;
				String policyDot = policyIdentifierString + ".";

				// collect up to four 7-bit groups of one sub-identifier
				tmp[i++] = (byte) (byteTemp[h] & 0x7f);

				// The post-increment advances h before the next group is read, so h points just
				// past the bytes already consumed.
				if ((byteTemp[h++] & 0x80) == 0x80) {
					tmp[i++] = (byte) (byteTemp[h] & 0x7f);

					if ((byteTemp[h++] & 0x80) == 0x80) {
						tmp[i++] = (byte) (byteTemp[h] & 0x7f);

						if ((byteTemp[h++] & 0x80) == 0x80) {
							tmp[i++] = (byte) (byteTemp[h] & 0x7f);
							h++;
						}
					}
				}

				// Groups are combined most significant first. Example: 0x86 0x48 gives tmp = {6,
				// 72}, and 6<<7 + 72 = 840.
				for (int j = 0; j < i; j++) {
					tempBytes = (long) tmp[i - (1 + j)] << (7 * j);
					l += tempBytes;
				}

				// The sum is held in an int. With four 7-bit groups it stays below 2^28, so no
				// overflow occurs.
				policyIdentifierString = policyDot + Integer.toString(l);
			}
		}

		return policyIdentifierString;
	}

	public String getOrganizationName() throws UnsupportedEncodingException {
		// Check O value for issuer.
		DistinguishedName temp = this.issuer;
		return organizationOf(temp);
	}

	public String organizationOf(DistinguishedName dn)
			throws UnsupportedEncodingException {
		// Bytes are decoded with the platform default charset.
		String organization = new String(dn.organization);
		return organization;
	}

	/**
	 * Gets signature value.
	 * 
	 * @return byte[] Returns the rawSignature.
	 */
	public byte[] getRawSignature() {
		return this.issuerEncoded;
	}

	/**
	 * Gets TBSCertificate value.
	 * 
	 * @return byte[] Returns the TBSCertificate.
	 */
	public byte[] getEncodedCertificate() {
		return this.subjectEncoded;
	}

	public byte[] getSignatureValue() {
		return this.extensions.subjectAltName;
	}

	/*
	 * Returns the trailing hash-sized part of the signature value
	 * (20 bytes for sha1RSA, 32 bytes for sha256RSA).
	 */
	public byte[] getVidMsg() {
		byte[] signatureValue = null;
		int copy_bytes = 0;
		signatureValue = getSignatureValue();
		if (signatureValue == null)
			return "".getBytes();
		// These checks compare references with ==, so they match only when the algorithm string is
		// the same instance as the literal. Any other algorithm leaves copy_bytes at 0, and an
		// empty array is returned.
		if (getSignatureAlgorithm() == "sha1RSA") {
			copy_bytes = 20;
		} else if (getSignatureAlgorithm() == "sha256RSA") {
			copy_bytes = 32;
		}

		byte[] vid_msg = new byte[copy_bytes];
		// The digest is taken from the end of the signature value. A value shorter than copy_bytes
		// throws ArrayIndexOutOfBoundsException.
		System.arraycopy(signatureValue, signatureValue.length - copy_bytes,
				vid_msg, 0, copy_bytes);

		return vid_msg;
	}

	/**
	 * Gets issuer DN.
	 * 
	 * @return String
	 */
	public String getIssuerDn() {
		return buildDnString(this.issuer);
	}

	/**
	 * Gets subject DN.
	 * 
	 * @return String
	 */
	public String getSubjectDn() {
		return buildDnString(this.subject);
	}

	public String getSubjectNameOnly() {
		String temp = null;
		// A missing common name gives an empty string rather than an exception.
		if (this.subject.commonName == null)
			return "";
		temp = new String(this.subject.commonName);
		return temp;
	}

	/**
	 * Builds "cn=...,ou=...,o=...,c=..." with no spaces. The OUs are emitted in reverse of their
	 * stored order, and only the first ouCount entries are used.
	 */
	public String buildDnString(DistinguishedName dn) {
		StringBuffer sb = new StringBuffer();
		String tempString = null;

		// commonName, organization and country are all assumed non-null here, unlike in
		// getSubjectNameOnly.
		tempString = new String(dn.commonName);
		sb.append(cnPrefix + tempString + separator);

		for (int i = dn.ouCount - 1; i >= 0; i--) {
			tempString = new String(dn.organizationalUnits[i]);
			sb.append(ouPrefix + tempString + separator);
		}

		tempString = new String(dn.organization);
		sb.append(oPrefix + tempString + separator);

		tempString = new String(dn.country);
		sb.append(cPrefix + tempString);

		return sb.toString();
	}


	/**
	 * 등록된 CERT byte array
	 * @return byte array
	 */
	public byte[] getCert() {
		return this.certBytes;
	}
}
