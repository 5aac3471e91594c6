/*
 * Pins the MAC algorithm of the PBKDF2-based cipher to HmacSHA1, inheriting its key derivation,
 * key layout and state handling unchanged.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CipherState;

public class HmacSha1Pbkdf2KeyedCipher extends Pbkdf2KeyedCipher {
  @Override protected String getMacAlgorithm() { return "HmacSHA1" ; }

  @Override public KeyedCipherBase newInstance() {
    return new HmacSha1Pbkdf2KeyedCipher() ;
  }

  @Override
  public String getAlgorithmName() {
    return CipherState.decode("") ;
  }
}
