/*
 * Computes HAS-160 on DigestBase's buffering and padding; HAS160 loads and compresses the
 * five-word chaining state, which is written out little-endian.
 */
package dorlato.jce.provider.digest;

import zenvetia.core.provider.md.HAS160;

/**
 * HAS-160 (TTAS.KO-12.0011/R2); the compression function is ZenveTia's.
 */
public final class Has160Digest extends DigestBase implements Cloneable {

    private int[] state = new int[5];

    public Has160Digest() {
        super(20, 0);
        // DigestBase does not load the initial value, so it is loaded here.
        resetState();
    }

    private Has160Digest(Has160Digest that) {
        super(that);
        state = that.state.clone();
    }

    @Override
    protected void resetState() {
        HAS160.init(state);
    }

    @Override
    protected void processBlock(byte[] input, int offset) {
        HAS160.compress(state, input, offset);
    }

    @Override
    protected void writeState(byte[] output, int offset) {
        // Byte i is byte i % 4 of word i / 4, low byte first, so i = 5 takes bits 8..15 of
        // state[1].
        for (int i = 0; i < 20; i++)
            output[offset + i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Has160Digest(this);
    }
}
