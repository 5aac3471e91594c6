/*
 * Replaces the block engine with BouncyCastle's RC4 stream cipher: keying and data calls go to the
 * stream, and mode and padding are fixed once in the constructor and cannot be changed afterwards.
 */
package com.ellazo.security.crypto.engine;

import java.security.Key;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4 as a vendor BlockCipher: a stream cipher, always in mode NONE and without padding;
 * processBlock runs the whole rest of its input.
 */
public class RC4Engine extends BlockCipher {
    private final StreamCipher stream = new org.bouncycastle.crypto.engines.RC4Engine();

    public RC4Engine() {
        super("RC4", null);
        // Calls the superclass setters directly because the overrides below ignore every request.
        super.setMode("NONE");
        super.setPadding("NoPadding");
    }

    public void init(boolean forEncryption, Key key) {
        stream.init(forEncryption, new KeyParameter(key.getEncoded()));
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // The length is taken as the rest of the array from inOff, so callers must pass arrays
        // that end where the data ends.
        stream.processBytes(in, inOff, in.length - inOff, out, outOff);
        return in.length - inOff;
    }

    public int getBlockSize() {
        return 0;
    }

    public void setMode(String mode) {
    }

    public void setPadding(String padding) {
    }
}
