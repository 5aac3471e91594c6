/*
 * Crypto exception type whose constructors forward unchanged to SGException; the key factories
 * here throw it with either literal text or a message id, and the certificate factories wrap
 * certificate parse errors in it.
 */
package com.sg.welleza.api.exception;

/**
 * SGException thrown by the cipher, signature and key functions; the message comes from SGI18n by message id.
 */
public class SGCryptoException extends SGException 
{
	private static final long serialVersionUID = 1L;

	public SGCryptoException() 
	{
		super();
	}

	public SGCryptoException(Exception originalException) 
	{
		super(originalException);
	}

	public SGCryptoException(String messageId) 
	{
		super(messageId);
	}

	public SGCryptoException(String messageId, Exception originalException) 
	{
		super(messageId, originalException);
	}

	public SGCryptoException(String messageId, Object[] exArgs) 
	{
		super(messageId, exArgs);
	}

	public SGCryptoException(String messageId, Object[] exArgs, Exception originalException) 
	{
		super(messageId, exArgs, originalException);
	}
}
