/*
 * Implements PBKDF2 over a Mac. pbkdf2 keys a new Mac with the password and allocates the output,
 * then pbkdf2Fill chains MAC calls from the salt plus a block counter and XORs the results into
 * each block.
 */
package com.quarira.transkey.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {
  public static void pbkdf2Fill(Mac mac, byte[] salt, int iterations, byte[] out, int outLength)
      throws GeneralSecurityException {
    int digestLen = mac.getMacLength() ;
    // Rejects outputs that would need more than 2^32 - 1 blocks, because the block counter is four
    // bytes.
    if ((outLength / (double) digestLen) > (Math.pow(2, 32) - 1)) {
      throw new GeneralSecurityException(KeyedCipherBase.xorDecode("")) ;
    }

    byte[] u = new byte[digestLen] ;
    byte[] t = new byte[digestLen] ;

    byte[] saltInt = new byte[salt.length + 4] ;
    // With a 20-byte digest and outLength 32, numBlocks is 2 and lastBlockLength is 12, so only 12
    // bytes of the second block are copied.
    int numBlocks = (int) Math.ceil(outLength / (double) digestLen) ;

    int lastBlockLength = outLength - (numBlocks - 1) * digestLen ;

    System.arraycopy(salt, 0, saltInt, 0, salt.length) ;

    for (int i = 1 ; i <= numBlocks ; ++i) {
      saltInt[salt.length + 0] = (byte) ((i >> 24) & 0xff) ;  // most significant
      saltInt[salt.length + 1] = (byte) ((i >> 16) & 0xff) ;
      saltInt[salt.length + 2] = (byte) ((i >>  8) & 0xff) ;
      saltInt[salt.length + 3] = (byte) ((i >>  0) & 0xff) ;  // least significant

      mac.update(saltInt) ;
      mac.doFinal(u, 0) ;

      System.arraycopy(u, 0, t, 0, digestLen) ;

      // Only the first MAC runs when iterations is 1 or less. doFinal resets the Mac to its keyed
      // state, so each chained call starts clean.
      for (int iterIndex = 1 ; iterIndex < iterations ; ++iterIndex) {
        mac.update(u) ;
        mac.doFinal(u, 0) ;

        for (int j = 0 ; j < digestLen ; ++j) {
          t[j] ^= u[j] ;
        }
      }

      System.arraycopy(t, 0, out, (i - 1) * digestLen,
          (i == numBlocks) ? lastBlockLength : digestLen) ;
    }
  }

  public static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt, int iterations, int dkLen)
      throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm) ;
    mac.init(new SecretKeySpec(password, algorithm)) ;

    byte[] out = new byte[dkLen] ;
    pbkdf2Fill(mac, salt, iterations, out, dkLen) ;
    return out ;
  }
}
