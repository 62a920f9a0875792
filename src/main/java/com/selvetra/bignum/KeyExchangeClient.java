/*
 * Runs the client side of a key exchange whose messages are wrapped by the encrypt and decrypt
 * methods of KSClient. createHandshakeRequest creates a new DhKeyExchange and sends the 13-byte
 * header with the DH public key. processKeyResponse then unpacks the server's DH key, computes the
 * shared secret, and checks a returned session cipher against the device id block.
 * processCertReply uses the derived keys to decrypt and MAC-check a certificate and key, which
 * getCert and getKey expose. These calls need this order, because only createHandshakeRequest sets
 * dhExchange. Failures are rethrown as KSException with bracketed codes -202 to -206.
 */
package com.selvetra.bignum;

import com.selvetra.ks.KSUtil;

import android.content.Context;

import java.io.IOException;

public class KeyExchangeClient {
 
	private String   		deviceId;
	
	protected 	KSClient 		client = new KSClient(); 
	
	private DhKeyExchange 	dhExchange;
	
	private byte[] 			serverPublicKey;
	private byte[] 			dhPublicKey;
    private byte[] 			sessionCipher;
	
	protected byte[] certificate;
	protected byte[] key;
	
	private byte[] checksum;
	
	public KeyExchangeClient(Context mContext) throws KSException
	{
		PhoneNumber.loadPhoneNumber(mContext);
	} 
    
    public KeyExchangeClient(String number)
    {
    	 PhoneNumber.setPhoneNumber(number);
    }
      
	private byte[] buildHeader()
	{
		byte[] deviceIdBlock = buildDeviceIdBlock();
		
		byte[] result = new byte[13];

		// Byte 0 is the marker from PhoneNumber, and bytes 1 to 12 are the device id block.
		result[0] = PhoneNumber.getMarker();

		System.arraycopy(deviceIdBlock, 0, result, 1, 12);

		return result;
	}
	
	private byte[] buildDeviceIdBlock()
	{
		
		deviceId = PhoneNumber.getPhoneNumber();

		int ID_BLOCK_LEN = 12;

		// getBytes uses the platform default charset, so the byte count, not the character count,
		// picks the branch below.
		byte[] devIdBytes = deviceId.getBytes();

		byte[] devWord = new byte[ID_BLOCK_LEN];

		// pad to 12 bytes with spaces, or cut a 13-byte id to 12
		if (devIdBytes.length == 10) {
			System.arraycopy(devIdBytes, 0, devWord, 0, 10);
			devWord[10] = (byte) 32;
			devWord[11] = (byte) 32;
		} else if (devIdBytes.length == 11) {
			System.arraycopy(devIdBytes, 0, devWord, 0, 11);
			devWord[11] = (byte) 32;
		} else if (devIdBytes.length == 12) {
			System.arraycopy(devIdBytes, 0, devWord, 0, 12);

		} else if (devIdBytes.length == 13) {
			System.arraycopy(devIdBytes, 0, devWord, 0, 12);
		}

		// A byte length outside 10 to 13 leaves all 12 bytes zero; a 10-byte id becomes its bytes
		// plus two spaces (0x20).
		return devWord;
	}
	  
    public byte[] beginKeyInit() throws KSException, IOException 
    { 
    	
    	 byte[] kmData = null;
    	 
    	 try { 
    	 
    		 kmData = client.keyInit();
    		 
    	 } catch (KSException ex) {
    		 ex.printStackTrace();
    		 throw new KSException("[-204]" + "[" + ex.getMessage() +"]");
    	}
    	 
    	 return kmData;
    	 
    	
    } 
     
    public int finishKeyInit(byte[] data) throws KSException 
    {
    	int ret = 0; 
    	
    	try {
    		 ret = client.keyFinal(data);
    	} catch (Exception ex) {
   		 ex.printStackTrace();
   		 throw new KSException("[-205]" + "[" + ex.getMessage() +"]");
   	    }
    
    	return ret;
    	
    } 
    
    
    public byte[] createHandshakeRequest() throws KSException 
    {
    
    	/*
    	 * 13 byte header (1 byte marker + 12 byte device id)
    	 * 1 byte length of DH public key
    	 * 128 byte DH public key
    	 */
    	
        byte[] header = buildHeader();
        
        dhExchange = new DhKeyExchange();
        
        dhPublicKey = dhExchange.createPublicKey();
        
        byte[] forEnc = new byte[header.length + 1 + dhPublicKey.length];
        
        System.arraycopy(header, 0, forEnc, 0, header.length);
        // The length is stored in one byte, so 128 becomes 0x80 and reads back as 128 only when
        // masked with 0xFF.
        forEnc[header.length] = (byte) dhPublicKey.length;
        System.arraycopy(dhPublicKey, 0, forEnc, 1 + header.length, dhPublicKey.length);
        
        byte[] encData=null;
        
		try {
			 
			encData = client.encrypt(forEnc);
			
		} catch (KSException ex) {
			ex.printStackTrace();
			throw new KSException("[-202]" + "[" + ex.getMessage() + "]");
		}
        
        return encData;
    } 

    public byte[] unwrapPayload(byte[] data) throws KSException 
    {     
    	byte[] decData = null;
    	
		try {
			 
			decData = client.decrypt(data);
			
		} catch (KSException ex) {
			ex.printStackTrace();
			throw new KSException("[-203]" + "[" + ex.getMessage() + "]");
		}
    	
        byte[] rc = null;
        // The first decrypted byte gives the payload length, read unsigned, so 03 AA BB CC yields
        // AA BB CC and any later bytes are dropped.
        int length = decData[0] & 0xFF;
        rc = new byte[length];
        System.arraycopy(decData, 1, rc, 0, length);
        return rc;
    } 
    
    public byte[] buildEncryptedHeader() throws KSException 
    {
        byte[] header = buildHeader();

    	byte[] encData =null;
    	
		try {
			 
			encData = client.encrypt(header);
			
		} catch (KSException ex) {
			ex.printStackTrace();
			throw new KSException("[-202]" + "[" + ex.getMessage() + "]");
		}

        return encData;
        
    }
     
    
    public void processKeyResponse(byte[] data) throws KSException
    {
    	
    	System.out.println(data ==null ? "null":data.length);
    	
     	byte[] decData=null;
    	
		try {
			 
			decData = client.decrypt(data);
			
		} catch (KSException ex) {
			ex.printStackTrace();
			throw new KSException("[-203]" + "[" + ex.getMessage() + "]");
		}
    	 
        // Layout read below: 12 skipped bytes, a 1-byte key length and the key, a 1-byte signature
        // length and the signature (skipped), a 2-byte cert-verify length and its data, a 2-byte
        // pad length and the pad, then a 1-byte session cipher length and the session cipher.
        int position = 0;

        int length = 0;
        
        // skip the 12-byte leading block
        position += 12;
 
        length = (decData[position++] & 0xFF); 
        int keyLength = length;
        // serverPublicKey is always 128 bytes, so a shorter key leaves its tail at the default
        // zero.
        serverPublicKey = new byte[128];
        System.arraycopy(decData, position, serverPublicKey, 0, length);

        position += length;

        length = (decData[position++] & 0xFF);
        byte[] serverSig = new byte[length];
        position += length;
        byte[] sigbasis = new byte[13 + keyLength + 1 + serverSig.length];
        System.arraycopy(decData, 0, sigbasis, 0, sigbasis.length);

        // Two-byte lengths are big-endian, so bytes 01 00 give 256.
        length = (decData[position++] & 0xFF) * 256;

        length += (decData[position++] & 0xFF);
        byte[] serverCertVerify = new byte[length];
        System.arraycopy(decData, position, serverCertVerify, 0, serverCertVerify.length);
        position += length;
        
         length = (decData[position++] & 0xFF) * 256;
        length += (decData[position++] & 0xFF);
        byte[] pad = new byte[length];
        System.arraycopy(decData, position, pad, 0, pad.length);

        position += pad.length;
        length = decData[position++];
        sessionCipher = new byte[length];
        System.arraycopy(decData, position, sessionCipher, 0, sessionCipher.length);

        // The shared secret must be computed first, because dhExchange.decrypt needs the encKey
        // and iv derived from it.
        dhExchange.computeSharedSecret(serverPublicKey);

        byte[] check = buildDeviceIdBlock();
        byte[] retval = dhExchange.decrypt(sessionCipher);
        
       
        
        // The session cipher, decrypted with the DH keys, must equal this client's device id
        // block, otherwise -206 is thrown.
        if (! KSUtil.bytesEqual(retval, check))
           {
             throw new KSException ("[-206]");
           }
 
    }
    
    public byte[] buildEncryptedHandshake() throws KSException 
    {
        byte[] data = buildHeader();

        byte[] encData=null;
    	
		try {
			 
			encData = client.encrypt(data);
			
		} catch (KSException ex) {
			ex.printStackTrace();
			throw new KSException("[-202]" + "[" + ex.getMessage() + "]");
		}
		
        return encData;
    } 
    
    
	    public int processCertReply(byte[] data) throws KSException
	    {
	        byte[] decData=null;
	    	
			try {
				 
				decData = client.decrypt(data);
				
			} catch (KSException ex) {
				ex.printStackTrace();
				throw new KSException("[-203]" + "[" + ex.getMessage() + "]");
			}
 	        // skip the first 2 bytes; the rest is encrypted with the DH session key
  
	        byte[] fromDec = new byte[decData.length - 2];
	        System.arraycopy(decData, 2, fromDec, 0, decData.length - 2);
	        
	        byte[] revealed = dhExchange.decrypt(fromDec);
	        
	        int position = 0;
	        // Layout of revealed: a 2-byte certificate length and the certificate, a 2-byte key
	        // length and the key, then a 1-byte checksum length and the checksum.
	        int length =  (revealed[position++] & 0xFF) * 256;

	        length += (revealed[position++] & 0xFF);
	        
	        certificate = new byte[length];
	        System.arraycopy(revealed, position, certificate, 0, length);
	        
	        position += length;
	        length =  (revealed[position++] & 0xFF) * 256;

	        length += (revealed[position++] & 0xFF);
	        key = new byte[length];
	        System.arraycopy(revealed, position, key, 0, length);
  
	        position += length;
	        length = revealed[position++] & 0xFF;
	        
	        checksum = new byte[length];
	        System.arraycopy(revealed, position, checksum, 0, checksum.length);
	         
	        // The MAC covers revealed from its start through the end of key, both length prefixes
	        // included; a 300-byte certificate and a 16-byte key give 2+300+2+16 = 320 bytes.
	        byte[] tempHmacBase = new byte[2 + certificate.length+2 + key.length];  
	        
	        System.arraycopy(revealed, 0, tempHmacBase, 0, tempHmacBase.length);

	        // The checksum must equal an HMAC under the DH-derived macKey or -206 is thrown;
	        // certificate and key are already assigned when this check runs.
	        byte[] mac = client.hmac(dhExchange.macKey, tempHmacBase);
	        if (! KSUtil.bytesEqual(checksum, mac))
	           {
	             throw new KSException ("[-206]");
	           }
		
	        return (0);
		
	    } 
    
    
	    public byte[] getCert()
	    {return certificate;}
	    
	    public byte[] getKey()
	    {return key;}
	    
}
