/*
 * Keeps one process-wide set of collection switches and answers, for each item name, whether that
 * item may be collected. The setters store the customer code, the GPS flag and the Wi-Fi flag.
 * isAllowed reads all three on every call, so they should be set before any items are queried.
 */
package com.bradevan.mobile.android;

public class CollectionInfoManager
{
	/**
	 * The volatile field and the double-checked lock in getInstance make every thread see a fully
	 * constructed instance.
	 */
	private static volatile CollectionInfoManager instance = null;

	private int customerCode = 0;

	private boolean			allowGPS				= false;

	private boolean			forceWifi				= false;

	boolean useNDK = false;
	private void setUseNDK(boolean b)
	{
		useNDK = b;
	}

	public static CollectionInfoManager getInstance()
	{
		if (instance == null)
		{
			synchronized (CollectionInfoManager.class)
			{
				if (instance == null)
					instance = new CollectionInfoManager();
			}
		}

		return instance;
	}

	private CollectionInfoManager()
	{

	}

	public int getCustomerCode()
	{
		return customerCode;
	}

	/**
	 * Starts from allowed and turns off ForceWifiMAC and OSVersionSDKLevel. It then applies the
	 * per-code denials and grants in order, and later steps override earlier ones. Example: with
	 * code 2200, "ForceWifiMAC" ends true and "GPSLocation" ends false even when allowGPS is true,
	 * because the GPS flag is read only while the result is still true.
	 */
	public Boolean isAllowed(String item)
	{
		Boolean result = true;
		if ("ForceWifiMAC".equals(item) || "OSVersionSDKLevel".equals(item))
			result = false;

		// Items withheld for specific customer codes
		switch (customerCode)
		{
			case 2300:
				if ("IMEI".equals(item) || "MACAddress".equals(item))
				{
					result = false;
				}
				else
				{
					if ("OSVersionSDKLevel".equals(item))
						result = true;
				}
				break;
			case 2100:
				if ("IMEI".equals(item) || "GPSLocation".equals(item))
					result = false;
				break;
			case 2200:
				if ("GPSLocation".equals(item))
					result = false;
				break;
		}

		// Customer codes that always allow the forced Wi-Fi MAC
		switch (customerCode)
		{
			case 8200:
				if ("ForceWifiMAC".equals(item))
					result = true;
				break;
			case 2200:
				if ("ForceWifiMAC".equals(item))
					result = true;
				break;
			case 6420:
				if ("ForceWifiMAC".equals(item))
					result = true;
				break;
			default:
				break;
		}

		// The literal equals calls above accept a null item and leave the result true, but a null
		// item reaching this line throws NullPointerException.
		if (result && item.equals("GPSLocation")) {
			result = this.allowGPS;
		}
		// When forceWifi is set, ForceWifiMAC is allowed for every customer code.
		if (this.forceWifi && item.equals("ForceWifiMAC")) {
			result = this.forceWifi;
		}

		new StringBuilder().append(customerCode).append(" : ").append(item).append(" : ").append(result);

		return result;
	}

	public boolean isbAllowGPS() {
		return allowGPS;
	}

	public boolean isbForceWifi() {
		return forceWifi;
	}

	public boolean isbUseNDK() {
		return useNDK;
	}

	public void setCustomerCode(int customerCode) {
		this.customerCode = customerCode;
	}

	public void setbAllowGPS(boolean allowGPS) {
		this.allowGPS = allowGPS;
	}

	public void setbForceWifi(boolean forceWifi) {
		this.forceWifi = forceWifi;
	}
}
