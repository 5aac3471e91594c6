/*
 * Checked exception with an optional message, carrying no cause or status code.
 */
package com.ellazo.android.exp.fido.uaf.auth.common;

/**
 * 인증장치(Authenticator) 및 ASM 처리 중 발생하는 에러
 */
public class AuthException extends Exception {

	public AuthException() {
		super();
	}

	public AuthException(String msg) {
		super(msg);
	}
}
