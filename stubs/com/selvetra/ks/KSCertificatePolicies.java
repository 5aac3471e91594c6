/*
 * Stand-in for the hidden-string decoder KSCertificatePolicies: it decodes nothing and hands back
 * what it is given.
 */
package com.selvetra.ks;

public final class KSCertificatePolicies {
	private KSCertificatePolicies() {
	}

	public static String decode(String s) {
		return s;
	}
}
