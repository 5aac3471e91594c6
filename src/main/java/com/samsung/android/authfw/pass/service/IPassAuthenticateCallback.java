/*
 * Declares the callback binder that receives the outcome of IPassAuthenticate.samsungPassRequest.
 * Stub registers an in-process implementation under its descriptor, and asInterface recovers it
 * only when the binder lives in this process.
 */
package com.samsung.android.authfw.pass.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;

/**
 * Reply to a SamsungPassRequest: the service error code and an intent carrying key_samsung_pass_response.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IPassAuthenticateCallback extends IInterface {

    abstract class Stub extends Binder implements IPassAuthenticateCallback {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.service.IPassAuthenticateCallback";

        public Stub() {
            // Without this registration, queryLocalInterface finds nothing and asInterface returns
            // null for this very object.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassAuthenticateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A null, foreign or differently typed binder gives null, so a caller must check the
            // result before delivering a reply.
            return iin instanceof IPassAuthenticateCallback ? (IPassAuthenticateCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * errorCode and data arrive together in one call, so an implementation reads the service's
     * status and its response intent at the same moment.
     */
    void authenticateCallback(int errorCode, Intent data) throws RemoteException;
}
