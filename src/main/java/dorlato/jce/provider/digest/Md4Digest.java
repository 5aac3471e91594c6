/*
 * Computes an MD4 digest by supplying DigestBase with the block step, the starting chaining words
 * and the output encoding through overridden methods. processBlock turns 64 input bytes into 16
 * little-endian words, runs three rounds of sixteen steps on local copies of the four chaining
 * words and adds the result back into state. writeState emits the four words as 16 little-endian
 * bytes. The constructor calls resetState directly, and clone copies both arrays so copies evolve
 * independently.
 */
package dorlato.jce.provider.digest;

/** MD4 hash implementation of MessageDigest SPI. */
public final class Md4Digest extends DigestBase implements Cloneable {
    /** The number of w (4 byte) words in a block. */
    private static final int BLOCK_WORDS = 16;

    /** The chaining state of this object. */
    private int[] state = new int[4];
    /** Internal work buffer. */
    private int[] block = new int[BLOCK_WORDS];

    /** Constructor for Md4 hash class. */
    public Md4Digest() {
        // initialize the properties of the DigestBase class
        super(16, 0);

        // reset the state of this object without superclass notification
        resetState();
    }

    /**
     * Performs an MD4 round for F.
     * 
     * @param a
     *            a parameter
     * @param b
     *            b parameter
     * @param c
     *            c parameter
     * @param d
     *            d parameter
     * @param x
     *            x block word
     * @param s
     *            shift amount
     * @return result
     */
    private int roundF(int a, int b, int c, int d, int x, int s) {
        // For each bit, b selects c where it is set and d where it is clear; the sum is rotated
        // left by s, valid here because every shift used is between 3 and 19.
        int t = a + ((~b & d) | (c & b)) + x;
        return (t << s) | (t >>> (32 - s));
    }

    /**
     * Performs an MD4 round for G.
     * 
     * @param a
     *            a parameter
     * @param b
     *            b parameter
     * @param c
     *            c parameter
     * @param d
     *            d parameter
     * @param x
     *            x block word
     * @param s
     *            shift amount
     * @return result
     */
    private int roundG(int a, int b, int c, int d, int x, int s) {
        // Each bit is the majority of the bits of b, c and d, and a fixed constant is added before
        // the same left rotation.
        int t = a + ((b & (c | d)) | (c & d)) + x + 0x5a827999;
        return (t << s) | (t >>> (32 - s));
    }

    /**
     * Performs an MD4 round for H.
     * 
     * @param a
     *            a parameter
     * @param b
     *            b parameter
     * @param c
     *            c parameter
     * @param d
     *            d parameter
     * @param x
     *            x block word
     * @param s
     *            shift amount
     * @return result
     */
    private int roundH(int a, int b, int c, int d, int x, int s) {
        // Uses the XOR of b, c and d and a different fixed constant, with the same left rotation.
        int t = a + (b ^ c ^ d) + x + 0x6ed9eba1;
        return (t << s) | (t >>> (32 - s));
    }

    /**
     * Resets the chaining state to the MD4 initial values.
     */
    @Override
    protected void resetState() {
        // The starting chaining value; since state holds 32-bit ints, every later addition into it
        // wraps modulo 2^32.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    /**
     * Processes one 64-byte block of input and updates the chaining state.
     * 
     * @param input
     *            the input bytes
     * @param inOffset
     *            offset of the block in <code>input</code>
     */
    @Override
    protected void processBlock(byte[] input, int inOffset) {
        // Reads exactly 64 bytes from inOffset, so the caller must supply a full block; each word
        // is little-endian, so bytes 01 02 03 04 give 0x04030201.
        int offset = inOffset;
        for (int i = 0; i < BLOCK_WORDS; i++) {
            block[i] = (input[offset++] & 0xff) | ((input[offset++] & 0xff) << 8) | ((input[offset++] & 0xff) << 16)
                    | ((input[offset++] & 0xff) << 24);
        }

        int a, b, c, d;

        // The rounds work on local copies so that state still holds the previous chaining value
        // for the final addition.
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];

        // round 1
        a = roundF(a, b, c, d, block[0], 3);
        // Round 1 reads words 0 to 15 in order with shifts 3, 7, 11, 19, and each step updates one
        // variable, cycling a, d, c, b.
        d = roundF(d, a, b, c, block[1], 7);
        c = roundF(c, d, a, b, block[2], 11);
        b = roundF(b, c, d, a, block[3], 19);
        a = roundF(a, b, c, d, block[4], 3);
        d = roundF(d, a, b, c, block[5], 7);
        c = roundF(c, d, a, b, block[6], 11);
        b = roundF(b, c, d, a, block[7], 19);
        a = roundF(a, b, c, d, block[8], 3);
        d = roundF(d, a, b, c, block[9], 7);
        c = roundF(c, d, a, b, block[10], 11);
        b = roundF(b, c, d, a, block[11], 19);
        a = roundF(a, b, c, d, block[12], 3);
        d = roundF(d, a, b, c, block[13], 7);
        c = roundF(c, d, a, b, block[14], 11);
        b = roundF(b, c, d, a, block[15], 19);

        // round 2
        a = roundG(a, b, c, d, block[0], 3);
        // Round 2 reads words column by column, 0, 4, 8, 12 then 1, 5, 9, 13 and so on, with
        // shifts 3, 5, 9, 13.
        d = roundG(d, a, b, c, block[4], 5);
        c = roundG(c, d, a, b, block[8], 9);
        b = roundG(b, c, d, a, block[12], 13);
        a = roundG(a, b, c, d, block[1], 3);
        d = roundG(d, a, b, c, block[5], 5);
        c = roundG(c, d, a, b, block[9], 9);
        b = roundG(b, c, d, a, block[13], 13);
        a = roundG(a, b, c, d, block[2], 3);
        d = roundG(d, a, b, c, block[6], 5);
        c = roundG(c, d, a, b, block[10], 9);
        b = roundG(b, c, d, a, block[14], 13);
        a = roundG(a, b, c, d, block[3], 3);
        d = roundG(d, a, b, c, block[7], 5);
        c = roundG(c, d, a, b, block[11], 9);
        b = roundG(b, c, d, a, block[15], 13);

        // round 3
        a = roundH(a, b, c, d, block[0], 3);
        // Round 3 reads words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15
        // with shifts 3, 9, 11, 15.
        d = roundH(d, a, b, c, block[8], 9);
        c = roundH(c, d, a, b, block[4], 11);
        b = roundH(b, c, d, a, block[12], 15);
        a = roundH(a, b, c, d, block[2], 3);
        d = roundH(d, a, b, c, block[10], 9);
        c = roundH(c, d, a, b, block[6], 11);
        b = roundH(b, c, d, a, block[14], 15);
        a = roundH(a, b, c, d, block[1], 3);
        d = roundH(d, a, b, c, block[9], 9);
        c = roundH(c, d, a, b, block[5], 11);
        b = roundH(b, c, d, a, block[13], 15);
        a = roundH(a, b, c, d, block[3], 3);
        d = roundH(d, a, b, c, block[11], 9);
        c = roundH(c, d, a, b, block[7], 11);
        b = roundH(b, c, d, a, block[15], 15);

        // Adds the block's result to the previous chaining value, wrapping modulo 2^32; the sum is
        // the state for the next block or for writeState.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Dump the hash state into an array of bytes, little-endian word order.
     * 
     * @param output
     *            a byte array into which the digest is placed starting at
     *            <code>offset</code>.
     * @param offset
     *            start position in <code>output</code>
     */
    @Override
    protected void writeState(byte[] output, int offset) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Low byte first within each word, words in order: a state[0] of 0x67452301 would
                // be written as 01 23 45 67 starting at offset.
                output[(row * 4) + col + offset] = (byte) (state[row] >>> (col * 8));
            }
        }
    }

    // Private constructor, used to implement clone().
    /**
     * Constructor for MD4.
     * 
     * @param that
     *            a that
     * @throws CloneNotSupportedException
     *             if it is not possible to clone the object
     */
    private Md4Digest(Md4Digest that) throws CloneNotSupportedException {
        // Passes the source to DigestBase, then clones state and block so neither object's later
        // updates reach the other's arrays.
        super(that);
        state = that.state.clone();
        block = that.block.clone();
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
        return new Md4Digest(this);
    }
}
