/*
 * Template for modes: each public final method forwards to one package-private core method, so
 * only classes in this package can be modes. A mode is bound to one BlockCipher for life. The
 * cipher calls init, update and doFinal on the mode, and the mode calls back into that cipher's
 * init(boolean, Key) and processBlock, so the two always work as a pair.
 */
package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Mode of operation of a vendor BlockCipher engine. The engine buffers and pads; a mode chains
 * whole blocks (or, for a stream cipher, any length) through the engine's processBlock.
 */
public abstract class Mode {
    protected final BlockCipher cipher;

    protected Mode(BlockCipher cipher) {
        this.cipher = cipher;
    }

    /**
     * The mode of the given name for the engine: "ECB" (also "//", no mode given), "CBC", or
     * "NONE" (the engine is a stream cipher).
     */
    public static Mode getInstance(String name, BlockCipher cipher) {
        // Matching ignores case; any other name throws IllegalArgumentException, which
        // BlockCipher.setMode passes on unchanged.
        if (name == null || name.equals("//") || name.equalsIgnoreCase("ECB"))
            return new ModeECB(cipher);
        if (name.equalsIgnoreCase("CBC"))
            return new ModeCBC(cipher);
        if (name.equalsIgnoreCase("NONE"))
            return new ModeNone(cipher);
        throw new IllegalArgumentException("not supported cipher mode: " + name);
    }

    public final void init(boolean encrypt, Key key, AlgorithmParameterSpec spec, SecureRandom random) {
        // Keys the engine as part of its work; a mode may ignore the spec and random, as ECB does.
        coreInit(encrypt, key, spec, random);
    }

    /** Processes len bytes (whole blocks for a block mode) into dst; returns the bytes written. */
    public final int update(byte[] src, int off, int len, byte[] dst, int doff) {
        return coreUpdate(src, off, len, dst, doff);
    }

    /** Processes the last bytes and returns the mode to its initial state. */
    public final int doFinal(byte[] src, int off, int len, byte[] dst, int doff) {
        return coreFinal(src, off, len, dst, doff);
    }

    public final byte[] getIV() {
        return coreGetIV();
    }

    public final int getOutputSize(int len) {
        return coreGetOutputSize(len);
    }

    public final AlgorithmParameterSpec getParamSpec() {
        return coreGetParamSpec();
    }

    public final void reset() {
        // Returns the mode to its state just after init without rekeying the engine.
        corereset();
    }

    /** true when input must come in whole blocks (so it is padded). */
    public abstract boolean needsPadding();

    abstract int coreFinal(byte[] src, int off, int len, byte[] dst, int doff);

    abstract byte[] coreGetIV();

    abstract int coreGetOutputSize(int len);

    abstract AlgorithmParameterSpec coreGetParamSpec();

    abstract void coreInit(boolean opmode, Key key, AlgorithmParameterSpec spec, SecureRandom sr);

    abstract int coreUpdate(byte[] src, int off, int len, byte[] dst, int doff);

    abstract void corereset();
}
