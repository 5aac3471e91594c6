/*
 * Puts two platform iris-authentication APIs behind one facade and picks one of them by OS version
 * when the shared instance is first built. Callers pass in this class's own CryptoObject and
 * AuthenticationCallback. The chosen backend converts the CryptoObject to its API's type, starts
 * authentication, and wraps the caller's callback in an adapter that converts the success result
 * back. Every public instance method only forwards to the backend held in mIrisOperation, so
 * callers reach them through getInstance. Where a backend uses its manager object, it checks it
 * for null first and logs instead of calling it.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;

import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.bio.iris.SemIrisManager;
import com.samsung.android.camera.sdk.iris.SIris;
import com.samsung.android.camera.sdk.iris.SIrisManager;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class SamsungIrisManager {
    private static final String TAG = SamsungIrisManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept afterwards. The Context from the first call is the
     * one the backend keeps; contexts passed on later calls are ignored.
     */
    private static SamsungIrisManager INSTANCE;
    /**
     * Set once in the constructor and never replaced, so every call on an instance goes to the
     * same backend.
     */
    private final IIrisOperation mIrisOperation;

    private SamsungIrisManager(final Context context) {
       // API levels below 28 use SIrisOperation, and 28 and above use SemIrisOperation. The check
       // runs once per instance, so the backend cannot change while INSTANCE lives.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P /* 28 */) {
           sdkLog.i(TAG, "Use SIris");
           mIrisOperation = new SIrisOperation(context);
       } else {
           sdkLog.i(TAG, "Use SemIris");
           mIrisOperation = new SemIrisOperation(context);
       }
    }

    /**
     * Builds the instance only while INSTANCE is null; after that, the argument is not read.
     */
    public static SamsungIrisManager getInstance(final Context context) {
        if (INSTANCE == null ) {
            INSTANCE = new SamsungIrisManager(context);
        }
        return INSTANCE;
    }

    /**
     * Every method has an empty body, so a subclass overrides only the events it needs. Both
     * adapters forward each event unchanged, except onAuthenticationSucceeded, whose result is
     * converted first.
     */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {}
        public void onAuthenticationFailed() {}
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {}
        public void onAuthenticationSucceeded(AuthenticationResult result) {}
        /**
         * Only the SIrisOperation adapter forwards this event. The SemIrisOperation adapter does
         * not override it, so on that path it is never called from here.
         */
        public void onIRImage(byte[] image, int format, int mode) {}
    }

    /**
     * Built by the backend adapters on success. Its CryptoObject is never null there, though all
     * four of its fields may be.
     */
    public static class AuthenticationResult {

        private CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject crypto) {
            mCryptoObject = crypto;
        }

        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }
    }

    /**
     * Each constructor sets one of signature, cipher or mac plus the data array, and leaves the
     * other two null. Backends test them in the order signature, cipher, mac, so an object built
     * with a null primitive carries only its data.
     */
    public final static class CryptoObject {
        /**
         * Callers write (Signature) null here to build a data-only object. The cast is needed
         * because a bare null would match all three constructors.
         */
        public CryptoObject(Signature signature, byte[] fidoResultData) {
            mSignature = signature;
            mFidoResultData = fidoResultData;
        }

        public CryptoObject(Cipher cipher, byte[] fidoResultData) {
            mCipher = cipher;
            mFidoResultData = fidoResultData;
        }

        public CryptoObject(Mac mac, byte[] fidoResultData) {
            mMac = mac;
            mFidoResultData = fidoResultData;
        }

        public Cipher getCipher() {
            return mCipher;
        }

        /**
         * The same field carries request data into authenticate and result data out of
         * onAuthenticationSucceeded.
         */
        public byte[] getFidoResultData() {
            return mFidoResultData;
        }

        public Mac getMac() {
            return mMac;
        }

        public Signature getSignature() {
            return mSignature;
        }

        private Signature mSignature;
        private Cipher mCipher;
        private Mac mMac;
        private byte[] mFidoResultData;
    };

    /**
     * Results arrive only through callback. On the SIris path, a missing manager reports an error
     * at once instead of starting authentication.
     */
    public void authenticate(SamsungIrisManager.CryptoObject crypto,
                             CancellationSignal cancel,
                             int flags,
                             SamsungIrisManager.AuthenticationCallback callback,
                             Handler handler,
                             View irisSurfaceView) {
       mIrisOperation.authenticate(crypto, cancel, flags, callback, handler, irisSurfaceView);
    }

    /**
     * The SIris path can return null; the SemIris path computes the size from display metrics.
     */
    public Size getMinimumIrisViewSize() {
        return mIrisOperation.getMinimumIrisViewSize();
    }

    public boolean hasEnrolledIris() {
        return mIrisOperation.hasEnrolledIris();
    }

    public boolean isHardwareDetected() {
        return mIrisOperation.isHardwareDetected();
    }

    public void setIrisViewType(int type) {
        mIrisOperation.setIrisViewType(type);
    }

    /**
     * The only seam between the facade and a backend. A new backend implements these five methods
     * and is chosen in the outer constructor.
     */
    private interface IIrisOperation {
        void authenticate(SamsungIrisManager.CryptoObject crypto,
                          CancellationSignal cancel,
                          int flags,
                          SamsungIrisManager.AuthenticationCallback callback,
                          Handler handler,
                          View irisSurfaceView);
        Size getMinimumIrisViewSize();
        boolean hasEnrolledIris();
        boolean isHardwareDetected();
        void setIrisViewType(int type);
    }

    /**
     * Backend for API levels below 28. Request data travels inside SIrisManager.CryptoObject, and
     * result data comes back from the same kind of object.
     */
    private static final class SIrisOperation implements IIrisOperation  {
        private static final String TAG = SamsungIrisManager.TAG + "$" + SIrisOperation.class.getSimpleName();

        private SIrisManager mSIrisManager;

        private SIrisOperation(final Context context) {
            // SIris is initialized before SIrisManager is created, and both steps sit in one try,
            // so a failed initialize skips creating the manager.
            SIris siris = new SIris();
            SIrisManager sIrisManager = null;

            try {
                siris.initialize(context);
                sIrisManager = new SIrisManager(context);
            } catch (SsdkUnsupportedException e) {
                sdkLog.e(TAG, "SsdkUnsupportedException : " + e.getMessage());
                sIrisManager = null;
            }

            // This stays null when the SDK initialization throws SsdkUnsupportedException. The
            // methods of this class guard against that case.
            mSIrisManager = sIrisManager;
        }

        @Override
        public void authenticate(SamsungIrisManager.CryptoObject crypto, CancellationSignal cancel,
                                 int flags, SamsungIrisManager.AuthenticationCallback callback, Handler handler,
                                 View irisSurfaceView) {
            // The first non-null of signature, cipher and mac wins. A data-only request needs a
            // non-empty array: a crypto with no primitive and an empty array, or no crypto at all,
            // sends a null cryptoObject to the SDK.
            SIrisManager.CryptoObject cryptoObject = null;
            byte[] requestData = null;
            if (crypto != null) {
                requestData = crypto.getFidoResultData();
                if (crypto.getSignature() != null) {
                    cryptoObject = new SIrisManager.CryptoObject(crypto.getSignature(), requestData);
                } else if (crypto.getCipher() != null) {
                    cryptoObject = new SIrisManager.CryptoObject(crypto.getCipher(), requestData);
                } else if (crypto.getMac() != null) {
                    cryptoObject = new SIrisManager.CryptoObject(crypto.getMac(), requestData);
                } else if (requestData != null && requestData.length > 0) {
                    sdkLog.i(TAG, "SIrisManager // authenticate - has Only requestData");
                    // The request data still reaches the SDK, wrapped with a null Signature.
                    cryptoObject = new SIrisManager.CryptoObject((Signature) null, requestData);
                } else {
                    sdkLog.e(TAG, "SIrisManager // authenticate - nothing");
                }
            } else {
                sdkLog.e(TAG, "SIrisManager // authenticate - signature");
                cryptoObject = null;
            }

            // Built before the manager null check, but registered only when the manager exists.
            SIrisManager.AuthenticationCallback stubCallback = new SIrisManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    callback.onAuthenticationError(errMsgId, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    callback.onAuthenticationHelp(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(SIrisManager.AuthenticationResult result) {
                    // Unlike the request path, any non-null resultData counts here, even an empty
                    // array. A missing crypto still yields an empty CryptoObject rather than null,
                    // so getCryptoObject() on the result is never null.
                    SIrisManager.CryptoObject crypto = result.getCryptoObject();
                    SamsungIrisManager.CryptoObject cryptoObject = null;
                    if (crypto != null) {
                        byte[] resultData = crypto.getFidoResultData();
                        if (crypto.getSignature() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getSignature(), resultData);
                        } else if (crypto.getCipher() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getCipher(), resultData);
                        } else if (crypto.getMac() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getMac(), resultData);
                        } else if (resultData != null) {
                            sdkLog.i(TAG, "SIrisManager // onAuthenticationSucceeded - has Only resultData");
                            cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, resultData);
                        } else {
                            sdkLog.e(TAG, "SIrisManager // onAuthenticationSucceeded - nothing");
                            cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, null);
                        }

                    } else {
                        sdkLog.e(TAG, "SIrisManager // onAuthenticationSucceeded - cryptoObject is null");
                        cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, null);
                    }
                    SamsungIrisManager.AuthenticationResult authResult = new SamsungIrisManager.AuthenticationResult(cryptoObject);
                    callback.onAuthenticationSucceeded(authResult);
                }

                @Override
                public void onIRImage(byte[] image, int format, int mode) {
                    callback.onIRImage(image, format, mode);
                }
            };

            if (mSIrisManager == null) {
                sdkLog.e(TAG, "authenticate - mSIrisManager is null");
                // Reported as hardware unavailable (1), so the caller is not left waiting.
                callback.onAuthenticationError(1, "");
                return;
            }
            // flags reaches the SDK on this path only; the SemIris call has no such parameter.
            mSIrisManager.authenticate(cryptoObject, cancel, flags, stubCallback, handler, irisSurfaceView);
        }

        @Override
        public Size getMinimumIrisViewSize() {
            // A null here means no size is known, so callers that size a view from it need to
            // check for it.
            if (mSIrisManager == null) {
                sdkLog.e(TAG, "getMinimumIrisViewSize - mSIrisManager is null");
                return null;
            }
            return mSIrisManager.getMinimumIrisViewSize();
        }

        @Override
        public boolean hasEnrolledIris() {
            if (mSIrisManager == null) {
                sdkLog.e(TAG, "hasEnrolledIris - mSIrisManager is null");
                return false;
            }
            return mSIrisManager.hasEnrolledIrises();
        }

        @Override
        public boolean isHardwareDetected() {
            if (mSIrisManager == null) {
                sdkLog.e(TAG, "isHardwareDetected - mSIrisManager is null");
                return false;
            }
            return mSIrisManager.isHardwareDetected();
        }

        @Override
        public void setIrisViewType(int type) {
            if (mSIrisManager == null) {
                sdkLog.e(TAG, "setIrisViewType - mSIrisManager is null");
                return;
            }
            mSIrisManager.setIrisViewType(type);
        }
    }

    /**
     * Backend for API level 28 and above. Its SemIrisManager.CryptoObject carries no data, so the
     * request data goes to authenticate as a separate last argument, and the result data comes
     * back as the result's token.
     */
    private static final class SemIrisOperation implements IIrisOperation  {
        private static final String TAG = SamsungIrisManager.TAG + "$" + SemIrisOperation.class.getSimpleName();

        private SemIrisManager mSemIrisManager;
        /**
         * Used only for the display lookup in getMinimumIrisViewSize.
         */
        private Context mContext;

        private SemIrisOperation(final Context context) {
            mContext = context;

            mSemIrisManager = SemIrisManager.getInstance(context);
        }

        @Override
        public void authenticate(SamsungIrisManager.CryptoObject crypto, CancellationSignal cancel,
                                 int flags, SamsungIrisManager.AuthenticationCallback callback, Handler handler,
                                 View irisSurfaceView) {
            // Same order of checks as the SIris path. On the data-only branch, a CryptoObject with
            // a null Signature is still built, while the bytes travel separately as requestData.
            SemIrisManager.CryptoObject cryptoObject = null;
            byte[] requestData = null;
            if (crypto != null) {
                requestData = crypto.getFidoResultData();
                if (crypto.getSignature() != null) {
                    cryptoObject = new SemIrisManager.CryptoObject(crypto.getSignature());
                } else if (crypto.getCipher() != null) {
                    cryptoObject = new SemIrisManager.CryptoObject(crypto.getCipher());
                } else if (crypto.getMac() != null) {
                    cryptoObject = new SemIrisManager.CryptoObject(crypto.getMac());
                } else if (requestData  != null && requestData.length > 0) {
                    cryptoObject = new SemIrisManager.CryptoObject((Signature) null);
                    sdkLog.i(TAG, "SemIrisManager // authenticate - has Only requestData");
                } else {
                    sdkLog.e(TAG, "SemIrisManager // authenticate - nothing");
                }
            } else {
                sdkLog.e(TAG, "SemIrisManager // authenticate - cryptoObject is null");
                cryptoObject = null;
            }

            SemIrisManager.AuthenticationCallback authenticationCallback = new SemIrisManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    callback.onAuthenticationError(errMsgId, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    callback.onAuthenticationHelp(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(SemIrisManager.AuthenticationResult result) {
                    SemIrisManager.CryptoObject crypto = result.getCryptoObject();
                    SamsungIrisManager.CryptoObject cryptoObject = null;
                    if (crypto != null) {
                        // The result data comes from the result's token, not from the crypto
                        // object. It is read only when crypto is non-null, so a null crypto drops
                        // any token.
                        byte[] resultData = result.getToken();
                        if (crypto.getSignature() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getSignature(), resultData);
                        } else if (crypto.getCipher() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getCipher(), resultData);
                        } else if (crypto.getMac() != null) {
                            cryptoObject = new SamsungIrisManager.CryptoObject(crypto.getMac(), resultData);
                        } else if (resultData != null) {
                            sdkLog.i(TAG, "SemIrisManager // onAuthenticationSucceeded - has Only resultData");
                            cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, resultData);
                        } else {
                            sdkLog.e(TAG, "SemIrisManager // onAuthenticationSucceeded - nothing");
                            cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, null);
                        }
                    } else {
                        sdkLog.e(TAG, "SemIrisManager // onAuthenticationSucceeded - cryptoObject is null");
                        cryptoObject = new SamsungIrisManager.CryptoObject((Signature) null, null);
                    }
                    SamsungIrisManager.AuthenticationResult authResult = new SamsungIrisManager.AuthenticationResult(cryptoObject);
                    callback.onAuthenticationSucceeded(authResult);
                }
            };

            if (mSemIrisManager != null) {
                mSemIrisManager.authenticate(cryptoObject, cancel, authenticationCallback, handler, irisSurfaceView, requestData);
            }
        }

        @Override
        public Size getMinimumIrisViewSize() {
            // The size comes from the display alone, not from mSemIrisManager. The width is the
            // shorter screen side, rounded down to a multiple of the rounded density, and the
            // height is that width over 16:9.
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);

            int width, height, boundaryLength = 0, miniWidth = 0;
            float viewRatio = 16 / 9.0f;

            float fdensity = dm.density;
            int density = Math.round(fdensity);
            miniWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            // Dividing and then multiplying by density rounds down to a multiple of it. Example: a
            // 1080x2220 screen at density 2.625 rounds to 3, so miniWidth is 1080, boundaryLength
            // is 360 and width is 1080.
            boundaryLength = miniWidth / density;

            width = boundaryLength * density;
            // The cast truncates before the multiply: 360 / 1.7778 = 202.5 becomes 202, so the
            // height is 606, not 607.5.
            height = (int) ((float) boundaryLength / viewRatio) * density;

            Size mMinimumViewSize = new Size(width, height);

            return mMinimumViewSize;
        }

        @Override
        public boolean hasEnrolledIris() {
            if (mSemIrisManager == null) {
                sdkLog.e(TAG, "hasEnrolledIris - mSemIrisManager is null");
                return false;
            }
            return mSemIrisManager.hasEnrolledIris();
        }

        @Override
        public boolean isHardwareDetected() {
            if (mSemIrisManager == null) {
                sdkLog.e(TAG, "isHardwareDetected - mSemIrisManager is null");
                return false;
            }
            return mSemIrisManager.isHardwareDetected();
        }

        @Override
        public void setIrisViewType(int type) {
            if (mSemIrisManager != null) {
                mSemIrisManager.setIrisViewType(type);
            } else {
                sdkLog.e(TAG, "setIrisViewType - mSemIrisManager is null");
            }
        }
    }
}
