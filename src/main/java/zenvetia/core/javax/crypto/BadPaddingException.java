/*
 * Checked exception declared by Cipher.doFinal and CipherSpi.engineDoFinal, with or without a
 * message.
 */
package zenvetia.core.javax.crypto;

import java.security.GeneralSecurityException;

/**
 * Thrown when decrypted data does not carry the padding the cipher expects.
 */
public class BadPaddingException extends GeneralSecurityException {

  public BadPaddingException() {
    super();
  }

  public BadPaddingException(String message) {
    super(message);
  }
}
