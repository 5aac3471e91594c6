/*
 * Forwards hashing calls to a provider's MessageDigestSpi created through Services, and keeps the
 * resolved name that getAlgorithm reports. Input may be spread across the update overloads before
 * digest finishes the hash, and digest(input) does update and then digest in one step.
 */
package zenvetia.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Message digest of an installed provider. getAlgorithm() gives the name under which the provider
 * registers the digest ("SHA", "SHA-256", "MD5", "MD2", "HAS160"), whatever alias was asked for.
 */
public class MessageDigest {

  private final MessageDigestSpi spi;
  private final String algorithm;

  protected MessageDigest(MessageDigestSpi spi, String algorithm) {
    this.spi = spi;
    this.algorithm = algorithm;
  }

  public static MessageDigest getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider p = Services.provider(provider);
    // The engine is created before the name is resolved, so an unknown algorithm fails here with
    // NoSuchAlgorithmException and canonical then never returns null.
    MessageDigestSpi spi = (MessageDigestSpi) Services.newSpi(p, "MessageDigest", algorithm);
    return new MessageDigest(spi, Services.canonical(p, "MessageDigest", algorithm));
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  public final int getDigestLength() {
    return spi.engineGetDigestLength();
  }

  public void update(byte input) {
    spi.engineUpdate(input);
  }

  public void update(byte[] input) {
    // A null array fails here with a NullPointerException, before it reaches the engine.
    spi.engineUpdate(input, 0, input.length);
  }

  public void update(byte[] input, int offset, int len) {
    spi.engineUpdate(input, offset, len);
  }

  public byte[] digest() {
    return spi.engineDigest();
  }

  public byte[] digest(byte[] input) {
    update(input);
    return digest();
  }

  public void reset() {
    spi.engineReset();
  }

  public static boolean isEqual(byte[] a, byte[] b) {
    return java.security.MessageDigest.isEqual(a, b);
  }
}
