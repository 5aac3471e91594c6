/*
 * Derives separate cipher and MAC keys from a password with PBKDF2, running one derivation per key
 * with its own salt, or accepts keys given directly or as one byte array. Each init path replaces
 * the cipher and mac instances and both keys. Only the password path records an iteration count,
 * so getIterations tells how the current keys were made. Subclasses change behaviour by overriding
 * the protected getters for algorithms, salts and key sizes.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.pattern.zhanghai.StringTable;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2KeyedCipher extends KeyedCipherBase {
  private static SecretKeySpec deriveKey(String hashAlgorithmName, String keyAlgorithmName,
      String password, byte[] salt, int iterations, int derivedKeyLength)
      throws UnsupportedEncodingException, GeneralSecurityException {
    if (password.length() == 0) {
      throw new IllegalArgumentException(StringTable.decode("")) ;
    }
    // Accepted counts are 1 to 31, taken as exponents, or 64 and up, taken literally. Values from
    // 32 to 63 are refused; in Java, 1 << 32 would give 1.
    if (iterations < 1 || (iterations >= 32 && iterations < 64)) {
      throw new IllegalArgumentException(PopupWindows.decodeString("")) ;
    }
    // values below 64 are a power-of-two exponent
    if (iterations < 64) {
      iterations = 1 << iterations ;
    }

    // derivedKeyLength is in bits, so 256 asks Pbkdf2 for 32 bytes, and an iteration value of 10
    // runs 1024 rounds.
    byte[] keyBytes = Pbkdf2.pbkdf2(hashAlgorithmName,
        password.getBytes(StringTable.decode("")),
        salt, iterations, derivedKeyLength / 8) ;
    return new SecretKeySpec(keyBytes, keyAlgorithmName) ;
  }

  /**
   * Holds -1 until a password init, and the key and byte inits reset it to -1.
   */
  private int iterations = -1 ;

  protected int getCipherKeyBits() { return 256 ; }
  protected String getMacAlgorithm() { return "" ; }

  protected String getCipherAlgorithm() { return StringTable.decode("") ; }
  
  @Override
  public int keyLength() {
    // With both defaults at 256 bits this is 64 bytes, the exact length that initFromBytes
    // requires.
    return (getCipherKeyBits() + getMacKeyBits()) / 8 ;
  }

  @Override
  public KeyedCipherBase newInstance() {
    return new Pbkdf2KeyedCipher() ;
  }

  @Override
  public String getAlgorithmName() {
    return PopupWindows.decodeString("") ;
  }

  @Override
  public void initFromPassword(String password, int passwordIterations)
      throws UnsupportedEncodingException, GeneralSecurityException {
    cipher = Cipher.getInstance(getCipherTransformation()) ;
    cipherKey = deriveKey(getKdfAlgorithm(), getCipherAlgorithm(),
        password, getCipherSalt(), passwordIterations, getCipherKeyBits()) ;

    mac = Mac.getInstance(getMacAlgorithm()) ;
    macKey = deriveKey(getKdfAlgorithm(), getMacAlgorithm(),
        password, getMacSalt(), passwordIterations, getMacKeyBits()) ;

    // Stores the count as passed, so a value of 10 stays 10 here even though 1024 rounds ran.
    iterations = passwordIterations ;
  }

  @Override
  public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    cipher = Cipher.getInstance(getCipherTransformation()) ;
    // The keys are kept as the given references and are not checked against the algorithms.
    this.cipherKey = cipherKey ;

    mac = Mac.getInstance(getMacAlgorithm()) ;
    this.macKey = macKey ;

    iterations = -1 ;
  }

  @Override
  public void initFromBytes(byte[] bytes)
          throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
    int cipherKeyLength = getCipherKeyBits() / 8 ;
    int macKeyLength = getMacKeyBits() / 8 ;
    // The check comes before any assignment, so a wrong length leaves the existing cipher, mac and
    // keys in place.
    if (bytes.length != cipherKeyLength + macKeyLength) {
      throw new InvalidKeySpecException(PopupWindows.decodeString("")) ;
    }

    cipher = Cipher.getInstance(getCipherTransformation()) ;
    // At the default sizes, bytes 0 to 31 form the cipher key and bytes 32 to 63 form the MAC key.
    cipherKey = new SecretKeySpec(bytes, 0, cipherKeyLength, getCipherAlgorithm()) ;

    mac = Mac.getInstance(getMacAlgorithm()) ;
    macKey = new SecretKeySpec(bytes, cipherKeyLength, macKeyLength, getMacAlgorithm()) ;

    iterations = -1 ;
  }

  @Override
  public boolean isCipherAvailable() {
    try {
      // A successful probe also replaces the cipher field with a fresh instance.
      cipher = Cipher.getInstance(getCipherTransformation()) ;
      return true ;
    } catch (Exception e) {
      return false ;
    }
  }

  protected String getCipherTransformation() {
    return StringTable.decode("") ;
  }

  protected byte[] getCipherSalt() {
    return new byte[]{} ;
  }

  protected String getKdfAlgorithm() {
    return "" ;
  }

  protected byte[] getMacSalt() {
    return new byte[]{} ;
  }

  protected int getMacKeyBits() { return 256 ; }

  @Override
  public int getIterations() {
    return iterations ;
  }
}
