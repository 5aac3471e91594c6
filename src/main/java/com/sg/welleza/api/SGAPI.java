package com.sg.welleza.api;

import com.ellazo.security.KICAProvider;

import java.security.Security;

import zenvetia.core.provider.ZenveTia;

/**
 * Entry point of the SG API: init() registers the providers the API works on,
 * "ZenveTia_advance" (ciphers, signatures, digests, keys) and "KICA" (certificates and
 * certificate paths). It may be called any number of times.
 */
public class SGAPI {
	private static final String VERSION = "1.0.0";
	private static final String UPDATE_DATE = "2024-01-01";

	public static synchronized void init() {
		ZenveTia.addProvider();
		if (Security.getProvider(KICAProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new KICAProvider());
		}
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getUpdateDate() {
		return UPDATE_DATE;
	}
}
