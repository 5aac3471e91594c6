/*
 * Provides MD5 by passing every call to a spongycastle MD5Digest.
 */
package dorlato.jce.provider.digest;

import org.spongycastle.crypto.digests.MD5Digest;

/**
 * MD5, handed on to spongycastle.
 */
public final class Md5Digest extends EngineDigest {

    public Md5Digest() {
        super(new MD5Digest());
    }
}
