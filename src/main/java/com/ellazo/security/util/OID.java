/*
 * Thin static facade: both lookups forward unchanged to the provider's OID class, so every result,
 * including the one for an unknown name or OID, is whatever that class returns.
 */
package com.ellazo.security.util;

/**
 * Algorithm name / object identifier table of the SG API. It is the table of the ZenveTia_advance
 * provider (zenvetia.core.provider.oid.OID), so names given and names asked for agree: getAlgName
 * gives the canonical name of an OID ("SHA256", "SHA256withRSA", "RSA", "SEED/CBC" ...) and
 * getAlgOid takes every listed spelling of a name.
 */
public class OID {
	public static String getAlgName(String oid) {
		return zenvetia.core.provider.oid.OID.getAlgName(oid);
	}

	public static String getAlgOid(String name) {
		return zenvetia.core.provider.oid.OID.getAlgOid(name);
	}
}
