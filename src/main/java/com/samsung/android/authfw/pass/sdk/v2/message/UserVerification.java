/*
 * Decides whether an integer names a known verification type by asking AuthenticatorType for its
 * string name, where a null name means the code is unknown.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.samsung.android.authfw.pass.common.AuthenticatorType;

/**
 * User verification methods a request may name: the codes of the Pass authenticators.
 */
public final class UserVerification {
    private UserVerification() {
    }

    public static boolean contains(int verificationType) {
        return AuthenticatorType.stringValueOf(verificationType) != null;
    }
}
