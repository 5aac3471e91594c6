/*
 * PKCS#7 exception type with the same six constructor shapes as the other SGException subclasses,
 * each passing its message id, format arguments and original exception straight to the superclass.
 */
package com.sg.welleza.api.exception;

/**
 * SGException thrown by the PKCS#7 functions; the message comes from SGI18n by message id.
 */
public class SGPkcs7Exception extends SGException 
{
	private static final long serialVersionUID = 1L;

	public SGPkcs7Exception() 
	{
		super();
	}

	public SGPkcs7Exception(Exception originalException) 
	{
		super(originalException);
	}

	public SGPkcs7Exception(String messageId) 
	{
		super(messageId);
	}

	public SGPkcs7Exception(String messageId, Exception originalException) 
	{
		super(messageId, originalException);
	}

	public SGPkcs7Exception(String messageId, Object[] exArgs) 
	{
		super(messageId, exArgs);
	}

	public SGPkcs7Exception(String messageId, Object[] exArgs, Exception originalException) 
	{
		super(messageId, exArgs, originalException);
	}
}
