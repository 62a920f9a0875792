/*
 * Parses a DER Name SEQUENCE at a given offset into one byte array per attribute. The constructor
 * skips the SEQUENCE header and lets parseAttributes walk the RDN SETs until the content length is
 * used up. It then records the total encoded length, which Certificate uses to copy and skip the
 * Name, and builds dnBytes from the parsed fields. parseAttribute matches each attribute OID
 * against known constants and stores the string value through readValue. Organizational units
 * accumulate in order, while every other attribute keeps the last value seen.
 */
package com.selvetra.bignum;

// 인증서의 DN(RDN 목록)을 분해하여 각 속성 값을 바이트 배열로 저장한다.
public class DistinguishedName {

	public  byte[]     commonName      ;
	/**
	 * Fixed at ten slots. parseAttribute throws once ouCount reaches 10, so at most nine units are
	 * kept.
	 */
	public  byte[][]   organizationalUnits = new byte[10][];
	public  byte[]     organization    ;
	public  byte[]     country         ;
	public  byte[]     state           ;
	public  byte[]     locality        ;

	public  byte[]     street          ;
	public  byte[]     postalCode      ;
	public  byte[]     businessCategory;
	public  byte[]     description     ;
	public  byte[]     uniqueId        ;
	
	/**
	 * Number of filled organizationalUnits slots, which is also the next index to write.
	 */
	public  int        ouCount         ;
	private byte[]     dnBytes         ;
	/**
	 * Total encoded size of the Name, header included, set by the constructor.
	 */
	private int        length          ;

	public DistinguishedName(byte[] derBytes, int offset) throws KSException {

        TlvElement subject   = null;

        int subjectOffset = offset;
        int subjectContentLength;


        subject = Asn1Util.parseSequence(derBytes, subjectOffset);
        subjectContentLength = subject.contentLength;
        subjectOffset += subject.headerLength;

        subjectOffset += parseAttributes(derBytes, subjectOffset, subjectContentLength);

        // The length is the header plus the consumed attribute bytes. For example, a 2-byte header
        // and 48 content bytes give 50.
        setLength(subjectOffset - offset);

        buildDn();


	}
	
	// SEQUENCE 안의 RDN(SET)들을 내용 길이만큼 차례로 파싱한다.
	public int parseAttributes(byte[] derBytes, int offset, int contentLength) throws KSException {

    	// parseAttribute is called at least once before the bound is checked, so an empty SEQUENCE
    	// still reads one SET at offset. The loop stops when the summed sizes reach contentLength.
    	// A sum turned negative by int overflow also stops it.
    	int oidOffset = offset;
    	int totalAttrLength = 0;
    	int ouCnt = 0;
    	int returnVal;
    	    	
        while (true) {

        	returnVal = parseAttribute(derBytes, oidOffset);
        	oidOffset += returnVal;
            
            totalAttrLength += returnVal;
                
            if(totalAttrLength >= contentLength || totalAttrLength < 0) {
            	break;
            }
            ouCnt++;
            
        }

        return totalAttrLength;
	
	}

	/**
	 * Reads one SET holding a SEQUENCE of an OID and a string value. For a known OID it returns
	 * the SET and SEQUENCE headers, the OID constant, and the value with its 2-byte tag and
	 * length. For an unknown OID it returns the whole SET size so the caller skips it.
	 */
	public int parseAttribute(byte[] derBytes, int offset) throws KSException {
		
		TlvElement attribute;
		TlvElement attributeValue;

		int start = offset;
		
		attribute = Asn1Util.parseSet(derBytes, start);
        start  += attribute.headerLength;
    
        // Computed before the OID tests so the unknown-attribute branch can skip the full SET.
        int attributeLength = attribute.headerLength + attribute.contentLength;
     	
     	attributeValue = Asn1Util.parseSequence(derBytes, start);
        start += attributeValue.headerLength;
                     	
        // Each OID constant is compared as a complete encoded byte run at start, so the value tag
        // begins right after the constant's length.
        if(Asn1Util.compareRange(Oids.countryOid, 0, derBytes, start,  Oids.countryOid.length)  == 0) {
        	start += Oids.countryOid.length;
        	country = readValue(derBytes, start);
        	// Adds 2 for the tag byte and the single length byte that readValue consumed.
        	start += (country.length+2);
        	}
        else if(
        	     Asn1Util.compareRange(Oids.organizationOid, 0, derBytes, start,  Oids.organizationOid.length) == 0){

        		start += Oids.organizationOid.length;
        		organization = readValue(derBytes, start);
        		start += (organization.length+2);
        		 }
        else if(
        	     Asn1Util.compareRange(Oids.organizationalUnitOid, 0, derBytes, start,  Oids.organizationalUnitOid.length) == 0){
				 
				start += Oids.organizationalUnitOid.length;
				// The value is stored before the count check, so the tenth unit lands in index 9
				// and then raises KSException.
				organizationalUnits[ouCount] = readValue(derBytes, start);
				start += (organizationalUnits[ouCount].length+2);
				ouCount++;
        	
						if(ouCount >= 10){
							throw new KSException("ou count is larger than 10");
						}
			}
        else if(
        	    Asn1Util.compareRange(Oids.commonNameOid, 0, derBytes, start,  Oids.commonNameOid.length) == 0){
				
				start += Oids.commonNameOid.length;
				commonName = readValue(derBytes, start);
				start += (commonName.length+2);
			}
        else if(
        		Asn1Util.compareRange(Oids.stateOid, 0, derBytes, start,  Oids.stateOid.length) == 0){
				
				start += Oids.stateOid.length;
				state = readValue(derBytes, start);
				start += (state.length+2);
			}
        else if(
        		Asn1Util.compareRange(Oids.localityOid, 0, derBytes, start,  Oids.localityOid.length) == 0){
				
				start += Oids.localityOid.length;
				locality = readValue(derBytes, start);
				start += (locality.length+2);
			}
       else if(
    		   Asn1Util.compareRange(Oids.streetOid, 0, derBytes, start,  Oids.streetOid.length) == 0){
			   
			   start += Oids.streetOid.length;
			   street = readValue(derBytes, start);
			   start += (street.length+2);
		   }
       else if(
    		   Asn1Util.compareRange(Oids.postalCodeOid, 0, derBytes, start,  Oids.postalCodeOid.length) == 0){
			   
			   start += Oids.postalCodeOid.length;
			   postalCode = readValue(derBytes, start);
			   start += (postalCode.length+2);
		   }
       else if(
    		   Asn1Util.compareRange(Oids.businessCategoryOid, 0, derBytes, start,  Oids.businessCategoryOid.length) == 0){
			   
			   start += Oids.businessCategoryOid.length;
			   businessCategory = readValue(derBytes, start);
			   start += (businessCategory.length+2);
		   }
       else if(
    		   Asn1Util.compareRange(Oids.descriptionOid, 0, derBytes, start,  Oids.descriptionOid.length) == 0){
			   
			   start += Oids.descriptionOid.length;
			   description = readValue(derBytes, start);
			   start += (description.length+2);
		   }
       else if(
    		   Asn1Util.compareRange(Oids.uniqueIdOid, 0, derBytes, start,  Oids.uniqueIdOid.length) == 0){
			   
			   start += Oids.uniqueIdOid.length;
			   uniqueId = readValue(derBytes, start);
			   start += (uniqueId.length+2);
		   }
       else {
    	   // 알 수 없는 속성은 SET 전체를 건너뛴다.
    	   return attributeLength;
       }
                    	
		return start-offset;
		
	}
	
	
	// 문자열 태그(PrintableString 19, UTF8String 12, IA5String 22, T61String 20)만 허용한다.
	public byte[] readValue(byte[] derBytes, int offset) throws KSException{
		
		byte[] value;
		int start = offset;
		byte tag = derBytes[start++];
		
		if(tag != 19 && tag != 12 && tag != 22
				                                                           && tag != 20) {
			throw new KSException("Invalid RDN tag");
		}
		
        if (start >= derBytes.length) {
        	throw new KSException("Invalid RDN length");
        }
        // The length is one signed byte, so only short-form lengths 0 to 127 pass. A negative
        // length, or one running past the array end, raises KSException.
        byte valueLength = derBytes[start++];
        
        if (valueLength < 0 || valueLength > derBytes.length - start) {
        	throw new KSException("Invalid RDN length");
        }
        
        value = new byte[valueLength]; 
        System.arraycopy(derBytes, start, value, 0, valueLength);
		
		return value;
		
	}
	
	public void setLength(int len) {
		this.length = len;
	}

	public int getLength() {
		return this.length;
	}
	
	public byte[] getCommonName() {
		return this.commonName;
	}

	public byte[] getOrganization() {
		return this.organization;
	}
	
	/**
	 * Writes cn, each stored ou in order, o and c, separated by commas, into dnBytes using the
	 * platform default charset. It runs once at the end of the constructor, after all attributes
	 * are set.
	 */
	public void buildDn() throws KSException {
		
		StringBuffer sb = new StringBuffer();
		sb.append("cn="); sb.append(commonName); sb.append(','); 

		for (int i = 0; i < ouCount; i++) {

			sb.append("ou="); sb.append(organizationalUnits[i]); sb.append(',');

		}
        
        sb.append("o="); sb.append(organization); sb.append(','); 
        sb.append("c="); sb.append(country); 
        
		this.dnBytes = sb.toString().getBytes();
	}
	
}
