/*
 * Base class for padding schemes. They read the block size and the count of buffered bytes
 * straight from the owning BufferedCipher, so their answers change as the cipher fills its buffer.
 */
package dorlato.jce.provider.cipher;

/**
 * Padding of a {@link BufferedCipher}'s last block.
 */
abstract class BlockPadding {

    /**
     * The cipher is shared, not copied; the two final accessors read its current fields on every
     * call.
     */
    private final BufferedCipher cipher;

    BlockPadding(BufferedCipher cipher) {
        this.cipher = cipher;
    }

    final int getBlockSize() {
        return cipher.blockSize;
    }

    /** Bytes the cipher holds that do not yet fill a block. */
    final int getPadOffset() {
        return cipher.bufOff;
    }

    /** Padding bytes needed after prefix more bytes. */
    abstract int computePadLength(int prefix);

    /** Length of the data in the first bufferSize bytes without the padding. */
    abstract int unpadLength(byte[] paddedBuffer, int bufferSize);

    /** bufferSize bytes of lastIn from index lastInSize, followed by the padding. */
    abstract byte[] padFromOffset(byte[] lastIn, int lastInSize, int bufferSize);

    /** The first bufferSize bytes of buf followed by the padding. */
    abstract byte[] padBytes(byte[] buf, int bufferSize);
}
