/*
 * Wraps one MessageDigest for SHA-256 behind the Digest interface. init resets it, update feeds
 * bytes, and either doFinal returns the 32-byte hash and leaves the digest reset for the next
 * message. An instance holds state, so concurrent hashing needs separate instances.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 해시 (java.security.MessageDigest)
 */
public class SHA256 extends Digest {

    private final MessageDigest md;

    public SHA256() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] doFinal() {
        return md.digest();
    }

    @Override
    public byte[] doFinal(byte[] src) {
        return md.digest(src);
    }

    @Override
    public int getLength() {
        return 32;
    }

    @Override
    public void init() {
        md.reset();
    }

    @Override
    public void update(byte[] src) {
        md.update(src);
    }
}
