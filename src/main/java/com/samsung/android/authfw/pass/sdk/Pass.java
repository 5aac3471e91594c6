/*
 * Client-side facade over a remote pass service: each call fetches the remote object through
 * PassConnector.getPass with the weakly held context, forwards its arguments and turns a
 * RemoteException into a logged fallback value such as null, -1, false, Integer.MIN_VALUE or an
 * empty list. Most operations first validate their arguments and then query getState, refusing to
 * run unless PassStatus reports the state as activated, so a typical call costs two remote round
 * trips. isInitialized is the one method that calls start on the connector before querying it. The
 * two simple* methods do their work locally through EncryptionUtil but keep the same activation
 * gate.
 */
package com.samsung.android.authfw.pass.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.PassState;
import com.samsung.android.authfw.pass.common.utils.Preconditions;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.pass.sdk.util.EncryptionUtil;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Pass
{

    private static final String TAG = Pass.class.getSimpleName();

    /**
     * Exact length getNonce demands of its hash argument, not an upper bound: a 31- or 33-byte
     * hash is rejected.
     */
    private static final int MAX_BYTE_SIZE = 32;

    /**
     * Process-wide singleton with no synchronization; the first context passed to getInstance is
     * kept and later contexts are ignored until the kept context is collected.
     */
    private static Pass INSTANCE = null;

    private final PassConnector mPassConnector;

    private final WeakReference<Context> mContext;

    /**
     * The context is held only weakly; once it is collected, mContext.get() yields null, and that
     * null is what later calls hand to getPass and EncryptionUtil.
     */
    public Pass(Context context)
    {
        mContext = new WeakReference<>(context);
        mPassConnector = PassConnector.getInstance();
    }

    public static Pass getInstance(Context context) {
        Preconditions.checkArgument(context != null, "context is null");
        if (INSTANCE == null || INSTANCE.mContext.get() == null) {
            INSTANCE = new Pass(context);
        }

        return INSTANCE;
    }

    /**
     * Checks run in the order input, nonce, verificationMethod, then activation, so bad arguments
     * fail before any remote state query; additionalData is passed through unchecked and may be
     * null. Returns the service's bytes, or null when they are empty or the call fails.
     */
    public byte[] decrypt(byte[] input, byte[] nonce, String verificationMethod, byte[] additionalData)
    {
        sdkLog.i(TAG, "DEC");
        Preconditions.checkArgument(input != null && input.length > 0, "input is invalid");
        Preconditions.checkArgument(nonce != null && nonce.length > 0, "nonce is invalid");
        Preconditions.checkArgument(AuthenticatorType.contains(verificationMethod), "verificationMethod is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        byte[] result = null;
        try {
            result = mPassConnector.getPass(mContext.get()).decrypt(input,
                    nonce, verificationMethod, additionalData);

            // An empty array from the service is folded into null, so callers test for a single
            // failure value.
            if (result == null || result.length == 0) {
                return null;
            }
            return result;
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        // Reached only when the remote call threw, so result is still null here.
        return result;
    }

    public byte[] encrypt(byte[] input)
    {
        sdkLog.i(TAG, "EC");
        Preconditions.checkArgument(input != null && input.length > 0, "input is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        byte[] result = null;
        try {
            result = mPassConnector.getPass(mContext.get()).encrypt(input);

            if (result == null || result.length == 0) {
                return null;
            }
            return result;
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        return result;
    }

    /**
     * Returns the service's list as given; a RemoteException yields a new empty list rather than
     * null, so failure looks the same as having no enabled authenticators.
     */
    public List<String> getEnabledAuthenticators()
    {
        sdkLog.i(TAG, "GEA");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        try {
            return mPassConnector.getPass(mContext.get()).getEnabledAuthenticators();
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Requires a hash of exactly MAX_BYTE_SIZE bytes and a verification method that
     * AuthenticatorType.contains accepts, both checked before activation; an empty or failed
     * service result becomes null, as in decrypt.
     */
    public byte[] getNonce(byte[] hash, String verificationMethod)
    {
        sdkLog.i(TAG, "GNO");

        Preconditions.checkArgument(hash != null && hash.length == MAX_BYTE_SIZE, "seed is invalid");
        Preconditions.checkArgument(AuthenticatorType.contains(verificationMethod), "verificationMethod is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        byte[] result = null;
        try {
            result = mPassConnector.getPass(mContext.get()).getNonce(hash, verificationMethod);

            if (result == null || result.length == 0) {
                return null;
            }
            return result;
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        return result;
    }

    /**
     * Raw state bit set from the service, queried afresh on every call and used by the activation
     * gates and the flag checks below.
     */
    public long getState() {
        sdkLog.i(TAG, "GS");
        try {
            return mPassConnector.getPass(mContext.get()).getState();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
            // Integer.MIN_VALUE, widened to long, is the sentinel for an unreachable service;
            // isSignedUp tests for it explicitly, while the other callers pass it straight to
            // their flag checks.
            return Integer.MIN_VALUE;
        }
    }

    public List<String> getSupportedAuthenticators()
    {
        sdkLog.i(TAG, "GSA");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        try {
            return mPassConnector.getPass(mContext.get()).getSupportedAuthenticators();
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Returns the service's pass version, or -1 when the remote call fails; initialize and
     * isInitialized only log this value.
     */
    public int getVersion() {
        sdkLog.i(TAG, "GV");

        int version = -1;
        try {
            version = mPassConnector.getPass(mContext.get()).getPassVersion();
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        }

        return version;
    }

    /**
     * Performs no setup: it only logs the service version via getVersion, which reaches the
     * service without calling start on the connector.
     */
    public void initialize() {
        sdkLog.i(TAG, "INIT");
        sdkLog.i(TAG, "Start pass service {" + getVersion() + ", 2.0.77}");
    }

    public boolean isActivated() {
        sdkLog.i(TAG, "IA");
        long passState = getState();
        return PassStatus.isActivated(passState);
    }

    /**
     * On a framework older than AuthFwVersion.V20004 this returns false without querying state;
     * otherwise it tests the state against the mask 1280L through PassState.isFlagOn.
     */
    public boolean isFmmLockEnabled() {
        sdkLog.i(TAG, "GF-FLE");
        if (AuthFwVersion.isNotSupportVersion(mContext.get(), AuthFwVersion.V20004)) {
            sdkLog.w(TAG, "fw not support api - need update");
            return false;
        }
        return PassState.isFlagOn(getState(), 1280L);
    }

    /**
     * Starts the connector with the current context, then reads the version as a live check;
     * returns true only when both succeed, and any exception, not only RemoteException, yields
     * false.
     */
    public boolean isInitialized() {
        sdkLog.i(TAG, "IINIT");
        try {
            PassConnector.getInstance().start(mContext.get());

            int version = mPassConnector.getPass(mContext.get()).getPassVersion();
            sdkLog.i(TAG, "Start pass service {" + version + ", 2.0.77}");

            return true;
        } catch (RemoteException e) {
            sdkLog.e(TAG, "RemoteException : " + e.getMessage());
        } catch (Exception e) {
            sdkLog.e(TAG, "Exception : " + e.getMessage());
        }

        return false;
    }

    public boolean isRootedDevice() {
        sdkLog.i(TAG, "IRD");
        return PassState.isFlagOn(getState(), PassState.ROOTED);
    }

    public boolean isSignedUp()
    {
        sdkLog.i(TAG, "ISU");
        long passState = getState();
        // The getState sentinel means the service could not be read, so sign-up is reported false
        // instead of being derived from flags.
        if (passState == Integer.MIN_VALUE) {
            return false;
        }
        // Signed up means none of NOT_SIGNED_UP, ACCOUNT_NOT_CONFIRMED or FMM_LOCKED is on; any
        // one of them makes this false.
        return !PassState.isFlagOn(passState, PassState.NOT_SIGNED_UP) &&
               !PassState.isFlagOn(passState, PassState.ACCOUNT_NOT_CONFIRMED) &&
               !PassState.isFlagOn(passState, PassState.FMM_LOCKED);
    }

    /**
     * Returns the service's answer, or false when the remote call fails; the type must be one
     * AuthenticatorType.contains accepts, checked before activation.
     */
    public boolean setPreferredAuthenticator(String authenticatorType)
    {
        sdkLog.i(TAG, "SPA");
        Preconditions.checkArgument(AuthenticatorType.contains(authenticatorType), "authenticatorType is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        try {
            return mPassConnector.getPass(mContext.get()).setPreferredAuthenticator(authenticatorType);
        } catch (RemoteException remoteException) {
            sdkLog.e(TAG, remoteException.getMessage());
        }

        return false;
    }

    /**
     * Unlike the byte-array methods, this does not use the remote object: EncryptionUtil
     * transforms the string with the context, yet activation is still required first. Any
     * exception becomes null.
     */
    public String simpleDecrypt(String input)
    {
        sdkLog.i(TAG, "SD");
        Preconditions.checkArgument(!TextUtils.isEmpty(input), "input is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        try {
            return EncryptionUtil.simpleDecrypt(mContext.get(), input);
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());

            return null;
        }
    }

    public String simpleEncrypt(String input)
    {
        sdkLog.i(TAG, "SE");
        Preconditions.checkArgument(!TextUtils.isEmpty(input), "input is invalid");
        Preconditions.checkArgument(PassStatus.isActivated(getState()), "Pass service is not activated");

        try {
            return EncryptionUtil.simpleEncrypt(mContext.get(), input);
        } catch (Exception e) {
            sdkLog.e(TAG, e.getMessage());

            return null;
        }
    }
}
