/*
 * Certificate exception type whose six constructors pass their arguments unchanged to the matching
 * SGException constructor, so a caller can attach a message id, format arguments for that id, a
 * wrapped cause, or any mix of these.
 */
package com.sg.welleza.api.exception;

/**
 * SGException thrown by the certificate functions; the message comes from SGI18n by message id.
 */
public class SGCertificateException extends SGException 
{
	private static final long serialVersionUID = 1L;

	public SGCertificateException() 
	{
		super();
	}

	public SGCertificateException(Exception originalException) 
	{
		super(originalException);
	}

	public SGCertificateException(String messageId) 
	{
		super(messageId);
	}

	public SGCertificateException(String messageId, Exception originalException) 
	{
		super(messageId, originalException);
	}

	public SGCertificateException(String messageId, Object[] exArgs) 
	{
		super(messageId, exArgs);
	}

	public SGCertificateException(String messageId, Object[] exArgs, Exception originalException) 
	{
		super(messageId, exArgs, originalException);
	}
}
