/*
 * Registers each algorithm name of the provider with the class that implements it, using the
 * Provider property keys "Type.Name" for classes and "Alg.Alias.Type.Alias" for other names of the
 * same entry. addProvider installs one instance in the java.security provider list, and a static
 * status code is shared by every user through setStatus and getStatus.
 */
package zenvetia.core.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The ZenveTia provider, "ZenveTia_advance". Its Cipher, Signature, MessageDigest and
 * SecretKeyFactory entries are engines of the provider's own API (zenvetia.core.javax.crypto),
 * which finds them here by name; KeyPairGenerator, AlgorithmParameters and CertificateFactory are
 * java.security engines.
 */
public final class ZenveTia extends Provider {

  private static final String NAME = "ZenveTia_advance";
  /**
   * Package prefix joined to the relative class names below; for example, P + "md.SHA1" gives
   * zenvetia.core.provider.md.SHA1.
   */
  private static final String P = "zenvetia.core.provider.";

  /** Last status code set by the ASN.1 decoder ("Status_0002" normal, "Status_0005" after an error). */
  private static volatile String status = "Status_0002";

  public ZenveTia() {
    super(NAME, 1.0, "ZenveTia provider (SEED, ARIA, DES, RSA, HAS-160, SHA, MD5, PBE)");

    // Each digest is registered under one canonical name, and alias adds the other spellings and
    // dotted identifiers that resolve to it.
    put("MessageDigest.SHA", P + "md.SHA1");
    alias("MessageDigest", "SHA", "SHA1", "SHA-1", "1.3.14.3.2.26");
    put("MessageDigest.SHA-256", P + "md.SHA256");
    alias("MessageDigest", "SHA-256", "SHA256", "SHA2", "2.16.840.1.101.3.4.2.1");
    put("MessageDigest.MD5", P + "md.MD5");
    alias("MessageDigest", "MD5", "1.2.840.113549.2.5");
    put("MessageDigest.MD2", P + "md.MD2");
    alias("MessageDigest", "MD2", "1.2.840.113549.2.2");
    put("MessageDigest.HAS160", P + "md.HAS160");
    alias("MessageDigest", "HAS160", "HAS-160", "1.2.410.200004.1.2");

    // Only the SHA-256 and HAS-160 signatures get aliases; the other signature names have no
    // alternative spellings.
    put("Signature.SHA1withRSA", P + "rsa.RSAwithSHA1");
    put("Signature.SHA256withRSA", P + "rsa.RSAwithSHA2");
    alias("Signature", "SHA256withRSA", "SHA2withRSA", "SHA-256withRSA");
    put("Signature.MD5withRSA", P + "rsa.RSAwithMD5");
    put("Signature.HAS160withRSA", P + "rsa.RSAwithHAS160");
    alias("Signature", "HAS160withRSA", "HAS-160withRSA");
    put("Signature.SHA1withRSASSA-PKCS1-v1_5", P + "rsa.RSASSA_PKCS1_V1_5withSHA1");
    put("Signature.SHA2withRSASSA-PKCS1-v1_5", P + "rsa.RSASSA_PKCS1_V1_5withSHA2");
    put("Signature.SHA1withRSASSAv2_1-PSS", P + "rsa.RSASSAwithSHA1");
    put("Signature.SHA2withRSASSAv2_1-PSS", P + "rsa.RSASSAwithSHA2");

    put("Cipher.RSA", P + "rsa.cipher.RSACipher");
    // A $ in the name refers to a nested class, here OAEPCipher inside RSACipher.
    put("Cipher.RSA-OAEPv2_1", P + "rsa.cipher.RSACipher$OAEPCipher");
    put("Cipher.SEED", P + "cipher.SEEDCipher");
    put("Cipher.ARIA", P + "cipher.ARIACipher");
    put("Cipher.DES", P + "cipher.DESCipher");
    put("Cipher.DESede", P + "cipher.DESedeCipher");
    put("Cipher.PBEwithSHA1andSEED-CBC", P + "pbe.PBECipher$SHA1SEED");
    put("Cipher.PBEwithSHA1andSEED-CBC2", P + "pbe.PBECipher$SHA1SEED2");
    put("Cipher.PBEwithMD5andDES-CBC", P + "pbe.PBECipher$MD5DES");
    put("Cipher.PBEwithSHAandDESede-CBC", P + "pbe.PBECipher$SHA1DESede");

    put("SecretKeyFactory.SEED", P + "cipher.SEEDSecretKeyFactory");
    put("SecretKeyFactory.ARIA", P + "cipher.ARIASecretKeyFactory");
    put("SecretKeyFactory.DES", P + "cipher.DESSecretKeyFactory");
    put("SecretKeyFactory.DESede", P + "cipher.DESedeSecretKeyFactory");

    put("KeyPairGenerator.RSA", P + "rsa.RSAKeyPairGenerator");

    // All four PBE ciphers share one parameters class, and all IV-based names share IVParameters,
    // so each loop registers one class under several names.
    String[] pbe = {"PBEwithSHA1andSEED-CBC", "PBEwithSHA1andSEED-CBC2", "PBEwithMD5andDES-CBC", "PBEwithSHAandDESede-CBC"};
    for (int i = 0; i < pbe.length; i++) {
      put("AlgorithmParameters." + pbe[i], P + "pbe.PBEParameters");
    }
    String[] iv = {"SEED", "SEED/CBC", "ARIA", "ARIA128/CBC", "ARIA192/CBC", "ARIA256/CBC", "DES", "DES/CBC", "DESede", "DESede/CBC"};
    for (int i = 0; i < iv.length; i++) {
      put("AlgorithmParameters." + iv[i], P + "cipher.IVParameters");
    }

    // Given as a full class name because it lies outside the P package.
    put("CertificateFactory.X.509", "zenvetia.core.crypto.x509.X509CertificateFactory");
    alias("CertificateFactory", "X.509", "X509");
  }

  /**
   * Each alias key points at the canonical name, not at a class, so that name needs its own put
   * entry to resolve.
   */
  private void alias(String type, String name, String... aliases) {
    for (int i = 0; i < aliases.length; i++) {
      put("Alg.Alias." + type + "." + aliases[i], name);
    }
  }

  public static String getProviderName() {
    return NAME;
  }

  /** Installs the provider (last in order) unless it is installed already. */
  public static synchronized void addProvider() {
    // Checked by name under the class lock, so two threads calling at once add only one instance;
    // Security.addProvider appends it after the providers already installed.
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new ZenveTia());
    }
  }

  public static void setStatus(String code) {
    // The field is volatile, so a code set by one thread is seen by the next getStatus in any
    // thread; the value itself is not checked.
    status = code;
  }

  public static String getStatus() {
    return status;
  }
}
