/*
 * Wraps a spongycastle Digest and forwards every update, reset and final call to it; clone builds
 * a new instance of the same subclass and swaps in a copy of the digest state.
 */
package dorlato.jce.provider.digest;

import dorlato.xcrypto.MessageDigestSpi;

import java.security.DigestException;

import org.spongycastle.crypto.Digest;
import org.spongycastle.util.Memoable;

/**
 * Hands a digest on to a spongycastle engine.
 */
abstract class EngineDigest extends MessageDigestSpi {

    protected Digest digest;

    EngineDigest(Digest digest) {
        this.digest = digest;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // This needs a no-argument constructor on the subclass, and the wrapped digest must be
            // Memoable so that copy() carries the partial state over.
            EngineDigest copy = (EngineDigest) getClass().getDeclaredConstructor().newInstance();
            copy.digest = (Digest) ((Memoable) digest).copy();
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    protected byte[] engineDigest() {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        if (len < digest.getDigestSize())
            throw new DigestException("output buffer too short");
        // doFinal also resets the spongycastle digest, and its return value is the byte count it
        // wrote.
        return digest.doFinal(buf, offset);
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }
}
