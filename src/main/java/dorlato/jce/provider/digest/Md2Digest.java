/*
 * Computes a 16-byte MD2 digest over bytes passed to the two engineUpdate methods. Input is staged
 * in buffer until 16 bytes are present, and each full block goes to transformInts (from buffer) or
 * transformBytes (straight from the caller's array). Both mix the block into state and fold it
 * into the running checksum. engineDigest pads the last block, hashes it and then the checksum as
 * a final block, takes the first 16 state entries as the result and calls engineReset so the
 * instance can be reused. All methods read and write the same four fields without synchronization.
 */
package dorlato.jce.provider.digest;

import dorlato.xcrypto.MessageDigestSpi;

import java.security.DigestException;

/** MD2 hash implementation of MessageDigest SPI. */
public class Md2Digest extends MessageDigestSpi implements Cloneable {
    /** Block size. */
    private static final int BLOCK_SIZE = 16;

    /** Running checksum. */
    private int[] checksum = new int[BLOCK_SIZE];
    /** Buffer for a partial input block. */
    private int[] buffer = new int[BLOCK_SIZE];
    /** Digest state; the first BLOCK_SIZE entries hold the hash. */
    private int[] state = new int[BLOCK_SIZE * 3];
    /** Number of bytes currently held in the buffer. */
    private int bufferOffset;

    /** Substitution table. */
    private static final int[] PI_SUBST = { 41, 46, 67, 201, 162, 216, 124, 1, 61, 54, 84, 161, 236, 240, 6, 19, 98,
            167, 5, 243, 192, 199, 115, 140, 152, 147, 43, 217, 188, 76, 130, 202, 30, 155, 87, 60, 253, 212, 224, 22,
            103, 66, 111, 24, 138, 23, 229, 18, 190, 78, 196, 214, 218, 158, 222, 73, 160, 251, 245, 142, 187, 47,
            238, 122, 169, 104, 121, 145, 21, 178, 7, 63, 148, 194, 16, 137, 11, 34, 95, 33, 128, 127, 93, 154, 90,
            144, 50, 39, 53, 62, 204, 231, 191, 247, 151, 3, 255, 25, 48, 179, 72, 165, 181, 209, 215, 94, 146, 42,
            172, 86, 170, 198, 79, 184, 56, 210, 150, 164, 125, 182, 118, 252, 107, 226, 156, 116, 4, 241, 69, 157,
            112, 89, 100, 113, 135, 32, 134, 91, 207, 101, 230, 45, 168, 2, 27, 96, 37, 173, 174, 176, 185, 246, 28,
            70, 97, 105, 52, 64, 126, 15, 85, 71, 163, 35, 221, 81, 175, 58, 195, 92, 249, 206, 186, 197, 234, 38, 44,
            83, 13, 110, 133, 40, 132, 9, 211, 223, 205, 244, 65, 129, 77, 82, 106, 220, 55, 200, 108, 193, 171, 250,
            36, 225, 123, 8, 12, 189, 177, 74, 120, 136, 149, 139, 227, 99, 232, 109, 233, 203, 213, 254, 59, 0, 29,
            57, 242, 239, 183, 14, 102, 88, 208, 228, 166, 119, 114, 248, 235, 117, 75, 10, 49, 68, 80, 180, 143, 237,
            31, 26, 219, 153, 141, 51, 159, 17, 131, 20 };

    /**
     * Constructor for MD2.
     */
    public Md2Digest() {
        // Clears the hash part of state, the checksum and bufferOffset; buffer is not cleared
        // because every slot is written before it is read.
        engineReset();
    }

    // Private constructor, used to implement clone().
    /**
     * Clone constructor.
     * 
     * @param that
     *            the object we clone
     */
    private Md2Digest(Md2Digest that) throws CloneNotSupportedException {
        // Runs the public constructor first so every field is allocated and reset, then replaces
        // the arrays with copies of the source's, so later updates to either object never touch
        // the other.
        this();
        state = that.state.clone();
        checksum = that.checksum.clone();
        buffer = that.buffer.clone();

        // Carries over how many bytes of a partial block are pending; without it the clone would
        // lose its place in the current block.
        bufferOffset = that.bufferOffset;
    }

    /**
     * Update hash with new portion of input (int type).
     * 
     * @param input
     *            Input, already stored in array
     * @param offset
     *            offset in array where our data starts
     */
    private void transformInts(int[] input, int offset) {
        // Loads the block into the middle third of state and its XOR with the current hash into
        // the last third; the first third keeps the hash carried from earlier blocks.
        for (int j = 0; j < BLOCK_SIZE; j++) {
            state[BLOCK_SIZE + j] = (input[offset + j] & 0xFF);
            state[BLOCK_SIZE * 2 + j] = state[j] ^ state[BLOCK_SIZE + j];
        }

        // Eighteen passes over all 48 state entries: t carries across entries and passes, and
        // after each pass the pass number is added modulo 256, e.g. t = 250 after pass 7 becomes
        // (250 + 7) & 0xFF = 1.
        int t = 0;
        for (int j = 0; j < BLOCK_SIZE + 2; j++) {
            for (int k = 0; k < BLOCK_SIZE * 3; k++) {
                // Each entry is XORed with the table value indexed by the previous result; state
                // entries and table values are all below 256, so t always stays a valid index.
                t = state[k] ^= PI_SUBST[t];
            }

            t = (t + j) & 0xFF;
        }

        // Starts from the last checksum entry so the checksum chain continues from the previous
        // block; & binds tighter than ^, so only the input byte is masked, and t is already below
        // 256.
        t = checksum[BLOCK_SIZE - 1];
        for (int j = 0; j < BLOCK_SIZE; j++) {
            t = checksum[j] ^= PI_SUBST[t ^ input[offset + j] & 0xFF];
        }
    }

    /**
     * Update hash with new portion of input (byte type).
     * 
     * @param input
     *            Input, already stored in array
     * @param offset
     *            offset in array where our data starts
     */
    private void transformBytes(byte[] input, int offset) {
        // Same steps as transformInts, but reads 16 bytes straight from the caller's array and
        // masks each to 0..255, so engineUpdate can hash whole blocks without copying them into
        // buffer.
        for (int j = 0; j < BLOCK_SIZE; j++) {
            state[BLOCK_SIZE + j] = (input[offset + j] & 0xFF);
            state[BLOCK_SIZE * 2 + j] = state[j] ^ state[BLOCK_SIZE + j];
        }

        int t = 0;
        for (int j = 0; j < BLOCK_SIZE + 2; j++) {
            for (int k = 0; k < BLOCK_SIZE * 3; k++) {
                t = state[k] ^= PI_SUBST[t];
            }

            t = (t + j) & 0xFF;
        }

        t = checksum[BLOCK_SIZE - 1];
        for (int j = 0; j < BLOCK_SIZE; j++) {
            t = checksum[j] ^= PI_SUBST[t ^ input[offset + j] & 0xFF];
        }
    }

    /**
     * Creates a copy of this object. The returned object is independent but
     * initially has the same digest state.
     * 
     * @return the new digester
     * @exception CloneNotSupportedException
     *                if the object cannot be cloned
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Uses the copying constructor instead of super.clone, so the copy gets its own arrays
        // rather than sharing them.
        return new Md2Digest(this);
    }

    /**
     * Copy the current digest value into the parameter byte array. Place the
     * hash into the byte array starting at <code>offset</code> If
     * <code>length</code> is too small, throw DigestException. Resets the
     * digest.
     * 
     * @param output
     *            a byte array into which the digest is placed starting at
     *            offset.
     * @param offset
     *            offset of output array
     * @param length
     *            length
     * @return the number of bytes written
     * @exception DigestException
     *                If <code>length</code> is less than the digest length.
     */
    @Override
    protected int engineDigest(byte[] output, int offset, int length) throws DigestException {
        // Rejects a short length before any work, so the running digest is left untouched in that
        // case.
        if (length < engineGetDigestLength()) {
            throw new DigestException();
        }
        byte[] digest = engineDigest();
        System.arraycopy(digest, 0, output, offset, digest.length);
        return digest.length;
    }

    /**
     * Complete the digest: pads the last block, processes it and the checksum,
     * then resets the object.
     * 
     * @return the byte array of length getDigestLength() containing the digest
     */
    @Override
    protected byte[] engineDigest() {
        // Pads with padLen copies of the value padLen, which lies in 1..16: 5 pending bytes give
        // 11 bytes of value 11, and an empty buffer gives a whole block of 16s, so padding is
        // never empty.
        int padLen = BLOCK_SIZE - bufferOffset;
        for (int i = bufferOffset; i < BLOCK_SIZE; i++) {
            buffer[i] = (byte) padLen;
        }

        // The padded block is hashed first so that its bytes enter the checksum before the
        // checksum itself is hashed as the final block.
        transformInts(buffer, 0);
        transformInts(checksum, 0);

        // put to sink array
        byte[] digest = new byte[BLOCK_SIZE];
        for (int i = 0; i < digest.length; i++) {
            // The cast keeps the low 8 bits; state entries are already in 0..255, so nothing is
            // lost.
            digest[i] = (byte) (state[i]);
        }

        // reset for next run
        engineReset();
        return digest;
    }

    /**
     * Return the length of the digest, in bytes.
     * 
     * @return The length of the digest in bytes.
     */
    @Override
    protected int engineGetDigestLength() {
        return BLOCK_SIZE;
    }

    /**
     * Initialize members to start digest computation.
     */
    @Override
    protected void engineReset() {
        // Only the first 16 state entries are cleared; the other 32 are overwritten at the start
        // of the next transform before they are read.
        bufferOffset = 0;
        for (int j = 0; j < BLOCK_SIZE; j++) {
            state[j] = 0;
            checksum[j] = 0;
        }
    }

    /**
     * Update hash with new byte input.
     * 
     * @param input
     *            input value
     */
    @Override
    protected void engineUpdate(byte input) {
        // Stores the byte unsigned and hashes the block as soon as the last slot fills, so
        // bufferOffset stays in 0..15 between calls.
        buffer[bufferOffset] = input & 0xFF;
        if (bufferOffset == BLOCK_SIZE - 1) {
            transformInts(buffer, 0);
            bufferOffset = 0;
        } else {
            bufferOffset++;
        }
    }

    /**
     * Updates the digest using the specified array of bytes, starting at the
     * specified offset.
     * 
     * @param input
     *            the array of bytes.
     * @param offset
     *            offset in array where our data starts
     * @param len
     *            the number of bytes to use, starting at offset.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Adds in long so that a large offset plus len cannot overflow and slip past the check.
        if (offset < 0 || len < 0 || (long) offset + len > input.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Input that leaves the buffer short of a full block is only appended; reaching exactly 16
        // takes the else branch, so the block is hashed at once.
        if (bufferOffset + len < BLOCK_SIZE) {
            for (int i = 0; i < len; i++) {
                buffer[bufferOffset + i] = input[offset + i] & 0xFF;
            }

            bufferOffset += len;
        } else {
            int i = 0;
            // process first block
            int from = BLOCK_SIZE - bufferOffset;
            // Tops up the pending buffer to a full block with the first from bytes of input;
            // afterwards i counts the input bytes consumed.
            for (i = 0; i < from; i++) {
                buffer[bufferOffset + i] = input[offset + i] & 0xFF;
            }

            transformInts(buffer, 0);
            bufferOffset = 0;

            // process next blocks
            while (i + BLOCK_SIZE - 1 < len) {
                // The loop runs while at least 16 unconsumed bytes remain: bufferOffset 10 and len
                // 40 give from = 6, whole blocks at i = 6 and 22, and i = 38 leaves 2 bytes for
                // the buffer, since 10 + 40 = 3 * 16 + 2.
                transformBytes(input, offset + i);
                i += BLOCK_SIZE;
            }

            // put what remains
            int remainStart = i;
            while (i < len) {
                buffer[i - remainStart] = input[offset + i] & 0xFF;
                i++;
            }

            // The buffer was emptied above, so leftover bytes start at index 0 and the new
            // bufferOffset is below 16.
            bufferOffset = len - remainStart;
        }
    }
}
