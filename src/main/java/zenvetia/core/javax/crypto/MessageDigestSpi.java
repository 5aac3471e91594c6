/*
 * Engine hooks behind MessageDigest: bytes arrive through the two engineUpdate forms, engineDigest
 * finishes, and engineReset discards progress.
 */
package zenvetia.core.javax.crypto;

/**
 * Service provider interface of {@link MessageDigest}.
 */
public abstract class MessageDigestSpi {

  /** Length of the digest in bytes, or 0 when the engine does not tell. */
  protected int engineGetDigestLength() {
    return 0;
  }

  protected abstract void engineUpdate(byte input);

  protected abstract void engineUpdate(byte[] input, int offset, int len);

  /** Completes the hash and resets the engine. */
  protected abstract byte[] engineDigest();

  protected abstract void engineReset();
}
