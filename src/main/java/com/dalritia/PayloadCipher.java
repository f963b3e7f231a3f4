/*
 * Encrypts or decrypts whole byte arrays with one stored key through a single buffered block-mode
 * cipher. encrypt and decrypt each re-initialise that shared cipher for their direction, then hand
 * the input to process, which runs it through the cipher in one pass.
 */
package com.dalritia;

import unnamed.BlockModeCipher;
import unnamed.BufferedCipher;
import unnamed.ByteData;
import unnamed.CipherException;
import unnamed.CoreEngine;

public final class PayloadCipher
{
    
    private ByteData key;
    private BufferedCipher cipher;
    
    public PayloadCipher(byte[] key)
    {
	this.key = new ByteData(key);
	
	cipher = new BufferedCipher(new BlockModeCipher( 
								    new CoreEngine()));	
    }
    
    
    
    
    private byte[] process(byte[] input) 
    {
	// getOutputSize is an upper bound; the result is trimmed after doFinal. A failed doFinal
	// (wrong padding or length) gives null.
	int bufLen = cipher.getOutputSize(input.length);
	byte[] buffer = new byte[bufLen];
	int outLen = cipher.processBytes(input, 0, input.length, buffer, 0);
	try {
	    // doFinal writes its last block or padding after the bytes already produced by
	    // processBytes, so outLen becomes the total output length.
	    outLen += cipher.doFinal(buffer, outLen);
	    //trim the buffer to the bytes actually produced
	    if (outLen < bufLen)
	    {
		byte[] tmpBuffer = new byte[outLen];

		System.arraycopy(buffer, 0, tmpBuffer, 0, outLen);
		buffer = tmpBuffer;
	    }
	} catch (CipherException e) {
	    e.printStackTrace();
	    return null;
	}
	
	return buffer;
    }
    
    public final byte[] encrypt(byte[] payload)
    {
	// Null or empty input returns an empty array without initialising the cipher.
	if (payload == null || payload.length == 0) {
	    return new byte[0];
	}
	
	// init must come before process on every call, because the one cipher object is reused for
	// both directions.
	cipher.init(true,key);
	
	return process(payload);
    }
    
    public final byte[] decrypt(byte[] payload)
    {
	if (payload == null || payload.length == 0) {
	    return new byte[0];
	}
	
	cipher.init(false,key);
	
	return process(payload);
    }
    
}
