/*
 * Holds an RSA private key as just the modulus and private exponent. The byte-array and stream
 * constructors decode a full PKCS#1 RSAPrivateKey structure but keep only n and d from it, plus a
 * copy of the input bytes. getEncoded returns those stored bytes when present; a key built from
 * the two numbers gets an MPI encoding of modulus then private exponent.
 */
package dorlato.jce.provider.rsa;

import dorlato.util.MPIOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class RSAPrivateKeyDorlato implements RSAPrivateKey {
  private static final long VERSION_UID = 1001;

  private byte encoded[];

  private BigInteger modulus;
  private BigInteger privateExponent;

  public RSAPrivateKeyDorlato(BigInteger modulus, BigInteger privateExponent) {
    this.modulus = modulus;
    this.privateExponent = privateExponent;
  }

  public RSAPrivateKeyDorlato(InputStream is) throws CloneNotSupportedException {
    byte keyBytes[];

    try {
      // Reads whatever available() reports in a single read call; an IOException is rethrown
      // unchecked.
      keyBytes = new byte[is.available()];
      is.read(keyBytes);
    } catch (IOException e) {
      throw new RuntimeException("pkcs1 private-key load failed : " + e.toString());
    }

    load(keyBytes);
  }

  public RSAPrivateKeyDorlato(byte keyBytes[]) throws CloneNotSupportedException {
    load(keyBytes);
  }

  private void load(byte keyBytes[]) throws CloneNotSupportedException {
    dorlato.asn1.pkcs.pkcs1.RSAPrivateKey ks;

    ks = new dorlato.asn1.pkcs.pkcs1.RSAPrivateKey("rprvk");
    ks.decode(keyBytes);

    this.modulus = (BigInteger) ks.getmodulus().getValue();
    BigInteger publicExponent = (BigInteger) ks.getpublicExponent().getValue();
    this.privateExponent = (BigInteger) ks.getprivateExponent().getValue();

    BigInteger prime1, prime2, exponent1, exponent2, crtCoefficient;

    prime1 = ((BigInteger) ks.getprime1().getValue());
    prime2 = (BigInteger) ks.getprime2().getValue();

    exponent1 = (BigInteger) ks.getexponent1().getValue();
    exponent2 = (BigInteger) ks.getexponent2().getValue();

    crtCoefficient = (BigInteger) ks.getcoefficient().getValue();

    // This copy is what getEncoded later returns as is, so decoded keys keep their original PKCS#1
    // bytes.
    this.encoded = keyBytes.clone();
  }

  public String getAlgorithm() {
    return ("RSA");
  }

  public byte[] getEncoded() {
    // Only the two-number constructor leaves encoded null, so only such keys reach the MPI path
    // below; that result is built afresh on each call and not stored.
    if (encoded != null)
      return (encoded);

    byte encoded[] = null;

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      MPIOutputStream mos = new MPIOutputStream(baos);

      mos.write(modulus);
      mos.write(privateExponent);

      mos.flush();
      mos.close();

      encoded = baos.toByteArray();
    } catch (IOException e) {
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

  public BigInteger getPrivateExponent() {
    return (privateExponent);
  }
}
