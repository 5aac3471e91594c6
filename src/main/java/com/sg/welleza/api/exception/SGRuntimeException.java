package com.sg.welleza.api.exception;

import com.sg.welleza.api.util.SGI18n;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Unchecked counterpart of SGException with the same constructors and id rules, for failures that
 * callers are not forced to declare. Messages come from SGI18n lookups, optionally formatted, and
 * a wrapped exception is kept apart from the Throwable cause and printed after this trace.
 */
public class SGRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 4671910064333519554L;

	protected static String _resourceBundleBase = "org/apache/xml/security/resource/welleza";

	protected Exception originalException = null;

	protected String messageId;

	public SGRuntimeException() {
		super("Missing message string");
		this.messageId = null;
		this.originalException = null;
	}

	public SGRuntimeException(Exception originalException) {
		// A null wrapped exception fails here with NullPointerException.
		super(originalException.getMessage());
		// Wrapping without an id stores "NONE", which differs from the null that the no-argument
		// constructor leaves.
		this.messageId = "NONE";
		this.originalException = originalException;
	} 

	public SGRuntimeException(String messageId) { 
		super(SGI18n.getExceptionMessage(messageId));
		this.messageId = messageId;
		this.originalException = null;
	}

	public SGRuntimeException(String messageId, Exception originalException) { 
		super(SGI18n.getExceptionMessage(messageId, originalException));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public SGRuntimeException(String messageId, Object[] exArgs) {
		// MessageFormat substitutes the arguments into the looked-up pattern, so {0} receives
		// exArgs[0].
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), exArgs));
		this.messageId = messageId;
		this.originalException = null;
	}

	public SGRuntimeException(String messageId, Object[] exArgs, Exception originalException) {
		super(MessageFormat.format(SGI18n.getExceptionMessage(messageId), exArgs));
		this.messageId = messageId;
		this.originalException = originalException;
	}

	public String getMessageId() {
		
		// A null id is reported as fixed text rather than null.
		if (this.messageId == null)
			return "Message Id is null";
		
		return messageId;
	}

	public Exception getOriginalException() {
		return originalException;
	}

	public void printStackTrace() {
		// Locking System.err stops other output that locks System.err from splitting the two
		// traces.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			
			if (originalException != null) 
				originalException.printStackTrace(System.err);
		}
	}

	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		
		if (originalException != null)
			originalException.printStackTrace(ps);
	}

	public void printStackTrace(PrintWriter pw) {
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
