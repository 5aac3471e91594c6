/*
 * Turns a raw single-block engine into a buffered, padded cipher. init hands the direction, key
 * and optional IV spec to the current Mode, which keys the engine back through init(boolean, Key).
 * update joins new input to held-back bytes, passes whole units through the mode and keeps the
 * rest. doFinal pads or unpads around the mode's last call. The buffer, direction and mode are
 * instance state shared by all calls, so one instance serves one stream at a time, and setMode
 * must come before init because it replaces the mode with one that has not been keyed.
 */
package com.ellazo.security.crypto.engine;

import com.ellazo.security.crypto.BlockCipherSpi;
import com.ellazo.security.crypto.EngineCipher;
import com.ellazo.security.crypto.mode.Mode;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Vendor block cipher: a raw engine (init(boolean, Key), processBlock) with a mode
 * (setMode: ECB, CBC, NONE) and PKCS#5 padding (setPadding: PKCS5, or NoPadding) on top, used as
 * init(opmode, key[, iv]), update, doFinal. opmode 1 encrypts and 2 decrypts. After doFinal the
 * cipher is back in its initial state for the same key and IV.
 * The raw engine of each algorithm is BouncyCastle's.
 */
public abstract class BlockCipher extends BlockCipherSpi implements EngineCipher {
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    private final org.bouncycastle.crypto.BlockCipher engine;
    private final String algorithm;
    private Mode mode;
    /**
     * Applies only when the mode also needs padding; a mode that does not need it ignores this
     * flag.
     */
    private boolean padding = true;
    /**
     * Any opmode other than ENCRYPT_MODE leaves this false, so the cipher decrypts.
     */
    private boolean encrypting = true;
    /**
     * Bytes received but not yet processed: a tail short of a whole unit, or the block a padded
     * decryption holds back. It is cleared by every successful init and by every doFinal.
     */
    private byte[] buffer = new byte[0];

    protected BlockCipher(String algorithm, org.bouncycastle.crypto.BlockCipher engine) {
        this.algorithm = algorithm;
        this.engine = engine;
        // ECB until setMode picks another mode.
        this.mode = Mode.getInstance("ECB", this);
    }

    /** Keys the raw engine for one direction. */
    public void init(boolean forEncryption, Key key) {
        engine.init(forEncryption, new KeyParameter(key.getEncoded()));
    }

    /** Runs one block (the whole rest of the input for a stream cipher) through the raw engine. */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public void setMode(String mode) {
        this.mode = Mode.getInstance(mode, this);
    }

    public void setPadding(String padding) {
        // Null, // and any PKCS5 or PKCS7 spelling all turn padding on; an unknown name throws and
        // leaves the setting unchanged.
        if (padding == null || padding.equals("//") || padding.toUpperCase().startsWith("PKCS5")
                || padding.toUpperCase().startsWith("PKCS7"))
            this.padding = true;
        else if (padding.equalsIgnoreCase("NoPadding") || padding.equalsIgnoreCase("NONE"))
            this.padding = false;
        else
            throw new IllegalArgumentException("not supported padding: " + padding);
    }

    public void init(int opmode, Key key) {
        init(opmode, key, (SecureRandom) null);
    }

    public void init(int opmode, Key key, SecureRandom random) {
        encrypting = (opmode == ENCRYPT_MODE);
        // With no parameter spec, CBC makes a random IV when encrypting and throws
        // IllegalArgumentException when decrypting, and that exception is not wrapped here.
        mode.init(encrypting, key, null, random);
        // Reset only after the mode is keyed, so leftovers from an earlier stream are dropped, but
        // if mode.init throws the old buffer remains.
        buffer = new byte[0];
    }

    public void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        encrypting = (opmode == ENCRYPT_MODE);
        try {
            mode.init(encrypting, key, params, random);
        } catch (IllegalArgumentException e) {
            // Turns the mode's IllegalArgumentException, such as CBC's missing or wrong-sized IV,
            // into the checked exception this signature declares.
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        buffer = new byte[0];
    }

    public void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
        try {
            // Only an IV is taken from the parameters, and a null params passes no spec. Any
            // failure here, including parameters that hold no IV, surfaces as
            // IllegalArgumentException with the cause attached.
            init(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Bytes processed together: a block for block modes, one for a stream. */
    private int unit() {
        // For a block mode this is the engine's block size, e.g. 16 for AES, so update releases
        // only multiples of 16.
        return mode.needsPadding() ? getBlockSize() : 1;
    }

    private byte[] join(byte[] in, int off, int len) {
        byte[] data = new byte[buffer.length + len];
        System.arraycopy(buffer, 0, data, 0, buffer.length);
        System.arraycopy(in, off, data, buffer.length, len);
        return data;
    }

    public byte[] update(byte[] input, int inOffset, int inLen) {
        byte[] data = join(input, inOffset, inLen);
        int unit = unit();
        // Largest whole-unit prefix: with a 16-byte unit, 5 buffered plus 30 new bytes make 35, so
        // 32 go through and 3 wait. For a padded decryption, exactly 32 bytes would instead
        // release 16 and hold 16.
        int n = (data.length / unit) * unit;
        // a decrypting padded cipher keeps the last whole block back for doFinal to unpad
        if (!encrypting && padding && mode.needsPadding() && n == data.length && n > 0)
            n -= unit;
        byte[] out = new byte[n];
        mode.update(data, 0, n, out, 0);
        // The unprocessed tail becomes the buffer for the next update or doFinal.
        buffer = new byte[data.length - n];
        System.arraycopy(data, n, buffer, 0, buffer.length);
        return out;
    }

    public int update(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
            throws ShortBufferException {
        // The result is built first and then copied, so a too-short output throws
        // ShortBufferException after the input has been consumed and the mode has advanced.
        return copy(update(input, inOffset, inLen), output, outOffset);
    }

    public byte[] doFinal(byte[] in, int inOffset, int inLen) throws BadPaddingException, IllegalBlockSizeException {
        byte[] data = join(in, inOffset, inLen);
        // Cleared before any check, so buffered bytes are gone even if a size or padding exception
        // follows.
        buffer = new byte[0];
        boolean pad = padding && mode.needsPadding();
        if (pad && encrypting)
            data = corePad(data, data.length);
        // Decryption input, and unpadded encryption input, must already be whole units; e.g. 20
        // bytes under a 16-byte block throw here.
        if (data.length % unit() != 0)
            throw new IllegalBlockSizeException("input length is not a multiple of " + unit());
        byte[] out = new byte[data.length];
        // The mode's final call also resets it (CBC restores its IV), so the next stream starts as
        // if just after init.
        mode.doFinal(data, 0, data.length, out, 0);
        if (pad && !encrypting) {
            // For example, a 32-byte result ending in four bytes of value 4 gives len 28.
            int len = coreUnPad(out, out.length);
            if (len < 0)
                throw new BadPaddingException("invalid padding");
            byte[] trimmed = new byte[len];
            System.arraycopy(out, 0, trimmed, 0, len);
            out = trimmed;
        }
        return out;
    }

    public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
            throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        return copy(doFinal(in, inOffset, inLen), out, outOffset);
    }

    private static int copy(byte[] result, byte[] out, int outOffset) throws ShortBufferException {
        // Only checks that the room after outOffset can hold the result.
        if (out.length - outOffset < result.length)
            throw new ShortBufferException("output buffer too short");
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }

    public byte[] getIV() {
        return mode.getIV();
    }

    public int getOutputSize(int inLen) {
        int total = buffer.length + inLen;
        // For decryption this is an upper bound, because the padding removed at doFinal is not
        // subtracted. For padded encryption, 3 buffered plus 10 new bytes make 13, which pads to
        // 16.
        return (padding && encrypting && mode.needsPadding()) ? getPadSize(total) : total;
    }

    public AlgorithmParameters getParameters() {
        AlgorithmParameterSpec spec = mode.getParamSpec();
        // ECB has no IV, so it yields no parameters.
        if (spec == null)
            return null;
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
            params.init(spec);
            return params;
        } catch (Exception e) {
            // A failure to build parameters for this algorithm name also yields null rather than
            // an exception.
            return null;
        }
    }

    /** PKCS#5: the size rounded up to the next whole block (a full block when already whole). */
    public int getPadSize(int size) {
        int bs = getBlockSize();
        // Integer division plus one more block: with a 16-byte block, 13 gives 16, 16 gives 32 and
        // 0 gives 16.
        return (size / bs + 1) * bs;
    }

    /** The first pos bytes of buf followed by PKCS#5 padding. */
    public byte[] corePad(byte[] buf, int pos) {
        int size = getPadSize(pos);
        byte[] out = new byte[size];
        System.arraycopy(buf, 0, out, 0, pos);
        for (int i = pos; i < size; i++)
            out[i] = (byte) (size - pos);
        return out;
    }

    /** The length of the first pos bytes of buf without their PKCS#5 padding; -1 if it is bad. */
    public int coreUnPad(byte[] buf, int pos) {
        if (pos == 0)
            return -1;
        // The last byte, read unsigned, is the claimed pad length.
        int n = buf[pos - 1] & 0xff;
        // Rejects 0, more than one block, or more than the data itself.
        if (n == 0 || n > getBlockSize() || n > pos)
            return -1;
        // Every one of the last n bytes must equal n.
        for (int i = pos - n; i < pos; i++)
            if ((buf[i] & 0xff) != n)
                return -1;
        return pos - n;
    }
}
