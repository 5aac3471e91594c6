package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

final class ModeNone extends Mode {
    ModeNone(BlockCipher engine) {
        super(engine);
    }

    /**
     * Final behaves like update, and the output length always equals the input length.
     */
    int coreFinal(byte[] src, int off, int len, byte[] dst, int doff) {
        int outSize = this.coreUpdate(src, off, len, dst, doff);
        this.corereset();
        return outSize;
    }

    final byte[] coreGetIV() {
        return null;
    }

    final int coreGetOutputSize(int len) {
        return len;
    }

    final AlgorithmParameterSpec coreGetParamSpec() {
        return null;
    }

    /**
     * The parameter spec and random source are ignored, and no IV is kept.
     */
    final void coreInit(boolean opmode, Key key, AlgorithmParameterSpec As, SecureRandom sr) {
        this.cipher.init(opmode, key);
    }

    int coreUpdate(byte[] src, int off, int len, byte[] dst, int doff) {
        // The copy ends at len, so a stream cipher runs the whole rest in one processBlock call;
        // a block engine runs one block per call until all len bytes are written.
        byte[] buf = new byte[len];
        System.arraycopy(src, off, buf, 0, len);
        for (int i = 0; i < len; )
            i += this.cipher.processBlock(buf, i, dst, doff + i);
        return len;
    }

    void corereset() {
    }

    public final boolean needsPadding() {
        return false;
    }
}
