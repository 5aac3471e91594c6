/*
 * Registers three JCA providers JVM-wide and reports fixed version strings. For each provider, a
 * registered one with the same name but a different class is removed first. KICA and BC are then
 * added only when their name is free, so repeated calls leave one instance of each. ZenveTia goes
 * through its own addProvider instead. Because init is synchronized, two callers of init cannot
 * interleave the remove and add steps.
 */
package com.sg.welleza.api;

import com.ellazo.security.KICAProvider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import zenvetia.core.provider.ZenveTia;

/**
 * Entry point of the SG API: init() registers the providers the API works on,
 * "ZenveTia_advance" (ciphers, signatures, digests, keys) and "KICA" (certificates and
 * certificate paths, with the BouncyCastle provider "BC" they rest on). It may be called any
 * number of times.
 */
public class SGAPI {
	private static final String VERSION = "1.0.0";
	private static final String UPDATE_DATE = "2024-01-01";

	public static synchronized void init() {
		// The providers are registered JVM-wide; one registered from another class loader (an
		// Android test sandbox, another app class loader) hands out classes this code cannot use,
		// so it is replaced by this loader's.
		Provider zenvetia = Security.getProvider(ZenveTia.getProviderName());
		if (zenvetia != null && zenvetia.getClass() != ZenveTia.class)
			Security.removeProvider(zenvetia.getName());
		// Called on every init, with no presence check of its own here.
		ZenveTia.addProvider();
		Provider kica = Security.getProvider(KICAProvider.PROVIDER_NAME);
		if (kica != null && kica.getClass() != KICAProvider.class)
			Security.removeProvider(kica.getName());
		// Checked again after the removal, so a matching KICAProvider already installed stays;
		// Security.addProvider appends at the lowest preference.
		if (Security.getProvider(KICAProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new KICAProvider());
		}
		// the certificate path classes behind "KICA" look up their helpers in the provider "BC"
		Provider bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		if (bc != null && bc.getClass() != BouncyCastleProvider.class)
			Security.removeProvider(bc.getName());
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getUpdateDate() {
		return UPDATE_DATE;
	}
}
