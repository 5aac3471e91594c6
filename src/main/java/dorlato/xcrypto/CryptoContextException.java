/*
 * Unchecked exception carrying only a message, so code that throws it need not declare it.
 */
package dorlato.xcrypto;

/**
 * Thrown when the module's state does not allow the requested operation.
 */
public class CryptoContextException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CryptoContextException(String message) {
		super(message);
	}
}
