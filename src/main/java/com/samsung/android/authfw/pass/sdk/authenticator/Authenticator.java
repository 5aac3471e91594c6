/*
 * Common calls of a local biometric authenticator: support and enabled queries, opening
 * registration, and starting or cancelling identification.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.view.View;

/**
 * A local biometric prompt of the device (fingerprint, iris, face).
 */
public interface Authenticator {
    boolean isSupported();

    boolean isEnabled();

    /** Opens the authenticator's registration in Pass. */
    void enableAuthenticator();

    /** Starts identification; listener is the authenticator's own listener type. */
    void startIdentify(View view, Object listener);

    boolean cancelIdentify();
}
