/*
 * Provides SHA-1 by passing every call to a spongycastle SHA1Digest.
 */
package dorlato.jce.provider.digest;

import org.spongycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1, handed on to spongycastle.
 */
public final class Sha1Digest extends EngineDigest {

    public Sha1Digest() {
        super(new SHA1Digest());
    }
}
