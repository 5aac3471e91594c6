/*
 * Adapts spongycastle's ARIA engine to BlockCipher2. init checks the key length and sets the
 * engine's direction, then each processBlock call transforms one 16-byte block.
 */
package dorlato.jce.provider.cipher;

import java.security.InvalidKeyException;
import java.security.Key;

import org.spongycastle.crypto.engines.ARIAEngine;
import org.spongycastle.crypto.params.KeyParameter;

import dorlato.jce.provider.key.EnhancedRawSecretKey;

/**
 * ARIA (128, 192 or 256-bit keys) engine, handed on to spongycastle; init(key, true) sets up
 * decryption, as for the other engines.
 */
public final class AriaCipher extends BlockCipher2 {

 private final ARIAEngine engine = new ARIAEngine();

 public AriaCipher() {
  super("ARIA", 16);
 }

 @Override
 void init(Key key, boolean decrypt) throws InvalidKeyException {
  byte[] bytes = key instanceof EnhancedRawSecretKey
   ? new RawKeyReader((EnhancedRawSecretKey) key).getSecureBytes()
   : key.getEncoded();
  // A key whose encoded form is null is rejected here with the same exception as a wrong length.
  if (bytes == null || (bytes.length != 16 && bytes.length != 24 && bytes.length != 32))
   throw new InvalidKeyException("ARIA key must be 16, 24 or 32 bytes");
  // spongycastle's flag means "encrypt", so the decrypt flag is inverted.
  engine.init(!decrypt, new KeyParameter(bytes));
 }

 @Override
 void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
  engine.processBlock(in, inOff, out, outOff);
 }
}//class AriaCipher
