/*
 * Collects input in a 64-byte buffer, hands each full block to the subclass's processBlock and
 * counts bytes in byteCount. engineDigest appends the padding through the same update path, asks
 * the subclass for the output, then resets, which also reloads the initial chaining value.
 * Subclasses must load that value themselves at construction, since this constructor never calls
 * resetState.
 */
package dorlato.jce.provider.digest;

import dorlato.xcrypto.MessageDigestSpi;

import java.security.DigestException;

/**
 * Merkle-Damgard digest over 64-byte blocks: buffers the input, pads with 0x80, zeros and the
 * 64-bit bit length (little-endian for byte order 0, big-endian for 1). The subclass keeps the
 * chaining state.
 */
public abstract class DigestBase extends MessageDigestSpi {
    private static final int BLOCK_SIZE = 64;

    private final int digestLength;
    private final boolean bigEndian;
    private byte[] buffer = new byte[BLOCK_SIZE];
    private int bufferOffset;
    private long byteCount;

    protected DigestBase(int digestLength, int byteOrder) {
        this.digestLength = digestLength;
        this.bigEndian = byteOrder != 0;
    }

    protected DigestBase(DigestBase that) {
        this.digestLength = that.digestLength;
        this.bigEndian = that.bigEndian;
        // The buffer is cloned so that the copy and the original can go on hashing independently.
        this.buffer = that.buffer.clone();
        this.bufferOffset = that.bufferOffset;
        this.byteCount = that.byteCount;
    }

    /** Loads the initial chaining value. */
    protected abstract void resetState();

    /** Compresses the 64-byte block at input[offset]. */
    protected abstract void processBlock(byte[] input, int offset);

    /** Writes the digest from the chaining value. */
    protected abstract void writeState(byte[] output, int offset);

    @Override
    protected int engineGetDigestLength() {
        return digestLength;
    }

    @Override
    protected void engineUpdate(byte input) {
        engineUpdate(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // byteCount grows by the whole length up front, and each block is compressed as soon as
        // the buffer fills, so bufferOffset stays below 64 between calls.
        byteCount += len;
        while (len > 0) {
            int n = Math.min(len, BLOCK_SIZE - bufferOffset);
            System.arraycopy(input, offset, buffer, bufferOffset, n);
            bufferOffset += n;
            offset += n;
            len -= n;
            if (bufferOffset == BLOCK_SIZE) {
                processBlock(buffer, 0);
                bufferOffset = 0;
            }
        }
    }

    @Override
    protected byte[] engineDigest() {
        // The bit length is taken before the padding update, which would add the pad to byteCount.
        long bits = byteCount << 3;
        // The pad ends the data on a block boundary with 8 bytes left for the length. A
        // bufferOffset of 10 gives 54 bytes (0x80, 45 zeros, then the length), which completes one
        // block; a bufferOffset of 60 gives 68 bytes, which completes the next block.
        byte[] pad = new byte[(bufferOffset < 56 ? 56 : 120) - bufferOffset + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // Big-endian puts the top byte first (shift 56 at i = 0), and little-endian puts the
            // low byte first.
            pad[pad.length - 8 + i] = (byte) (bits >>> (8 * (bigEndian ? 7 - i : i)));
        }
        engineUpdate(pad, 0, pad.length);
        byte[] digest = new byte[digestLength];
        writeState(digest, 0);
        engineReset();
        return digest;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        if (len < digestLength)
            throw new DigestException("output buffer too short");
        byte[] digest = engineDigest();
        System.arraycopy(digest, 0, buf, offset, digestLength);
        return digestLength;
    }

    @Override
    protected void engineReset() {
        bufferOffset = 0;
        byteCount = 0;
        resetState();
    }
}
