/*
 * Checks that PKCS8EncryptedPrivateKey opens encrypted private keys and recovers the same RSA key.
 * It covers SEED-CBC keys in the NPKI layout, whose ciphertext is first matched against a separate
 * SEED computation, and keys encrypted by the platform's own PBE ciphers. One RSA key pair, made
 * once per class, is the plaintext in every case, so assertSameKey can compare against it. The
 * last two tests fix the exact messages for a wrong password and for a PBES2 structure.
 */
package zenvetia.core.crypto.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.Attribute;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.pbe.PBEKey;

public class PKCS8EncryptedPrivateKeyTest {

  /**
   * Bytes placed in the randomNum attribute; getRandom must return them unchanged after
   * decryption.
   */
  private static final byte[] RANDOM = "npki-random-num-0123".getBytes();
  /**
   * Generated once in setUp and shared by all tests; 1024 bits keeps generation quick.
   */
  private static KeyPair pair;

  @BeforeClass
  public static void setUp() throws Exception {
    // Registers the ZenveTia_advance provider that the key generator and PBE ciphers below are
    // requested from.
    ZenveTia.addProvider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ZenveTia_advance");
    kpg.initialize(1024);
    pair = kpg.generateKeyPair();
  }

  /** PrivateKeyInfo with the NPKI randomNum attribute, encrypted the way an NPKI key file is. */
  private static byte[] npkiKey(String pbeName, String oid, String password) throws Exception {
    // The PrivateKeyInfo holds version 0, the RSA algorithm identifier, the encoded RSA key and,
    // under context tag [0], the attribute set.
    Sequence pki = new Sequence();
    pki.addComponent(new Asn1Integer(0));
    pki.addComponent(new AlgorithmId("1.2.840.113549.1.1.1"));
    pki.addComponent(new Asn1OctetString(((zenvetia.core.provider.rsa.RSAPrivateCrtKey) pair.getPrivate()).encode()));
    Asn1Tagged attributes = new Asn1Tagged((byte) 0x80, 0);
    attributes.addComponent(new Attribute("1.2.410.200004.10.1.1.3", new Asn1BitString(RANDOM)));
    pki.addComponent(attributes);

    // The salt and the 2048 iteration count go into the cipher and into the params sequence, so
    // the decrypting side reads the same values back from the AlgorithmId.
    byte[] salt = "saltsalt".getBytes();
    Cipher cipher = Cipher.getInstance(pbeName, "ZenveTia_advance");
    cipher.init(Cipher.ENCRYPT_MODE, new PBEKey(password.getBytes()), new PBEParameterSpec(salt, 2048));
    Sequence params = new Sequence();
    params.addComponent(new Asn1OctetString(salt));
    params.addComponent(new Asn1Integer(2048));
    byte[] encrypted = cipher.doFinal(pki.encode());
    // Matching the provider's ciphertext against kisaSeed means the decrypt tests open data that
    // follows the scheme, not only what the provider encrypts for itself.
    assertArrayEquals(pbeName, kisaSeed(oid, password.getBytes(), salt, 2048, pki.encode()), encrypted);
    return new EncryptedPrivateKeyInfo(new AlgorithmId(oid, params), encrypted).encode();
  }

  /** The KISA scheme, done apart: SEED-CBC key from PBKDF1-SHA1, IV fixed (.1.4) or SHA-1 of derived bytes 16..19. */
  private static byte[] kisaSeed(String oid, byte[] password, byte[] salt, int count, byte[] data) throws Exception {
    java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
    sha1.update(password);
    // digest(salt) hashes password then salt and resets the digest, so each later digest(dk)
    // starts fresh; with count 2048 that is one first hash and 2047 re-hashes.
    byte[] dk = sha1.digest(salt);
    for (int i = 1; i < count; i++) {
      dk = sha1.digest(dk);
    }
    // "1.2.410.200004.1.4" ends in ".4" and takes the fixed IV; "1.2.410.200004.1.15" ends in
    // "15", so its IV is the first 16 bytes of SHA-1 over dk[16..19], the last four bytes of the
    // 20-byte dk.
    byte[] iv = oid.endsWith(".4") ? "0123456789012345".getBytes()
        : java.util.Arrays.copyOf(sha1.digest(java.util.Arrays.copyOfRange(dk, 16, 20)), 16);
    PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
    // The SEED key is dk[0..15]; the padded cipher adds block padding, so the output is whole
    // 16-byte blocks.
    seed.init(true, new ParametersWithIV(new KeyParameter(dk, 0, 16), iv));
    // getOutputSize counts the padding block, so out holds both processBytes and doFinal output; n
    // is where doFinal continues.
    byte[] out = new byte[seed.getOutputSize(data.length)];
    int n = seed.processBytes(data, 0, data.length, out, 0);
    seed.doFinal(out, n);
    return out;
  }

  /** The same private key encrypted by the platform's PBE implementation. */
  private static byte[] jdkKey(String jdkName, char[] password) throws Exception {
    // The cipher and the secret-key factory use the same platform name, and the key is derived
    // from the char password.
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(jdkName);
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance(jdkName).generateSecret(new PBEKeySpec(password)),
        new javax.crypto.spec.PBEParameterSpec("12345678".getBytes(), 1000));
    // getParameters carries the algorithm, the salt "12345678" and the 1000 iterations into the
    // EncryptedPrivateKeyInfo; the plaintext is the key's standard PKCS#8 encoding, which has no
    // randomNum attribute.
    return new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(pair.getPrivate().getEncoded()))
        .getEncoded();
  }

  private static void assertSameKey(java.security.PrivateKey key) {
    // Equal CRT coefficient and private exponent show the decrypted key is this pair's key.
    assertEquals(((RSAPrivateCrtKey) pair.getPrivate()).getCrtCoefficient(), ((RSAPrivateCrtKey) key).getCrtCoefficient());
    assertEquals(((RSAPrivateCrtKey) pair.getPrivate()).getPrivateExponent(), ((RSAPrivateCrtKey) key).getPrivateExponent());
  }

  @Test
  public void opensNpkiSeedKeys() throws Exception {
    // Each row pairs the provider's PBE name with the OID written into the key file and reported
    // back by getKeyEncAlgorithm.
    String[][] schemes = {{"PBEwithSHA1andSEED-CBC", "1.2.410.200004.1.4"}, {"PBEwithSHA1andSEED-CBC2", "1.2.410.200004.1.15"}};
    for (int i = 0; i < schemes.length; i++) {
      PKCS8EncryptedPrivateKey key = new PKCS8EncryptedPrivateKey(npkiKey(schemes[i][0], schemes[i][1], "pass1234"));
      key.decrypt("pass1234");
      assertEquals(schemes[i][1], key.getKeyEncAlgorithm());
      assertSameKey(key.getPrivateKey());
      assertArrayEquals(RANDOM, key.getRandom());
    }
  }

  @Test
  public void opensKeysEncryptedByThePlatform() throws Exception {
    PKCS8EncryptedPrivateKey md5des = new PKCS8EncryptedPrivateKey(jdkKey("PBEWithMD5AndDES", "pass1234".toCharArray()));
    md5des.decrypt("pass1234");
    assertEquals("1.2.840.113549.1.5.3", md5des.getKeyEncAlgorithm());
    assertSameKey(md5des.getPrivateKey());
    // A plain PKCS#8 key carries no randomNum attribute, so getRandom is null.
    assertNull(md5des.getRandom());

    // PKCS#12 passwords are BMPStrings with a two-byte terminator.
    PKCS8EncryptedPrivateKey desede = new PKCS8EncryptedPrivateKey(jdkKey("PBEWithSHA1AndDESede", "pass1234".toCharArray()));
    // The byte[] overload takes the password bytes as given, while the other keys here use the
    // String overload.
    desede.decrypt("pass1234\0".getBytes("UTF-16BE"));
    assertSameKey(desede.getPrivateKey());
  }

  @Test
  public void wrongPasswordRefused() throws Exception {
    PKCS8EncryptedPrivateKey key = new PKCS8EncryptedPrivateKey(
        npkiKey("PBEwithSHA1andSEED-CBC2", "1.2.410.200004.1.15", "pass1234"));
    try {
      // This password differs from the one npkiKey used only in its last character.
      key.decrypt("pass1235");
      fail("wrong password accepted");
    } catch (Exception expected) {
      assertEquals("private key decoding failed. please check password.", expected.getMessage());
    }
    // A failed decrypt leaves no private key behind.
    assertNull(key.getPrivateKey());
  }

  @Test
  public void pbes2Refused() throws Exception {
    // PBKDF2 salt and 1000 iterations, nested in a PBES2 AlgorithmId with a SEED-CBC inner
    // algorithm and a zero IV; the 32 zero bytes stand as ciphertext.
    Sequence kdfParams = new Sequence();
    kdfParams.addComponent(new Asn1OctetString("saltsalt".getBytes()));
    kdfParams.addComponent(new Asn1Integer(1000));
    Sequence params = new Sequence();
    params.addComponent(new AlgorithmId("1.2.840.113549.1.5.12", kdfParams));
    params.addComponent(new AlgorithmId("1.2.410.200004.1.4", new Asn1OctetString(new byte[16])));
    byte[] der = new EncryptedPrivateKeyInfo(new AlgorithmId("1.2.840.113549.1.5.13", params), new byte[32]).encode();
    try {
      new PKCS8EncryptedPrivateKey(der).decrypt("pw");
      fail("PBES2 accepted");
    } catch (Exception expected) {
      // Rejected with the unknown-type message, not the wrong-password one.
      assertEquals("Unknown private key type. please check private key file.", expected.getMessage());
    }
  }
}
