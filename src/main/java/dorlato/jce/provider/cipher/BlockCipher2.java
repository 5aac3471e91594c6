/*
 * Base class for block engines: a caller keys the engine once through init, then calls
 * processBlock once for each block of blockSize bytes.
 */
package dorlato.jce.provider.cipher;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A block cipher engine. The key flag of init / initKey (two names of one step: an engine
 * overrides one of them) selects decryption when true: init(key, false) sets up encryption.
 */
public abstract class BlockCipher2 {

 final String name;
 final int blockSize;

 /**
  * Engines built with this constructor have a null name.
  */
 protected BlockCipher2(int blockSize) {
  this(null, blockSize);
 }

 protected BlockCipher2(String name, int blockSize) {
  this.name = name;
  this.blockSize = blockSize;
 }

 /**
  * Each default calls the other, so a subclass that overrides neither recurses until the stack
  * overflows.
  */
 void init(Key key, boolean decrypt) throws CloneNotSupportedException, InvalidKeyException {
  initKey(key, decrypt);
 }

 void initKey(Key key, boolean decrypt) throws CloneNotSupportedException, InvalidKeyException {
  init(key, decrypt);
 }

 /**
  * Transforms exactly one block, reading from in at inOff and writing to out at outOff.
  */
 abstract void processBlock(byte[] in, int inOff, byte[] out, int outOff);
}//class BlockCipher2
