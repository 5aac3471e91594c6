/*
 * Stand-in for the Samsung camera SDK's iris manager. This host has no iris camera: nothing is
 * enrolled and an authentication ends in ERROR_HW_UNAVAILABLE.
 */
package com.samsung.android.camera.sdk.iris;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Size;
import android.view.View;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class SIrisManager {
    public static final int ERROR_HW_UNAVAILABLE = 1;

    private final Context mContext;

    public SIrisManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a new manager on every call.
     */
    public static SIrisManager getSIrisManager(Context context) {
        return new SIrisManager(context);
    }

    /** Whether the infrared preview frames go to onIRImage; there are none here. */
    public void enableIRImageCallback(boolean enable) {
    }

    public boolean isHardwareDetected() {
        return mContext.getPackageManager().hasSystemFeature("com.samsung.android.camera.iris");
    }

    public boolean hasEnrolledIrises() {
        return false;
    }

    public void setIrisViewType(int type) {
    }

    /**
     * Always 0 by 0 in this stub.
     */
    public Size getMinimumIrisViewSize() {
        return new Size(0, 0);
    }

    /**
     * Calls onAuthenticationError at once on the calling thread and ignores the flags, crypto
     * object, cancellation signal, handler and view, so onIRImage is never called.
     */
    public void authenticate(CryptoObject crypto, CancellationSignal cancel, int flags, AuthenticationCallback callback,
                             Handler handler, View irisView) {
        callback.onAuthenticationError(ERROR_HW_UNAVAILABLE, "iris hardware unavailable");
    }

    public static class CryptoObject {
        private final Object mCrypto;
        private final byte[] mFidoData;

        public CryptoObject(Signature signature, byte[] fidoData) {
            mCrypto = signature;
            mFidoData = fidoData;
        }

        public CryptoObject(Cipher cipher, byte[] fidoData) {
            mCrypto = cipher;
            mFidoData = fidoData;
        }

        public CryptoObject(Mac mac, byte[] fidoData) {
            mCrypto = mac;
            mFidoData = fidoData;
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

        public byte[] getFidoResultData() {
            return mFidoData;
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
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }

        public void onIRImage(byte[] image, int width, int height) {
        }
    }
}
