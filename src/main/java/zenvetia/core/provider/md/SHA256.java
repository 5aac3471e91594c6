/*
 * Exposes the Spongy Castle SHA256Digest through EngineDigest.
 */
package zenvetia.core.provider.md;

import org.spongycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 message digest.
 */
public final class SHA256 extends EngineDigest {

  public SHA256() {
    super(new SHA256Digest());
  }
}
