/*
 * Adapts a block cipher mode to the CipherSpi calls: getInstance picks the engine and the mode
 * subclass, engineInit records the direction, key and parameters and hands them to the mode, and
 * engineUpdate and engineDoFinal push bytes through the mode's update step. Encryption with
 * padding appends the padding bytes at doFinal. Decryption with padding keeps the latest block in
 * held across updates so that doFinal can strip its padding. After every doFinal, whether it
 * succeeds or fails, restart re-runs engineInit with the stored opmode, key and spec, so the
 * object is ready for the next message without a new init. Padding stays off until
 * engineSetPadding picks PKCS.
 */
package dorlato.jce.provider.cipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dorlato.xcrypto.Cipher;
import dorlato.xcrypto.CipherSpi;

/**
 * A block cipher engine in a mode: {@link BufferedBlockCipher} (ECB, whole blocks) or
 * {@link CfbMode} (a counter mode), with PKCS padding or none. The modes name their steps in two
 * ways (getOutputSize / outputSizeFor, update / transform, init / initMode, getIV / getIvBytes,
 * isBuffered / usesPadding, getParameters / createParameterSpec, and the engine as cipher /
 * CipherEngine); each pair is one step, and a mode overrides one name of it.
 */
public abstract class BufferedCipher extends CipherSpi {

 /**
  * Both names hold the same engine, so a mode may use either one.
  */
 final BlockCipher2 cipher;
 final BlockCipher2 CipherEngine;
 final int blockSize;
 final int BLOCK_SIZE;
 /** Bytes held that do not yet fill a block. */
 int bufOff;
 /** Set by the mode from its init argument. */
 boolean decrypting;

 /**
  * Null means NoPadding, which holds until engineSetPadding picks PKCS.
  */
 private BlockPadding padding;
 private boolean forEncryption;
 /**
  * The key and spec are kept so that restart can re-initialise with them after each doFinal.
  */
 private Key key;
 private AlgorithmParameterSpec spec;
 /** Decryption with padding holds back the last block until doFinal. */
 private final ByteArrayOutputStream held = new ByteArrayOutputStream();

 BufferedCipher(BlockCipher2 cipher) {
  this.cipher = cipher;
  this.CipherEngine = cipher;
  this.blockSize = cipher.blockSize;
  this.BLOCK_SIZE = cipher.blockSize;
 }

 /** The engine of algorithm (SEED, ARIA, DESede, RC2) in mode ECB (also when null) or CTR. */
 public static BufferedCipher getInstance(String algorithm, String mode) throws NoSuchAlgorithmException {
  BlockCipher2 engine;
  if (algorithm.equalsIgnoreCase("SEED"))
   engine = new SeedCipher();
  else if (algorithm.equalsIgnoreCase("ARIA"))
   engine = new AriaCipher();
  else if (algorithm.equalsIgnoreCase("DESede"))
   engine = new TripleDesCipher();
  else if (algorithm.equalsIgnoreCase("RC2"))
   engine = new RC2Cipher();
  else
   throw new NoSuchAlgorithmException("unknown algorithm " + algorithm);
  // A null mode gives ECB, and CTR is served by CfbMode.
  if (mode == null || mode.equalsIgnoreCase("ECB"))
   return new BufferedBlockCipher(engine);
  if (mode.equalsIgnoreCase("CTR"))
   return new CfbMode(engine);
  throw new NoSuchAlgorithmException("unknown mode " + mode);
 }

 /////////////////////////////////////////////////
 /// the mode's steps, under both names //////////
 int getOutputSize(int inLength) {
  // Each method of a pair only calls its partner, so a mode must override one method of every pair
  // it uses; otherwise the two call each other without end.
  return outputSizeFor(inLength);
 }

 int outputSizeFor(int inputSize) {
  return getOutputSize(inputSize);
 }

 int update(byte[] in, int off, int len, byte[] out, int pos) throws CloneNotSupportedException {
  return transform(in, off, len, out, pos);
 }

 int transform(byte[] in, int inOff, int len, byte[] out, int outOff) throws CloneNotSupportedException {
  return update(in, inOff, len, out, outOff);
 }

 /** decrypt is the engine's key flag (true selects decryption). */
 void init(boolean decrypt, Key key, AlgorithmParameterSpec spec, SecureRandom rnd)
   throws CloneNotSupportedException, InvalidAlgorithmParameterException, InvalidKeyException {
  initMode(decrypt, key, spec, rnd);
 }

 void initMode(boolean decrypt, Key key, AlgorithmParameterSpec spec, SecureRandom prng)
   throws CloneNotSupportedException, InvalidAlgorithmParameterException, InvalidKeyException {
  init(decrypt, key, spec, prng);
 }

 byte[] getIV() {
  return getIvBytes();
 }

 byte[] getIvBytes() {
  return getIV();
 }

 /** Whether the mode works on whole blocks, so that padding applies. */
 boolean isBuffered() {
  return usesPadding();
 }

 boolean usesPadding() {
  return isBuffered();
 }

 AlgorithmParameterSpec getParameters() {
  return createParameterSpec();
 }

 AlgorithmParameterSpec createParameterSpec() {
  return getParameters();
 }

 /** A zero IV. */
 byte[] getDefaultIv() {
  return new byte[blockSize];
 }

 /////////////////////////////////////////////////
 /// CipherSpi ///////////////////////////////////
 @Override
 protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
  // the mode is the class; getInstance picks it
 }

 @Override
 protected void engineSetPadding(String name) throws NoSuchPaddingException {
  // PKCS5 and PKCS7 give the same PkcsPadding, and only when isBuffered holds; any refusal throws
  // and leaves the previous padding in place.
  if (name.equalsIgnoreCase("NoPadding"))
   padding = null;
  else if ((name.equalsIgnoreCase("PKCS5Padding") || name.equalsIgnoreCase("PKCS7Padding")) && isBuffered())
   padding = new PkcsPadding(this);
  else
   throw new NoSuchPaddingException("padding not supported: " + name);
 }

 @Override
 protected int engineGetBlockSize() {
  return blockSize;
 }

 @Override
 protected int engineGetOutputSize(int inputLen) {
  // Held-back bytes are counted with the new input, since doFinal processes both; padded
  // encryption adds a whole block as a bound for the padding.
  int size = getOutputSize(inputLen + held.size());
  return forEncryption && padding != null ? size + blockSize : size;
 }

 @Override
 protected byte[] engineGetIV() {
  return getIV();
 }

 @Override
 protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
  // A mode that rejects a null spec is retried with a zero IV, and that spec is the one stored for
  // restart.
  try {
   engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
  } catch (InvalidAlgorithmParameterException e) {
   // a mode that needs an IV starts from the zero block
   try {
    engineInit(opmode, key, new IvParameterSpec(getDefaultIv()), random);
   } catch (InvalidAlgorithmParameterException e2) {
    throw new InvalidKeyException(e2.getMessage());
   }
  }
 }

 @Override
 protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException {
  // The state is recorded before the mode's init so that restart can repeat this call.
  forEncryption = opmode == Cipher.ENCRYPT_MODE;
  this.key = key;
  this.spec = params;
  // Leftover partial and held-back bytes of an unfinished message are dropped.
  bufOff = 0;
  held.reset();
  try {
   // The mode's flag means decryption, hence the negation.
   init(!forEncryption, key, params, random);
  } catch (CloneNotSupportedException e) {
   throw new InvalidKeyException(e.getMessage());
  }
 }

 @Override
 protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException {
  try {
   // Only an IvParameterSpec is taken from the parameters; null parameters reach the mode as a
   // null spec.
   engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
  } catch (InvalidParameterSpecException e) {
   throw new InvalidAlgorithmParameterException(e.getMessage());
  }
 }

 private byte[] run(byte[] in, int off, int len) {
  // The mode may write fewer bytes than its size estimate, for instance while it keeps a partial
  // block, so the result is trimmed to the n bytes written.
  byte[] out = new byte[getOutputSize(len)];
  int n;
  try {
   n = update(in, off, len, out, 0);
  } catch (CloneNotSupportedException e) {
   throw new IllegalStateException(e.getMessage());
  }
  if (n == out.length)
   return out;
  byte[] part = new byte[n];
  System.arraycopy(out, 0, part, 0, n);
  return part;
 }

 @Override
 protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
  if (forEncryption || padding == null)
   return run(input, inputOffset, inputLen);
  held.write(input, inputOffset, inputLen);
  byte[] all = held.toByteArray();
  // Padded decryption keeps back the trailing partial block, or the last whole block when the
  // total is block-aligned, so that doFinal always has the padded block. With 16-byte blocks, 40
  // bytes keep 8 and process 32; 32 keep 16 and process 16; 10 keep 10 and process none; 0 keep 0.
  int keep = all.length % blockSize == 0 ? Math.min(blockSize, all.length) : all.length % blockSize;
  held.reset();
  held.write(all, all.length - keep, keep);
  return run(all, 0, all.length - keep);
 }

 @Override
 protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws ShortBufferException {
  return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
 }

 private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
  // Room is checked before writing, so a ShortBufferException leaves output untouched.
  if (result.length > output.length - outputOffset)
   throw new ShortBufferException("output buffer too small");
  System.arraycopy(result, 0, output, outputOffset, result.length);
  return result.length;
 }

 @Override
 protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
   throws IllegalBlockSizeException, BadPaddingException {
  try {
   // The final input passes through engineUpdate first, so for padded decryption held then
   // contains the last block.
   byte[] head = engineUpdate(input, inputOffset, inputLen);
   byte[] tail;
   if (forEncryption && padding != null) {
    byte[] pad = padding.padBytes(null, 0);
    tail = run(pad, 0, pad.length);
   } else if (padding != null) {
    byte[] last = held.toByteArray();
    // Padded decryption needs exactly one held block; fewer bytes mean the ciphertext was not a
    // multiple of the block size.
    if (last.length != blockSize)
     throw new IllegalBlockSizeException("input length not multiple of " + blockSize + " bytes");
    tail = run(last, 0, last.length);
    try {
     // unpadLength gives the data length in the decrypted block, and its IllegalArgumentException
     // becomes BadPaddingException.
     int n = padding.unpadLength(tail, tail.length);
     byte[] unpadded = new byte[n];
     System.arraycopy(tail, 0, unpadded, 0, n);
     tail = unpadded;
    } catch (IllegalArgumentException e) {
     throw new BadPaddingException(e.getMessage());
    }
   } else {
    tail = new byte[0];
   }
   // A nonzero bufOff means the mode still holds a partial block, so the call fails.
   if (bufOff != 0)
    throw new IllegalBlockSizeException("input length not multiple of " + blockSize + " bytes");
   byte[] out = new byte[head.length + tail.length];
   System.arraycopy(head, 0, out, 0, head.length);
   System.arraycopy(tail, 0, out, head.length, tail.length);
   return out;
  } finally {
   // This runs on failure too, so the bytes of a failed message do not carry into the next one.
   restart();
  }
 }

 // back to the state right after init, with the same key and parameters
 private void restart() {
  try {
   // No SecureRandom is passed, and any exception becomes IllegalStateException with its message.
   engineInit(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, spec, null);
  } catch (Exception e) {
   throw new IllegalStateException(e.getMessage());
  }
 }

 @Override
 protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
  return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
 }

 @Override
 protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
  // Wrapping encrypts the key's encoding in one doFinal; a key whose getEncoded gives null, such
  // as EnhancedRawSecretKey, is refused.
  byte[] encoded = key.getEncoded();
  if (encoded == null)
   throw new InvalidKeyException("key has no encoding");
  try {
   return engineDoFinal(encoded, 0, encoded.length);
  } catch (BadPaddingException e) {
   throw new IllegalBlockSizeException(e.getMessage());
  }
 }

 @Override
 protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
   throws InvalidKeyException, NoSuchAlgorithmException {
  // The unwrapped bytes become a SecretKeySpec of the given algorithm, and any failure, padding
  // included, becomes InvalidKeyException.
  if (wrappedKeyType != Cipher.SECRET_KEY)
   throw new NoSuchAlgorithmException("only secret keys can be unwrapped");
  try {
   return new SecretKeySpec(engineDoFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
  } catch (Exception e) {
   throw new InvalidKeyException("unwrapping failed: " + e.getMessage());
  }
 }
}//class BufferedCipher
