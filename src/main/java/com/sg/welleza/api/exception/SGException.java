/*
 * Checked exception whose message is looked up through SGI18n by message id, optionally filled
 * with MessageFormat arguments. It keeps a wrapped exception in a separate field, and
 * printStackTrace prints that exception after its own trace.
 */
package com.sg.welleza.api.exception;

import com.sg.welleza.api.util.SGI18n;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

public class SGException extends Exception 
{
	private static final long serialVersionUID = 1L;

	protected static String _resourceBundleBase = "org/apache/xml/security/resource/welleza";

	protected Exception originalException = null;

	protected String messageId;

	public SGException() 
	{
		super("Missing message string");
		this.messageId = null;
		this.originalException = null;
	}

	public SGException(Exception originalException) 
	{
		super(originalException.getMessage());
		// Wrapping without an id records "NONE", while the no-argument constructor leaves the id
		// null.
		this.messageId = "NONE";
		this.originalException = originalException;
	} 

	public SGException(String messageId) 
	{ 
		super(SGI18n.getExceptionMessage(messageId));
		this.messageId = messageId;
		this.originalException = null;
	}

	public SGException(String messageId, Exception originalException) { 
		// SGI18n builds the text from both the id and the wrapped exception.
		super(SGI18n.getExceptionMessage(messageId, originalException));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public SGException(String messageId, Object[] exArgs) 
	{
		// Arguments fill numbered placeholders in the looked-up text; for example, "{0} failed"
		// with {"Encryption"} gives "Encryption failed".
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), exArgs));
		this.messageId = messageId;
		this.originalException = null;
	}

	public SGException(String messageId, Object[] exArgs, Exception originalException) 
	{
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), exArgs));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public String getMessageId() 
	{
		// Callers never get null back; a missing id yields fixed text instead.
		if (this.messageId == null) 
			return "Message Id is null";
		
		return messageId;
	}

	public Exception getOriginalException() 
	{
		return originalException;
	}

	public void printStackTrace() {
		synchronized (System.err) 
		{
			super.printStackTrace(System.err);
			
			if (originalException != null)
				originalException.printStackTrace(System.err);
		}
	}

	public void printStackTrace(PrintStream ps) 
	{
		super.printStackTrace(ps);
		
		if (originalException != null)
			originalException.printStackTrace(ps);
	}

	public void printStackTrace(PrintWriter pw) 
	{
		super.printStackTrace(pw);
		
		if (originalException != null)
			originalException.printStackTrace(pw);
	}

	public String toString() {
		String s = this.getClass().getName();
		String localizedString = super.getLocalizedMessage();
		
		return (localizedString != null) ? (s + ": " + localizedString) : s;
	}
}
