package com.bradevan.mobile.android.info;

import android.content.Context;
import android.location.LocationManager;

/**
 * Holds a context, provider and network names, and a LocationManager. context must be set before
 * initLocationManager is called.
 */
final class LocationInfo {
	public Context context;
	private String providerName;
	private String networkName;

	private LocationManager locationManager;



	private String getProviderName() {
		return this.providerName;
	}


	private void setProviderName(String providerName) {
		this.providerName = providerName;
	}


	private String getNetworkName() {
		return networkName;
	}


	private void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	/**
	 * Throws NullPointerException if context has not been assigned.
	 */
	private void initLocationManager() {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static void noOp() {
	}

}
