/*
 * Provides SHA-384 by passing every call to a spongycastle SHA384Digest.
 */
package dorlato.jce.provider.digest;

import org.spongycastle.crypto.digests.SHA384Digest;

/**
 * SHA-384, handed on to spongycastle.
 */
public final class Sha384Digest extends EngineDigest {

    public Sha384Digest() {
        super(new SHA384Digest());
    }
}
