/*
 * Checked exception declared by Cipher.doFinal and CipherSpi.engineDoFinal, built with or without
 * a detail message.
 */
package zenvetia.core.javax.crypto;

import java.security.GeneralSecurityException;

/**
 * Thrown when the data length does not suit the cipher's block size.
 */
public class IllegalBlockSizeException extends GeneralSecurityException {

  public IllegalBlockSizeException() {
    super();
  }

  public IllegalBlockSizeException(String message) {
    super(message);
  }
}
