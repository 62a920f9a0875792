/*
 * Walks a DER certificate-policies structure laid out as in the block comment below, and keeps the
 * OIDs and qualifier bytes it finds. The constructor parses from offset 0. parsePolicies loops
 * parsePolicyInfo over the outer SEQUENCE, and parsePolicyInfo reads a policyId, then loops
 * parseQualifierInfo over any qualifier list. Each parse method returns the bytes it consumed from
 * its offset, and the caller adds that count to its own position. The three fields are overwritten
 * for each entry, so after parsing they hold the last ones read.
 */
package com.selvetra.bignum;

public class CertFieldParser {
	  
    /*
     	SEQUENCE					outer sequence
    	{
    		SEQUENCE				PolicyInformation, 1 or more
    		{
    			OID					policyId
    			
    			SEQUENCE			optional
    			{
    				SEQUENCE		PolicyQualifierInfo, 1 or more
    				{
    					OID			qualifierId
    					IA5String	qualifier (a SEQUENCE here is skipped)
    				}
    			}
    		}
    	}
     */
     
	byte[] policyId;
	byte[] qualifierId;
	byte[] qualifier;
	
	public CertFieldParser(byte[] buffer) throws KSException
	{
		parsePolicies(buffer, 0);
	}
	
	public int parsePolicies(byte[] buffer, int offset) throws KSException
	{
		 TlvElement tlv = null;
		 int start = offset;
    	 // Only the outer header is consumed here; the loop runs until the bytes consumed reach
    	 // header plus content length.
    	 tlv = Asn1Util.parseSequence(buffer, start);
    	  
    	 int dataLen = tlv.contentLength;
	 	 start += tlv.headerLength;
	 	 
    	 do
    	 {
	    	 start += parsePolicyInfo(buffer, start);
	    	 
	    	 if(start < 0)
	    		 throw new KSException("Invalid parse");
	    		 
    	 }while((start-offset) < dataLen+tlv.headerLength );
		
		return (start-offset);
	}
	
	//policyId, then the optional PolicyQualifierInfo list
	public int parsePolicyInfo(byte[] buffer, int offset) throws KSException 
	{  
	 TlvElement tlv = null;
	 int start = offset;
 	 tlv = Asn1Util.parseSequence(buffer, start);
 	  
 	 int dataLen = tlv.contentLength;
	 start += tlv.headerLength;
	 
	 start +=parsePolicyId(buffer, start); 
	   
	 // When the policyId fills the whole PolicyInformation there is no qualifier list, so only the
	 // bytes used so far are returned.
	 if((start - offset) >= dataLen + tlv.headerLength )
     	 return (start - offset);
	 else
		 tlv = Asn1Util.parseSequence(buffer, start);
	 
	  start += tlv.headerLength;
	    
	  do
	  {
	  	 start+= parseQualifierInfo(buffer, start);
	  	 
	  	 if( start < 0)
     		 throw new KSException("Invalid parse");
	  	 
	  }while( (start - offset) < dataLen + tlv.headerLength );   
		
	 return (start - offset) ;
	}
	
	//policyId 추출
	public int parsePolicyId(byte[] buffer, int offset) throws KSException
	{
		TlvElement tlv;
		
		tlv = Asn1Util.parseOid(buffer, offset);
		
		policyId = new byte[tlv.contentLength]; 
		
		System.arraycopy(tlv.value, 0, policyId, 0, tlv.contentLength);
		
        // parseOid sets headerLength to the whole element size, so this is the full byte count of
        // the OID.
        return tlv.headerLength ;
	}
	
	//qualifierId, qualifier 추출
	public int parseQualifierInfo(byte[] buffer, int offset) throws KSException 
	{ 
	  TlvElement tlv = null;
	  int start = offset;  
      tlv = Asn1Util.parseSequence(buffer, start);
       
      start += tlv.headerLength;
       
      start += parseQualifierId(buffer, start);
       
      start += parseQualifier(buffer, start); 
      
      return start - offset ;
		
	}
	
	
	//qualifierId 추출
	public int parseQualifierId(byte[] buffer, int offset) throws KSException
	{
	   TlvElement tlv;
		
	   tlv = Asn1Util.parseOid(buffer, offset);
		
	   qualifierId = new byte[tlv.contentLength]; 
		
	   System.arraycopy(tlv.value, 0, qualifierId, 0,  tlv.contentLength);
		
	   return tlv.headerLength ; 
	  
	}
	
	public int parseQualifier(byte[] buffer, int offset) throws KSException
	{
		TlvElement tlv = null;
		int tempOffset = offset;
		
		int qfierType = Asn1Util.toUnsigned(buffer[tempOffset]);
		
		// An IA5String qualifier is copied into qualifier. A SEQUENCE is skipped, header plus
		// content, and leaves qualifier unchanged. Any other tag throws.
		if(qfierType == 0x16)
		{
			tlv = Asn1Util. parseIa5String(buffer, tempOffset);
			
			qualifier = new byte[tlv.contentLength];
			
			System.arraycopy(tlv.value, 0, qualifier, 0, tlv.contentLength);
			
			tempOffset += tlv.headerLength;
		}
		else if(qfierType == 0x30)
		{
			tlv = Asn1Util.parseSequence(buffer, tempOffset);
			
			tempOffset += tlv.headerLength + tlv.contentLength;
		}
		else
			throw new KSException("Tag is not Qualifier");
				
				
		return tempOffset-offset;
	}
	
}
