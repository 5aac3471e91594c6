/*
 * Holds an RSA private key in CRT form, filled either from its eight numbers or by decoding a
 * PKCS#1 RSAPrivateKey DER structure through the library's ASN.1 class. The stream and byte-array
 * constructors both go through load, which copies each integer out of the decoded structure.
 * getEncoded does not hand back the loaded bytes but rebuilds the structure from the fields with
 * version 0, so keys made from numbers encode the same way as decoded ones.
 */
package dorlato.jce.provider.rsa;

import dorlato.asn1.entity.ASN1Integer;
import dorlato.asn1.pkcs.pkcs1.RSAPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public final class RSAPrivateCrtKeyDorlato implements RSAPrivateCrtKey {
  private static final long VERSION_UID = -971137738580565061L;

  private byte encoded[];

  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;

  private BigInteger prime1;
  private BigInteger prime2;
  private BigInteger exponent1;
  private BigInteger exponent2;
  private BigInteger crtCoefficient;

  /**
   * Takes the values as given, with no check that they agree; exponent1 and exponent2 are the CRT
   * exponents d mod (p-1) and d mod (q-1), and crtCoefficient is q^-1 mod p, as PKCS#1 defines
   * them.
   */
  public RSAPrivateCrtKeyDorlato(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
      BigInteger prime1, BigInteger prime2, BigInteger exponent1, BigInteger exponent2, BigInteger crtCoefficient) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
    this.prime1 = prime1;
    this.prime2 = prime2;
    this.exponent1 = exponent1;
    this.exponent2 = exponent2;
    this.crtCoefficient = crtCoefficient;
  }

  public RSAPrivateCrtKeyDorlato(InputStream is) throws CloneNotSupportedException {
    byte keyBytes[];

    try {
      // The buffer is sized by available() and filled by one read call, so the whole key has to be
      // readable at once, as with a local file stream; an IOException becomes an unchecked
      // RuntimeException.
      keyBytes = new byte[is.available()];
      is.read(keyBytes);
    } catch (IOException e) {
      throw new RuntimeException("pkcs1 private-key load failed : " + e.toString());
    }

    load(keyBytes);
  }

  public RSAPrivateCrtKeyDorlato(byte keyBytes[]) throws CloneNotSupportedException {
    load(keyBytes);
  }

  private void load(byte keyBytes[]) throws CloneNotSupportedException {
    dorlato.asn1.pkcs.pkcs1.RSAPrivateKey ks;

    ks = new dorlato.asn1.pkcs.pkcs1.RSAPrivateKey("rprvk");
    // decode parses the DER bytes; each accessor below then returns an ASN.1 integer whose value
    // is cast to BigInteger.
    ks.decode(keyBytes);

    modulus = (BigInteger) ks.getmodulus().getValue();
    publicExponent = (BigInteger) ks.getpublicExponent().getValue();
    privateExponent = (BigInteger) ks.getprivateExponent().getValue();

    prime1 = ((BigInteger) ks.getprime1().getValue());
    prime2 = (BigInteger) ks.getprime2().getValue();

    exponent1 = (BigInteger) ks.getexponent1().getValue();
    exponent2 = (BigInteger) ks.getexponent2().getValue();
    crtCoefficient = (BigInteger) ks.getcoefficient().getValue();

    encoded = keyBytes.clone();
  }

  public String getAlgorithm() {
    return ("RSA");
  }

  public BigInteger getCrtCoefficient() {
    return (crtCoefficient);
  }

  public byte[] getEncoded() {
    dorlato.asn1.pkcs.pkcs1.RSAPrivateKey ks;

    ks = new dorlato.asn1.pkcs.pkcs1.RSAPrivateKey("rprvk");
    // Version 0 is the PKCS#1 value for a two-prime key, the only form these fields can hold.
    ks.setversion(new ASN1Integer("ver", BigInteger.ZERO));
    ks.setmodulus(new ASN1Integer("n", this.modulus));
    ks.setpublicExponent(new ASN1Integer("e", this.publicExponent));
    ks.setprivateExponent(new ASN1Integer("d", this.privateExponent));
    ks.setprime1(new ASN1Integer("p", this.prime1));
    ks.setprime2(new ASN1Integer("q", this.prime2));
    ks.setexponent1(new ASN1Integer("dp", this.exponent1));
    ks.setexponent2(new ASN1Integer("dq", this.exponent2));
    ks.setcoefficient(new ASN1Integer("crt", this.crtCoefficient));

    return (ks.getEncoded());
  }

  public String getFormat() {
    return ("PKCS1");
  }

  public BigInteger getModulus() {
    return (modulus);
  }

  public BigInteger getPrimeExponentP() {
    return (exponent1);
  }

  public BigInteger getPrimeExponentQ() {
    return (exponent2);
  }

  public BigInteger getPrimeP() {
    return (prime1);
  }

  public BigInteger getPrimeQ() {
    return (prime2);
  }

  public BigInteger getPrivateExponent() {
    return (privateExponent);
  }

  public BigInteger getPublicExponent() {
    return (publicExponent);
  }
}
