/*
 * Defines the Binder interface for sending configuration, callbacks and commands to a remote
 * service, with a Stub for the service side and a Proxy for callers. asInterface gives callers the
 * local object when the service is in the same process, or a Proxy that marshals each call into a
 * Parcel. On the service side, onTransact reads the values in the same order and passes them to
 * the implementation.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The command interface (AIDL) of V3's AppInterfaceService. doTask answers "0" on success or
 * "-1|code" with an ERR_ code of V3MobilePlusCtl; null from doTaskWithVersion means the service
 * does not know that call.
 */
public interface IV3MobilePlusCommand extends IInterface {
	/**
	 * The proxy writes this descriptor as the interface token and enforceInterface checks it, so
	 * both ends must use the same string.
	 */
	String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand";

	void setConfig(Bundle config) throws RemoteException;

	void registerCallback(IV3MobileRemoteCallBack callback) throws RemoteException;

	void unregisterCallback(IV3MobileRemoteCallBack callback) throws RemoteException;

	String doTask(String authKey, int cmd, String packageName, String licenseKey) throws RemoteException;

	String doTaskWithVersion(String authKey, int cmd, String packageName, String licenseKey, String version)
			throws RemoteException;

	abstract class Stub extends Binder implements IV3MobilePlusCommand {
		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position. Both ends must number
		 * methods the same way, so reordering them breaks calls from the other side.
		 */
		static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_doTask = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_doTaskWithVersion = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// attachInterface lets queryLocalInterface return this object to callers in the same
			// process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IV3MobilePlusCommand asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// A local implementation is used directly with no marshalling; any other binder, such
			// as one from another process, is wrapped in a Proxy.
			return local instanceof IV3MobilePlusCommand ? (IV3MobilePlusCommand) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_setConfig:
					data.enforceInterface(DESCRIPTOR);
					// The leading int marks presence: 0 means null, and anything else means a
					// Bundle follows, matching the Proxy's writeInt(1) before writeToParcel.
					setConfig(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
					reply.writeNoException();
					return true;
				case TRANSACTION_registerCallback:
					data.enforceInterface(DESCRIPTOR);
					// A null binder from the caller becomes a null callback through asInterface.
					registerCallback(IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_unregisterCallback:
					data.enforceInterface(DESCRIPTOR);
					unregisterCallback(IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_doTask:
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in the order the proxy writes them (authKey, cmd,
					// packageName, licenseKey); changing only one side garbles the call.
					String result = doTask(data.readString(), data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					// writeNoException must come before the result, because the proxy's
					// readException consumes that header before readString.
					reply.writeString(result);
					return true;
				case TRANSACTION_doTaskWithVersion:
					data.enforceInterface(DESCRIPTOR);
					String versioned = doTaskWithVersion(data.readString(), data.readInt(), data.readString(),
							data.readString(), data.readString());
					reply.writeNoException();
					reply.writeString(versioned);
					return true;
				default:
					// Unknown codes go to Binder, which handles the standard system transactions
					// and returns false for the rest.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IV3MobilePlusCommand {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends one synchronous transaction and returns the reply for the caller to read and
			 * recycle. data is always recycled here, but the reply is recycled here only when the
			 * call throws.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					// readException rethrows an exception that the service side reported in the
					// reply header.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private static Parcel start() {
				Parcel data = Parcel.obtain();
				// Every request starts with the interface token that the Stub's enforceInterface
				// checks.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void setConfig(Bundle config) throws RemoteException {
				Parcel data = start();
				if (config != null) {
					data.writeInt(1);
					config.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				// setConfig returns nothing, so the reply is recycled straight away.
				call(TRANSACTION_setConfig, data).recycle();
			}

			@Override
			public void registerCallback(IV3MobileRemoteCallBack callback) throws RemoteException {
				Parcel data = start();
				// The callback travels as its binder, and the service side rebuilds it with
				// IV3MobileRemoteCallBack.Stub.asInterface.
				data.writeStrongBinder(callback == null ? null : callback.asBinder());
				call(TRANSACTION_registerCallback, data).recycle();
			}

			@Override
			public void unregisterCallback(IV3MobileRemoteCallBack callback) throws RemoteException {
				Parcel data = start();
				data.writeStrongBinder(callback == null ? null : callback.asBinder());
				call(TRANSACTION_unregisterCallback, data).recycle();
			}

			@Override
			public String doTask(String authKey, int cmd, String packageName, String licenseKey) throws RemoteException {
				Parcel data = start();
				data.writeString(authKey);
				data.writeInt(cmd);
				data.writeString(packageName);
				data.writeString(licenseKey);
				Parcel reply = call(TRANSACTION_doTask, data);
				// The result is read before the reply is recycled; if the service wrote null, null
				// is returned.
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public String doTaskWithVersion(String authKey, int cmd, String packageName, String licenseKey, String version)
					throws RemoteException {
				Parcel data = start();
				data.writeString(authKey);
				data.writeInt(cmd);
				data.writeString(packageName);
				data.writeString(licenseKey);
				data.writeString(version);
				Parcel reply = call(TRANSACTION_doTaskWithVersion, data);
				// A null result comes straight from the reply; per the interface contract, it
				// means the service does not know this call.
				String result = reply.readString();
				reply.recycle();
				return result;
			}
		}
	}
}
