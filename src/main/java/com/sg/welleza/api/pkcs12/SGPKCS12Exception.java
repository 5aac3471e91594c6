/*
 * Signals a PKCS#12 failure as an SGCryptoException that carries a message id and, optionally, the
 * exception that caused it.
 */
package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * Failure to read or write a PKCS#12 file (bad structure, wrong password, missing entry).
 */
public class SGPKCS12Exception extends SGCryptoException {
	private static final long serialVersionUID = 1L;

	public SGPKCS12Exception(String messageId) {
		super(messageId);
	}

	public SGPKCS12Exception(String messageId, Exception originalException) {
		super(messageId, originalException);
	}
}
