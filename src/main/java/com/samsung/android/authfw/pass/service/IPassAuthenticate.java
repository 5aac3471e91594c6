/*
 * Declares the binder interface through which Pass requests travel as intents. A request can be
 * answered synchronously by request, or asynchronously by samsungPassRequest, which hands the
 * reply to an IPassAuthenticateCallback. Stub ties an in-process implementation to the descriptor
 * string, and asInterface uses that string to get the implementation back from its binder.
 */
package com.samsung.android.authfw.pass.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;

/**
 * Entry of the framework (V40000 and later) request protocol: an intent carrying key_samsung_pass_request.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IPassAuthenticate extends IInterface {

    abstract class Stub extends Binder implements IPassAuthenticate {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.service.IPassAuthenticate";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object; without it asInterface returns null even within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassAuthenticate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local object is ever returned, because no proxy is built here, so a binder
            // owned by another process yields null rather than a usable interface.
            return iin instanceof IPassAuthenticate ? (IPassAuthenticate) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Runs a request that answers at once (sign, p7Sign, p7Verify); the reply carries key_sign_response. */
    Intent request(Intent request) throws RemoteException;

    /** Starts a request whose reply goes to the callback; false when it was not accepted. */
    boolean samsungPassRequest(Intent request, IPassAuthenticateCallback callback) throws RemoteException;
}
