/*
 * Provides SHA-512 by passing every call to a spongycastle SHA512Digest.
 */
package dorlato.jce.provider.digest;

import org.spongycastle.crypto.digests.SHA512Digest;

/**
 * SHA-512, handed on to spongycastle.
 */
public final class Sha512Digest extends EngineDigest {

    public Sha512Digest() {
        super(new SHA512Digest());
    }
}
