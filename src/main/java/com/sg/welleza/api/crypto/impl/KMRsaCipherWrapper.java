/*
 * Adapts the RsaCipherSPI calls to a single KMRsaCipher built from the algorithm string. Each
 * engine method forwards its arguments to the matching init, update or doFinal call on that cipher
 * and returns its result unchanged.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMRsaCipher;
import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PublicKey;

public class KMRsaCipherWrapper extends RsaCipherSPI
{
  /**
   * Created once in the constructor; every engine call below goes to this same instance.
   */
  KMRsaCipher cipher = null;

  public KMRsaCipherWrapper(String aAlgString)
  {
    cipher = new KMRsaCipher(aAlgString);
  }

  public byte[] engineDoFinal(byte[] in, int inOff, int len) throws com.sg.welleza.api.exception.SGCryptoException
  {
    return cipher.doFinal(in, inOff, len);
  }

  public void engineInit(int opmode, SGPrivateKey opk) throws com.sg.welleza.api.exception.SGCryptoException
  {
    // The key must be a KMPrivateKeyWrapper; any other SGPrivateKey fails the cast with
    // ClassCastException before the cipher is touched.
    cipher.init(opmode, ((KMPrivateKeyWrapper)opk).getKMPrivateKey());
  }

  public void engineInit(SGCertificate cert) throws com.sg.welleza.api.exception.SGCryptoException
  {
    cipher.init(cert);
  }

  public void engineInit(SGPrivateKey key) throws com.sg.welleza.api.exception.SGCryptoException
  {
    // Same cast rule as the two-argument form, but no mode is passed.
    cipher.init(((KMPrivateKeyWrapper)key).getKMPrivateKey());
  }

  public void engineInit(PublicKey pukey) throws SGCryptoException
  {
    cipher.init(pukey);
  }

  public byte[] engineUpdate(byte[] input, int offset, int len) throws com.sg.welleza.api.exception.SGCryptoException
  {
    return cipher.update(input, offset, len);
  }
}
