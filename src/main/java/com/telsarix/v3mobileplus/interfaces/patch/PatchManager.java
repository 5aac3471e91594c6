/*
 * Runs the patch check on a new background thread and posts the result to the main thread, where
 * every listener in a snapshot of the list receives OnPatchState. isPatched compares the installed
 * versionCode with the fourth dot-separated part of the server's BuildNumber and treats any
 * failure as not patched. The stopped flag is checked only at delivery, so stopPatch suppresses
 * results but does not interrupt a check in progress.
 */
package com.telsarix.v3mobileplus.interfaces.patch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.http.HttpConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.installer.INIFileParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Checks whether the installed V3 is the latest build: it reads the build information (INI, section
 * Build, key BuildNumber "a.b.c.build") from the patch server, whose address is the system property
 * v3mobileplus.patch.url, and reports OnPatchState(installed versionCode >= build) to the
 * listeners on the main thread. A failure reports false; after stopPatch nothing is reported.
 */
public class PatchManager {
	public static final String PATCH_URL_PROPERTY = "v3mobileplus.patch.url";
	private static final String V3_PACKAGE = "com.telsarix.v3mobileplus";

	/**
	 * The connection timeout in milliseconds, 20 seconds by default; it is read each time a
	 * background check connects.
	 */
	private int timeout = 20 * 1000;
	/**
	 * volatile so the main thread sees a stopPatch call made on another thread. The flag is never
	 * cleared, so this instance never reports again after stopPatch.
	 */
	private volatile boolean stopped;

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public void checkPatch(final Context context, final ArrayList<V3MobilePlusResultListener> listeners) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean patched = isPatched(context);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (stopped || listeners == null) {
							return;
						}
						// Iterating over a copy lets listeners be added or removed during delivery
						// without a ConcurrentModificationException.
						for (V3MobilePlusResultListener listener : new ArrayList<V3MobilePlusResultListener>(listeners)) {
							listener.OnPatchState(patched);
						}
					}
				});
			}
		}).start();
	}

	public void stopPatch() {
		stopped = true;
	}

	@SuppressWarnings("deprecation")
	private boolean isPatched(Context context) {
		InputStream in = null;
		try {
			// A missing V3 package throws NameNotFoundException, which the catch below turns into
			// false.
			int installed = context.getPackageManager().getPackageInfo(V3_PACKAGE, PackageManager.GET_META_DATA).versionCode;
			HttpConnectionMgr connection = new HttpConnectionMgr();
			// Any nonzero result from setUrlAndConnection is treated as a failure.
			if (connection.setUrlAndConnection(System.getProperty(PATCH_URL_PROPERTY), timeout) != 0) {
				return false;
			}
			in = connection.getInputStreamFromInternet();
			INIFileParser ini = new INIFileParser();
			if (in == null || !ini.doParsing(in)) {
				return false;
			}
			String[] build = ini.getValue("Build", "BuildNumber").split("\\.");
			return installed >= Integer.parseInt(build[3]);
		} catch (Exception e) {
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}
}
