/*
 * Checked exception from Cipher.getInstance and engineSetPadding when the padding part of a
 * transformation is refused.
 */
package zenvetia.core.javax.crypto;

import java.security.GeneralSecurityException;

/**
 * Thrown when a transformation names a padding the cipher does not know.
 */
public class NoSuchPaddingException extends GeneralSecurityException {

  public NoSuchPaddingException() {
    super();
  }

  public NoSuchPaddingException(String message) {
    super(message);
  }
}
