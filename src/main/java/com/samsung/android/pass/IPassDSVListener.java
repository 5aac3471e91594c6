/*
 * Declares the binder through which the handwriting (DSV) input view reports back. Instead of
 * passing byte arrays, it passes three result buffers as file descriptors, each paired with its
 * largest allowed size. The listener is passed to IPassService.openDSVInputView, and Stub with
 * asInterface let an in-process implementation be recovered from its binder.
 */
package com.samsung.android.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ParcelFileDescriptor;

/**
 * Result of the handwriting (DSV) input view: raw points, image and signed data.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IPassDSVListener extends IInterface {

    abstract class Stub extends Binder implements IPassDSVListener {
        private static final String DESCRIPTOR = "com.samsung.android.pass.IPassDSVListener";

        public Stub() {
            // Registering under DESCRIPTOR is needed for queryLocalInterface to match this object
            // later.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassDSVListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only an object living in this process is returned; other binders give null.
            return iin instanceof IPassDSVListener ? (IPassDSVListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Each buffer comes as a file with the byte count written to it. */
    void onResult(int errorCode, int rawDataMaxByteSize, ParcelFileDescriptor rawDataOutputFile,
            int binaryDataMaxByteSize, ParcelFileDescriptor binaryDataOutputFile,
            int signedBlobMaxByteSize, ParcelFileDescriptor signedBlobOutputFile) throws RemoteException;
}
