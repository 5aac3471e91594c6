/*
 * Checked exception that keeps a UAF status code and takes its message from UAFException.getText.
 * When a class name is given it is appended, as Policy.validate does with codes -9 and -8.
 */
package com.ellazo.android.exp.fido.uaf.exception;

/**
 * UAF 프로토콜 객체가 규격에 위반됨. className은 위반한 객체의 클래스
 */
public class InvalidException extends Exception {

	private final int statusCode;

	public InvalidException(int statusCode) {
		super(UAFException.getText(statusCode));
		this.statusCode = statusCode;
	}

	public InvalidException(int statusCode, String className) {
		super(UAFException.getText(statusCode) + " : " + className);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
