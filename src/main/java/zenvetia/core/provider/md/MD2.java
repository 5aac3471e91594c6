/*
 * Exposes the Spongy Castle MD2Digest through EngineDigest.
 */
package zenvetia.core.provider.md;

import org.spongycastle.crypto.digests.MD2Digest;

/**
 * MD2 message digest.
 */
public final class MD2 extends EngineDigest {

  public MD2() {
    super(new MD2Digest());
  }
}
