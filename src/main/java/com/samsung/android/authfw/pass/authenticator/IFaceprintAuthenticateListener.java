/*
 * Callback half of face identification: the one method delivers the outcome as an Intent. Stub
 * binds an object of this process to the descriptor so asInterface can find it again from its
 * IBinder.
 */
package com.samsung.android.authfw.pass.authenticator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;

/**
 * Result of a face identification: an intent with the operation and its data.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IFaceprintAuthenticateListener extends IInterface {

    abstract class Stub extends Binder implements IFaceprintAuthenticateListener {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.authenticator.IFaceprintAuthenticateListener";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on it returns it;
            // without this call asInterface gives null even within the process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IFaceprintAuthenticateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor that does not implement this
            // interface also gives null.
            return iin instanceof IFaceprintAuthenticateListener ? (IFaceprintAuthenticateListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so it can be handed to Binder calls as is.
            return this;
        }
    }

    void onAuthenticationResult(Intent result) throws RemoteException;
}
