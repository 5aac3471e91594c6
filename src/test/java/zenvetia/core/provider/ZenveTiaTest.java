/*
 * Exercises the ZenveTia_advance provider end to end: installing it, RSA key generation, RSA
 * ciphers and signatures, digests, padded block ciphers, algorithm parameters and the OID name
 * table. One 1024-bit RSA pair is generated in setUp, after the provider is installed, and every
 * test shares it, so tests only read it. Interoperability tests pass the same data between the
 * provider's zenvetia.core.javax.crypto classes and the JDK's javax.crypto or java.security
 * classes, using jdkPublic to hand the public key to the JDK, and other tests compare against
 * fixed expected outputs.
 */
package zenvetia.core.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PSSParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactory;
import zenvetia.core.javax.crypto.Signature;
import zenvetia.core.javax.crypto.spec.DESKeySpec;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.oid.OID;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;
import zenvetia.core.provider.rsa.RSAPublicKey;

public class ZenveTiaTest {

  private static final String P = "ZenveTia_advance";
  private static KeyPair pair;

  @BeforeClass
  public static void setUp() throws Exception {
    ZenveTia.addProvider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
    kpg.initialize(1024);
    pair = kpg.generateKeyPair();
  }

  /**
   * Reads two hex characters per byte, so "0a" gives 10 and "ff" gives -1 after the cast; an odd
   * trailing character is ignored.
   */
  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /**
   * Round-trips the provider's public key through its X.509 encoding into the JDK's default RSA
   * KeyFactory, so JDK ciphers and signatures get a key type they accept, and a nonstandard
   * encoding would fail here.
   */
  private static PublicKey jdkPublic() throws Exception {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
  }

  @Test
  public void addProviderInstallsOnceAtTheEnd() {
    // Together with the call in setUp this makes three installs, which must still leave exactly
    // one entry.
    ZenveTia.addProvider();
    ZenveTia.addProvider();
    Provider[] ps = Security.getProviders();
    int count = 0;
    int at = -1;
    for (int i = 0; i < ps.length; i++) {
      if (ps[i].getName().equals(P)) {
        count++;
        at = i;
      }
    }
    assertEquals(1, count);
    // appended after the JDK's providers (others, such as the SG API's, may follow it)
    assertTrue(at > java.util.Arrays.asList(ps).indexOf(Security.getProvider("SunJCE")));
  }

  @Test
  public void keyPairGeneratorGivesZenveTiaRsaKeys() {
    RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
    RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
    assertEquals(1024, pub.getModulus().bitLength());
    // The modulus must equal p times q, and the round trip below checks that e and d are inverses:
    // 0x1234567 raised to e and then to d mod n must come back unchanged.
    assertEquals(priv.getPrimeP().multiply(priv.getPrimeQ()), pub.getModulus());
    BigInteger m = BigInteger.valueOf(0x1234567);
    assertEquals(m, m.modPow(pub.getPublicExponent(), pub.getModulus()).modPow(priv.getPrivateExponent(), priv.getModulus()));
  }

  @Test
  public void rsaCipherRoundTrips() throws Exception {
    String[] names = {"RSA", "RSA/1/PKCS1Padding", "RSA-OAEPv2_1"};
    for (int i = 0; i < names.length; i++) {
      Cipher enc = Cipher.getInstance(names[i], P);
      if (names[i].equals("RSA-OAEPv2_1")) {
        // Only the OAEP name has its padding set explicitly, and only on the encrypting instance.
        enc.engineSetPadding("OAEP");
      }
      enc.init(Cipher.ENCRYPT_MODE, pair.getPublic());
      byte[] ct = enc.doFinal("session key".getBytes());
      // The ciphertext is always the modulus length, 1024 bits giving 128 bytes, whatever the
      // message length.
      assertEquals(128, ct.length);
      Cipher dec = Cipher.getInstance(names[i], P);
      dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
      assertEquals("session key", new String(dec.doFinal(ct)));
    }
  }

  @Test
  public void rsaPaddingsAreTheStandardOnes() throws Exception {
    // The provider must decrypt what the JDK produces with OAEP over SHA-1 and MGF1, and below
    // with PKCS#1 v1.5, so its paddings have to match these encodings byte for byte.
    javax.crypto.Cipher oaep = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    oaep.init(javax.crypto.Cipher.ENCRYPT_MODE, jdkPublic());
    Cipher dec = Cipher.getInstance("RSA-OAEPv2_1", P);
    dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertEquals("from jdk", new String(dec.doFinal(oaep.doFinal("from jdk".getBytes()))));

    javax.crypto.Cipher v15 = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    v15.init(javax.crypto.Cipher.ENCRYPT_MODE, jdkPublic());
    dec = Cipher.getInstance("RSA", P);
    dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertEquals("v1.5", new String(dec.doFinal(v15.doFinal("v1.5".getBytes()))));
  }

  @Test
  public void rsaCipherRefusesBadInput() throws Exception {
    Cipher enc = Cipher.getInstance("RSA", P);
    enc.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    try {
      // With a 128-byte modulus, PKCS#1 v1.5 leaves room for 128 - 11 = 117 message bytes, so 118
      // bytes must be refused.
      enc.doFinal(new byte[128 - 10]);
      fail("message longer than k - 11 accepted");
    } catch (IllegalBlockSizeException expected) {
    }
    byte[] ct = enc.doFinal("x".getBytes());
    // The decryptor must refuse this altered ciphertext with BadPaddingException rather than
    // return bytes.
    ct[5] ^= 1;
    Cipher dec = Cipher.getInstance("RSA-OAEPv2_1", P);
    dec.engineSetPadding("OAEP");
    dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    try {
      dec.doFinal(ct);
      fail("tampered ciphertext accepted");
    } catch (BadPaddingException expected) {
    }
  }

  @Test
  public void signaturesSignAndVerify() throws Exception {
    // Lists aliases as well as base names: SHA2 and the RSASSA-PKCS1-v1_5 forms are expected to
    // resolve to working signatures like SHA256withRSA and SHA1withRSA.
    String[] names = {"SHA1withRSA", "SHA256withRSA", "SHA2withRSA", "MD5withRSA", "HAS160withRSA",
        "SHA2withRSASSAv2_1-PSS", "SHA1withRSASSAv2_1-PSS", "SHA1withRSASSA-PKCS1-v1_5", "SHA2withRSASSA-PKCS1-v1_5"};
    for (int i = 0; i < names.length; i++) {
      Signature s = Signature.getInstance(names[i], P);
      s.initSign(pair.getPrivate());
      s.update("to be signed".getBytes());
      byte[] sig = s.sign();
      Signature v = Signature.getInstance(names[i], P);
      v.initVerify(pair.getPublic());
      v.update("to be signed".getBytes());
      assertTrue(names[i], v.verify(sig));
      // initVerify resets the object, so the same verifier is reused for the altered message,
      // which must fail.
      v.initVerify(pair.getPublic());
      v.update("to be signed!".getBytes());
      assertFalse(names[i] + " tampered message", v.verify(sig));
    }
  }

  @Test
  public void signaturesAreTheStandardOnes() throws Exception {
    // Each pair gives the provider's name for signing and the JDK's name for verifying the same
    // signature.
    String[][] names = {{"SHA256withRSA", "SHA256withRSA"}, {"SHA1withRSASSA-PKCS1-v1_5", "SHA1withRSA"},
        {"SHA2withRSASSAv2_1-PSS", "RSASSA-PSS"}};
    for (int i = 0; i < names.length; i++) {
      Signature s = Signature.getInstance(names[i][0], P);
      s.initSign(pair.getPrivate());
      s.update("data".getBytes());
      java.security.Signature jdk = java.security.Signature.getInstance(names[i][1]);
      if (names[i][1].equals("RSASSA-PSS")) {
        // The JDK verifier is given SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field
        // 1, so the provider's PSS must sign with exactly these parameters.
        jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
      }
      jdk.initVerify(jdkPublic());
      jdk.update("data".getBytes());
      assertTrue(names[i][0], jdk.verify(s.sign()));
    }
  }

  @Test
  public void tamperedSignatureRefused() throws Exception {
    Signature s = Signature.getInstance("SHA2withRSASSAv2_1-PSS", P);
    s.initSign(pair.getPrivate());
    s.update("data".getBytes());
    byte[] sig = s.sign();
    // Flipping the lowest bit of the last signature byte must turn verification false rather than
    // throw.
    sig[sig.length - 1] ^= 1;
    s.initVerify(pair.getPublic());
    s.update("data".getBytes());
    assertFalse(s.verify(sig));
  }

  @Test
  public void digestsGiveKnownValuesAndNames() throws Exception {
    // Each row holds the name requested, the name getAlgorithm must report (SHA1 reports "SHA")
    // and the expected digest of "abc".
    String[][] cases = {
        {"SHA1", "SHA", "a9993e364706816aba3e25717850c26c9cd0d89d"},
        {"SHA-256", "SHA-256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
        {"MD5", "MD5", "900150983cd24fb0d6963f7d28e17f72"},
        {"MD2", "MD2", "da853b0d3f88d99b30283a69e6ded6bb"},
        {"HAS160", "HAS160", "975e810488cf2a3d49838478124afce4b1c78804"}};
    for (int i = 0; i < cases.length; i++) {
      MessageDigest md = MessageDigest.getInstance(cases[i][0], P);
      assertEquals(cases[i][1], md.getAlgorithm());
      assertArrayEquals(cases[i][0], hex(cases[i][2]), md.digest("abc".getBytes()));
    }
  }

  @Test
  public void has160LongInputAndBlockBoundaries() throws Exception {
    // The hyphenated name must resolve as well; 1000 updates of 1000 bytes hash one million 'a'
    // characters.
    MessageDigest md = MessageDigest.getInstance("HAS-160", P);
    byte[] a = new byte[1000];
    java.util.Arrays.fill(a, (byte) 'a');
    for (int i = 0; i < 1000; i++) {
      md.update(a);
    }
    assertArrayEquals(hex("d6ad6f0608b878da9b87999c2525cc84f4c9f18d"), md.digest());
    // digest() resets the object, so this second digest covers only the alphabet.
    assertArrayEquals(hex("596185c9ab6703d0d0dbb98702bc0f5729cd1d3c"),
        md.digest("abcdefghijklmnopqrstuvwxyz".getBytes()));
    // 119 bytes is 64 + 55, and 55 is the longest final block that still fits the 0x80 byte and
    // the 8-byte length (55 + 1 + 8 = 64), so this checks the padding boundary against the JDK's
    // SHA-1.
    byte[] sha1 = MessageDigest.getInstance("SHA1", P).digest(new byte[119]);
    assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(new byte[119]), sha1);
  }

  @Test
  public void blockCiphersRoundTrip() throws Exception {
    // Both "PKCS5" and "PKCS5Padding" must be accepted as padding names.
    String[] names = {"SEED/CBC/PKCS5", "ARIA/CBC/PKCS5", "DES/OFB/PKCS5", "SEED/CBC/PKCS5Padding"};
    for (int i = 0; i < names.length; i++) {
      String alg = names[i].substring(0, names[i].indexOf('/'));
      byte[] raw = new byte[alg.equals("DES") ? 8 : 16];
      raw[0] = 7;
      SecretKey key = SecretKeyFactory.getInstance(alg, P).generateSecret(new SecretKeySpec(raw, alg));
      Cipher enc = Cipher.getInstance(names[i], P);
      // The IV takes the cipher's block size: 8 bytes for DES and 16 for SEED and ARIA.
      byte[] iv = new byte[enc.getBlockSize()];
      iv[1] = 9;
      enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      // Splitting the 20 bytes between update and doFinal checks that output buffered across calls
      // joins correctly.
      byte[] head = enc.update("0123456789abcdefXYZ".getBytes());
      byte[] tail = enc.doFinal("!".getBytes());
      byte[] ct = new byte[head.length + tail.length];
      System.arraycopy(head, 0, ct, 0, head.length);
      System.arraycopy(tail, 0, ct, head.length, tail.length);
      // PKCS#5 pads 20 bytes to the next multiple of the block: 24 with 8-byte DES blocks and 32
      // with 16-byte blocks.
      assertEquals(names[i], alg.equals("DES") ? 24 : 32, ct.length);
      Cipher dec = Cipher.getInstance(names[i], P);
      // The decryptor takes the IV back from the encryptor through getIV.
      dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(enc.getIV()));
      assertEquals(names[i], "0123456789abcdefXYZ!", new String(dec.doFinal(ct)));
    }
  }

  @Test
  public void desSessionCipherMatchesTheStandard() throws Exception {
    byte[] raw = hex("0123456789abcdef");
    SecretKey key = SecretKeyFactory.getInstance("DES", P).generateSecret(new DESKeySpec(raw));
    Cipher enc = Cipher.getInstance("DES/OFB/PKCS5Padding", P);
    // No IV is passed, and the JDK side decrypts with an all-zero 8-byte IV, so the provider's
    // default IV must be zero.
    enc.init(Cipher.ENCRYPT_MODE, key);
    byte[] ct = enc.doFinal("session data".getBytes());
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("DES/OFB/PKCS5Padding");
    jdk.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(raw, "DES"),
        new javax.crypto.spec.IvParameterSpec(new byte[8]));
    assertEquals("session data", new String(jdk.doFinal(ct)));
  }

  @Test
  public void seedAndAriaKnownAnswers() throws Exception {
    // SEED: RFC 4269 appendix B; ARIA-128: RFC 5794 appendix A.1
    Cipher seed = Cipher.getInstance("SEED/ECB/NoPadding", P);
    seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SEED"));
    assertArrayEquals(hex("5ebac6e0054e166819aff1cc6d346cdb"), seed.doFinal(hex("009e604a6e419cd6a010ed980eea3d8a")));
    Cipher aria = Cipher.getInstance("ARIA/ECB/NoPadding", P);
    aria.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "ARIA"));
    assertArrayEquals(hex("d718fbd6ab644c739da95f3be6451778"), aria.doFinal(hex("00112233445566778899aabbccddeeff")));
  }

  @Test
  public void blockCipherRefusesWrongKeyAndLength() throws Exception {
    SecretKey key = new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "SEED");
    Cipher enc = Cipher.getInstance("SEED/CBC/PKCS5", P);
    enc.init(Cipher.ENCRYPT_MODE, key);
    byte[] ct = enc.doFinal("secret message".getBytes());
    Cipher dec = Cipher.getInstance("SEED/CBC/PKCS5", P);
    // This key differs only in its last byte; decrypting with it must end in a padding error, not
    // wrong plaintext.
    dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex("00112233445566778899aabbccddeefe"), "SEED"));
    try {
      dec.doFinal(ct);
      fail("wrong key accepted");
    } catch (BadPaddingException expected) {
    }
    dec.init(Cipher.DECRYPT_MODE, key);
    try {
      // "secret message" is 14 bytes, padded to 16, so dropping one byte leaves 15, which is not a
      // whole number of 16-byte blocks.
      dec.doFinal(ct, 0, ct.length - 1);
      fail("truncated ciphertext accepted");
    } catch (IllegalBlockSizeException expected) {
    }
    try {
      // SEED needs a 16-byte key, so an 8-byte key must be refused at the factory.
      SecretKeyFactory.getInstance("SEED", P).generateSecret(new SecretKeySpec(new byte[8], "SEED"));
      fail("short SEED key accepted");
    } catch (InvalidKeySpecException expected) {
    }
  }

  /** A last byte of 0, or above the block size, is no PKCS#5 padding. */
  @Test
  public void pkcs5RefusesPadLengthOutOfRange() throws Exception {
    SecretKey key = new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "SEED");
    // The blocks are encrypted with no padding so that decryption sees exactly these last bytes:
    // 0, and 0x11, which is 17, one past the 16-byte block.
    byte[][] blocks = {new byte[16], hex("0102030405060708090a0b0c0d0e0f11")};
    for (int i = 0; i < blocks.length; i++) {
      Cipher raw = Cipher.getInstance("SEED/ECB/NoPadding", P);
      raw.init(Cipher.ENCRYPT_MODE, key);
      Cipher dec = Cipher.getInstance("SEED/ECB/PKCS5", P);
      dec.init(Cipher.DECRYPT_MODE, key);
      try {
        dec.doFinal(raw.doFinal(blocks[i]));
        fail("pad length " + blocks[i][15] + " accepted");
      } catch (BadPaddingException expected) {
      }
    }
  }

  @Test
  public void algorithmParametersEncodeTheIv() throws Exception {
    // The OID resolves to "SEED/CBC", the name used again below, so the encoding written by one
    // instance must be readable by another made from the same name.
    AlgorithmParameters params = AlgorithmParameters.getInstance(OID.getAlgName("1.2.410.200004.1.4"), P);
    params.init(new IvParameterSpec(hex("009e604a6e419cd6a010ed980eea3d8a")));
    AlgorithmParameters read = AlgorithmParameters.getInstance("SEED/CBC", P);
    read.init(params.getEncoded());
    assertArrayEquals(hex("009e604a6e419cd6a010ed980eea3d8a"),
        ((IvParameterSpec) read.getParameterSpec(IvParameterSpec.class)).getIV());
  }

  @Test
  public void oidNamesBothWays() {
    assertEquals("SHA256withRSA", OID.getAlgName("1.2.840.113549.1.1.11"));
    // The alias SHA2withRSA must map to the same OID as SHA256withRSA.
    assertEquals("1.2.840.113549.1.1.11", OID.getAlgOid("SHA2withRSA"));
    assertEquals("SEED/CBC", OID.getAlgName("1.2.410.200004.1.4"));
    assertEquals("1.2.410.200046.1.1.2", OID.getAlgOid("ARIA128/CBC"));
    // The lookup of "has-160" ignores case and the hyphen, resolving to the OID whose name is
    // HAS160.
    assertEquals("HAS160", OID.getAlgName(OID.getAlgOid("has-160")));
    assertEquals("PBEwithSHA1andSEED-CBC2", OID.getAlgName("1.2.410.200004.1.15"));
    // Lookups differ on unknown input: an unknown OID comes back unchanged, while an unknown name
    // gives null.
    assertEquals("1.2.3.4", OID.getAlgName("1.2.3.4"));
    assertEquals(null, OID.getAlgOid("NoSuchAlgorithm"));
  }
}
