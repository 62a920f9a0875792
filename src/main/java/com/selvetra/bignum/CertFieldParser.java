package com.selvetra.bignum;

public class CertFieldParser {
	  
    /*
     	SEQUENCE					outer sequence
    	{
    		SEQUENCE				CertField, 1 or more
    		{
    			OID					SubjectKey
    			
    			SEQUENCE			optional
    			{
    				SEQUENCE		SignatureField, 1 or more
    				{
    					OID			signature
    					IA5String	qualifier (a SEQUENCE here is skipped)
    				}
    			}
    		}
    	}
     */
     
	byte[] subjectKey;
	byte[] signature;
	byte[] qualifier;
	
	public CertFieldParser(byte[] buffer) throws KSException
	{
		parseCertSequence(buffer, 0);
	}
	
	public int parseCertSequence(byte[] buffer, int offset) throws KSException
	{
		 TlvElement tlv = null;
		 int start = offset;
    	 tlv = Asn1Util.parseSequence(buffer, start);
    	  
    	 int dataLen = tlv.contentLength;
	 	 start += tlv.headerLength;
	 	 
    	 do
    	 {
	    	 start += parseCertField(buffer, start);
	    	 
	    	 if(start < 0)
	    		 throw new KSException("Invalid parse");
	    		 
    	 }while((start-offset) < dataLen+tlv.headerLength );
		
		return (start-offset);
	}
	
	//SubjectKey, then the optional SignatureField list
	public int parseCertField(byte[] buffer, int offset) throws KSException 
	{  
	 TlvElement tlv = null;
	 int start = offset;
 	 tlv = Asn1Util.parseSequence(buffer, start);
 	  
 	 int dataLen = tlv.contentLength;
	 start += tlv.headerLength;
	 
	 start +=parseSubjectKey(buffer, start); 
	   
	 if((start - offset) >= dataLen + tlv.headerLength )
     	 return (start - offset);
	 else
		 tlv = Asn1Util.parseSequence(buffer, start);
	 
	  start += tlv.headerLength;
	    
	  do
	  {
	  	 start+= parseSignatureField(buffer, start);
	  	 
	  	 if( start < 0)
     		 throw new KSException("Invalid parse");
	  	 
	  }while( (start - offset) < dataLen + tlv.headerLength );   
		
	 return (start - offset) ;
	}
	
	//SubjectKey 추출
	public int parseSubjectKey(byte[] buffer, int offset) throws KSException
	{
		TlvElement tlv;
		
		tlv = Asn1Util.parseOid(buffer, offset);
		
		subjectKey = new byte[tlv.contentLength]; 
		
		System.arraycopy(tlv.value, 0, subjectKey, 0, tlv.contentLength);
		
        return tlv.headerLength ;
	}
	
	//signature, qualifier 추출
	public int parseSignatureField(byte[] buffer, int offset) throws KSException 
	{ 
	  TlvElement tlv = null;
	  int start = offset;  
      tlv = Asn1Util.parseSequence(buffer, start);
       
      start += tlv.headerLength;
       
      start += parseSignature(buffer, start);
       
      start += parseQualifier(buffer, start); 
      
      return start - offset ;
		
	}
	
	
	//signature 추출
	public int parseSignature(byte[] buffer, int offset) throws KSException
	{
	   TlvElement tlv;
		
	   tlv = Asn1Util.parseOid(buffer, offset);
		
	   signature = new byte[tlv.contentLength]; 
		
	   System.arraycopy(tlv.value, 0, signature, 0,  tlv.contentLength);
		
	   return tlv.headerLength ; 
	  
	}
	
	public int parseQualifier(byte[] buffer, int offset) throws KSException
	{
		TlvElement tlv = null;
		int tempOffset = offset;
		
		int qfierType = Asn1Util.toUnsigned(buffer[tempOffset]);
		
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
