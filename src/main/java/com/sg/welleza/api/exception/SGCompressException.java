/*
 * Exception for compression failures; its only constructor needs both a message id and the
 * IOException that caused the failure.
 */
package com.sg.welleza.api.exception;

import java.io.IOException;

/**
 * SGException thrown by the compression utilities; the message comes from SGI18n by message id.
 */
public class SGCompressException extends SGException 
{
	private static final long serialVersionUID = 1L;

	public SGCompressException(String messageId, IOException originalException) 
	{
		super(messageId, originalException);
	}
}
