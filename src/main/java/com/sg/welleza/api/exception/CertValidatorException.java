/*
 * Checked exception that carries an optional error code and a wrapped exception. The wrapped
 * exception is held in its own field, not as the Throwable cause. Each printStackTrace variant
 * prints this trace and then the wrapped one.
 */
package com.sg.welleza.api.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CertValidatorException extends Exception 
{
	private static final long serialVersionUID = 1L;

	protected Exception originalException = null;

	protected String errorCode = null;

	public CertValidatorException() 
	{
		super("Missing message");
		this.errorCode = null;
		this.originalException = null;
	} 

	public CertValidatorException(Exception e) 
	{
		// A null argument fails here with NullPointerException.
		super(e.getMessage());
		this.errorCode = null;
		originalException = e;
	} 

	public CertValidatorException(String msg) 
	{
		super(msg);
		this.errorCode = null;
		this.originalException = null;
	}

	public CertValidatorException(String msg, Exception originalException) 
	{
		super(msg);
		this.errorCode = null;
		this.originalException = originalException;
	}

	public CertValidatorException(String code, String msg) 
	{
		super(msg);
		this.errorCode = code;
		this.originalException = null;
	}

	public CertValidatorException(String code, String msg, Exception originalException) 
	{
		// Only this constructor puts the code in the message, so code "E01" with message "bad"
		// reads "E01: bad".
		super(code + ": " + msg);
		this.errorCode = code;
		this.originalException = originalException;
	}

	public String getErrorCode() 
	{
		return this.errorCode;
	}
	
	public Exception getOriginalException() 
	{
		return originalException;
	}

	public void printStackTrace() 
	{
		// Holding the System.err lock keeps both traces together against other code that locks
		// System.err.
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

	public String toString() 
	{
		String s = this.getClass().getName();
		String localizedString = super.getLocalizedMessage();
		
		// Prints the class name alone when there is no message, otherwise "name: message".
		return (localizedString != null) ? (s + ": " + localizedString) : s;
	}
}
