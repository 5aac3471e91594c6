package com.bradevan.mobile.android.logging;

/**
 * Tags of the per-interface fields in the device-info packet: eight a slot from 0x10 on, below the
 * tags 0x46.. that EthInfoManager writes after them.
 */
public final class DeviceInfoCodes {
	private static final String[] NET_FIELDS = {"IFNAME", "CLIENTIP", "GATEWAYIP", "MAC", "DNS1", "DNS2"};

	private DeviceInfoCodes() {
	}

	/**
	 * The tag of a field of interface slot index (0 to 5); 0 for an unknown field.
	 */
	public static byte lookupNetInfoCode(int index, String field) {
		for (int i = 0; i < NET_FIELDS.length; i++) {
			if (NET_FIELDS[i].equals(field)) {
				return (byte) (0x10 + index * 8 + i);
			}
		}
		return 0;
	}
}
