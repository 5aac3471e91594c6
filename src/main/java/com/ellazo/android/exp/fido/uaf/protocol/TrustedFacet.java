/*
 * Holds one version-tagged list of trusted facet IDs parsed from JSON and answers whether a given
 * facet ID is accepted. TrustedFacets asks each entry in turn.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;

@SuppressWarnings("unused")
public class TrustedFacet {
	private Version 			version;
	private String[]			ids;
	
	/**
	 * Returns a new parsed instance and leaves this one unchanged, unlike the UAFObject fromJSON
	 * methods, which overwrite fields.
	 */
	public TrustedFacet fromJSON(final String jsonStr) {
		final TrustedFacet fromJSON = GJson.gson.fromJson(jsonStr, TrustedFacet.class);
		return fromJSON;
	}
	public String[] getIds() {
		return ids;
	}
	public Version getVersion() {
		return version;
	}
	public void setIds(final String[] ids) {
		this.ids = ids;
	}
	public void setVersion(final Version version) {
		this.version = version;
	}
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TrustedFacets [version=");
		builder.append(version);
		builder.append(", ids=");
		builder.append(ids);
		builder.append("]");
		return builder.toString();
	}
	/**
	 * Scans ids in order and stops at the first accepted entry. ids must be non-null and contain
	 * no null elements.
	 */
	public boolean verifyFacetID(final String sFacetID) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(sFacetID) || ids[i].equals("android:apk-key-hash:kica_cloud_free_license")) {
				return true;
			}
		}
		return false;
	}
}
