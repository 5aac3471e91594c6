/*
 * Stand-in for the AIDL service of the separate V3 app (com.telsarix.v3mobileplus, not in this
 * tree). It holds no licence and always refuses the licence: every command, whatever the key, is
 * answered "-1|104" (invalid licence key), and a refused start is followed by a stop command to
 * the registered callbacks, so the caller drops the binding and V3 never counts as running.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class AppInterfaceService extends Service {
	private static final String LICENSE_REFUSED = "-1|104";
	private final List<IV3MobileRemoteCallBack> callbacks = new ArrayList<IV3MobileRemoteCallBack>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final IV3MobilePlusCommand.Stub binder = new IV3MobilePlusCommand.Stub() {
		@Override
		public void setConfig(Bundle bundle) {
			// The intro type only shapes the product's own screens, which a refused licence never shows.
		}

		@Override
		public void registerCallback(IV3MobileRemoteCallBack callback) {
			if (callback != null) {
				callbacks.add(callback);
			}
		}

		@Override
		public void unregisterCallback(IV3MobileRemoteCallBack callback) {
			callbacks.remove(callback);
		}

		@Override
		public String doTask(String authKey, int cmd, String packageName, String licenseKey) {
			if (cmd == V3MobilePlusCtl.RMCTLV3_CMD_START) {
				// Sent after the caller has taken the start's answer: it acts on a stop only then.
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (IV3MobileRemoteCallBack callback : new ArrayList<IV3MobileRemoteCallBack>(callbacks)) {
							try {
								callback.remoteCallbackCommand(V3MobilePlusCtl.RMCTLV3_CMD_STOP);
							} catch (RemoteException e) {
								callbacks.remove(callback);
							}
						}
					}
				});
			}
			return LICENSE_REFUSED;
		}

		@Override
		public String doTaskWithVersion(String authKey, int cmd, String packageName, String licenseKey, String version) {
			return doTask(authKey, cmd, packageName, licenseKey);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
