/*
 * Declares the listener binder that asynchronous IPassService calls report to, such as licence
 * activation, certificate issuing and authentication. Stub registers an in-process implementation
 * so that asInterface can find it again.
 */
package com.samsung.android.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result of an asynchronous Pass operation, as ResultDataArgs JSON.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IPassListener extends IInterface {

    abstract class Stub extends Binder implements IPassListener {
        private static final String DESCRIPTOR = "com.samsung.android.pass.IPassListener";

        public Stub() {
            // asInterface finds this object only through this registration.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Null is returned for any binder not created in this process as an IPassListener.
            return iin instanceof IPassListener ? (IPassListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * result is one JSON text; any error code is carried inside it, since this call has no other
     * parameter.
     */
    void onResult(String result) throws RemoteException;
}
