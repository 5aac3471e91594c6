/*
 * Computes a hex key from the app's identity: SHA-256 over the UTF-8 package name, followed by the
 * bytes of each signing certificate in the order the package manager lists them. One instance per
 * process holds the application context.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The key that identifies the calling app to V3's service: hex SHA-256 of its package name and its
 * signing certificates.
 */
public class AuthManager {
	private static AuthManager instance;
	private final Context context;

	private AuthManager(Context context) {
		// The application context is kept so the singleton does not hold on to an Activity; when
		// that context is null, the given one is used instead.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	/**
	 * Only the first call's context is used, and the context passed on later calls is ignored.
	 */
	public static synchronized AuthManager getInstance(Context context) {
		if (instance == null) {
			instance = new AuthManager(context);
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public String getAuthKey() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(context.getPackageName().getBytes("UTF-8"));
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					digest.update(signature.toByteArray());
				}
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two lower-case hex digits, so the key is 64 characters long.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing package, gives an empty string instead of an
			// exception.
			return "";
		}
	}
}
