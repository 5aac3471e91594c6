/*
 * Encrypts and decrypts by XORing each input byte with a keystream block. The engine makes that
 * block by running forward over a counter block, which starts as the IV and is incremented after
 * every full block. initMode must run first: it loads the key, copies the IV and computes the
 * first keystream block. transform then spends keystream bytes one at a time, tracking the running
 * total in counter and the position in next, so a block left partly used by one call is continued
 * by the next.
 */
package dorlato.jce.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class CfbMode extends BufferedCipher {
    /**
     * Bytes processed since initMode; each multiple of BLOCK_SIZE marks a spent keystream block.
     */
    protected long counter;
    private int next;
    private byte[] iv = null;
    private byte[] counterBlock;
    private byte[] keystreamBlock;

    CfbMode(BlockCipher2 engine) {
        super(engine);
        iv = new byte[BLOCK_SIZE];
        counterBlock = new byte[BLOCK_SIZE];
        keystreamBlock = new byte[BLOCK_SIZE];
    }

    /**
     * Big-endian increment by one, carrying from the last byte, e.g. ...00 FF becomes ...01 00; a
     * block of all 0xFF bytes wraps to all zero.
     */
    private void incrementCounter() {
        int carry = 1;
        for (int i = counterBlock.length - 1; i >= 0; --i) {
            int sum;

            sum = (counterBlock[i] & 0xFF) + carry;
            carry = sum > 255 ? 1 : 0;
            counterBlock[i] = (byte) sum;
        }
    }

    private void refillKeystream() throws CloneNotSupportedException {
        CipherEngine.processBlock(counterBlock, 0, keystreamBlock, 0);
        next = 0;
    }

    @Override
    int outputSizeFor(int inputSize) {
        return inputSize;
    }

    @Override
    int transform(byte[] in, int inOff, int len, byte[] out, int outOff) throws CloneNotSupportedException {
        int adjust = len;
        while (--adjust >= 0) {
            out[outOff++] = (byte) (keystreamBlock[next++] ^ in[inOff++]);
            ++counter;
            if (isKeystreamUsedUp()) {
                incrementCounter();
                refillKeystream();
            }
        }
        return len;
    }

    @Override
    void initMode(boolean decrypt, Key key, AlgorithmParameterSpec spec, SecureRandom prng)
            throws CloneNotSupportedException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Always initialized in the forward direction, because the keystream is only ever produced
        // by encryption and XOR undoes itself.
        CipherEngine.initKey(key, false);
        decrypting = decrypt;
        byte[] ivBytes = null;
        if (spec instanceof javax.crypto.spec.IvParameterSpec)
            ivBytes = ((javax.crypto.spec.IvParameterSpec) spec).getIV();
        else
            throw new InvalidAlgorithmParameterException(" not supported Algorithm..");
        if (ivBytes.length != BLOCK_SIZE)
            throw new InvalidAlgorithmParameterException("Invalid IV specified, incorrect length.");

        counter = 0;
        // iv keeps the starting value for getIvBytes and createParameterSpec while counterBlock
        // moves on.
        System.arraycopy(ivBytes, 0, iv, 0, iv.length);
        System.arraycopy(ivBytes, 0, counterBlock, 0, counterBlock.length);
        refillKeystream();
    }

    @Override
    byte[] getIvBytes() {
        // Returns the internal array itself, not a copy.
        return iv;
    }

    @Override
    boolean usesPadding() {
        return false;
    }

    @Override
    final AlgorithmParameterSpec createParameterSpec() {
        if (iv == null) return new IvParameterSpec(getDefaultIv());
        else return new IvParameterSpec(iv);
    }

    protected boolean isKeystreamUsedUp() {
        return counter % BLOCK_SIZE == 0;
    }
}
