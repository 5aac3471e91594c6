/*
 * Wraps the TrustedFacet entries read from JSON and accepts a facet ID if any one entry accepts
 * it.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;

import java.util.Arrays;

@SuppressWarnings("unused")
public class TrustedFacets {
	private TrustedFacet[]		trustedFacets;
	
	/**
	 * Static factory, so callers get a new object rather than filling an existing one.
	 */
	public static TrustedFacets fromJSON(final String jsonStr) {
		final TrustedFacets fromJSON = GJson.gson.fromJson(jsonStr, TrustedFacets.class);
		return fromJSON;
	}
	public TrustedFacet[] getTrustedFacets() {
		return trustedFacets;
	}
	public void setTrustedFacets(final TrustedFacet[] trustedFacets) {
		this.trustedFacets = trustedFacets;
	}
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TrustedFacets [trustedFacets=");
		// Arrays.toString calls each TrustedFacet.toString, giving one entry per facet.
		builder.append(Arrays.toString(trustedFacets));
		builder.append("]");
		return builder.toString();
	}
	/**
	 * Returns true at the first accepting facet, and false when none accepts or the array is
	 * empty. trustedFacets must be non-null.
	 */
	public boolean verifyFacetID(final String sFacetID) {
		final int maxi = trustedFacets.length;
		for (int i = 0; i < maxi; i++) {
			final TrustedFacet trustedFacet = trustedFacets[i];
			if (trustedFacet.verifyFacetID(sFacetID))
			return true;
		}
		return false;
	}

}
