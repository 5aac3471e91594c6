/*
 * Generates one 1024-bit KCDSA key pair for the whole class. The tests check that pair's domain
 * arithmetic, signing and verifying with two digest variants, and generating keys from given
 * domain parameters.
 */
package dorlato.jce.provider.kcdsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SecureRandom;

import org.junit.BeforeClass;
import org.junit.Test;

import dorlato.xcrypto.Signature;

public class KCDSAKeyPairGeneratorTest {

  /**
   * Created once in setUp and shared by all tests.
   */
  private static KeyPair pair;

  @BeforeClass
  public static void setUp() {
    KCDSAKeyPairGenerator generator = new KCDSAKeyPairGenerator();
    generator.initialize(1024, new SecureRandom());
    pair = generator.generateKeyPair();
  }

  @Test
  public void generatesKeysOfTheDomain() {
    KCDSAPrivateKeyDorlato priv = (KCDSAPrivateKeyDorlato) pair.getPrivate();
    KCDSAPublicKeyDorlato pub = (KCDSAPublicKeyDorlato) pair.getPublic();
    KCDSAParams params = pub.getParams();
    assertEquals(1024, params.getP().bitLength());
    assertEquals(160, params.getQ().bitLength());
    // q divides p - 1, so the group mod p has a subgroup of order q.
    assertEquals(BigInteger.ZERO, params.getP().subtract(BigInteger.ONE).mod(params.getQ()));
    // g lies in that subgroup, since g^q mod p is 1.
    assertEquals(BigInteger.ONE, params.getG().modPow(params.getQ(), params.getP()));
    // The public key uses the inverse of x: y = g^(x^-1 mod q) mod p, not g^x.
    assertEquals(pub.getY(), params.getG().modPow(priv.getX().modInverse(params.getQ()), params.getP()));
  }

  @Test
  public void signsAndVerifies() throws Exception {
    String[] names = {"HAS160withKCDSA", "SHA1withKCDSA"};
    for (int i = 0; i < names.length; i++) {
      Signature s = Signature.getInstance(names[i]);
      s.initSign(pair.getPrivate());
      s.update("message".getBytes());
      byte[] sig = s.sign();
      s.initVerify(pair.getPublic());
      s.update("message".getBytes());
      assertTrue(names[i], s.verify(sig));
      // initVerify is called before each check, so no data from the previous check remains.
      s.initVerify(pair.getPublic());
      s.update("messagf".getBytes());
      assertFalse(names[i] + " tampered message", s.verify(sig));
      // Flips the lowest bit of the last signature byte.
      sig[sig.length - 1] ^= 1;
      s.initVerify(pair.getPublic());
      s.update("message".getBytes());
      assertFalse(names[i] + " tampered signature", s.verify(sig));
    }
    try {
      // A private key holding only x = 10 has no p, q or g, so initSign must throw
      // InvalidKeyException.
      Signature.getInstance("HAS160withKCDSA").initSign(new KCDSAPrivateKeyDorlato(BigInteger.TEN));
      fail("key without domain parameters accepted");
    } catch (InvalidKeyException expected) {
    }
  }

  /** A generator given domain parameters makes key pairs of that domain. */
  @Test
  public void generatesKeysForGivenDomainParameters() throws Exception {
    KCDSAParams params = ((KCDSAPublicKeyDorlato) pair.getPublic()).getParams();
    KCDSAKeyPairGenerator generator = new KCDSAKeyPairGenerator();
    generator.initialize2(new KCDSAParameterSpec(params.getP(), params.getQ(), params.getG()), new SecureRandom());
    KCDSAPublicKeyDorlato pub = (KCDSAPublicKeyDorlato) generator.generateKeyPair().getPublic();
    assertEquals(params.getP(), pub.getParams().getP());
    // The new y lies in the order-q subgroup of the same p, which shows the given parameters were
    // used.
    assertEquals(BigInteger.ONE, pub.getY().modPow(params.getQ(), params.getP()));
  }
}
