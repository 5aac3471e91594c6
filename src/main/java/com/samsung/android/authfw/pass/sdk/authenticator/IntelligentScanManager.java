/*
 * Provides a process-wide singleton that reports whether the combined face and iris scan is usable
 * and runs it through the FaceprintManager singleton. isEnabled asks FaceprintManager first and
 * only then queries the Pass service through its connector. Identification and cancellation go
 * straight to FaceprintManager, and each result is passed unchanged to the caller's listener.
 */
package com.samsung.android.authfw.pass.sdk.authenticator;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;

import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

/**
 * Intelligent Scan: the face and iris scan Pass runs as one. It is on when Pass has both the face
 * and the iris authenticator enabled, and it runs through the Pass face authenticator.
 */
public class IntelligentScanManager {
    private static final String TAG = IntelligentScanManager.class.getSimpleName();

    public interface AuthenticationListener {
        void onAuthenticationSucceeded(byte[] signedData);

        void onAuthenticationFailed();

        void onAuthenticationError(int errMsgId, String errString);

        void onAuthenticationHelp(int helpMsgId, String helpString);
    }

    /**
     * Created lazily by getInstance and then shared for the life of the process.
     */
    private static IntelligentScanManager sInstance;
    private final Context mContext;

    private IntelligentScanManager(Context context) {
        mContext = context;
    }

    public static synchronized IntelligentScanManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept when available, so the singleton does not hold on to
            // an Activity; the context passed on any later call is ignored.
            sInstance = new IntelligentScanManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public boolean isEnabled() {
        FaceprintManager face = FaceprintManager.getInstance(mContext);
        // Returns false without touching the service when face is unsupported or disabled.
        if (!face.isSupported() || !face.isEnabled()) {
            return false;
        }
        try {
            // A RemoteException, or a NullPointerException from a null anywhere in this call
            // chain, is logged and reported as false.
            return PassConnector.getInstance().getPass(mContext).getEnabledAuthenticators().contains("Iris");
        } catch (RemoteException | NullPointerException e) {
            sdkLog.e(TAG, "isEnabled : " + e.getMessage());
            return false;
        }
    }

    public void startIdentify(View view, AuthenticationListener listener) {
        startIdentify(null, view, listener);
    }

    /** The challenge is the one Pass issued; the face authenticator reads it from the service. */
    public void startIdentify(byte[] challenge, View view, final AuthenticationListener listener) {
        // Each callback is forwarded as is; listener must not be null, because every callback
        // calls it directly.
        FaceprintManager.getInstance(mContext).startIdentify(view, new FaceprintManager.FaceprintAuthenticateListener() {
            @Override
            public void onAuthenticationSucceeded(byte[] wrappedData) {
                listener.onAuthenticationSucceeded(wrappedData);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errMsgId, String errString) {
                listener.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, String helpString) {
                listener.onAuthenticationHelp(helpMsgId, helpString);
            }
        });
    }

    public boolean cancelIdentify() {
        return FaceprintManager.getInstance(mContext).cancelIdentify();
    }
}
