/*
 * Plugs the triple DES engine into SymmetricCipher and allows 16-byte (two-key) and 24-byte
 * (three-key) keys; each mode change gets a fresh engine.
 */
package zenvetia.core.provider.cipher;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.DESedeEngine;

/**
 * Triple DES (DESede) block cipher (keys of 16, 24 bytes); the engine is spongycastle's.
 */
public final class DESedeCipher extends SymmetricCipher {

  public DESedeCipher() {
    super(new int[] {16, 24});
  }

  @Override
  protected BlockCipher newEngine() {
    return new DESedeEngine();
  }
}
