/*
 * Plugs the SEED engine into SymmetricCipher and allows only 16-byte keys; each mode change builds
 * a fresh engine.
 */
package zenvetia.core.provider.cipher;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;

/**
 * SEED block cipher (keys of 16 bytes); the engine is spongycastle's.
 */
public final class SEEDCipher extends SymmetricCipher {

  public SEEDCipher() {
    super(new int[] {16});
  }

  @Override
  protected BlockCipher newEngine() {
    return new SEEDEngine();
  }
}
