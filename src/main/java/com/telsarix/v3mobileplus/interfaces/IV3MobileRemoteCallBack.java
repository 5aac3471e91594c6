/*
 * Defines a one-way Binder callback through which a remote service pushes command codes and lists
 * of detected malware to this process. The Proxy sends each call with FLAG_ONEWAY and no reply
 * Parcel, so calls return without waiting and no exception comes back. The Stub decodes each call
 * in onTransact and hands it to the implementation.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The callback V3's service calls back on (AIDL, one-way): commands and detected malware.
 */
public interface IV3MobileRemoteCallBack extends IInterface {
	String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack";

	void remoteCallbackCommand(int code) throws RemoteException;

	void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwareInfos) throws RemoteException;

	abstract class Stub extends Binder implements IV3MobileRemoteCallBack {
		static final int TRANSACTION_remoteCallbackCommand = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in method order and must match the sending
		 * side.
		 */
		static final int TRANSACTION_remoteCallbackMalwareDetection = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IV3MobileRemoteCallBack asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// Binders in the same process give the local object, and all others are wrapped in a
			// Proxy.
			return local instanceof IV3MobileRemoteCallBack ? (IV3MobileRemoteCallBack) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_remoteCallbackCommand:
					data.enforceInterface(DESCRIPTOR);
					// No writeNoException is written, because one-way calls carry no reply.
					remoteCallbackCommand(data.readInt());
					return true;
				case TRANSACTION_remoteCallbackMalwareDetection:
					data.enforceInterface(DESCRIPTOR);
					// createTypedArrayList rebuilds the list with DetectedMalwareInfo.CREATOR, and
					// a null list written by the sender comes back as null.
					remoteCallbackMalwareDetection(data.createTypedArrayList(DetectedMalwareInfo.CREATOR));
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IV3MobileRemoteCallBack {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void remoteCallbackCommand(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(code);
					// FLAG_ONEWAY with a null reply makes the call asynchronous, so data can be
					// recycled as soon as transact returns.
					remote.transact(TRANSACTION_remoteCallbackCommand, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwareInfos) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Each element is written with its own writeToParcel, which is the counterpart
					// of CREATOR on the receiving side.
					data.writeTypedList(malwareInfos);
					remote.transact(TRANSACTION_remoteCallbackMalwareDetection, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
