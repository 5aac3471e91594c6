/*
 * Derives both keys from one PBKDF2 run over a single salt, producing 64 bytes that are cut into a
 * cipher key and a MAC key, instead of deriving each key separately. The key and byte init paths
 * match the other PBKDF2-based cipher. The iterations field again records the password count, or
 * -1. Subclasses pick algorithms, salt and key sizes by overriding the protected getters.
 */
package com.quarira.transkey.crypto;

import android.annotation.SuppressLint;

import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto2.Sha1Digest;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SplitKeyCipher extends KeyedCipherBase {
  protected int getMacKeyBits() { return 256 ; }
  protected int getCipherKeyBits() { return 256 ; }
  protected byte[] getSalt() { return new byte[] {} ; }
  protected String getKdfAlgorithm() { return Sha1Digest.xorChars("") ; }
  protected String getMacAlgorithm() { return "" ; }
  protected String getCipherAlgorithm() { return KeyedCipherBase.xorDecode("") ; }
  protected String getCipherTransformation() { return Sha1Digest.xorChars("") ; }

  protected int iterations = -1 ;

  @Override
  public int keyLength() {
    return (getCipherKeyBits() + getMacKeyBits()) / 8 ;
  }

  @Override
  public KeyedCipherBase newInstance() {
    return new SplitKeyCipher() ;
  }

  @Override
  public String getAlgorithmName() {
    return KeyedCipherBase.xorDecode("") ;
  }

  @Override
  @SuppressLint("NewApi") public void initFromPassword(String password, int passwordIterations)
      throws UnsupportedEncodingException, GeneralSecurityException {
    if (password.length() == 0) {
      throw new IllegalArgumentException(Sha1Digest.xorChars("")) ;
    }
    // Same rule as the other cipher: 1 to 31 are exponents and 64 and up are literal counts, while
    // 32 to 63 and non-positive values are refused.
    if (passwordIterations < 1 || (passwordIterations >= 32 && passwordIterations < 64)) {
      throw new IllegalArgumentException(KeyedCipherBase.xorDecode("")) ;
    }

    // values below 64 are a power-of-two exponent; one 64-byte key is split into cipher and MAC keys
    byte[] keyBytes = Pbkdf2.pbkdf2(getKdfAlgorithm(),
        password.getBytes(Sha1Digest.xorChars("")),
        getSalt(), passwordIterations < 64 ? 1 << passwordIterations : passwordIterations, 64) ;
    
    cipher = Cipher.getInstance(getCipherTransformation()) ;
    // The offsets 0, 32 and 64 are fixed and match the 256-bit defaults that keyLength and
    // initFromBytes use. Overriding the key-size getters does not change this split.
    cipherKey = new SecretKeySpec(Utils.copyOfRange(keyBytes, 0, 32), getCipherAlgorithm()) ;

    mac = Mac.getInstance(getMacAlgorithm()) ;
    macKey = new SecretKeySpec(Utils.copyOfRange(keyBytes, 32, 64), getMacAlgorithm()) ;

    // Records the count as passed, before any exponent expansion.
    iterations = passwordIterations ;
  }

  @Override
  public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    cipher = Cipher.getInstance(getCipherTransformation()) ;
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
    // The layout is the cipher key followed by the MAC key, and a wrong length throws before any
    // field changes.
    if (bytes.length != cipherKeyLength + macKeyLength) {
      throw new InvalidKeySpecException(KeyedCipherBase.xorDecode("")) ;
    }

    cipher = Cipher.getInstance(getCipherTransformation()) ;
    cipherKey = new SecretKeySpec(bytes, 0, cipherKeyLength, getCipherAlgorithm()) ;

    mac = Mac.getInstance(getMacAlgorithm()) ;
    macKey = new SecretKeySpec(bytes, cipherKeyLength, macKeyLength, getMacAlgorithm()) ;

    iterations = -1 ;
  }

  @Override
  public boolean isCipherAvailable() {
    try {
      // Success also swaps in a fresh cipher instance.
      cipher = Cipher.getInstance(getCipherTransformation()) ;
      return true ;
    } catch (Exception e) {
      return false ;
    }
  }

  @Override
  public int getIterations() {
    return iterations ;
  }
}
