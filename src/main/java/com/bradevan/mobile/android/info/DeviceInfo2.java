package com.bradevan.mobile.android.info;

/**
 * Field values of the device-info strings.
 */
public final class DeviceInfo2 {
	private DeviceInfo2() {
	}

	/**
	 * A value in brackets, "[]" when there is none, so that "$"-joined fields stay apart.
	 */
	public static String wrapValue(String value) {
		return "[" + (value == null ? "" : value) + "]";
	}
}
