/*
 * Checks the Dorlato RSA key classes against a key pair made by the JDK. The PKCS#1 private key
 * taken out of the JDK's PKCS#8 encoding must decode to the same numbers and encode back to the
 * same bytes. A hand-built PKCS#8 structure with an extra attribute must give that attribute back
 * through getRandom().
 */
package dorlato.jce.provider.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.Attribute;

public class RsaKeysTest {

  private static RSAPrivateCrtKey jdkKey;
  /**
   * The PKCS#1 RSAPrivateKey bytes of jdkKey, shared by both tests.
   */
  private static byte[] pkcs1;

  @BeforeClass
  public static void setUp() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    KeyPair pair = kpg.generateKeyPair();
    jdkKey = (RSAPrivateCrtKey) pair.getPrivate();
    // PKCS#8 PrivateKeyInfo: the PKCS#1 key is the contents of its third element
    pkcs1 = ((Asn1OctetString) ((Sequence) zenvetia.core.crypto.asn1.Asn1Object.decode(jdkKey.getEncoded()))
        .getComponents().elementAt(2)).getOctets();
  }

  @Test
  public void pkcs1KeysDecodeAndEncode() throws Exception {
    RSAPrivateCrtKeyDorlato crt = new RSAPrivateCrtKeyDorlato(pkcs1);
    assertEquals(jdkKey.getModulus(), crt.getModulus());
    assertEquals(jdkKey.getCrtCoefficient(), crt.getCrtCoefficient());
    // Re-encoding must give back exactly the input bytes.
    assertArrayEquals(pkcs1, crt.getEncoded());

    RSAPrivateKeyDorlato plain = new RSAPrivateKeyDorlato(pkcs1);
    assertEquals(jdkKey.getPrivateExponent(), plain.getPrivateExponent());
    // The class without CRT fields still re-encodes the full PKCS#1 input.
    assertArrayEquals(pkcs1, plain.getEncoded());

    RSAPublicKeyDorlato pub = new RSAPublicKeyDorlato(jdkKey.getModulus(), jdkKey.getPublicExponent());
    RSAPublicKeyDorlato back = new RSAPublicKeyDorlato(pub.getEncoded());
    assertEquals(jdkKey.getModulus(), back.getModulus());
    RSAPublicKey jdkPub = (RSAPublicKey) KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(jdkKey.getModulus(), jdkKey.getPublicExponent()));
    // the X.509 encoding ends with the PKCS#1 RSAPublicKey
    byte[] spki = jdkPub.getEncoded();
    // Takes the last n bytes of the JDK's encoding, where n is the length of pub's own encoding.
    byte[] tail = java.util.Arrays.copyOfRange(spki, spki.length - pub.getEncoded().length, spki.length);
    assertArrayEquals(tail, pub.getEncoded());

    EnhancedRSAPrivateCrtKeyDorlato masked = new EnhancedRSAPrivateCrtKeyDorlato(pkcs1);
    // This class gives no encoding, yet it still exposes the prime p.
    assertNull(masked.getEncoded());
    assertEquals(jdkKey.getPrimeP(), masked.getP());
  }

  @Test
  public void pkcs8KeyGivesItsNpkiRandom() {
    byte[] random = "npki random value 20".getBytes();
    // The structure is built in order: version 0, the rsaEncryption algorithm id, the PKCS#1 key
    // as an octet string, then a tagged set of attributes.
    Sequence pki = new Sequence();
    pki.addComponent(new Asn1Integer(0));
    pki.addComponent(new AlgorithmId("1.2.840.113549.1.1.1"));
    pki.addComponent(new Asn1OctetString(pkcs1));
    Asn1Tagged attributes = new Asn1Tagged((byte) 0x80, 0);
    // The random value is carried as a bit string inside the attribute that getRandom() reads.
    attributes.addComponent(new Attribute("1.2.410.200004.10.1.1.3", new Asn1BitString(random)));
    pki.addComponent(attributes);

    PKCS8PrivateKeyDorlato key = new PKCS8PrivateKeyDorlato(pki.encode());
    assertEquals(jdkKey.getModulus(), key.getModulus());
    assertEquals(jdkKey.getPrivateExponent(), key.getPrivateExponent());
    assertArrayEquals(random, key.getRandom());
    // The key keeps the whole input encoding, attributes included.
    assertArrayEquals(pki.encode(), key.getEncoded());

    // The JDK's own PKCS#8 encoding has no such attribute, so there is no random.
    assertNull(new PKCS8PrivateKeyDorlato(jdkKey.getEncoded()).getRandom());
  }
}
