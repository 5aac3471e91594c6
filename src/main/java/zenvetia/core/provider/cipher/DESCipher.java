/*
 * Plugs the DES engine into SymmetricCipher and allows only 8-byte keys; each mode change gets a
 * fresh engine.
 */
package zenvetia.core.provider.cipher;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.DESEngine;

/**
 * DES block cipher (keys of 8 bytes); the engine is spongycastle's.
 */
public final class DESCipher extends SymmetricCipher {

  public DESCipher() {
    super(new int[] {8});
  }

  @Override
  protected BlockCipher newEngine() {
    return new DESEngine();
  }
}
