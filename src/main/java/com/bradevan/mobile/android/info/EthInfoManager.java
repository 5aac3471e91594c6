package com.bradevan.mobile.android.info;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradevan.mobile.android.CollectionInfoManager;
import com.bradevan.mobile.android.SharableStorage;
import com.bradevan.mobile.android.logging.PacketBuffer;
import com.bradevan.mobile.android.util.NetUtil;
import com.bradevan.mobile.android.util.PermissionUtil2;
import com.bradevan.mobile.android.util.ReflectionUtil;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Gathers network interfaces, proxy, operator name, Wi-Fi data and status flags for one device,
 * and serialises them into a PacketBuffer.
 */
final public class EthInfoManager
{
	/**
	 * Number of valid leading entries in interfaces; it may be smaller than the array length of 6.
	 */
	private byte interfaceCount;

	/**
	 * Always six entries once set up; unused slots hold an empty EthernetInfo, so callers can
	 * index without null checks until buildInfoString clears the array.
	 */
	private EthernetInfo[] interfaces;
	public WifiInfoManager wifiInfo;

	private String operatorName;
	private String proxyHost;

	/*
	 * bit flags: 1-proxy, 2-vpn, 4-remote, 8-rooting
	 * */
	private short flags;

	private boolean mobile = false;

	Context context;

	public static final String SU_BIN_PATH = "/system/bin/su";
	public static final String SU_XBIN_PATH = "/system/xbin/su";
	public static final String SUPERUSER_APK_PATH = "/system/app/SuperUser.apk";
	public static final String SU_DATA_PATH = "/data/data/com.noshufou.android.su";
	public static final String ROOT_PATH = "/";

	public String[] rootPaths = {SU_BIN_PATH, SU_XBIN_PATH, SUPERUSER_APK_PATH, SU_DATA_PATH, ROOT_PATH};

	/**
	 * Every stage runs in its own try block, so a failure in proxy or Wi-Fi setup does not stop
	 * interface collection, and the reverse also holds.
	 */
	public EthInfoManager(Context context, TelephonyManager telephonyManager, String conType) {
		this.context = context;

		try
		{
			this.mobile = "MOBILE".equals(conType);
			String http_proxy = "";

			// Below API level 11 the proxy host comes from android.net.Proxy; from 11 on it comes
			// from the http.proxyHost system property.
			if (Integer.parseInt(Build.VERSION.SDK) < 11) {
				http_proxy = android.net.Proxy.getHost(context);
			} else {
				http_proxy = System.getProperty("http.proxyHost");
			}

			if (http_proxy != null) {
				if (http_proxy.indexOf(':') > 0) {
					this.proxyHost = http_proxy.split(":")[0];
				} else {
					this.proxyHost = http_proxy;
				}
			} else {
				this.proxyHost = "";
			}
		}
		catch (Exception e)
		{
			Log.e("EthInfoManager", "init error", e.fillInStackTrace());
		}

		try {
			this.wifiInfo = null;
			this.wifiInfo = new WifiInfoManager(context, conType);
		} catch (Exception e) {
			Log.e("EthInfoManager", "Wifi init error", e.fillInStackTrace());
			Log.e("EthInfoManager", e.toString());
		}

		try
		{
			String method = "";

			operatorName = telephonyManager.getNetworkOperatorName();
			// Needs proxyHost, which is set above. An empty host leaves the proxy bit clear.
			checkProxy(getProxyHost());

			interfaces = null;
			// The table has a fixed size of six. The native parser and updateMacs both stay within
			// this bound.
			interfaces = new EthernetInfo[6];

		    for (int i = 0; i < interfaces.length; i++) {
		    	interfaces[i] = new EthernetInfo();
		    }

			if (CollectionInfoManager.getInstance().isbUseNDK()) {
				method = "useNDK";
				SharableStorage.getInstance().put("EthMethod", method);
				byte[] netInfo = null;

				try {
					int cnt = 1;
					NetworkInfoParser parser = new NetworkInfoParser();

					// Asks the native parser at most five times in total and stops at the first
					// non-null result. There is no delay between tries.
					while ((netInfo = parser.getInfo()) == null && cnt < 5) {
						cnt++;
					}
				} catch (Exception e) {
					e.fillInStackTrace();

				}

				// An empty or missing native result falls back to Java enumeration, and
				// "EthMethod" records which path was taken.
				if (netInfo != null && netInfo.length > 0) {
					parseNetworkInfo(netInfo, netInfo.length);
				} else {
					method = "useNDKFailed.usePureJava";
					SharableStorage.getInstance().put("EthMethod", method);
					collectInterfaces();
				}
			} else {
				method = "usePureJava";
				SharableStorage.getInstance().put("EthMethod", method);
				collectInterfaces();
			}

			SharableStorage sharedStore = SharableStorage.getInstance();
			// The stored "vpn" value is reset to 0 and then set to 1 if any interface name
			// contains "ppp". hasFlag("VPN") reads this stored value, not flags.
			sharedStore.put("vpn", 0);

			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i].getIfName().indexOf("ppp") >= 0) {
					sharedStore.put("vpn", 1);
					break;
				}
			}

            Runtime.getRuntime();
			File[] files = new File[rootPaths.length];

			for (int i = 0; i < rootPaths.length; i++) {
				files[i] = new File(rootPaths[i]);
			}

            // Existence checks need no root access. The bare "/" entry is a directory, so
            // anyFileExists never counts it.
            if(anyFileExists(files))
            	setFlag("ROOTING");

			// Syncs bit 2 with the stored vpn value. The mask 0xFD is an int, so it also clears
			// bits 8 and above. Adding 2 again when the bit is already set carries into bit 4.
			if (hasFlag("VPN"))
				flags += 2;
			else
				flags &= 0xFD;

            // Runs last because it depends on both wifiInfo and the filled interface table.
            updateMacs();
		}
		catch (Exception e)
		{
			Log.e("EthInfoManager", "eth init error", e.fillInStackTrace());
		}
	}

	/**
	 * Layout: byte 0 holds the interface count, followed by records that each
	 * EthernetInfo.readFrom consumes. It reads at most six records and stops early when the data
	 * runs out.
	 */
	private int parseNetworkInfo(byte[] data, int length) {
		if (data != null && length > 0) {
			try {
				// Stored as a signed byte, so a count above 127 becomes negative and the loop
				// below does not run.
				interfaceCount = data[0];
				int offset = 1;

				for (int i = 0; i < interfaceCount; i++) {
					if (offset >= length)
						break;

					if (i < 6) {
						offset = interfaces[i].readFrom(data, offset);
					} else
						break;
				}
			} catch (Exception e) {
				Log.e("EthInfoManager", "network info parse error", e.fillInStackTrace());
			}
		}

		return interfaceCount;
	}

    private void loadProxyHost(Context context)
    {
		String http_proxy = "";

		if (Integer.parseInt(Build.VERSION.SDK) < 11) {
			http_proxy = android.net.Proxy.getHost(context);
		} else {
			http_proxy = System.getProperty("http.proxyHost");
		}

		if (http_proxy != null) {
			if (http_proxy.indexOf(':') > 0) {
				this.proxyHost = http_proxy.split(":")[0];
			} else {
				this.proxyHost = http_proxy;
			}
		} else {
			this.proxyHost = "";
		}
    }

	private void initWithContext(Context context, TelephonyManager telephonyManager, String conType) {

		this.context = context;
		try
		{
			this.mobile = "MOBILE".equals(conType);
			String http_proxy = "";

			if (Integer.parseInt(Build.VERSION.SDK) < 11) {
				http_proxy = android.net.Proxy.getHost(context);
			} else {
				http_proxy = System.getProperty("http.proxyHost");
			}

			if (http_proxy != null) {
				if (http_proxy.indexOf(':') > 0) {
					this.proxyHost = http_proxy.split(":")[0];
				} else {
					this.proxyHost = http_proxy;
				}
			} else {
				this.proxyHost = "";
			}
		}
		catch (Exception e)
		{
			Log.e("EthInfoManager", "init error", e.fillInStackTrace());
		}

		try {
			this.wifiInfo = null;
			this.wifiInfo = new WifiInfoManager(context, conType);
		} catch (Exception e) {
			Log.e("EthInfoManager", "Wifi init error", e.fillInStackTrace());
			Log.e("EthInfoManager", e.toString());
		}

		try
		{
			String method = "";

			this.operatorName = telephonyManager.getNetworkOperatorName();
			checkProxy(getProxyHost());

			this.interfaces = null;
			this.interfaces = new EthernetInfo[6];

		    for (int i = 0; i < this.interfaces.length; i++) {
		    	this.interfaces[i] = new EthernetInfo();
		    }

			if (CollectionInfoManager.getInstance().isbUseNDK()) {
				method = "useNDK";
				SharableStorage.getInstance().put("EthMethod", method);
				byte[] netInfo = null;

				try {
					int cnt = 1;
					NetworkInfoParser parser = new NetworkInfoParser();

					while ((netInfo = parser.getInfo()) == null && cnt < 5) {
						cnt++;
					}
				} catch (Exception e) {
					e.fillInStackTrace();

				}

				if (netInfo != null && netInfo.length > 0) {
					parseNetworkInfo(netInfo, netInfo.length);
				} else {
					method = "useNDKFailed.usePureJava";
					SharableStorage.getInstance().put("EthMethod", method);
					collectInterfaces();
				}
			} else {
				method = "usePureJava";
				SharableStorage.getInstance().put("EthMethod", method);
				collectInterfaces();
			}

			SharableStorage sharedStore = SharableStorage.getInstance();
			sharedStore.put("vpn", 0);

			for (int i = 0; i < this.interfaces.length; i++) {
				if (this.interfaces[i].getIfName().indexOf("ppp") >= 0) {
					sharedStore.put("vpn", 1);
					break;
				}
			}

            /** check root files **/
            Runtime.getRuntime();
			File[] files = new File[rootPaths.length];

			for (int i = 0; i < rootPaths.length; i++) {
				files[i] = new File(rootPaths[i]);
			}

            if(anyFileExists(files))
            	setFlag("ROOTING");

			if (hasFlag("VPN"))
				flags += 2;
			else
				flags &= 0xFD;

            updateMacs();
		}
		catch (Exception e)
		{
			Log.e("EthInfoManager", "eth init error", e.fillInStackTrace());
		}
	}

	private void initNetworkInfo(TelephonyManager telephonyManager) {
		this.operatorName = telephonyManager.getNetworkOperatorName();
		checkProxy(getProxyHost());

		this.interfaces = null;
		this.interfaces = new EthernetInfo[6];

	    for (int i = 0; i < this.interfaces.length; i++) {
	    	this.interfaces[i] = new EthernetInfo();
	    }

		if (CollectionInfoManager.getInstance().isbUseNDK()) {
			SharableStorage.getInstance().put("EthMethod", "useNDK");
			byte[] netInfo = null;

			try {
				int cnt = 1;
				NetworkInfoParser parser = new NetworkInfoParser();

				while ((netInfo = parser.getInfo()) == null && cnt < 5) {
					cnt++;
				}
			} catch (Exception e) {
				e.fillInStackTrace();

			}

			if (netInfo != null && netInfo.length > 0) {
				parseNetworkInfo(netInfo, netInfo.length);
			} else {
				SharableStorage.getInstance().put("EthMethod", "useNDKFailed.usePureJava");
				collectInterfaces();
			}
		} else {
			SharableStorage.getInstance().put("EthMethod", "usePureJava");
			collectInterfaces();
		}

		SharableStorage sharedStore = SharableStorage.getInstance();
		sharedStore.put("vpn", 0);

		for (int i = 0; i < this.interfaces.length; i++) {
			if (this.interfaces[i].getIfName().indexOf("ppp") >= 0) {
				sharedStore.put("vpn", 1);
				break;
			}
		}

        /** check root files **/
        Runtime.getRuntime();
		File[] files = new File[rootPaths.length];

		for (int i = 0; i < rootPaths.length; i++) {
			files[i] = new File(rootPaths[i]);
		}

        if(anyFileExists(files))
        	setFlag("ROOTING");

		if (hasFlag("VPN"))
			flags += 2;
		else
			flags &= 0xFD;
	}

	/**
	 * True only for an existing regular file. Directories and null entries are skipped.
	 */
	private static boolean anyFileExists(File... files) {
        boolean rooting = false;

        for (File file : files) {
            if (file != null && (file.exists() && file.isFile())) {
            	rooting = true;
                break;
            }
        }

        return rooting;
    }

	/**
	 * Expects 17 characters with two hex digits at positions 0, 3, 6, 9, 12 and 15; any separator
	 * character is accepted. For example "AA-BB-CC-DD-EE-FF" gives
	 * {0xAA,0xBB,0xCC,0xDD,0xEE,0xFF}. Null or blank input returns null, and shorter input throws.
	 */
	private static byte[] parseMacBytes(String macString) {
		byte[] macBytes = new byte[6];

		if (macString == null)
			return null;

		if(macString.trim().length() == 0)
			return null;

		macBytes[0] = (byte) (Integer.parseInt(macString.substring(0, 2), 16) & 0xFF);
		macBytes[1] = (byte) (Integer.parseInt(macString.substring(3, 5), 16) & 0xFF);
		macBytes[2] = (byte) (Integer.parseInt(macString.substring(6, 8), 16) & 0xFF);
		macBytes[3] = (byte) (Integer.parseInt(macString.substring(9, 11), 16) & 0xFF);
		macBytes[4] = (byte) (Integer.parseInt(macString.substring(12, 14), 16) & 0xFF);
		macBytes[5] = (byte) (Integer.parseInt(macString.substring(15), 16) & 0xFF);

		return macBytes;
	}

	private static File[] toFiles(String[] filePaths) {

		File[] files = new File[filePaths.length];

		for (int i = 0; i < filePaths.length; i++) {
			files[i] = new File(filePaths[i]);
		}

		return files;
	}

	private void updateVpnFlag() {
		SharableStorage s = SharableStorage.getInstance();
		s.put("vpn", 0);

		for (int i = 0; i < this.interfaces.length; i++) {
			if (this.interfaces[i].getIfName().indexOf("ppp") >= 0) {
				s.put("vpn", 1);
				break;
			}
		}
	}

	private void checkProxy(String value) {
		if (value != null && value.length() > 0) {
			setFlag("PROXY");
		}
	}

	private int collectInterfaces() {
		try {
			List<HashMap<String, Object>> interfaceList = new ArrayList<HashMap<String, Object>>();
			// Skips loopback interfaces, found by name "lo" or by isLoopback, and any name
			// containing "p2p". An interface is kept only if it has at least one address.
			ArrayList<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for(int i = 0; i<networkInterfaces.size(); i++) {
				NetworkInterface eth = networkInterfaces.get(i);
				HashMap<String, Object> nameAndMac = new HashMap<String, Object>();
				byte[] mac;
				Boolean isLoopback = (Boolean) ReflectionUtil.invokeMethod(eth, "isLoopback");
				if (!eth.getName().equalsIgnoreCase("lo") && (isLoopback == null || !isLoopback) && eth.getName().toLowerCase().indexOf("p2p") < 0) {

					nameAndMac.put("name", eth.getName());
					mac = (byte[]) ReflectionUtil.invokeMethod(eth, "getHardwareAddress");
					if(mac != null)
						nameAndMac.put("mac", mac);
					List<InetAddress> inetList = Collections.list(eth.getInetAddresses());

					if(inetList.size() > 0) {
						for(int j=0; j<inetList.size(); j++) {
							if ( inetList.get(j) instanceof Inet4Address ) {
								inetList.get(j).toString();
								// When an interface has several IPv4 addresses, the last one is
								// the one kept.
								nameAndMac.put("inet", NetUtil.ipToInt(inetList.get(j).toString().replaceAll("[^0-9.]", "")));
							}
						}

						interfaceList.add(nameAndMac);
					}
				}
			}

			String buff = interfaceList.toString();
			// This can exceed six when many interfaces exist, while only the first six are stored
			// in the table.
			interfaceCount = (byte)interfaceList.size();

			for (int i = 0; i < interfaces.length; i++) {
				EthernetInfo temp = new EthernetInfo();

				if(i < interfaceList.size()) {
					HashMap<String, Object> info = interfaceList.get(i);

					temp.setIfName((String) info.get("name"));
					if(info.containsKey("mac"))
						temp.setMacAddress((byte[]) info.get("mac"));
					if(info.containsKey("inet"))
						temp.clientIp = (Integer) info.get("inet");

					if (temp.getIfName().indexOf("wlan0") >= 0 || temp.getIfName().indexOf("eth0") >= 0) {
						// The gateway comes from Wi-Fi DHCP info and is filled only for names
						// containing wlan0 or eth0, and only when ACCESS_WIFI_STATE is granted.
						if (PermissionUtil2.isPermissionGranted(context,"android.permission.ACCESS_WIFI_STATE"))
							temp.gatewayIp = NetUtil.normalizeIp(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway);
					}
				}

				interfaces[i] = temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return interfaceCount;
	}

	private void setOperatorName(String name) {
		operatorName = name;
	}

	/**
	 * Finds the interface whose MAC matches the Wi-Fi MAC, ignoring case, and copies the Wi-Fi DNS
	 * servers to it. If none matches, the Wi-Fi adapter is added as an extra entry. ppp0 entries
	 * also receive the Wi-Fi DNS servers.
	 */
	private void updateMacs() {
		boolean flag = false;
		String mac;

		for (int i = 0; i < interfaces.length; i++) {

			if (interfaces[i].getIfName().length() > 0) {
				String ifOut =  interfaces[i].getIfName() + " ETH MAC: " + interfaces[i].getMacText() + "\n " + "WIFI MAC: " + wifiInfo.getMacAddress();

				if (interfaces[i].getMacText().toUpperCase().equals(wifiInfo.getMacAddress().toUpperCase())) {

					interfaces[i].dns1 = wifiInfo.dns1;
					interfaces[i].dns2 = wifiInfo.dns2;
					wifiInfo.ethNo = (byte) i;
					flag = true;

				} else if (interfaces[i].getIfName().indexOf("ppp0") >= 0) {

					interfaces[i].dns1 = wifiInfo.dns1;
					interfaces[i].dns2 = wifiInfo.dns2;
				}
			}
		}

		// Appends only while interfaceCount + 1 is less than six, so the appended slot index stays
		// at most four.
		if (!flag && (interfaceCount + 1) < interfaces.length) {
			interfaceCount++;

			String ifName = wifiInfo.getEthName();
			mac = wifiInfo.getMacAddress();

			// Falls back to "wlan0" when the Wi-Fi manager reports no interface name.
			if (ifName.equals(""))
				ifName = "wlan0";

			interfaces[interfaceCount - 1].setIfName(ifName);
			interfaces[interfaceCount - 1].setMacAddress(parseMacBytes(mac));

			if (wifiInfo.isWifi) {
				interfaces[interfaceCount - 1].dns1 = wifiInfo.dns1;
				interfaces[interfaceCount - 1].dns2 = wifiInfo.dns2;
			}

			wifiInfo.ethNo = (byte)(interfaceCount - 1);
		}

        for (int i = 0; i < interfaces.length; i++) {
            String ifName  =  interfaces[i].getIfName();

            if (ifName != null && ifName.length() > 0) {
            	String ifOut = ifName + ":" + interfaces[i].getMacText() + "\n";
            }
        }
	}

	/**
	 * Each call adds its bit value rather than OR-ing it in, so setting the same flag twice
	 * carries into the next bit.
	 */
	private void setFlag(String flag) {
		if ("PROXY".equals(flag)) {
			flags += 1;
		}

		if ("VPN".equals(flag)) {
			flags += 2;
			Log.e("VPN", "VPN USED!!");
		}

		if ("REMOTE".equals(flag)) {
			flags += 4;
		}

		if ("ROOTING".equals(flag)) {
			flags += 8;
		}
	}

	@SuppressWarnings("unused")
	private int getInterfaceCount() {
		return interfaceCount;
	}

	/**
	 * PROXY, REMOTE and ROOTING are read from flags, while VPN is read from the stored "vpn"
	 * value. Unknown names return false.
	 */
	private boolean hasFlag(String flag) {
		boolean buff = "PROXY".equals(flag) && (flags & 0x01) > 0;

		if ("VPN".equals(flag)) {
			Object vpn = SharableStorage.getInstance().get("vpn");

			int flagValue = 0;

			if (vpn != null) {
				flagValue = (Integer)vpn;
			}

			buff = flagValue == 1;
		}

		if ("REMOTE".equals(flag)) {
			buff = (flags & 4) > 0;
		}

		if ("ROOTING".equals(flag)) {
			buff = (flags & 8) > 0;
		}

		return buff;
	}

	private String getOperatorName() {
		if (operatorName == null)
			return "";
		else if(operatorName.getBytes().length > 16) {
			return NetUtil.toBytes16(operatorName);
		}

		return operatorName;
	}

	private void setMobile(String conType) {
		this.mobile = "MOBILE".equals(conType);
	}

	private boolean isMobile() {
		return this.mobile;
	}

	private String getWifiMac() {
		String strMac = wifiInfo.getMacAddress();

		if(strMac.equals("00-00-00-00-00-00") || strMac.equals("")) {
			return "";
		}

		String retval = strMac;

		return retval;
	}

	private String getProxyHost() {
		if(proxyHost == null)
			return "";

		return proxyHost;
	}

	private void checkRootFiles() {
        Runtime.getRuntime();
		File[] files = new File[rootPaths.length];

		for (int i = 0; i < rootPaths.length; i++) {
			files[i] = new File(rootPaths[i]);
		}

        if(anyFileExists(files))
        	setFlag("ROOTING");
	}

	private void updateRootFlag() {
		if (hasFlag("VPN"))
			flags += 2;
		else
			flags &= 0xFD;
	}

	private byte[] getFlagBytes() {
		byte[] buff = new byte[] {(byte) (flags & 0xff), (byte) ((flags & 0xff00) >> 8)};

		return buff;
	}

    /**
     * The finally block nulls wifiInfo and interfaces, so writeTo or getSummary on this instance
     * afterwards will fail.
     */
    private String buildInfoString() {
		String ethInfo = "";

		try {
			String interfaceInfo = "";

			// Lists only the first interfaceCount slots and skips slots with empty names.
			for (int i = 0; i < interfaceCount; i++) {
				interfaceInfo += (interfaces[i].getIfName().length() > 0) ?
						"[ETH" + i + "]Interface name: " + interfaces[i].getIfName() + "\n" +
						"[ETH" + i + "]ClientIPv4: " + interfaces[i].getClientIpText() + "\n" +
						"[ETH" + i + "]MacAddress: " + interfaces[i].getMacText() + "\n" +
						"[ETH" + i + "]GatewayIPv4: " + NetUtil.intToIp(interfaces[i].gatewayIp) + "\n" +
						"[ETH" + i + "]Dns1IPv4: " + NetUtil.intToIp(interfaces[i].dns1) + "\n" +
						"[ETH" + i + "]DNS2IPv4: " + NetUtil.intToIp(interfaces[i].dns2) + "\n"
						: "";
			}

			ethInfo = String.format(
										 "%s%sProxyIPv4: %s\n" +
										 "ProxyFlag: %s\n" +
										 "3G_SSID: %s\n" +
										 "GetMacValue: %s\n" +
										 "Rooting : %s\n"+
										 "VPN Flag: %s\n",
										 interfaceInfo,
										 wifiInfo.toDebugString(),
										 getProxyHost(),
										 hasFlag("PROXY") ? "TRUE" : "FALSE",
										 getOperatorName(),
										 getSummary(),
										 hasFlag("ROOTING") ? "TRUE" : "FALSE",
										 hasFlag("VPN") ? "TRUE" : "FALSE"
									);
		} catch (Exception e) {
			Log.e("EthInfoManager", "set protocol string error", e.fillInStackTrace());
		} finally {
			wifiInfo = null;

			for (int i = 0; i < interfaces.length; i++) {
				interfaces[i] = null;
			}

			interfaces = null;
		}

		return ethInfo;
    }

	/**
	 * Writes the collected interface, proxy, operator, wifi and flag data into the buffer.
	 */
	public final int writeTo(PacketBuffer buffer)
	{
		try
		{
			// The count header is written only when at least one interface is known. All six slots
			// are then written, each with its index.
			if(interfaceCount > 0) {
				buffer.writeByte((byte)8);
				buffer.writeByte((byte)(interfaceCount & 0xff));
			}
			for (byte i = 0; i < interfaces.length; i++) {
				interfaces[i].writeTo(buffer, i);
			}

			int http_proxy = NetUtil.parseIpAddress(getProxyHost());

			// A proxy IP that parses to 0 is omitted.
			if (http_proxy != 0) {
				buffer.writeByte((byte)0x46);
				buffer.writeInt(http_proxy);
			}

			String operatorName = getOperatorName();

			if (operatorName.length() > 0) {
				buffer.writeByte((byte)0x4E);
				buffer.writeString(operatorName);
			}

			// The entry is written only when ethNo is 0 to 127. Higher values turn negative when
			// cast to byte and are skipped.
			byte ethNo = (byte) (wifiInfo.ethNo & 0xFF);
			if (ethNo >= 0) {
				buffer.writeByte((byte) 0x47);
				buffer.writeByte(ethNo);
			}

			String ssid = wifiInfo.getSsid();

			if (ssid.length() > 0) {
				buffer.writeByte((byte)0x48);
				buffer.writeString(ssid);
			}

			// flags is written as its low 16 bits, low byte first. For example flags 9 yields the
			// bytes {9, 0} and the short value 9.
			byte[] fb = new byte[] {(byte) (flags & 0xff), (byte) ((flags & 0xff00) >> 8)};
			buffer.writeByte((byte)0x4F);
			buffer.writeShort((short)((fb[0] & 0xFF) + ((fb[1] & 0xFF) << 8)));
		}
		catch (Exception e)
		{
			Log.e("EthInfoManager", "Data set Error", e.fillInStackTrace());
		}

		return buffer.getPosition();
	}

	public final String getSummary() {
		StringBuilder sb = new StringBuilder();

		String wifiMac = wifiInfo.getMacAddress();
		wifiInfo.getMacAddress();

		// Returns an empty string for an all-zero or empty Wi-Fi MAC. Otherwise it returns a
		// single "[mac:1:0:wlan0];" entry.
		if(wifiMac.equals("00-00-00-00-00-00") || wifiMac.equals(""))
			return "";

		sb.append("[");
		sb.append(wifiMac).append(":1:0:wlan0");
		sb.append("];");

    	return sb.toString();
	}
}
