/*
 * Converts an RSA public key to a self-delimiting byte form and back. encodePublicKey writes the
 * magic and then n and e through writeInteger, and decodePublicKey checks the same magic, reads
 * both integers through readInteger and refuses any bytes left over. The two directions share only
 * MAGIC_PUBLIC and the integer layout, so a change to either must be made on both sides.
 */
package zenvetia.core.provider.rsa.cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Raw form of an RSA public key: the magic 'G' 1 'R' 'P', then the modulus and the public
 * exponent, each as a 4-byte big-endian length and its two's-complement bytes.
 */
public class RSAKeyPairRawCodec {

  private static final byte[] MAGIC_PUBLIC = new byte[] {'G', 1, 'R', 'P'};

  public byte[] encodePublicKey(KicaRSAPublicKey key) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(MAGIC_PUBLIC);
      writeInteger(out, key.getN());
      writeInteger(out, key.getE());
      out.flush();
      return bytes.toByteArray();
    } catch (IOException e) {
      // Writes go to an in-memory buffer, so the IOException that the stream API declares is only
      // rethrown here as an unchecked exception.
      throw new IllegalStateException(e.toString());
    }
  }

  public KicaRSAPublicKey decodePublicKey(byte[] data) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      byte[] magic = new byte[MAGIC_PUBLIC.length];
      in.readFully(magic);
      if (!Arrays.equals(magic, MAGIC_PUBLIC)) {
        throw new IllegalArgumentException("magic");
      }
      BigInteger n = readInteger(in);
      BigInteger e = readInteger(in);
      // On a byte-array stream available() is the count of unread bytes, so a key followed by
      // extra bytes is refused rather than accepted.
      if (in.available() != 0) {
        throw new IllegalArgumentException("trailing data");
      }
      return new KicaRSAPublicKey(n, e);
    } catch (IOException e) {
      // Input shorter than the magic or a length field ends in an EOFException from readFully or
      // readInt, which is reported here as bad input.
      throw new IllegalArgumentException("truncated key: " + e);
    }
  }

  private static void writeInteger(DataOutputStream out, BigInteger v) throws IOException {
    // toByteArray gives the minimal two's-complement form, so a positive value with its top bit
    // set gains a leading zero byte: 255 is written as length 2 and bytes 00 FF, and readInteger
    // reads it back as positive.
    byte[] b = v.toByteArray();
    out.writeInt(b.length);
    out.write(b);
  }

  private static BigInteger readInteger(DataInputStream in) throws IOException {
    int len = in.readInt();
    // The length is checked against the bytes left before the array is allocated, so a negative or
    // huge length never allocates; e.g. a length of 5 with 3 bytes left fails.
    if (len <= 0 || len > in.available()) {
      throw new IOException("bad length " + len);
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return new BigInteger(b);
  }
}
