/*
 * Adds and strips PKCS-style padding, where every pad byte holds the pad length. That length runs
 * from 1 to a full block, so padded data is always a whole number of blocks, and unpadding reads
 * the length back from the last byte.
 */
package dorlato.jce.provider.cipher;

final class PkcsPadding extends BlockPadding {
    PkcsPadding(BufferedCipher cipher) {
        super(cipher);
    }

    @Override
    final int computePadLength(final int prefix) {
        final int blockSize = getBlockSize();

        // Always between 1 and blockSize; e.g. with block size 8 and pad offset 0, prefix 5 gives
        // 3 and prefix 8 gives a full 8.
        return blockSize - ((prefix + getPadOffset()) % blockSize);
    }

    @Override
    final int unpadLength(final byte[] paddedBuffer, final int bufferSize) {
        if (paddedBuffer == null || bufferSize < 1 || bufferSize > paddedBuffer.length) {
            throw new IllegalArgumentException("Invalid PKCS padding");
        }
        final int blockSize = getBlockSize();
        final int padLen = paddedBuffer[bufferSize - 1] & 0xFF;
        if (padLen < 1 || padLen > blockSize || padLen > bufferSize) {
            throw new IllegalArgumentException("Invalid PKCS padding");
        }
        // Mismatches are OR-ed over every pad byte rather than returning at the first one, and
        // every failure throws the same message.
        int diff = 0;
        for (int i = bufferSize - padLen; i < bufferSize; ++i) {
            diff |= (paddedBuffer[i] & 0xFF) ^ padLen;
        }
        if (diff != 0) {
            throw new IllegalArgumentException("Invalid PKCS padding");
        }
        return bufferSize - padLen;
    }

    @Override
    final byte[] padFromOffset(byte[] lastIn, int lastInSize, int bufferSize) {
        if (lastIn == null) lastIn = new byte[0];
        final int padLen = computePadLength(bufferSize);
        final byte[] result = new byte[bufferSize + padLen];

        // Copies bufferSize bytes starting at index lastInSize of lastIn, whereas padBytes copies
        // from index 0.
        System.arraycopy(lastIn, lastInSize, result, 0, bufferSize);
        for (int i = 0; i < padLen; ++i) {
            result[bufferSize + i] = (byte) padLen;
        }
        return result;
    }

    @Override
    final byte[] padBytes(byte[] buf, int bufferSize) {
        if (buf == null) buf = new byte[0];
        final int padLen = computePadLength(bufferSize);
        final byte[] result = new byte[bufferSize + padLen];

        System.arraycopy(buf, 0, result, 0, bufferSize);
        for (int i = 0; i < padLen; ++i) {
            result[bufferSize + i] = (byte) padLen;
        }
        return result;
    }
}
