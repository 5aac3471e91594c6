/*
 * Pairs an X509Certificate with its R value and an optional authenticator type.
 */
package com.samsung.android.authfw.pass.sdk.operation;

import java.security.cert.X509Certificate;

/**
 * A certificate held by Pass, with its R value (the random used to prove the key's owner) and the
 * authenticator that guards its key.
 */
public class SCertificate {
    private final X509Certificate mCertificate;
    private final byte[] mRValue;
    /**
     * The only mutable field; it stays null until setAuthenticatorType is called.
     */
    private String mAuthenticatorType;

    public SCertificate(X509Certificate certificate, byte[] rValue) {
        mCertificate = certificate;
        // Stored by reference, so getRValue returns the caller's own array.
        mRValue = rValue;
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }

    public byte[] getRValue() {
        return mRValue;
    }

    public String getAuthenticatorType() {
        return mAuthenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        mAuthenticatorType = authenticatorType;
    }
}
