/*
 * Adapts a spongycastle Digest to the provider's MessageDigestSpi by passing every call on to it,
 * so subclasses only choose the engine.
 */
package zenvetia.core.provider.md;

import org.spongycastle.crypto.Digest;

import zenvetia.core.javax.crypto.MessageDigestSpi;

/**
 * Hands a digest of the provider on to a spongycastle digest engine.
 */
abstract class EngineDigest extends MessageDigestSpi {

  private final Digest digest;

  EngineDigest(Digest digest) {
    this.digest = digest;
  }

  @Override
  protected int engineGetDigestLength() {
    return digest.getDigestSize();
  }

  @Override
  protected void engineUpdate(byte input) {
    digest.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    digest.update(input, offset, len);
  }

  @Override
  protected byte[] engineDigest() {
    // spongycastle's doFinal also resets the digest, so the object is ready for a new message
    // after each result.
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }

  @Override
  protected void engineReset() {
    digest.reset();
  }
}
