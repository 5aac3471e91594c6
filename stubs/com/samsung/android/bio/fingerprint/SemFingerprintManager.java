/*
 * Stand-in for Samsung's platform fingerprint manager, run on the platform's FingerprintManager.
 */
package com.samsung.android.bio.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;

import java.security.Signature;

public class SemFingerprintManager {
    private final FingerprintManager mManager;

    private SemFingerprintManager(FingerprintManager manager) {
        mManager = manager;
    }

    /** Null on a device without a fingerprint service. */
    public static SemFingerprintManager createInstance(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager == null ? null : new SemFingerprintManager(manager);
    }

    public boolean hasEnrolledFingerprints() {
        return mManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mManager.isHardwareDetected();
    }

    public void authenticate(CryptoObject crypto, CancellationSignal cancel, final AuthenticationCallback callback,
                             Handler handler, int userId, Bundle attr) {
        mManager.authenticate(crypto == null ? null : new FingerprintManager.CryptoObject(crypto.getSignature()),
                cancel, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The result always carries a null CryptoObject here, even when
                        // authenticate was given one. The platform FingerprintManager's result, by
                        // contrast, returns the crypto object that was passed in, so a caller of
                        // this stub cannot reach the Signature unlocked by the fingerprint through
                        // the result.
                        callback.onAuthenticationSucceeded(new AuthenticationResult(null));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }

    public static class CryptoObject {
        private final Signature mSignature;

        public CryptoObject(Signature signature) {
            mSignature = signature;
        }

        public Signature getSignature() {
            return mSignature;
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            mCryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
