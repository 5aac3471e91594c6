/*
 * Performs raw RSA, with optional PKCS#1 v1.5 or OAEP padding, as a CipherSpi. engineInit records
 * the key and the direction, update only buffers bytes, and doFinal pads or unpads the whole
 * buffer around one RSA.rsaep or RSA.rsadp call, chosen by whether the key is public or private.
 * Encoded blocks are handled without their leading zero octet, so the padding helpers work on k -
 * 1 bytes, where k is the modulus length in bytes. Both init and doFinal empty the buffer, so an
 * instance can be reused.
 */
package zenvetia.core.provider.rsa.cipher;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.CipherSpi;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.NoSuchPaddingException;

/**
 * RSA cipher (mode "ECB", "NONE" or "1"). Paddings: PKCS#1 v1.5 ("PKCS1Padding", the default:
 * block type 2 when a public key encrypts, block type 1 when a private key encrypts, as in
 * signing), OAEP ("OAEP", the default of RSA-OAEPv2_1; public key encrypts only) and "NoPadding".
 * Input is collected until doFinal.
 */
public class RSACipher extends CipherSpi {

  /**
   * Padding codes stored in padding, set by the constructor or by engineSetPadding.
   */
  private static final int NONE = 0;
  private static final int PKCS1 = 1;
  private static final int OAEP = 2;

  private int padding;
  /**
   * Set in engineInit; any opmode other than ENCRYPT_MODE decrypts.
   */
  private boolean encrypting;
  private RSAKey key;
  /**
   * Collects all input between init and doFinal; nothing is processed before doFinal.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public RSACipher() {
    this(PKCS1);
  }

  /**
   * Package-private, so OAEPCipher can start from OAEP.
   */
  RSACipher(int padding) {
    this.padding = padding;
  }

  /** RSA-OAEPv2_1: OAEP by default. */
  public static final class OAEPCipher extends RSACipher {
    public OAEPCipher() {
      super(OAEP);
    }
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Only validates, since the whole input is one RSA block.
    if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE") && !mode.equals("1")) {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
  }

  @Override
  protected void engineSetPadding(String name) throws NoSuchPaddingException {
    if (name.equalsIgnoreCase("PKCS1Padding") || name.equalsIgnoreCase("PKCS1")) {
      padding = PKCS1;
    } else if (name.equalsIgnoreCase("OAEP") || name.equalsIgnoreCase("OAEPPadding")
        || name.equalsIgnoreCase("OAEPWithSHA1AndMGF1Padding") || name.equalsIgnoreCase("OAEPWithSHA-1AndMGF1Padding")) {
      padding = OAEP;
    } else if (name.equalsIgnoreCase("NoPadding")) {
      padding = NONE;
    } else {
      throw new NoSuchPaddingException("Unsupported padding " + name);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    // 0 reports that this is not a block cipher.
    return 0;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    // k, the modulus length in bytes (256 for a 2048-bit key), whatever inputLen is; it needs
    // engineInit first.
    return (key.getModulus().bitLength() + 7) / 8;
  }

  @Override
  protected byte[] engineGetIV() {
    return null;
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!(key instanceof RSAPublicKey) && !(key instanceof RSAPrivateKey)) {
      throw new InvalidKeyException("Not an RSA key");
    }
    if (params != null) {
      // Every parameter spec is rejected, even for OAEP, whose settings are fixed in OAEPPadding.
      throw new InvalidAlgorithmParameterException("RSA takes no parameters");
    }
    encrypting = opmode == Cipher.ENCRYPT_MODE;
    // OAEP is limited to public-key encryption and private-key decryption; PKCS#1 and NoPadding
    // allow either key in either direction.
    if (padding == OAEP && (key instanceof RSAPublicKey) != encrypting) {
      throw new InvalidKeyException("OAEP encrypts with the public key and decrypts with the private key");
    }
    this.key = (RSAKey) key;
    // Drops input left over from an earlier use.
    buffer.reset();
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    buffer.write(input, inputOffset, inputLen);
    // Output only ever comes from doFinal.
    return new byte[0];
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    buffer.write(input, inputOffset, inputLen);
    byte[] data = buffer.toByteArray();
    // The buffer is reset before processing, so it is empty even if this call throws.
    buffer.reset();
    int k = (key.getModulus().bitLength() + 7) / 8;
    boolean pub = key instanceof RSAPublicKey;
    if (encrypting) {
      byte[] em;
      if (padding == NONE) {
        em = data;
      } else if (padding == OAEP) {
        // k - 1 because the helpers leave out the leading zero, so the encoded value is below
        // 2^(8(k-1)) and so below the modulus.
        em = new OAEPPadding().encode(data, k - 1);
      } else if (pub) {
        em = new PKCS1Padding().encode(data, k - 1);
      } else {
        // Private-key encryption uses block type 1, as in signing.
        em = padType1(data, k - 1);
      }
      // The result is always k bytes, left-padded with zeros.
      return toBytes(apply(pub, toInteger(em)), k);
    }
    // Ciphertext may be at most k bytes; shorter input is read as a big-endian number.
    if (data.length > k) {
      throw new IllegalBlockSizeException("Data must not be longer than " + k + " bytes");
    }
    byte[] em = toBytes(apply(pub, toInteger(data)), k);
    if (padding == NONE) {
      return em;
    }
    // A valid block decrypts to a leading zero byte.
    boolean badLead = em[0] != 0;
    // For OAEP the leading-byte check waits until after decode, so both failures give the same
    // exception text.
    if (badLead && padding != OAEP) {
      throw new BadPaddingException("Decryption error.");
    }
    byte[] rest = new byte[k - 1];
    System.arraycopy(em, 1, rest, 0, rest.length);
    if (padding == OAEP) {
      byte[] msg = new OAEPPadding().decode(rest);
      if (badLead) {
        throw new BadPaddingException("Decryption error.");
      }
      return msg;
    }
    // A public key here removes private-key type-1 padding; a private key removes type-2 padding
    // through PKCS1Padding.
    return pub ? unpadType1(rest) : new PKCS1Padding().decode(rest);
  }

  private BigInteger toInteger(byte[] b) throws IllegalBlockSizeException {
    BigInteger m = new BigInteger(1, b);
    // Values at or above the modulus are rejected; with NoPadding this is the only length check on
    // encryption input.
    if (m.compareTo(key.getModulus()) >= 0) {
      throw new IllegalBlockSizeException("Data too large for the modulus");
    }
    return m;
  }

  private BigInteger apply(boolean pub, BigInteger m) {
    // The casts hold because engineInit accepts only these two key types.
    return pub ? RSA.rsaep((RSAPublicKey) key, m) : RSA.rsadp((RSAPrivateKey) key, m);
  }

  private static byte[] toBytes(BigInteger v, int len) {
    // toByteArray can be one byte longer than needed (a sign zero) or shorter; the copy
    // right-aligns, so the value 1 with len 4 gives 00 00 00 01.
    byte[] b = v.toByteArray();
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }

  /** Block type 1 without the leading zero: 01 FF..FF 00 data. */
  private static byte[] padType1(byte[] data, int len) throws IllegalBlockSizeException {
    // Leaves room for 01, at least eight FF bytes and 00: len 127 takes up to 117 data bytes.
    if (data.length > len - 10) {
      throw new IllegalBlockSizeException("Message is too long.");
    }
    byte[] em = new byte[len];
    em[0] = 0x01;
    // With len 127 and 20 data bytes: FF at 1..105, the zero at 106 left by new byte[], and the
    // data at 107..126.
    for (int i = 1; i < len - data.length - 1; i++) {
      em[i] = (byte) 0xFF;
    }
    System.arraycopy(data, 0, em, len - data.length, data.length);
    return em;
  }

  private static byte[] unpadType1(byte[] em) throws BadPaddingException {
    int i = 1;
    while (i < em.length && em[i] == (byte) 0xFF) {
      i++;
    }
    // i < 9 means fewer than eight FF bytes, and i >= em.length means there is no zero separator.
    if (em[0] != 0x01 || i < 9 || i >= em.length || em[i] != 0) {
      throw new BadPaddingException("Decryption error.");
    }
    byte[] msg = new byte[em.length - i - 1];
    System.arraycopy(em, i + 1, msg, 0, msg.length);
    return msg;
  }
}
