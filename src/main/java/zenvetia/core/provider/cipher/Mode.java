/*
 * Feeds a block engine, in the chosen mode, one block at a time and keeps leftover bytes in buf
 * between calls, so callers may pass input of any length. SymmetricCipher calls init once per key,
 * update as often as needed, and reset after each final call. The raw engine is kept so init can
 * tell ECB, where the mode is the engine itself, from the modes that need an IV.
 */
package zenvetia.core.provider.cipher;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.modes.CFBBlockCipher;
import org.spongycastle.crypto.modes.OFBBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * Block cipher mode (ECB, CBC, OFB or CFB over whole blocks) around a block engine, handed on to
 * spongycastle. It keeps the bytes that do not yet fill a block.
 */
final class Mode {

  private final BlockCipher engine;
  private final BlockCipher cipher;
  private final String name;
  private final int blockSize;
  /**
   * Holds up to one block of input not yet processed; bufOff counts its filled bytes, from 0 to
   * blockSize.
   */
  private final byte[] buf;
  private int bufOff;
  private byte[] iv;

  Mode(BlockCipher engine, String name) throws NoSuchAlgorithmException {
    this.engine = engine;
    this.blockSize = engine.getBlockSize();
    this.name = name.toUpperCase();
    if (this.name.equals("ECB")) {
      cipher = engine;
    } else if (this.name.equals("CBC")) {
      cipher = new CBCBlockCipher(engine);
    } else if (this.name.equals("OFB")) {
      // OFB and CFB get a feedback size of a full block in bits, such as 128 for a 16-byte block,
      // so they too work on whole blocks only.
      cipher = new OFBBlockCipher(engine, blockSize * 8);
    } else if (this.name.equals("CFB")) {
      cipher = new CFBBlockCipher(engine, blockSize * 8);
    } else {
      throw new NoSuchAlgorithmException("Unsupported mode " + name);
    }
    buf = new byte[blockSize];
  }

  int getBlockSize() {
    return blockSize;
  }

  int getBufSize() {
    return bufOff;
  }

  /** The IV in use, or null in ECB mode. */
  byte[] getIV() {
    return iv == null ? null : iv.clone();
  }

  /** iv may be null: the other modes then start from a zero block. */
  void init(boolean encrypt, byte[] key, byte[] iv) {
    CipherParameters params = new KeyParameter(key);
    if (cipher != engine) {
      // Copied, so later changes to the caller's array do not reach getIV; a null IV becomes a
      // zero block of blockSize bytes.
      this.iv = iv != null ? iv.clone() : new byte[blockSize];
      params = new ParametersWithIV(params, this.iv);
    }
    cipher.init(encrypt, params);
    bufOff = 0;
  }

  /** Starts over from the IV given to init. */
  void reset() {
    cipher.reset();
    bufOff = 0;
  }

  /**
   * Runs every whole block of the held bytes and in[off..off+len) through the mode. With holdLast,
   * a last whole block stays held (a decryption keeps it for unpadding).
   */
  byte[] update(byte[] in, int off, int len, boolean holdLast) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] block = new byte[blockSize];
    while (len > 0) {
      // A full buffer is processed only when more input arrives, so the last full block can stay
      // held after the loop.
      if (bufOff == blockSize) {
        cipher.processBlock(buf, 0, block, 0);
        out.write(block, 0, blockSize);
        bufOff = 0;
      }
      // Copies at most the room left in buf; with 16-byte blocks, bufOff 10 and len 20, six bytes
      // fill the block and the other fourteen go into the next pass.
      int n = Math.min(len, blockSize - bufOff);
      System.arraycopy(in, off, buf, bufOff, n);
      bufOff += n;
      off += n;
      len -= n;
    }
    // Without holdLast a filled buffer is flushed here, so only a partial block, never a whole
    // one, is left for the next call.
    if (bufOff == blockSize && !holdLast) {
      cipher.processBlock(buf, 0, block, 0);
      out.write(block, 0, blockSize);
      bufOff = 0;
    }
    return out.toByteArray();
  }
}
