/*
 * Generates RSA key pairs. Either initialize sets the size, public exponent and randomness, and
 * generateKeyPair draws two primes of about half the size each. It retries until the modulus has
 * exactly the requested size and e is invertible mod (p-1)(q-1). Without any initialize call it
 * makes 2048-bit keys with exponent 65537.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * RSA key pair generator (java.security "KeyPairGenerator.RSA" of the provider). The pair is an
 * {@link RSAPublicKey} and an {@link RSAPrivateCrtKey}; the public exponent is 65537 unless an
 * RSAKeyGenParameterSpec gives another.
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

  private int keySize = 2048;
  private BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
  /**
   * Null means generateKeyPair creates a new SecureRandom on each call.
   */
  private SecureRandom random;

  public void initialize(int keysize, SecureRandom random) {
    if (keysize < 512) {
      throw new InvalidParameterException("RSA keys must be at least 512 bits");
    }
    // The public exponent set earlier is kept.
    this.keySize = keysize;
    this.random = random;
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (!(params instanceof RSAKeyGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("RSAKeyGenParameterSpec expected");
    }
    RSAKeyGenParameterSpec spec = (RSAKeyGenParameterSpec) params;
    // The key size must be at least 512, and e must be odd and at least 3.
    if (spec.getKeysize() < 512 || spec.getPublicExponent().compareTo(BigInteger.valueOf(3)) < 0
        || !spec.getPublicExponent().testBit(0)) {
      throw new InvalidAlgorithmParameterException("Bad key size or public exponent");
    }
    keySize = spec.getKeysize();
    publicExponent = spec.getPublicExponent();
    this.random = random;
  }

  public KeyPair generateKeyPair() {
    SecureRandom rnd = random != null ? random : new SecureRandom();
    // Rounds up: 2048 gives 1024 and 1024, while 1025 gives 513 and 512.
    int pBits = (keySize + 1) / 2;
    int qBits = keySize - pBits;
    BigInteger e = publicExponent;
    while (true) {
      // A probable prime of exactly pBits bits, composite with probability at most 2^-100.
      BigInteger p = new BigInteger(pBits, 100, rnd);
      BigInteger q = new BigInteger(qBits, 100, rnd);
      BigInteger n = p.multiply(q);
      // Primes of those lengths can multiply to one bit short, e.g. 2047 bits for 2048; such
      // pairs, and equal primes, are drawn again.
      if (p.equals(q) || n.bitLength() != keySize) {
        continue;
      }
      BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
      // Without gcd 1, modInverse would throw ArithmeticException; for 65537 this happens when p-1
      // or q-1 is a multiple of it.
      if (!e.gcd(phi).equals(BigInteger.ONE)) {
        continue;
      }
      // d is the inverse modulo (p-1)(q-1), not modulo lcm(p-1, q-1).
      BigInteger d = e.modInverse(phi);
      return new KeyPair(new RSAPublicKey(n, e), new RSAPrivateCrtKey(n, e, d, p, q));
    }
  }
}
