/*
 * Stand-in for Samsung's platform iris manager. This host has no iris camera: the hardware is
 * there only when the device declares the iris feature, nothing is enrolled, and an
 * authentication ends in ERROR_HW_UNAVAILABLE.
 */
package com.samsung.android.bio.iris;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class SemIrisManager {
    public static final int ERROR_HW_UNAVAILABLE = 1;

    private final Context mContext;

    private SemIrisManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a new manager on every call.
     */
    public static SemIrisManager getInstance(Context context) {
        return new SemIrisManager(context);
    }

    public boolean isHardwareDetected() {
        return mContext.getPackageManager().hasSystemFeature("com.samsung.android.camera.iris");
    }

    public boolean hasEnrolledIris() {
        return false;
    }

    public void setIrisViewType(int type) {
    }

    /**
     * Calls onAuthenticationError at once on the calling thread and ignores every other argument,
     * including the handler and the cancellation signal.
     */
    public void authenticate(CryptoObject crypto, CancellationSignal cancel, AuthenticationCallback callback,
                             Handler handler, View irisView, byte[] requestData) {
        callback.onAuthenticationError(ERROR_HW_UNAVAILABLE, "iris hardware unavailable");
    }

    public static class CryptoObject {
        private final Object mCrypto;

        public CryptoObject(Signature signature) {
            mCrypto = signature;
        }

        public CryptoObject(Cipher cipher) {
            mCrypto = cipher;
        }

        public CryptoObject(Mac mac) {
            mCrypto = mac;
        }

        public Signature getSignature() {
            return mCrypto instanceof Signature ? (Signature) mCrypto : null;
        }

        public Cipher getCipher() {
            return mCrypto instanceof Cipher ? (Cipher) mCrypto : null;
        }

        public Mac getMac() {
            return mCrypto instanceof Mac ? (Mac) mCrypto : null;
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject mCryptoObject;
        private final byte[] mToken;

        public AuthenticationResult(CryptoObject cryptoObject, byte[] token) {
            mCryptoObject = cryptoObject;
            mToken = token;
        }

        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }

        public byte[] getToken() {
            return mToken;
        }
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
