/*
 * Implements the CipherSpi calls for a block cipher by combining a Mode, built around a fresh
 * engine from newEngine, with optional PKCS#5 padding. engineInit checks the key length and IV,
 * engineUpdate hands input to the mode, and engineDoFinal pads or unpads the final data and
 * rewinds the mode. The mode and padding objects share state, so padding must be rebuilt whenever
 * the mode is.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import org.spongycastle.crypto.BlockCipher;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.CipherSpi;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.NoSuchPaddingException;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;

/**
 * Block cipher of the provider: an engine in a {@link Mode} (ECB unless set), with PKCS#5 padding
 * ("PKCS5" or "PKCS5Padding", the default) or "NoPadding". Without an IV the chaining modes start
 * from a zero block. After doFinal the cipher is ready again with the same key and IV.
 */
public abstract class SymmetricCipher extends CipherSpi {

  private final int[] keySizes;
  /**
   * Replaced by engineSetMode; padding, when set, always refers to this same Mode.
   */
  private Mode mode;
  private Padding padding;
  private boolean encrypting;

  protected SymmetricCipher(int[] keySizes) {
    this.keySizes = keySizes;
    try {
      mode = new Mode(newEngine(), "ECB");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    }
    padding = new PaddingPKCS5(mode);
  }

  /** A new raw block engine of the algorithm. */
  protected abstract BlockCipher newEngine();

  @Override
  protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
    // The padding choice carries over to the new mode, but the new engine has no key, so
    // engineInit must run again after a mode change.
    boolean padded = padding != null;
    mode = new Mode(newEngine(), modeName);
    padding = padded ? new PaddingPKCS5(mode) : null;
  }

  @Override
  protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
    if (paddingName.equalsIgnoreCase("PKCS5") || paddingName.equalsIgnoreCase("PKCS5Padding")) {
      padding = new PaddingPKCS5(mode);
    } else if (paddingName.equalsIgnoreCase("NoPadding")) {
      padding = null;
    } else {
      throw new NoSuchPaddingException("Unsupported padding " + paddingName);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return mode.getBlockSize();
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    int total = mode.getBufSize() + inputLen;
    // Only encryption adds padding bytes; the estimate for decryption still includes the padding
    // that will be stripped.
    if (encrypting && padding != null) {
      return total + padding.getPadSize(inputLen);
    }
    return total;
  }

  @Override
  protected byte[] engineGetIV() {
    return mode.getIV();
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] raw = key == null ? null : key.getEncoded();
    boolean sizeOk = false;
    // A null key, or a length missing from keySizes, leaves sizeOk false; a 24-byte key for
    // SEEDCipher, whose only size is 16, is one example.
    for (int i = 0; raw != null && i < keySizes.length; i++) {
      sizeOk |= raw.length == keySizes[i];
    }
    if (!sizeOk) {
      throw new InvalidKeyException("Invalid key length");
    }
    byte[] iv = null;
    if (params instanceof IvParameterSpec) {
      iv = ((IvParameterSpec) params).getIV();
      // The IV must be exactly one block, such as 16 bytes for SEED or ARIA and 8 for DES; in ECB
      // mode it is checked but not used.
      if (iv.length != mode.getBlockSize()) {
        throw new InvalidAlgorithmParameterException("Wrong IV length: must be " + mode.getBlockSize() + " bytes");
      }
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("Wrong parameter type: IV expected");
    }
    // Any mode other than ENCRYPT_MODE is treated as decryption.
    encrypting = opmode == Cipher.ENCRYPT_MODE;
    mode.init(encrypting, raw, iv);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // When decrypting with padding, the last whole block is held back, because only doFinal knows
    // it is the final one and must unpad it.
    return mode.update(input, inputOffset, inputLen, !encrypting && padding != null);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    try {
      byte[] out;
      if (encrypting && padding != null) {
        byte[] last = new byte[inputLen];
        System.arraycopy(input, inputOffset, last, 0, inputLen);
        byte[] padded = padding.corePad(last, inputLen);
        out = mode.update(padded, 0, padded.length, false);
      } else {
        out = mode.update(input, inputOffset, inputLen, false);
      }
      // Leftover bytes mean the data was not a whole number of blocks, such as 20 bytes of DES
      // input without padding.
      if (mode.getBufSize() != 0) {
        throw new IllegalBlockSizeException("Input length not multiple of " + mode.getBlockSize() + " bytes");
      }
      if (!encrypting && padding != null) {
        // An empty result can hold no padding, so it is reported as bad padding.
        int len = out.length == 0 ? -1 : padding.coreUnPad(out, out.length);
        if (len < 0) {
          throw new BadPaddingException("Given final block not properly padded");
        }
        byte[] unpadded = new byte[len];
        System.arraycopy(out, 0, unpadded, 0, len);
        out = unpadded;
      }
      return out;
    } finally {
      // Runs even when an exception is thrown, so the cipher is back at its starting IV with the
      // same key for the next message.
      mode.reset();
    }
  }
}
