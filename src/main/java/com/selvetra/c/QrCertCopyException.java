/*
 * Carries the failure of a QR certificate copy, with the KSException code as decimal text in its
 * message.
 */
package com.selvetra.c;

/** A certificate copy by QR code failed; the message is the KSException code, e.g. "-3113". */
public class QrCertCopyException extends Exception {
	private static final long serialVersionUID = 1L;

	public QrCertCopyException(String message) {
		super(message);
	}
}
