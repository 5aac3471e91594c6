/*
 * Plugs the ARIA engine into SymmetricCipher and allows keys of 16, 24 or 32 bytes; a fresh engine
 * is made each time a mode is set.
 */
package zenvetia.core.provider.cipher;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.ARIAEngine;

/**
 * ARIA block cipher (keys of 16, 24, 32 bytes); the engine is spongycastle's.
 */
public final class ARIACipher extends SymmetricCipher {

  public ARIACipher() {
    super(new int[] {16, 24, 32});
  }

  @Override
  protected BlockCipher newEngine() {
    return new ARIAEngine();
  }
}
