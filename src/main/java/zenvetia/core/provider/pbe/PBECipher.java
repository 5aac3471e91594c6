/*
 * Implements password-based ciphers as a CipherSpi that delegates to an inner Cipher of the
 * provider. engineInit gets a digest by name and has the subclass's derive turn the PBEKey and
 * PBEParameterSpec into a key and an IV. It then creates and initializes the inner cipher; update
 * and doFinal pass straight through to it. Two derivation schemes are nested here, PKCS#5 v1.5 and
 * PKCS#12, and four subclasses pair them with a digest, a transformation, a key algorithm and a
 * block size. engineInit must run before output size, update or doFinal, since the inner cipher
 * exists only after it.
 */
package zenvetia.core.provider.pbe;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.CipherSpi;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.NoSuchPaddingException;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.ZenveTia;

/**
 * Password-based encryption: the key and IV are derived from a {@link PBEKey} (the password bytes
 * as given) and a PBEParameterSpec (salt, iteration count), then a CBC cipher with PKCS#5 padding
 * of the provider does the work.
 */
public abstract class PBECipher extends CipherSpi {

  /**
   * Provider digest name handed to MessageDigest.getInstance in engineInit.
   */
  private final String digest;
  /**
   * Full transformation of the inner cipher, e.g. SEED/CBC/PKCS5Padding.
   */
  private final String transformation;
  private final String keyAlgorithm;
  /**
   * Reported by engineGetBlockSize, before and after init alike.
   */
  private final int blockSize;
  /**
   * Null until engineInit succeeds; each init replaces it with a fresh instance.
   */
  private Cipher cipher;

  protected PBECipher(String digest, String transformation, String keyAlgorithm, int blockSize) {
    this.digest = digest;
    this.transformation = transformation;
    this.keyAlgorithm = keyAlgorithm;
    this.blockSize = blockSize;
  }

  /** { key, iv } for the password and parameters. */
  protected abstract byte[][] derive(MessageDigest md, Key key, PBEParameterSpec spec)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // The mode and padding setters only validate; the inner transformation already fixes CBC and
    // PKCS5Padding.
    if (!mode.equalsIgnoreCase("CBC")) {
      throw new NoSuchAlgorithmException("Only CBC mode is supported");
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("PKCS5") && !padding.equalsIgnoreCase("PKCS5Padding")) {
      throw new NoSuchPaddingException("Only PKCS5 padding is supported");
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return blockSize;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    // Needs engineInit first, since the inner cipher is created there.
    return cipher.getOutputSize(inputLen);
  }

  @Override
  protected byte[] engineGetIV() {
    // The IV is made at init, so this is null before it.
    return cipher == null ? null : cipher.getIV();
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!(key instanceof PBEKey)) {
      throw new InvalidKeyException("Not a PBE key");
    }
    if (!(params instanceof PBEParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBE parameters expected");
    }
    try {
      // A new digest instance per init, so no digest state carries over between initializations.
      byte[][] keyIv = derive(MessageDigest.getInstance(digest, ZenveTia.getProviderName()), key,
          (PBEParameterSpec) params);
      cipher = Cipher.getInstance(transformation, ZenveTia.getProviderName());
      // keyIv[0] becomes a key of keyAlgorithm and keyIv[1] the IV; opmode is passed on unchanged.
      cipher.init(opmode, new SecretKeySpec(keyIv[0], keyAlgorithm), new IvParameterSpec(keyIv[1]));
    } catch (InvalidKeyException e) {
      throw e;
    } catch (InvalidAlgorithmParameterException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot initialize PBE cipher: " + e);
    }
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher.update(input, inputOffset, inputLen);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input, inputOffset, inputLen);
  }

  /**
   * Copies len bytes starting at from; System.arraycopy throws if that range lies outside b.
   */
  private static byte[] part(byte[] b, int from, int len) {
    byte[] out = new byte[len];
    System.arraycopy(b, from, out, 0, len);
    return out;
  }

  /**
   * PKCS#5 v1.5 (PBKDF1): the digest of password || salt, digested again iteration count - 1
   * times. Key type 1 takes the first size bytes, key type 2 the last size bytes.
   */
  static final class PKCS5KeyDerivation implements PBEKeyDerivation {

    public byte[] generateKey(int keyType, MessageDigest md, Key key, AlgorithmParameterSpec ps, int size)
        throws InvalidAlgorithmParameterException, InvalidKeyException {
      if (!(key instanceof PBEKey)) {
        throw new InvalidKeyException("Not a PBE key");
      }
      if (!(ps instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBE parameters expected");
      }
      PBEParameterSpec spec = (PBEParameterSpec) ps;
      // The reset drops anything a caller left in md.
      md.reset();
      md.update(key.getEncoded());
      md.update(spec.getSalt());
      byte[] t = md.digest();
      // A count of 0 or 1 gives a single digest; a count of 3 gives H(H(H(P || S))).
      for (int i = 1; i < spec.getIterationCount(); i++) {
        t = md.digest(t);
      }
      // The output is never longer than one digest: 20 bytes for SHA-1, 16 for MD5.
      if (size > t.length) {
        throw new InvalidAlgorithmParameterException("Derived key too long");
      }
      // With MD5 and size 8, type 1 gives bytes 0..7 and type 2 gives bytes 8..15.
      return part(t, keyType == 1 ? 0 : t.length - size, size);
    }
  }

  /**
   * PKCS#12 (RFC 7292 appendix B.2) key derivation over 64-byte digest blocks; key type 1 gives
   * key material, 2 the IV, 3 a MAC key.
   */
  static final class PKCS12KeyDerivation implements PBEKeyDerivation {

    public byte[] generateKey(int keyType, MessageDigest md, Key key, AlgorithmParameterSpec ps, int size)
        throws InvalidAlgorithmParameterException, InvalidKeyException {
      if (!(key instanceof PBEKey)) {
        throw new InvalidKeyException("Not a PBE key");
      }
      if (!(ps instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException("PBE parameters expected");
      }
      // v is the digest block length in bytes.
      int v = 64;
      byte[] salt = ((PBEParameterSpec) ps).getSalt();
      byte[] pwd = key.getEncoded();
      // Salt and password are each repeated to a multiple of v: an 8-byte salt fills 64 bytes with
      // eight copies, and a 65-byte password fills 128; an empty one gives zero bytes and its loop
      // never reads it.
      int sLen = v * ((salt.length + v - 1) / v);
      int pLen = v * ((pwd.length + v - 1) / v);
      byte[] input = new byte[sLen + pLen];
      for (int i = 0; i < sLen; i++) {
        input[i] = salt[i % salt.length];
      }
      for (int i = 0; i < pLen; i++) {
        input[sLen + i] = pwd[i % pwd.length];
      }
      byte[] diversifier = new byte[v];
      // v bytes all equal to keyType, so the key, IV and MAC key drawn from the same input differ.
      java.util.Arrays.fill(diversifier, (byte) keyType);
      byte[] out = new byte[size];
      // Each pass yields one digest of output; with SHA-1 a 24-byte key takes two passes, 20 bytes
      // and then 4.
      for (int done = 0; done < size;) {
        md.reset();
        md.update(diversifier);
        md.update(input);
        byte[] a = md.digest();
        for (int i = 1; i < ((PBEParameterSpec) ps).getIterationCount(); i++) {
          a = md.digest(a);
        }
        // The last pass copies only the bytes still needed.
        int n = Math.min(a.length, size - done);
        System.arraycopy(a, 0, out, done, n);
        done += n;
        // I_j = (I_j + B + 1) mod 2^(8v), B being a repeated to v bytes
        for (int j = 0; j < input.length; j += v) {
          // Each v-byte block is a big-endian number; carry starts at 1 for the +1, and a carry
          // out of the first byte is dropped, giving mod 2^(8v).
          int carry = 1;
          for (int k = v - 1; k >= 0; k--) {
            // a[k % a.length] repeats the digest across the whole v-byte block.
            carry += (input[j + k] & 0xff) + (a[k % a.length] & 0xff);
            input[j + k] = (byte) carry;
            carry >>>= 8;
          }
        }
      }
      return out;
    }
  }

  /** PBEwithSHA1andSEED-CBC (1.2.410.200004.1.4): SEED key from PBKDF1-SHA1, fixed IV. */
  public static final class SHA1SEED extends PBECipher {
    public SHA1SEED() {
      super("SHA1", "SEED/CBC/PKCS5Padding", "SEED", 16);
    }

    protected byte[][] derive(MessageDigest md, Key key, PBEParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      // PBKDF1 with SHA-1; its first 16 bytes form the SEED key.
      byte[] dk = new PKCS5KeyDerivation().generateKey(1, md, key, spec, 16);
      return new byte[][] {dk, "0123456789012345".getBytes()};
    }
  }

  /** PBEwithSHA1andSEED-CBC2 (1.2.410.200004.1.15): the IV is the SHA-1 of derived bytes 16..19. */
  public static final class SHA1SEED2 extends PBECipher {
    public SHA1SEED2() {
      super("SHA1", "SEED/CBC/PKCS5Padding", "SEED", 16);
    }

    protected byte[][] derive(MessageDigest md, Key key, PBEParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      // 20 bytes, the whole SHA-1 output: bytes 0..15 are the key and bytes 16..19 feed the IV.
      byte[] dk = new PKCS5KeyDerivation().generateKey(1, md, key, spec, 20);
      // The IV is the first 16 of the 20 bytes of SHA-1 over derived bytes 16..19.
      byte[] iv = md.digest(part(dk, 16, 4));
      return new byte[][] {part(dk, 0, 16), part(iv, 0, 16)};
    }
  }

  /** PBEwithMD5andDES-CBC (PKCS#5 PBES1): DES key and IV are the two halves of PBKDF1-MD5. */
  public static final class MD5DES extends PBECipher {
    public MD5DES() {
      super("MD5", "DES/CBC/PKCS5Padding", "DES", 8);
    }

    protected byte[][] derive(MessageDigest md, Key key, PBEParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      PKCS5KeyDerivation kdf = new PKCS5KeyDerivation();
      // Two derivations over the same inputs: type 1 takes the first 8 of the 16 MD5 bytes as the
      // DES key, and type 2 takes the last 8 as the IV.
      return new byte[][] {kdf.generateKey(1, md, key, spec, 8), kdf.generateKey(2, md, key, spec, 8)};
    }
  }

  /** PBEwithSHAandDESede-CBC (PKCS#12 pbeWithSHAAnd3-KeyTripleDES-CBC). */
  public static final class SHA1DESede extends PBECipher {
    public SHA1DESede() {
      super("SHA1", "DESede/CBC/PKCS5Padding", "DESede", 8);
    }

    protected byte[][] derive(MessageDigest md, Key key, PBEParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      PKCS12KeyDerivation kdf = new PKCS12KeyDerivation();
      // PKCS#12 diversifier 1 gives the 24-byte DESede key and diversifier 2 the 8-byte IV.
      return new byte[][] {kdf.generateKey(1, md, key, spec, 24), kdf.generateKey(2, md, key, spec, 8)};
    }
  }
}
