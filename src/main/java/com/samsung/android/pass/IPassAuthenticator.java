/*
 * Declares the binder for a single Pass authenticator, which exposes only its characteristics as
 * an intent. IPassService.getAuthenticator hands instances out, and Stub with asInterface lets an
 * in-process implementation be found again from its binder.
 */
package com.samsung.android.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.content.Intent;

/**
 * One authenticator of the Pass service (returned by IPassService.getAuthenticator).
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IPassAuthenticator extends IInterface {

    abstract class Stub extends Binder implements IPassAuthenticator {
        private static final String DESCRIPTOR = "com.samsung.android.pass.IPassAuthenticator";

        public Stub() {
            // The descriptor registered here must match the one asInterface queries, or lookups of
            // this object fail.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassAuthenticator asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder that is not a local IPassAuthenticator, including one from another process,
            // yields null.
            return iin instanceof IPassAuthenticator ? (IPassAuthenticator) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Sensor facts of the authenticator, such as the fingerprint sensor position. */
    Intent getCharacteristics() throws RemoteException;
}
