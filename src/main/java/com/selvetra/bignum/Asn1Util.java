/*
 * Encodes and decodes DER-style TLV (tag, length, value) elements held in plain byte arrays. The
 * encode methods build a whole element in a new array, and encodeTlv chooses between the short and
 * long length forms. Each parse method checks one expected tag byte at offset, calls readTlv for
 * the length octets after it, and returns a TlvElement. For primitive types, headerLength then
 * counts every byte consumed, so a caller adds it to move past the element. For SEQUENCE, SET and
 * context tags it counts only tag and length, so the caller steps into the children.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import java.io.Serializable;

    public class Asn1Util implements Serializable {

        public Asn1Util() {
            super();
        }

        public static int toUnsigned(byte val)
        {
            // Masking removes sign extension, so bytes 0x80 to 0xFF come back as 128 to 255
            // instead of negative values.
            return val & 0xFF;
        }

        /**
         * Returns 0 when all length bytes match from the two offsets, otherwise the 1-based
         * position of the first difference (2 when only the second bytes differ); both ranges must
         * lie inside their arrays or indexing throws.
         */
        public static int compareRange(byte[] r1, int offset1, byte[] r2, int offset2, int length)
        {
        	for(int idx=0; idx<length; idx++)
        	{
        		if( r1[offset1+idx] != r2[offset2+idx] )
         			return idx+1;          			
        	}
        	return 0;
        }
        
        /**
         * Sizes are compared first, so {1} against {1,2} gives -1; for equal sizes the result is 0
         * or the 1-based index of the first differing byte, e.g. {1,2} against {1,3} gives 2.
         */
        public static int compareBytes(byte[] b1, byte[] b2)
        {
         	if( b1.length != b2.length )
         	{
         		return b1.length-b2.length;          			
         	}
         	else
         	{
         		for(int idx=0; idx < b1.length; idx++)
         		{
         			if( b1[idx] != b2[idx] )
         			{
         				return idx+1;         			
         			}
         		}	
         	}

         	return 0;       	
        	
        }
        
 
    /** reads the length octets of a TLV element (tag already consumed); used by the parseXXX methods */
    public static TlvElement readTlv(byte[] data, int offset)
    {
       TlvElement tlv = new TlvElement();
       int index = offset;  
       int header;
  
       if (toUnsigned(data[index]) < 128) {
     	  tlv.contentLength = toUnsigned(data[index++]); //contentLength
       } else {
         header = toUnsigned(data[index++]);

         if (header == 0x81) {
           tlv.contentLength = toUnsigned(data[index++]);
         } else if (header == 0x82) {
           tlv.contentLength = (toUnsigned(data[index++])) * 256;
           tlv.contentLength += toUnsigned(data[index++]);
         } else if (header == 0x83) {
           tlv.contentLength = (toUnsigned(data[index++])) * 256 * 256;
           tlv.contentLength += (toUnsigned(data[index++])) * 256;
           tlv.contentLength += toUnsigned(data[index++]);
         } else {
           tlv.contentLength = (toUnsigned(data[index++])) * 256 * 256 * 256;
           tlv.contentLength += (toUnsigned(data[index++])) * 256 * 256;
           tlv.contentLength += (toUnsigned(data[index++])) * 256;
           tlv.contentLength += toUnsigned(data[index++]);
         }
       }
  
       tlv.headerLength = (index  - offset  );
       return tlv;
    }

    /** encodes TLV from the tag and the value byte array
     *  @param type byte for encoding the tag type
     *  @param octs value bytes of the element
     *  @return byte array containing the element encoded with the TLV rules
     */
    public static byte[] wrapTlv(byte type, byte[] octs)
    {
       return Asn1Util.encodeTlv(type, octs, octs.length);
    }
    
    /** Basic TLV encoding */
    public static byte[] encodeTlv(byte type, byte[] data, int length)
    {
       // The length bytes are big-endian after a 0x81 to 0x84 marker that gives their count;
       // length 300 takes the third branch and writes 0x82, 0x01, 0x2C, then 300 data bytes, 304
       // bytes in all.
       byte[] result = null;
       int idx = 0;

       if(length < 128) {                          // one byte size
         result = new byte[2+length];
         result[idx++] = type;
         result[idx++] = (byte) (length % 256);
       } else if ( (length >= 128) && (length < 256) ) {  // two byte size
         result = new byte[3+length];
         result[idx++] = type;
         result[idx++] = (byte) 0x81;
         result[idx++] = (byte) (length % 256);
       } else if ( (length >= 256) && (length < 65536)) { // three byte size
         result = new byte[4+length];
         result[idx++] = type;
         result[idx++] = (byte) 0x82;
         result[idx++] = (byte) (length / 256);
         result[idx++] = (byte) (length % 256);
       } else if ( (length >= 65536) && (length < 16777216)){ //four byte size
         result = new byte[5+length];
         result[idx++] = type;
         result[idx++] = (byte) 0x83;
         result[idx++] = (byte) ((length >>> 16) & 0xff);
         result[idx++] = (byte) ((length >>> 8) & 0xff);
         result[idx++] = (byte) ((length >>> 0) & 0xff);
       } else {
         result = new byte[6+length];
         result[idx++] = type;
         result[idx++] = (byte) 0x84;
         result[idx++] = (byte) ((length >>>24) & 0xff);
         result[idx++] = (byte) ((length >>>16) & 0xff);
         result[idx++] = (byte) ((length >>> 8) & 0xff);
         result[idx++] = (byte) ((length >>> 0) & 0xff);
       } 

       // idx now equals the header size; data must hold at least length bytes or arraycopy throws
       // IndexOutOfBoundsException.
       System.arraycopy(data, 0, result, idx, length  );

       return result;
    }

    /** ASN.1 method of constructing the TLV types is wrapTlv*/
    public static byte[] encodeOctetString(byte[] octs)
    {
         return wrapTlv((byte) 0x04, octs);
    }

   

  
    /** encodes an int as an INTEGER element with the fewest value bytes */
    public static byte[] encodeInteger(int value){

      // The loop below reads octs[0] to octs[3] and treats octs[0] as the most significant byte.
      byte[] octs = KSUtil.intToBytes(value);
      byte[] bytesValue;
      
      // Zero is returned as the fixed three-byte element 02 01 00.
      if(value == 0) {
         bytesValue = new byte[3];
         bytesValue[0] = (byte) 0x02;
         bytesValue[1] = (byte) 0x01;
         bytesValue[2] = (byte) 0x00;
         return bytesValue;
      }
        
      int i = 0;
      // a zero byte stays where the next one has its high bit set, so the value stays positive
      for( i=0; i<3 && octs[i] == 0x00 && (octs[i+1] & 0x80) == 0; i++ );
      // The i leading bytes are dropped, leaving 4-i value bytes after tag and length; octs 00 00
      // 00 80 stops at i=2 because octs[3] has its high bit set, which gives 02 02 00 80, and the
      // bound i<3 keeps at least one value byte.
      bytesValue = new byte[6-i];
      
      bytesValue[0] = (byte) 0x02;
      bytesValue[1] = (byte) (4-i);
      
      System.arraycopy(octs, i, bytesValue, 2, 4-i);
      
      return bytesValue;
    }

    /** ASN.1 method of constructing the TLV types is wrapTlv*/
    public static byte[] encodeSequence(byte[] octs) {
         return wrapTlv((byte) 0x30, octs);
    }

    /** ASN.1 method of constructing the TLV types is wrapTlv*/
    public static byte[] encodeSet(byte[] octs)
    {
       return wrapTlv((byte) 0x31, octs);
    }

    /** ASN.1 method of constructing the TLV types is wrapTlv*/
    public static byte[] encodeExplicitTag(byte[] octs, byte idx)
    {
       // 0xA0 sets the context-specific class and the constructed bit, and idx is added into the
       // low bits, so idx 0 gives tag A0 and idx 2 gives A2.
       byte b = (byte) (0xA0 + idx);
       return wrapTlv( b, octs);
    }

    public static byte[] encodeImplicitTag(byte[] octs, byte idx)
    {
       // 0x80 is the context-specific class with the constructed bit clear, so idx 1 gives tag 81.
       byte b = (byte) (0x80 + idx);
       return wrapTlv( b, octs);
    }

  
    /**
     * Only the exact bytes 01 01 plus one content byte are accepted; any nonzero content byte
     * gives true, and on success headerLength is 3.
     */
    public static TlvElement parseBoolean(byte[] data, int offset) throws KSException {

        TlvElement tlv = new TlvElement();
        int index =  offset ;

        if( data[index++] != 0x01) {
           throw new KSException("Tag is not BOOLEAN (1)");
        }

        if( data[index++] != 0x01) {
           throw new KSException("Invalid boolean length");
        }

        if( data[index++] == (byte) 0x00) {
           tlv.booleanValue = false;
        } else {
           tlv.booleanValue = true;
        }

        tlv.headerLength = (index - offset );
        return tlv;
     }     
    
    public static TlvElement parseInteger(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;

        if( data[index++] != 0x02) {
           throw new KSException("Tag is not INTEGER (2)");
        }

        // readTlv starts after the tag, so its headerLength covers only the length octets and
        // index now points at the content.
        tlv = readTlv(data, index);
        index += tlv.headerLength;

        tlv.value = new byte [tlv.contentLength];
        System.arraycopy(data, index, tlv.value, 0, tlv.contentLength);
        
        // Values of up to four bytes are also folded big-endian and unsigned into integerValue, so
        // 01 00 gives 256 and FF gives 255; the loop moves index past the content, while longer
        // values stay only in value and index just skips them.
        if( tlv.contentLength<=4 ){
            for(int j=1; j <= tlv.contentLength; j++) {
               int x = ((data[index++] & 0xff) <<  8*(tlv.contentLength-j));
               tlv.integerValue += x;   
            }
        } else {
        	index += tlv.contentLength;        	
        }

        // headerLength is replaced by the whole element size: tag, length octets and content.
        tlv.headerLength = (index - offset );
        return tlv;
  }

    
    
    public static TlvElement parseBitString(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset;

        if( data[index++] != 0x03) {
           throw new KSException("Tag is not BITSTRING (3)");
        }
        tlv = readTlv(data, index);
        index += tlv.headerLength;  

        // The first content byte is the unused-bit count, so contentLength drops by one and value
        // holds only the bit bytes; 03 03 00 AB CD gives unusedBits 0, value AB CD and
        // headerLength 5.
        tlv.unusedBits = data[index++];
        tlv.contentLength--;
        tlv.value = new byte [tlv.contentLength];
        System.arraycopy(data, index, tlv.value, 0, tlv.contentLength);
        index += tlv.contentLength;

        tlv.headerLength = (index - offset );
        return tlv;
    }

    
    
    public static TlvElement parseOctetString(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;

        if( data[index++] != 0x04) {
           throw new KSException("Tag is not OCTETSTRING (4)");
        }

        tlv = readTlv(data, index);
        index += tlv.headerLength;

        tlv.value = new byte [tlv.contentLength];
        System.arraycopy(data, index, tlv.value, 0, tlv.contentLength);
        index += tlv.contentLength;

        tlv.headerLength = (index - offset );
        return tlv;
    }

    
    
    public static TlvElement parseOid(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset;

        if( data[index++] != 0x06) {
         throw new KSException("Tag is not OBJECTIDENTIFIER (6)");
        } 

        tlv = readTlv(data, index);
        index += tlv.headerLength;

        tlv.value = new byte [tlv.contentLength];
        System.arraycopy(data, index, tlv.value, 0, tlv.contentLength);
        index += tlv.contentLength;

        tlv.headerLength = (index - offset );
        return tlv;
    }

       
    public static TlvElement parseIa5String(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;

        if( data[index++] != 0x16) {
           throw new KSException("Tag is not IA5STRING (22)");
        }

        tlv = readTlv(data, index);
        index += tlv.headerLength;

        tlv.value = new byte [tlv.contentLength];
        System.arraycopy(data, index, tlv.value, 0, tlv.contentLength);
        index += tlv.contentLength;

        tlv.headerLength = (index - offset );
        return tlv;
    }

 
    public static TlvElement parseSequence(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;

        if( data[index++] != 0x30) {
           throw new KSException("Tag is not SEQUENCE (48)");
        }

        // Only tag and length are consumed, with 1 added for the tag byte, so offset +
        // headerLength is the first child and contentLength spans all children.
        tlv = readTlv(data, index);
        tlv.headerLength += 1;

        return tlv;
    }

    public static TlvElement parseSet(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;

        if( data[index++] != 0x31) {
           throw new KSException("Tag is not SET (49)");
        }

        // This gives the same header-only result as parseSequence, here for tag 0x31.
        tlv = readTlv(data, index);
        tlv.headerLength += 1;

        return tlv;
    }

    public static TlvElement parseContextTag(byte[] data, int offset) throws KSException {

        TlvElement tlv = null;
        int index = offset ;
        int tag;

        tag = (data[index++] & 0xff);

        /* the top two bits must be 10 (context-specific class) */
        if( (tag >>> 6) != 2 ) {
           throw new KSException("Tag >> 6 is not 0x02");
        }

        // Top three bits 100 mean context-specific with the constructed bit clear; subtracting
        // 0x80 or 0xA0 leaves the tag number, so A3 gives 3 and 82 gives 2.
        if((tag >>> 5) == 4) //context tag is primitive
        		tag -= 0x80;
        else
        		tag -= 0xa0;
        
        // Only the header is read, so for a constructed tag its contents start at offset +
        // headerLength.
        tlv = readTlv(data, index);
        tlv.headerLength += 01;
        tlv.tagNumber = tag;

        return tlv;
    }

}
