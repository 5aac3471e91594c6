package com.bradevan.mobile.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The I3G service interface (AIDL): device-info getters, collector and WAS settings, the protocol
 * string and the runs that send it. I3GService implements Stub; I3GServiceProc uses it in-process.
 */
public interface II3GService extends IInterface {
	String DESCRIPTOR = "com.bradevan.mobile.android.app.II3GService";
	String getMAC() throws RemoteException;
	String getMACHDD() throws RemoteException;
	String getI3GAndVersion() throws RemoteException;
	String getMDUInfo(int stringCode, int r, int mode) throws RemoteException;
	String getItem1() throws RemoteException;
	String getItem2(int customerCode) throws RemoteException;
	String getMACNormalString() throws RemoteException;
	void setCollServerInfo(String collectorUrl, int collTimeout, int whiteMode) throws RemoteException;
	void setWasServerInfo(String wasUrl, int wasTimeout, String portalUrl) throws RemoteException;
	String getProtocolString(int deviceKeyType, String deviceKey, String userAgent, String pluginInfo, String jsessionId, String jsonString) throws RemoteException;
	Map runi3GGetEXData(boolean collect) throws RemoteException;
	int runI3GMobile() throws RemoteException;
	String getInfoString() throws RemoteException;

	abstract class Stub extends Binder implements II3GService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static II3GService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof II3GService ? (II3GService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 12) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code - FIRST_CALL_TRANSACTION) {
				case 0:
					String mac = getMAC();
					reply.writeNoException();
					reply.writeString(mac);
					return true;
				case 1:
					String macHdd = getMACHDD();
					reply.writeNoException();
					reply.writeString(macHdd);
					return true;
				case 2:
					String version = getI3GAndVersion();
					reply.writeNoException();
					reply.writeString(version);
					return true;
				case 3:
					String mduInfo = getMDUInfo(data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					reply.writeString(mduInfo);
					return true;
				case 4:
					String item1 = getItem1();
					reply.writeNoException();
					reply.writeString(item1);
					return true;
				case 5:
					String item2 = getItem2(data.readInt());
					reply.writeNoException();
					reply.writeString(item2);
					return true;
				case 6:
					String macNormal = getMACNormalString();
					reply.writeNoException();
					reply.writeString(macNormal);
					return true;
				case 7:
					setCollServerInfo(data.readString(), data.readInt(), data.readInt());
					reply.writeNoException();
					return true;
				case 8:
					setWasServerInfo(data.readString(), data.readInt(), data.readString());
					reply.writeNoException();
					return true;
				case 9:
					String protocol = getProtocolString(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeString(protocol);
					return true;
				case 10:
					Map exData = runi3GGetEXData(data.readInt() != 0);
					reply.writeNoException();
					reply.writeMap(exData);
					return true;
				case 11:
					int runResult = runI3GMobile();
					reply.writeNoException();
					reply.writeInt(runResult);
					return true;
				case 12:
					String infoString = getInfoString();
					reply.writeNoException();
					reply.writeString(infoString);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements II3GService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public String getMAC() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 0, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getMACHDD() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getI3GAndVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 2, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getMDUInfo(int stringCode, int r, int mode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(stringCode);
					data.writeInt(r);
					data.writeInt(mode);
					remote.transact(FIRST_CALL_TRANSACTION + 3, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getItem1() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 4, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getItem2(int customerCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(customerCode);
					remote.transact(FIRST_CALL_TRANSACTION + 5, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getMACNormalString() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 6, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setCollServerInfo(String collectorUrl, int collTimeout, int whiteMode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(collectorUrl);
					data.writeInt(collTimeout);
					data.writeInt(whiteMode);
					remote.transact(FIRST_CALL_TRANSACTION + 7, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setWasServerInfo(String wasUrl, int wasTimeout, String portalUrl) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(wasUrl);
					data.writeInt(wasTimeout);
					data.writeString(portalUrl);
					remote.transact(FIRST_CALL_TRANSACTION + 8, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getProtocolString(int deviceKeyType, String deviceKey, String userAgent, String pluginInfo, String jsessionId, String jsonString) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(deviceKeyType);
					data.writeString(deviceKey);
					data.writeString(userAgent);
					data.writeString(pluginInfo);
					data.writeString(jsessionId);
					data.writeString(jsonString);
					remote.transact(FIRST_CALL_TRANSACTION + 9, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Map runi3GGetEXData(boolean collect) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(collect ? 1 : 0);
					remote.transact(FIRST_CALL_TRANSACTION + 10, data, reply, 0);
					reply.readException();
					return reply.readHashMap(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int runI3GMobile() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 11, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getInfoString() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(FIRST_CALL_TRANSACTION + 12, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
