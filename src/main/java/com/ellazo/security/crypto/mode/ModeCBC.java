/*
 * CBC over the bound cipher's single-block calls: the chain starts as the IV, and each ciphertext
 * block becomes the next chain value. doFinal restores the chain to the IV, so the same key and IV
 * can run a new stream. The IV is fixed at init and kept until the next init.
 */
package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher block chaining. The IV comes from an IvParameterSpec; when encrypting without one a
 * random IV is made (read it back with getIV). Decrypting needs the IV.
 */
final class ModeCBC extends Mode {
    private boolean encrypt;
    private byte[] iv;
    private byte[] chain;

    ModeCBC(BlockCipher engine) {
        super(engine);
    }

    int coreFinal(byte[] src, int off, int len, byte[] dst, int doff) {
        int n = coreUpdate(src, off, len, dst, doff);
        corereset();
        return n;
    }

    byte[] coreGetIV() {
        // Returns a copy, so callers cannot alter the IV the chain resets to.
        return iv == null ? null : iv.clone();
    }

    int coreGetOutputSize(int len) {
        return len;
    }

    AlgorithmParameterSpec coreGetParamSpec() {
        return iv == null ? null : new IvParameterSpec(iv);
    }

    void coreInit(boolean opmode, Key key, AlgorithmParameterSpec spec, SecureRandom sr) {
        int bs = cipher.getBlockSize();
        if (spec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) spec).getIV();
        } else if (opmode) {
            // Encrypting without a spec gets a fresh random one-block IV, from the given source or
            // from a new SecureRandom.
            iv = new byte[bs];
            (sr != null ? sr : new SecureRandom()).nextBytes(iv);
        } else {
            throw new IllegalArgumentException("CBC decryption needs an IV");
        }
        if (iv.length != bs)
            throw new IllegalArgumentException("IV must be " + bs + " bytes long");
        encrypt = opmode;
        // The engine is keyed in the same direction as the mode, because CBC decryption runs block
        // decryption.
        cipher.init(opmode, key);
        corereset();
    }

    int coreUpdate(byte[] src, int off, int len, byte[] dst, int doff) {
        int bs = cipher.getBlockSize();
        byte[] block = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            if (encrypt) {
                for (int j = 0; j < bs; j++)
                    block[j] = (byte) (src[off + i + j] ^ chain[j]);
                cipher.processBlock(block, 0, dst, doff + i);
                // The ciphertext just written becomes the next chain value.
                System.arraycopy(dst, doff + i, chain, 0, bs);
            } else {
                // The ciphertext is copied out first, so it is still there as the next chain value
                // even when dst is the same array as src.
                System.arraycopy(src, off + i, block, 0, bs);
                cipher.processBlock(block, 0, dst, doff + i);
                for (int j = 0; j < bs; j++)
                    dst[doff + i + j] ^= chain[j];
                System.arraycopy(block, 0, chain, 0, bs);
            }
        }
        // len must be a whole number of blocks, which BlockCipher ensures before calling.
        return len;
    }

    void corereset() {
        // Before the first init there is no IV, so the chain stays unset.
        if (iv != null)
            chain = iv.clone();
    }

    public boolean needsPadding() {
        return true;
    }
}
