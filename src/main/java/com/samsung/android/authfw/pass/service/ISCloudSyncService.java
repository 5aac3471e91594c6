/*
 * Declares the binder hooks the Pass service exposes for Samsung Cloud backup: it is told when a
 * sync starts and completes, and the recorded sync time can be set or cleared. Stub registers an
 * in-process implementation under its descriptor so that asInterface can find it.
 */
package com.samsung.android.authfw.pass.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Samsung Cloud backup hooks of the Pass service.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface ISCloudSyncService extends IInterface {

    abstract class Stub extends Binder implements ISCloudSyncService {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.service.ISCloudSyncService";

        public Stub() {
            // Registration under DESCRIPTOR is the only link asInterface relies on; a Stub without
            // it could never be recovered from its binder.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static ISCloudSyncService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // No remote proxy is created here, so only a binder from this process turns into a
            // usable ISCloudSyncService; all others give null.
            return iin instanceof ISCloudSyncService ? (ISCloudSyncService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void completeSync() throws RemoteException;

    void onStartSync() throws RemoteException;

    void resetSyncTime() throws RemoteException;

    /**
     * timeInMillis is a point in time in milliseconds, while resetSyncTime clears the recorded
     * value instead of setting one.
     */
    void setLastSyncTime(long timeInMillis) throws RemoteException;
}
