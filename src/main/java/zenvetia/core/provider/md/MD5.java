/*
 * Exposes the Spongy Castle MD5Digest through EngineDigest.
 */
package zenvetia.core.provider.md;

import org.spongycastle.crypto.digests.MD5Digest;

/**
 * MD5 message digest.
 */
public final class MD5 extends EngineDigest {

  public MD5() {
    super(new MD5Digest());
  }
}
