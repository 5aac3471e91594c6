/*
 * Holds raw ARIA key bytes under algorithm "ARIA" and format "RAW"; getEncoded returns copies, and
 * doFinal zeroes the held bytes.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

public class ARIASecretKey implements SecretKey {

  private byte[] keyBytes;

  protected ARIASecretKey(byte[] keyBytes) {
      // Stores the given array without copying it.
      this.keyBytes = keyBytes;
  }

  public String getAlgorithm() { 
    return new String("ARIA"); 
  }

  public byte[] getEncoded() { 
    return keyBytes.clone();
  }

  public String getFormat() { 
    return new String("RAW"); 
  }

  
  public void doFinal() {    
    int bytes = keyBytes.length;
    for (int i=0; i<bytes; i++) {
      keyBytes[i] = 0;
    }
  }

}
