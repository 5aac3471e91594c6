/*
 * A checked exception for time-stamp token failures, carrying a message and optionally the
 * underlying cause.
 */
package com.sg.welleza.api.tsp;

/**
 * Failure to read or check a time-stamp token.
 */
public class TSPException extends Exception {
	private static final long serialVersionUID = 1L;

	public TSPException(String message) {
		super(message);
	}

	public TSPException(String message, Exception cause) {
		super(message, cause);
	}
}
