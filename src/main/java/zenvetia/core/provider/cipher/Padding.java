/*
 * Gives padding schemes the block size and held-byte count of the Mode they serve; subclasses
 * supply the padding, the unpadding and the pad length.
 */
package zenvetia.core.provider.cipher;

/**
 * Block padding of a {@link Mode}: pads the last bytes on encryption and strips the padding after
 * decryption.
 */
abstract class Padding {

  /**
   * Shared with the cipher, so getBufSize reflects the bytes held by the current sequence of
   * updates.
   */
  private final Mode mode;

  Padding(Mode mode) {
    this.mode = mode;
  }

  final int getBlockSize() {
    return mode.getBlockSize();
  }

  /** Bytes the mode holds back from the blocks already given to it. */
  final int getBufSize() {
    return mode.getBufSize();
  }

  /** The first len bytes of data followed by the padding. */
  abstract byte[] corePad(byte[] data, int len);

  /** Length of the len decrypted bytes in buf without their padding, or -1 when it is wrong. */
  abstract int coreUnPad(byte[] buf, int len);

  /** Padding bytes needed after len more bytes. */
  abstract int getPadSize(int len);
}
