/*
 * Exception that carries an error code next to its message; the two shorter constructors set the
 * code to the empty string.
 */
package kr.co.solledor.sasapi.common;

/**
 * A failure of the SAS API, with the error code that goes into the "Output" of a job (may be
 * empty).
 */
public class SASException extends Exception {
	private final String code;

	public SASException(String code, String message) {
		super(message);
		this.code = code;
	}

	public SASException(String message) {
		this("", message);
	}

	public SASException(Exception cause) {
		super(cause.getMessage(), cause);
		this.code = "";
	}

	public String getCode() {
		return code;
	}
}
