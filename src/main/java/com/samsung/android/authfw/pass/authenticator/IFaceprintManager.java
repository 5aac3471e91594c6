/*
 * Face authenticator contract: support and enablement queries, starting an identification with a
 * challenge and a result listener, and cancelling it. Stub registers an object of this process
 * under the descriptor so asInterface can recover it from its IBinder.
 */
package com.samsung.android.authfw.pass.authenticator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Face authenticator of the Pass service.
 * Binder interface in the shape AIDL generates; an in-process service extends Stub.
 */
public interface IFaceprintManager extends IInterface {

    abstract class Stub extends Binder implements IFaceprintManager {
        private static final String DESCRIPTOR = "com.samsung.android.authfw.pass.authenticator.IFaceprintManager";

        public Stub() {
            // Registers this object under DESCRIPTOR; without it queryLocalInterface would find
            // nothing and asInterface would give null.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IFaceprintManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not an IFaceprintManager also gives
            // null.
            return iin instanceof IFaceprintManager ? (IFaceprintManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean isSupported() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    /**
     * The listener is an IFaceprintAuthenticateListener, whose single callback carries an Intent.
     */
    void startIdentify(byte[] challenge, IFaceprintAuthenticateListener listener) throws RemoteException;

    boolean cancelIdentify() throws RemoteException;
}
