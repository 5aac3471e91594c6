/*
 * Provides SHA-256 by passing every call to a spongycastle SHA256Digest.
 */
package dorlato.jce.provider.digest;

import org.spongycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256, handed on to spongycastle.
 */
public final class Sha256Digest extends EngineDigest {

    public Sha256Digest() {
        super(new SHA256Digest());
    }
}
