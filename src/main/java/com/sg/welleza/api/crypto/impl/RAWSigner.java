/*
 * Restricts an NPKISigner to private keys whose type is exactly "RAW", unwrapping the
 * RAWPrivateKey and passing its inner key to the superclass's engineInit; any other type throws
 * SGCryptoException.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

/**
 * Signer that accepts only private keys of type "RAW".
 */
public class RAWSigner extends NPKISigner
{
	public RAWSigner( String sigAlg ) 
	{
		super(sigAlg);
	}
	public void engineInit(SGPrivateKey key) throws SGCryptoException
	{
		if( !key.getKeyType().equals("RAW") ){
			throw new SGCryptoException("invalid PrivateKey Object keyType: "+key.getKeyType());
		}
		engineInit(((RAWPrivateKey)key).getPrivateKey());
	}
}
