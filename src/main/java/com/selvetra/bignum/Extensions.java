/*
 * Parses the extensions SEQUENCE inside the certificate's [3] field and keeps selected extension
 * values as raw bytes. The constructor runs parseExtensions and stores the consumed byte count in
 * length, which Certificate adds to its position. parseExtensions calls parseExtension once per
 * inner SEQUENCE. parseExtension matches the leading OID against known constants, skips an
 * optional critical BOOLEAN for most of them, and copies the OCTET STRING value. Certificate
 * policies are also handed to a CertFieldParser, and unrecognised extensions are skipped by their
 * content length.
 */
package com.selvetra.bignum;

// 인증서 확장 영역([3])을 확장별로 파싱한다.
public class Extensions {

    /**
     * Bytes consumed from the constructor's offset, SEQUENCE header included.
     */
    public int length;
    
    private byte[] certificatePolicies;
    private byte[] crlPoints;
    private byte[] authorityInfo;
    
    
    private byte[] keyUsage;
    public byte[] extKeyUsage;
    public CertFieldParser policies;
    public byte[] subjectAltName;
    private byte[] subjectKeyId;
    private byte[] authorityKeyId;
    
    
    public Extensions(byte[] derBytes, int offset) throws KSException {
    	length = parseExtensions(derBytes, offset);
    }
    
    /**
     * Returns the bytes consumed, including the SEQUENCE header. The loop always parses at least
     * one extension, then continues while the consumed span stays below header plus content
     * length. For example, a 2-byte header and 40 content bytes stop the loop once seqOffset -
     * offset reaches 42.
     */
    public int parseExtensions(byte[] derBytes, int offset) throws KSException {
    	
    	
        TlvElement seq      = null;
        int seqOffset;

        int seqContentLength;
        int ret;
	    
        int okOffset;
        
        
        seq =  Asn1Util.parseSequence( derBytes, offset);

                seqOffset = offset;
        		seqContentLength = seq.contentLength;
        		okOffset = offset;
        		seqOffset += seq.headerLength; //skip header
        	
                while(true) {
                    	
                	ret = parseExtension(derBytes, seqOffset) ;
                  	
                	seqOffset += ret;
                	
                	// A position turned negative by int overflow from a huge reported length ends
                	// parsing with KSException.
                	if(seqOffset < 0) {
                		throw new KSException("Invalid parse");
                	}
                	
                	if(seqOffset-okOffset < seqContentLength+seq.headerLength) {
                		 continue;
                	}else
            			break;
                    	
                }
            
        return seqOffset-offset;
    }
    
    
    /**
     * Returns the bytes consumed from offset. For a matched OID this is the extension's SEQUENCE
     * header, the OID constant, an optional BOOLEAN and the OCTET STRING's reported headerLength.
     * For an unmatched OID it is the header plus the content length.
     */
    public int parseExtension(byte[] derBytes, int offset) throws KSException {
    	
        TlvElement seq      = null;
        int seqOffset;
	    
        seq =  Asn1Util.parseSequence( derBytes, offset);

           
        seqOffset = offset + seq.headerLength;
        
        //KeyUsage extension
		if(Asn1Util.compareRange(Oids.keyUsageOid, 0, derBytes, seqOffset, Oids.keyUsageOid.length) == 0) {
			
			// This branch and the subject key ID branch do not check for a critical BOOLEAN, so
			// the OCTET STRING must follow the OID constant directly.
			seqOffset += Oids.keyUsageOid.length;
			
	        TlvElement b = null; 
	        
			b =  Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	  	   
			keyUsage = new byte[b.value.length];
			System.arraycopy(b.value,0,keyUsage,0,b.value.length);
		}
		//Subject KeyID extension
		else if(Asn1Util.compareRange(Oids.subjectKeyIdOid, 0, derBytes, seqOffset, Oids.subjectKeyIdOid.length) == 0) {
			
			seqOffset += Oids.subjectKeyIdOid.length;

	        TlvElement b = null; 
	        
			b =  Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	  	   
			subjectKeyId = new byte[b.value.length];
			System.arraycopy(b.value,0,subjectKeyId,0,b.value.length);
		}
		//Authority Key ID extension
		else if( Asn1Util.compareRange(Oids.authorityKeyIdOid, 0, derBytes, seqOffset, Oids.authorityKeyIdOid.length) == 0) {
			
			seqOffset += Oids.authorityKeyIdOid.length;
					
			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 // A byte of 0x01 right after the OID is taken as the BOOLEAN tag, and
				 // parseBoolean's headerLength is skipped.
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}

	        TlvElement b = null; 
	        
			b =  Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	  	   
			authorityKeyId = new byte[b.value.length];
			System.arraycopy(b.value,0,authorityKeyId,0,b.value.length);
		}
		//Subject Alternative Name extension
		else if(Asn1Util.compareRange(Oids.subjectAltNameOid, 0, derBytes, seqOffset, Oids.subjectAltNameOid.length) == 0) {
			
			seqOffset += Oids.subjectAltNameOid.length;
					
			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}

	        TlvElement b = null; 
	        
			b =  Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	  	   
			// Keeps the array returned by parseOctetString itself, rather than copying into a new
			// array as the other branches do.
			subjectAltName = b.value;
		}
		//Extended key usage extension
		else if(Asn1Util.compareRange(Oids.extKeyUsageOid, 0, derBytes, seqOffset, Oids.extKeyUsageOid.length) == 0) {
			
			seqOffset += Oids.extKeyUsageOid.length;
		
			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}
			
			TlvElement b = Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	        
			extKeyUsage = new byte[b.value.length];
			System.arraycopy(b.value,0,extKeyUsage,0,b.value.length);
		}
		//Certificate Policy Extension
		else if( Asn1Util.compareRange(Oids.certificatePoliciesOid, 0, derBytes, seqOffset, Oids.certificatePoliciesOid.length) == 0) {
			
			seqOffset += Oids.certificatePoliciesOid.length;

			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}
			
			TlvElement b = Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	        
			certificatePolicies = new byte[b.value.length];
			System.arraycopy(b.value,0,certificatePolicies,0,b.value.length);
			// Built once per certificate-policies extension, so a second such extension replaces
			// the earlier parser.
			policies = new CertFieldParser(certificatePolicies);
		}
		//CRL distribution point
		else if(Asn1Util.compareRange(Oids.crlPointsOid, 0, derBytes, seqOffset, Oids.crlPointsOid.length) == 0) {
			
			seqOffset += Oids.crlPointsOid.length;

			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}
			
			TlvElement b = Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	        
			crlPoints = new byte[b.value.length];
			System.arraycopy(b.value,0,crlPoints,0,b.value.length);
		}
		//Authority Info Access
		else if(Asn1Util.compareRange(Oids.authorityInfoOid, 0, derBytes, seqOffset, Oids.authorityInfoOid.length) == 0) {
			
			seqOffset += Oids.authorityInfoOid.length;

			// OID 다음에 critical 값이 들어오면 건너뛴다.
			if(derBytes[seqOffset] == 0x01) {
				
				 TlvElement critical      = null;
				 
				 critical =  Asn1Util.parseBoolean(derBytes, seqOffset);
				 seqOffset += critical.headerLength;
				}
			
			TlvElement b = Asn1Util.parseOctetString(derBytes, seqOffset);
			seqOffset += b.headerLength;
	        
			authorityInfo = new byte[b.value.length];
			System.arraycopy(b.value,0,authorityInfo,0,b.value.length);
		}
       
    	//그 외 확장은 건너뛴다
		else {
			// Unknown extensions are skipped straight past their SEQUENCE content, without reading
			// the OID.
			seqOffset += seq.contentLength;
		}
        
    		return seqOffset-offset;
    		
    }
    
}
