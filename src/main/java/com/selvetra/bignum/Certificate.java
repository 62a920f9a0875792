/*
 * Parses an X.509 certificate from DER bytes into fields by walking the encoding with one running
 * offset. parseCertificate reads the outer SEQUENCE header, then the TBS part, then the outer
 * signature algorithm, then the signature BIT STRING, in that order. Each parse method takes the
 * array and a start offset and returns how many bytes it consumed, and the caller adds that count
 * to its position. The TBS step fills the version, serial, algorithm name, issuer and subject
 * names, validity times shifted to KST, the public key and any optional unique IDs or Extensions.
 */
package com.selvetra.bignum;

// X.509 인증서를 DER 바이트에서 직접 파싱한다.
public class Certificate {

	/**
	 * Holds "empty" until parseSignatureAlgorithm runs, which sets it to one of three known names
	 * or to "Unknown".
	 */
	protected String signatureAlgorithm = "empty";
	protected byte[] subjectEncoded;
	protected byte[] issuerEncoded;
	public byte[] publicKeyAlgorithm;
	protected byte[] publicKeyBytes;
	protected byte[] serialNumber;
	protected byte[] serialNumberEncoded;
	protected byte[] notBefore;
	public byte[] notAfter;
	/**
	 * Set to the encoded INTEGER plus one, or to 1 when the explicit [0] tag is absent.
	 */
	protected int version;
	protected int serialValue;

	private byte[] signatureValue;
	private byte[] issuerUniqueId;
	private byte[] subjectUniqueId;
	
	protected Extensions extensions;

	public DistinguishedName subject;
	protected DistinguishedName issuer;

	/**
	 * Leaves every field at its default, so parseCertificate must run before any field is read.
	 */
	public Certificate() {
		
	}
	
	public Certificate(byte[] derBytes) throws KSException {

		parseCertificate(derBytes);

	}
	
	/**
	 * Fields are written as parsing goes, so a KSException thrown partway leaves the fields set so
	 * far in place.
	 */
	public void parseCertificate(byte[] derBytes) throws KSException {
		
        TlvElement cert   = null;
        int certOffset;

        certOffset = 0;

        cert 		 = Asn1Util.parseSequence( derBytes,certOffset);
        // Only the header is skipped, so the TBS SEQUENCE at the start of the content is parsed
        // next.
        certOffset  += cert.headerLength;

        certOffset += parseTbsCertificate(derBytes, certOffset);
     
        certOffset += skipSignatureAlgorithm(derBytes,certOffset);
	    
        certOffset += parseSignatureValue(derBytes,certOffset);
	}

	/**
	 * Returns the bytes consumed from offset, including the TBS header. Each call below starts
	 * where the previous one stopped, so a wrong consumed count from any step shifts every later
	 * field.
	 */
	public int parseTbsCertificate(byte[] derBytes, int offset) throws KSException {

		TlvElement tbs = Asn1Util.parseSequence(derBytes, offset);
		int pos = offset + tbs.headerLength;
		int tbsContentLength = tbs.contentLength;

		// [0] 명시적 version 태그(0xA0)가 없으면 v1
		if (derBytes[pos] == -96) {
			pos += parseVersion(derBytes, pos);
		} else {
			version = 1;
		}

		pos += parseSerialNumber(derBytes, pos);
		pos += parseSignatureAlgorithm(derBytes, pos);
		pos += parseIssuer(derBytes, pos);
		pos += parseValidity(derBytes, pos);
		pos += parseSubject(derBytes, pos);
		pos += parsePublicKeyInfo(derBytes, pos);

		// 선택 필드 [1], [2], [3]은 최대 세 개
		if (pos - offset < tbsContentLength) {
			pos += parseTaggedField(derBytes, pos);
		}
		if (pos - offset < tbsContentLength) {
			pos += parseTaggedField(derBytes, pos);
		}
		if (pos - offset < tbsContentLength) {
			pos += parseTaggedField(derBytes, pos);
		}

		return pos - offset;
	}

	/**
	 * Dispatches on the context tag number. Tags 1 and 2 read the unique-ID BIT STRINGs, and tag 3
	 * builds Extensions just past the [3] header and adds its reported length. Any other number
	 * raises KSException.
	 */
	public int parseTaggedField(byte[] derBytes, int offset) throws KSException {

		TlvElement tag = Asn1Util.parseContextTag(derBytes, offset);
		int pos = offset + tag.headerLength;

		if (tag.tagNumber == 1) {
			pos += parseIssuerUid(derBytes, pos);
		} else if (tag.tagNumber == 2) {
			pos += parseSubjectUid(derBytes, pos);
		} else if (tag.tagNumber == 3) {
			extensions = new Extensions(derBytes, pos);
			pos += extensions.length;
		} else {
			throw new KSException("Invalid Tag");
		}

		return pos - offset;
	}

	public int parseVersion(byte[] derBytes, int offset) throws KSException {

		TlvElement tag = Asn1Util.parseContextTag(derBytes, offset);
		if (tag.tagNumber != 0) {
			throw new KSException("Tag is not constructed type");
		}
		int pos = offset + tag.headerLength;

		TlvElement versionValue = Asn1Util.parseInteger(derBytes, pos);
		// The encoded value is zero-based, so 0 becomes version 1 and 2 becomes version 3.
		version = versionValue.integerValue + 1;

		// The consumed count is the [0] header plus the headerLength that Asn1Util reports for the
		// INTEGER.
		return pos + versionValue.headerLength - offset;
	}

	public int parseSerialNumber(byte[] derBytes, int offset) throws KSException {

		TlvElement serial = Asn1Util.parseInteger(derBytes, offset);
		serialNumber = serial.value;
		serialValue = serial.integerValue;

		// serialNumberEncoded copies exactly the span from offset that parseInteger reports as
		// headerLength.
		int end = offset + serial.headerLength;
		int encodedLength = end - offset;
		serialNumberEncoded = new byte[encodedLength];
		System.arraycopy(derBytes, offset, serialNumberEncoded, 0, encodedLength);

		return end - offset;
	}

	public int parseSignatureAlgorithm(byte[] derBytes, int offset) throws KSException {

		// Each known constant is compared byte for byte at offset, and on a match its whole length
		// is returned as consumed, so the constant must span the entire encoded field. Unmatched
		// input is recorded as "Unknown" and skipped as a generic SEQUENCE, header plus content.
		if (Asn1Util.compareRange(Oids.sha1RsaOid, 0, derBytes, offset, Oids.sha1RsaOid.length) == 0) {
			signatureAlgorithm = "sha1RSA";
			return Oids.sha1RsaOid.length;
		}
		if (Asn1Util.compareRange(Oids.sha256RsaOid, 0, derBytes, offset, Oids.sha256RsaOid.length) == 0) {
			signatureAlgorithm = "sha256RSA";
			return Oids.sha256RsaOid.length;
		}
		if (Asn1Util.compareRange(Oids.md5RsaOid, 0, derBytes, offset, Oids.md5RsaOid.length) == 0) {
			signatureAlgorithm = "md5RSA";
			return Oids.md5RsaOid.length;
		}

		signatureAlgorithm = "Unknown";
		TlvElement algorithm = Asn1Util.parseSequence(derBytes, offset);
		return algorithm.headerLength + algorithm.contentLength;
	}

	public int parseIssuer(byte[] derBytes, int offset) throws KSException {

		// DistinguishedName parses the Name SEQUENCE and reports its full encoded length, which
		// bounds the copy into issuerEncoded.
		issuer = new DistinguishedName(derBytes, offset);
		int length = issuer.getLength();
		issuerEncoded = new byte[length];
		System.arraycopy(derBytes, offset, issuerEncoded, 0, length);

		return issuer.getLength();
	}

	/**
	 * Skips the Validity SEQUENCE header and reads two UTCTime values in order. Each step advances
	 * by the converted time's length plus 2 (tag and one-byte length). This matches the encoding
	 * only when the converted text has as many bytes as the original value, as with a 13-byte
	 * yyMMddHHmmssZ.
	 */
	public int parseValidity(byte[] derBytes, int offset) throws KSException {

		int pos = offset + Asn1Util.parseSequence(derBytes, offset).headerLength;

		notBefore = toKstTime(readUtcTime(derBytes, pos));
		pos += (notBefore.length + 2);

		notAfter = toKstTime(readUtcTime(derBytes, pos));

		return pos + (notAfter.length + 2) - offset;
	}

	/**
	 * Requires tag 23 at offset and a short-form length. The length byte is signed, so only values
	 * 0 to 127 pass, and a length past the array end raises KSException. Returns a copy of the
	 * value bytes only.
	 */
	public byte[] readUtcTime(byte[] derBytes, int offset) throws KSException {

		int pos = offset;
		if (derBytes[pos++] != 23) {
			throw new KSException("Tag is not UTCTime");
		}

		if (pos >= derBytes.length) {
			throw new KSException("Invalid UTCTime length");
		}
		byte valueLength = derBytes[pos++];
		if (valueLength < 0 || valueLength > derBytes.length - pos) {
			throw new KSException("Invalid UTCTime length");
		}
		byte[] value = new byte[valueLength];
		System.arraycopy(derBytes, pos, value, 0, valueLength);

		return value;
	}

	// UTC 시각(yyMMddHHmmss)에 9시간을 더해 KST 시각으로 바꾼다.
	private byte[] toKstTime(byte[] utcTime) {

		// Reads six two-digit fields from the first 12 characters, using the platform default
		// charset, and always prefixes the year with 20. Example: 231231200000Z gives hour 29, so
		// hour 5 with dayCarry 1. Day 32 then exceeds December's 31, giving day 1 and month 13,
		// which rolls to month 1 and year 24, producing 240101050000Z.
		String time = new String(utcTime);
		int year = Integer.parseInt("20" + time.substring(0, 2));
		int month = Integer.parseInt(time.substring(2, 4));
		int day = Integer.parseInt(time.substring(4, 6));
		int hourUtc = Integer.parseInt(time.substring(6, 8));
		int minute = Integer.parseInt(time.substring(8, 10));
		int second = Integer.parseInt(time.substring(10, 12));

		int hour = hourUtc + 9;
		int dayCarry = 0;
		// A UTC hour is at most 23, so adding 9 gives at most 32, and one subtraction of 24 is
		// enough.
		if (hour >= 24) {
			hour -= 24;
			dayCarry = 1;
		}

		int daysInMonth;
		// Months 1, 3, 5, 7, 8, 10 and 12 get 31 days, February follows the branches below, and
		// every other month gets 30.
		if (month != 1 && month != 3 && month != 5 && month != 7 && month != 8 && month != 10
				&& month != 12) {
			if (month == 2) {
				// A year divisible by 400 gives 29, one divisible by 100 but not 400 gives 28, and
				// one otherwise divisible by 4 gives 29. For example, 2100 gives 28 and 2024 gives
				// 29.
				if (year % 4 == 0 && year % 100 == 0 && year % 400 == 0) {
					daysInMonth = 29;
				} else if (year % 4 == 0 && year % 100 == 0) {
					daysInMonth = 28;
				} else if (year % 4 == 0) {
					daysInMonth = 29;
				} else {
					daysInMonth = 28;
				}
			} else {
				daysInMonth = 30;
			}
		} else {
			daysInMonth = 31;
		}

		int newDay = day + dayCarry;
		int monthCarry = 0;
		// dayCarry is 0 or 1, so the day can exceed the month length by at most one here.
		if (newDay - daysInMonth > 0) {
			newDay -= daysInMonth;
			monthCarry = 1;
		}

		int newMonth = month + monthCarry;
		int yearCarry = 0;
		// Only month 13 can arise, so it resets to 1 and carries one year.
		if (newMonth - 12 > 0) {
			yearCarry = 1;
			newMonth = 1;
		}

		// The year is reduced back to two digits, and every field is zero-padded to two
		// characters, so the output is always 13 bytes with the trailing Z.
		String yearText = Integer.toString((year + yearCarry) % 100);
		if (yearText.length() == 1) {
			yearText = "0" + yearText;
		}
		String monthText = Integer.toString(newMonth);
		if (monthText.length() == 1) {
			monthText = "0" + monthText;
		}
		String dayText = Integer.toString(newDay);
		if (dayText.length() == 1) {
			dayText = "0" + dayText;
		}
		String hourText = Integer.toString(hour);
		if (hourText.length() == 1) {
			hourText = "0" + hourText;
		}
		String minuteText = Integer.toString(minute);
		if (minuteText.length() == 1) {
			minuteText = "0" + minuteText;
		}
		String secondText = Integer.toString(second);
		if (secondText.length() == 1) {
			secondText = "0" + secondText;
		}

		return (yearText + monthText + dayText + hourText + minuteText + secondText + 'Z').getBytes();
	}

	public int parseSubject(byte[] derBytes, int offset) throws KSException {

		subject = new DistinguishedName(derBytes, offset);
		int length = subject.getLength();
		subjectEncoded = new byte[length];
		System.arraycopy(derBytes, offset, subjectEncoded, 0, length);

		return subject.getLength();
	}

	/**
	 * The first element of the AlgorithmIdentifier is taken as the OID and its value is copied.
	 * Any parameters are passed over because the key position comes from the algorithm's content
	 * length. The consumed count ends at the BIT STRING's reported headerLength.
	 */
	public int parsePublicKeyInfo(byte[] derBytes, int offset) throws KSException {

		int pos = offset + Asn1Util.parseSequence(derBytes, offset).headerLength;

		TlvElement algorithm = Asn1Util.parseSequence(derBytes, pos);
		int algorithmContentOffset = pos + algorithm.headerLength;
		int keyOffset = algorithmContentOffset + algorithm.contentLength;

		TlvElement algorithmOid = Asn1Util.parseOid(derBytes, algorithmContentOffset);
		publicKeyAlgorithm = new byte[algorithmOid.contentLength];
		System.arraycopy(algorithmOid.value, 0, publicKeyAlgorithm, 0, algorithmOid.contentLength);

		TlvElement key = Asn1Util.parseBitString(derBytes, keyOffset);
		publicKeyBytes = new byte[key.contentLength];
		System.arraycopy(key.value, 0, publicKeyBytes, 0, key.contentLength);

		return keyOffset + key.headerLength - offset;
	}

	/**
	 * Returns the BIT STRING's reported headerLength as the consumed count, since offset cancels
	 * out.
	 */
	public int parseIssuerUid(byte[] derBytes, int offset) throws KSException {

		TlvElement uid = Asn1Util.parseBitString(derBytes, offset);
		issuerUniqueId = new byte[uid.contentLength];
		System.arraycopy(uid.value, 0, issuerUniqueId, 0, uid.contentLength);

		return offset + uid.headerLength - offset;
	}

	/**
	 * Same shape as parseIssuerUid, but it fills subjectUniqueId.
	 */
	public int parseSubjectUid(byte[] derBytes, int offset) throws KSException {

		TlvElement uid = Asn1Util.parseBitString(derBytes, offset);
		subjectUniqueId = new byte[uid.contentLength];
		System.arraycopy(uid.value, 0, subjectUniqueId, 0, uid.contentLength);

		return offset + uid.headerLength - offset;
	}

	// 인증서 서명 알고리즘 필드를 건너뛴다.
	public int skipSignatureAlgorithm(byte[] derBytes, int offset) throws KSException {

		// Only the SHA-1 RSA constant is matched directly. Any other algorithm falls through to
		// the generic SEQUENCE skip, and nothing is stored either way.
		if (Asn1Util.compareRange(Oids.sha1RsaOid, 0, derBytes, offset, Oids.sha1RsaOid.length) == 0) {
			return Oids.sha1RsaOid.length;
		}

		TlvElement algorithm = Asn1Util.parseSequence(derBytes, offset);
		return algorithm.headerLength + algorithm.contentLength;
	}

	// 인증서 서명 값(BIT STRING)을 읽는다.
	public int parseSignatureValue(byte[] derBytes, int offset) throws KSException {

		// Copies contentLength bytes of the value that parseBitString returns. The consumed count
		// is its headerLength.
		TlvElement signature = Asn1Util.parseBitString(derBytes, offset);
		signatureValue = new byte[signature.contentLength];
		System.arraycopy(signature.value, 0, signatureValue, 0, signature.contentLength);

		return offset + signature.headerLength - offset;
	}
}
