/*
 * Holds an RSA public key as modulus and public exponent, built either from the two numbers or by
 * decoding a PKCS#1 RSAPublicKey DER structure. getEncoded rebuilds that structure from the two
 * fields on every call.
 */
package dorlato.jce.provider.rsa;

import dorlato.asn1.entity.ASN1Integer;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public final class RSAPublicKeyDorlato implements RSAPublicKey {
  private static final long VERSION_UID = 1001;

  private final BigInteger modulus;
  private final BigInteger publicExponent;

  public RSAPublicKeyDorlato(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  public RSAPublicKeyDorlato(byte[] encoded) {
    dorlato.asn1.pkcs.pkcs1.RSAPublicKey rpubk;

    rpubk = new dorlato.asn1.pkcs.pkcs1.RSAPublicKey("rpubk");
    rpubk.decode(encoded);

    this.modulus = (BigInteger) rpubk.getmodulus().getValue();
    this.publicExponent = (BigInteger) rpubk.getpublicExponent().getValue();
  }

  public String getAlgorithm() {
    return ("RSA");
  }

  public byte[] getEncoded() {
    dorlato.asn1.pkcs.pkcs1.RSAPublicKey rpubk;
    byte encoded[] = null;

    try {
      rpubk = new dorlato.asn1.pkcs.pkcs1.RSAPublicKey("rpubk");
      rpubk.setmodulus(new ASN1Integer("n", this.modulus));
      rpubk.setpublicExponent(new ASN1Integer("e", this.publicExponent));

      // Any failure while building or encoding, checked or not, is rethrown as a RuntimeException
      // whose message carries nothing of the cause.
      encoded = rpubk.getEncoded();
    } catch (Exception e) {
      throw new RuntimeException("PANIC");
    }

    return (encoded);
  }

  public String getFormat() {
    return ("Dorlato");
  }

  public BigInteger getModulus() {
    return (modulus);
  }

  public BigInteger getPublicExponent() {
    return (publicExponent);
  }
}
