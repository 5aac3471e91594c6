/*
 * Defines a JCA provider and a static install that registers one instance with
 * java.security.Security. The constructor fills the algorithm table through a privileged
 * ProviderInstallAction. install looks for an existing provider by a decoded name and inserts at
 * that index when found, otherwise it appends at the end. A class-level lock and the installed
 * flag make repeated or concurrent calls register at most one instance per class load.
 */
package com.quarira.transkey.jce;

import com.quarira.transkey.crypto2.Sha1Digest;
import com.quarira.transkey.pattern.zhanghai.StringTable;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

public final class TransKeyProvider extends Provider {

	public static final String NAME = "";
	private static final String SUFFIX = "";

	/**
	 * Guarded by the TransKeyProvider.class lock in install; it stays false after a
	 * SecurityException, so a later call tries again.
	 */
	private static boolean installed = false;

	public TransKeyProvider() {
		super(NAME, 0.1, SUFFIX);
		// registerAlgorithms runs here, so the table is already filled before install hands the
		// instance to Security.
		AccessController.doPrivileged(new ProviderInstallAction(this));
	}

	final void registerAlgorithms() {

		// Each of the 23 put calls adds one decoded key and value pair to this Provider's property
		// table, which JCA lookups read.
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));
		put(StringTable.decodeString(""), Sha1Digest.decodeString(""));

	}

	public static void install() {
		synchronized (TransKeyProvider.class) {
			if (!installed) {
				try {

					TransKeyProvider p = new TransKeyProvider();
					Provider[] providers = Security.getProviders();

					for (int i = 0; i < providers.length; i++) {
						if (providers[i].getName().equals(StringTable.decodeString(""))) {
							// Passes the loop's zero-based array index as the position, then sets
							// the flag and returns so the addProvider fallback is skipped.
							Security.insertProviderAt(p, i);
							installed = true;
							return; /** installed ok */
						}
					}

					Security.addProvider(p);
					installed = true;

				} catch (SecurityException e) {
					// Only SecurityException is caught, and installed stays false.
					System.out.println(Sha1Digest.decodeString("") + e);
				}
			}
		}
	}


}
