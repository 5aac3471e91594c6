/*
 * Checked, so every connect and token call must catch or declare it; KSHsaNet turns it into
 * KSException codes.
 */
package com.selvetra.ks;

/** A connection to a KS server could not be made or broke off. */
public class KSNetException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSNetException(String msg) {
		super(msg);
	}
}
