/*
 * Checked exception for CMP processing that can carry an error code and a wrapped exception. The
 * wrapped exception is kept in its own field instead of being passed up as the cause. For that
 * reason, every printStackTrace variant prints it explicitly after this exception's own trace.
 */
package com.sg.welleza.api.cmp;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <P>DESC : CMP Exception</P>
 * 
 */
public class CMPException extends Exception {
	private static final long serialVersionUID = 1L;
	
	protected Exception originalException = null;
	protected String errorCode = null;

	public CMPException() {
		super("Missing message");
	}

	/**
	 * Takes the wrapped exception's message as its own, which may be null.
	 */
	public CMPException(Exception original) {	
		super(original.getMessage());
		originalException = original;
	}

	public CMPException(String message) {
		super(message);
	}

	public CMPException(String message, Exception original) {
		super(message);
		originalException = original;
	}

	public CMPException(String aErrCode, String message) {
		super(message);
		this.errorCode = aErrCode;
	}

	/**
	 * Only this constructor prefixes the message with the error code; the two-argument code
	 * constructor keeps the message as given.
	 */
	public CMPException(String aErrCode, String message, Exception original) {
		super(aErrCode + ": " + message);
		this.errorCode = aErrCode;
		originalException = original;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public Exception getOriginalException() {
		return this.originalException;
	}

	public void printStackTrace() {
		// Locking System.err keeps the two traces together when other threads also write to it.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if (originalException == null)
				return;
			originalException.printStackTrace(System.err);
		}
	}

	public void printStackTrace(PrintStream p_ps) {
		super.printStackTrace(p_ps);
		if (originalException == null)
			return;
		originalException.printStackTrace(p_ps);
	}

	public void printStackTrace(PrintWriter p_pw) {
		super.printStackTrace(p_pw);
		if (originalException == null)
			return;
		originalException.printStackTrace(p_pw);
	}

	/**
	 * Unlike the default, this omits the message part entirely when it is null; it never prints
	 * the word null.
	 */
	public String toString() {
		String message = super.getLocalizedMessage();
		String exc_name = getClass().getName();
		if (message == null)
			return exc_name;
		return exc_name + ": " + message;
	}
}
