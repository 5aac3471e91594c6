/*
 * Runs single DES through spongycastle's DESEngine: init turns the key into 8 bytes and keys the
 * engine for the chosen direction, after which processBlock handles one 8-byte block.
 */
package dorlato.jce.provider.cipher;

import org.spongycastle.crypto.engines.DESEngine;
import org.spongycastle.crypto.params.KeyParameter;

import zenvetia.core.provider.cipher.RawSecretKey;

/**
 * Single DES for {@link TripleDesCipher}, handed on to spongycastle. A 7-byte key (56 key bits)
 * is spread over 8 bytes with a parity bit in each; like the other engines, init(key, true)
 * sets up decryption.
 */
final class DesEngine {

 private final DESEngine engine = new DESEngine();

 void init(RawSecretKey key, boolean decrypt) throws java.security.InvalidKeyException {
  byte[] k = key.getEncoded();
  if (k.length == 7) {
   byte[] wide = new byte[8];
   long bits = 0;
   for (int i = 0; i < 7; i++)
    bits = (bits << 8) | (k[i] & 0xff);
   for (int i = 0; i < 8; i++) {
    // Byte i takes seven key bits from the top down: shift 49 gives bits 55..49 for i = 0, and
    // shift 0 gives bits 6..0 for i = 7. The low bit is set so that each byte has an odd count of
    // ones.
    int b = (int) (bits >>> (49 - 7 * i)) & 0x7f;
    wide[i] = (byte) ((b << 1) | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
   }
   k = wide;
  }
  if (k.length != 8)
   throw new java.security.InvalidKeyException("DES key must be 7 or 8 bytes");
  engine.init(!decrypt, new KeyParameter(k));
 }

 void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
  engine.processBlock(in, inOff, out, outOff);
 }
}//class DesEngine
