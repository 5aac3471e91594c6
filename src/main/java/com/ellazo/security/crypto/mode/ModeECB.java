/*
 * ECB over the bound cipher. It keeps no state of its own, so doFinal is the same as update and
 * there is nothing to reset or report.
 */
package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Electronic code book: each block through the engine on its own; no IV.
 */
final class ModeECB extends Mode {
    ModeECB(BlockCipher engine) {
        super(engine);
    }

    int coreFinal(byte[] src, int off, int len, byte[] dst, int doff) {
        return coreUpdate(src, off, len, dst, doff);
    }

    byte[] coreGetIV() {
        return null;
    }

    int coreGetOutputSize(int len) {
        return len;
    }

    AlgorithmParameterSpec coreGetParamSpec() {
        return null;
    }

    void coreInit(boolean opmode, Key key, AlgorithmParameterSpec spec, SecureRandom sr) {
        // The spec and random are ignored, so an IV passed for ECB has no effect.
        cipher.init(opmode, key);
    }

    int coreUpdate(byte[] src, int off, int len, byte[] dst, int doff) {
        int bs = cipher.getBlockSize();
        // len must be whole blocks; each block goes straight from src to the same offset in dst.
        for (int i = 0; i < len; i += bs)
            cipher.processBlock(src, off + i, dst, doff + i);
        return len;
    }

    void corereset() {
    }

    public boolean needsPadding() {
        return true;
    }
}
