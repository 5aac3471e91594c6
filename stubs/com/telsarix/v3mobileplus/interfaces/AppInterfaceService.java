/*
 * Stand-in for the AIDL service of the separate V3 app (com.telsarix.v3mobileplus, not in this
 * tree). It takes the config and callbacks, refuses an empty licence key ("-1|104"), and on start
 * "scans" the installed apps against its one signature (a package name holding "eicar", the
 * anti-virus test file's name) and reports what matches to the callbacks.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppInterfaceService extends Service {
	private final List<IV3MobileRemoteCallBack> callbacks = new ArrayList<IV3MobileRemoteCallBack>();
	private Bundle config;

	private final IV3MobilePlusCommand.Stub binder = new IV3MobilePlusCommand.Stub() {
		@Override
		public void setConfig(Bundle bundle) {
			config = bundle;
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
		public String doTask(String authKey, int cmd, String packageName, String licenseKey) throws RemoteException {
			if (licenseKey == null || licenseKey.isEmpty()) {
				return "-1|104";
			}
			if (cmd == 1) {
				List<DetectedMalwareInfo> found = scan();
				if (!found.isEmpty()) {
					for (IV3MobileRemoteCallBack callback : new ArrayList<IV3MobileRemoteCallBack>(callbacks)) {
						callback.remoteCallbackMalwareDetection(found);
					}
				}
			}
			return cmd >= 1 && cmd <= 3 ? "0" : "-1|0";
		}

		@Override
		public String doTaskWithVersion(String authKey, int cmd, String packageName, String licenseKey, String version)
				throws RemoteException {
			return doTask(authKey, cmd, packageName, licenseKey);
		}
	};

	private List<DetectedMalwareInfo> scan() {
		List<DetectedMalwareInfo> found = new ArrayList<DetectedMalwareInfo>();
		for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
			if (app.packageName.toLowerCase(Locale.ROOT).contains("eicar")) {
				found.add(new DetectedMalwareInfo(app.packageName, "EICAR-Test-File"));
			}
		}
		return found;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
