/*
 * Gathers a snapshot of device, telephony, network and location details in the constructor and
 * keeps them in package-visible fields. The constructor reads the telephony values, OS version,
 * language, model and certificate count, then calls initNetwork before resolveInterface, because
 * resolveInterface reads and may append to the interfaces list that initNetwork fills. initNetwork
 * chooses the proxy host, builds interfaces either from native NetworkInfoParser bytes or from
 * java.net.NetworkInterface, records which path it took under "EthMethod" in SharableStorage, and
 * sets hasPpp and rooted. The location comes last, from last-known fixes, and only when a
 * CollectionInfoManager flag and a permission check both allow it.
 */
package com.bradevan.mobile.android.info;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradevan.mobile.android.CollectionInfoManager;
import com.bradevan.mobile.android.SharableStorage;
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
import java.util.Locale;

final class DeviceInfoCollector
{
	private static final String TAG = "AFDI";

	Context context;
	String deviceId;
	private String deviceType;
	String subscriberId;
	String phoneNumber;
	String simSerialNumber;
	String osVersion;
	String language;
	/**
	 * Either "latitude_longitude" built from the last known fix, or null when no fix was read.
	 */
	String location;
	String model;
	/**
	 * Number of ".der" files found by countCertificates; 0 when the directory is absent or the
	 * walk throws.
	 */
	int certificateCount;
	String networkOperator;
	ArrayList<EthernetInfo> interfaces;
	String proxyHost;


	/**
	 * Set at the end of initNetwork from checkSuBinary, so it is only valid after the constructor
	 * finishes.
	 */
	boolean rooted;
	/**
	 * Copied from wifiInfoManager.ethNo in resolveInterface: the position in interfaces of the
	 * entry that matched, or was added for, the Wi-Fi MAC.
	 */
	int interfaceIndex;
	/**
	 * Holds the SSID from WifiInfoManager.getSsid, not a value taken from interfaces.
	 */
	String interfaceName;

	/**
	 * True when any collected interface name contains "ppp", for example "ppp0".
	 */
	boolean hasPpp;

	DeviceInfoCollector(Context context)
	{
		this.context = context;
		deviceType = "Mobile";


		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

		// Without READ_PHONE_STATE these four fields stay null; the operator name below is read
		// either way.
		if( PermissionUtil2.isPermissionGranted(this.context, Manifest.permission.READ_PHONE_STATE) )
		{

			phoneNumber = tm.getLine1Number();
			deviceId = tm.getDeviceId();
			simSerialNumber = tm.getSimSerialNumber();
			subscriberId = tm.getSubscriberId();
		}


		// The flag chooses the API level or the release name; API level 28 gives "Android28",
		// while release "9" gives "Android9".
		if( CollectionInfoManager.getInstance().isAllowed("OSVersionSDKLevel")){
			osVersion = "Android" + android.os.Build.VERSION.SDK;
		}else{
			osVersion = "Android" + android.os.Build.VERSION.RELEASE;

		}
		language = Locale.getDefault().getLanguage();
		model = android.os.Build.MODEL;
		certificateCount = countCertificates();

		networkOperator = tm.getNetworkOperatorName();

		// Must run before resolveInterface, which walks and extends the interfaces list set here.
		initNetwork();
		resolveInterface();

		String gpsLocation = null;
		
		if( CollectionInfoManager.getInstance().isAllowed("GPSLocation") ) {
			LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
			
			if (locationManager != null) {
				Criteria criteria = new Criteria();
				
				// Passing false means the returned provider may be disabled; its last-known fix is
				// still tried first.
				String provider = locationManager.getBestProvider(criteria, false);

				// The callbacks are empty: updates are registered and removed within this
				// constructor, so the stored value comes only from getLastKnownLocation.
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged (Location location)
					{

					}
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}

					@Override
					public void onProviderEnabled(String provider) {}

					@Override
					public void onProviderDisabled(String provider) {}
				};

				if( PermissionUtil2.isPermissionGranted(this.context, Manifest.permission.ACCESS_FINE_LOCATION) ) {
					
					locationManager.requestLocationUpdates (provider, 100, 0, listener);
					locationManager.requestLocationUpdates ("gps", 100, 0, listener);
					locationManager.requestLocationUpdates ("network", 100, 0, listener);

					// Fallback chain: the best provider, then the same provider again, then "gps",
					// then "network", keeping the first non-null fix.
					Location curLocation = locationManager.getLastKnownLocation(provider);

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation(provider);
					}

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation("gps");
					}

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation("network");
					}

					// Unregisters the listener from all three requestLocationUpdates calls above,
					// since they share one listener object.
					locationManager.removeUpdates(listener);
					
					if( curLocation != null ) {	
						// Latitude 37.5 and longitude 127.0 give "37.5_127.0".
						gpsLocation = curLocation.getLatitude() + "_" + curLocation.getLongitude();
					}
				}
			}
		}
		
		// Stays null when the flag is off, there is no LocationManager, the permission is missing
		// or no provider has a fix.
		location = gpsLocation;
	}

	private int countCertificates()
	{
		// Any exception during the walk is caught and the count stays 0.
		int count = 0;
		try
		{
			// If this path is not a directory, findFiles returns an empty list and the count is 0.
			File root = new File("/mnt/sdcard/NPKI");
			ArrayList<String> certFileList = findFiles(root, ".der");
			count = certFileList.size();
		}
		catch(Exception e)
		{
			String s = e.getLocalizedMessage();
		}

		return count;
	}

	/**
	 * Recursive walk that collects the absolute paths of files passing both checks below; a
	 * non-directory start gives an empty list.
	 */
	private ArrayList<String> findFiles(File startDir, String endsWith)
	{
		ArrayList<String> results = new ArrayList<String>();

		if( startDir.isDirectory() )
		{
			// If listFiles returns null, the loop throws and countCertificates falls back to 0.
			File[] files = startDir.listFiles();
			for( int i=0; i<files.length; i++ )
			{
				if( files[i].isDirectory() )
				{
					results.addAll(findFiles(files[i], endsWith));
				}
				else
				{
					String check = files[i].getAbsolutePath();
					check = check.toLowerCase();
					// The "cn" test runs on the lowercased full path, so a file inside a directory
					// named "cn=..." passes even if its own name lacks "cn".
					if( check.indexOf("cn") >= 0 )
					{
						// The suffix test runs on the original file name and is case-sensitive, so
						// "SIGNCERT.DER" is not counted.
						if( files[i].getName().endsWith(endsWith) )
						{
							results.add(files[i].getAbsolutePath());
						}
					}
				}
			}
		}
		return results;
	}

	/*C++ NDK로 작성된 Interface 정보를 파싱한다. byte[] 형태의 데이터를 ArrayList<EthernetInfo> 형태로 반환한다.*/
	private static ArrayList<EthernetInfo> parseInterfaces(final byte[] ifaceInfoBytes, final int byteCount)
	{
		// Each record starts at ptr, and the offset that EthernetInfo.readFrom returns becomes the
		// start of the next record.
		int ptr = 0;
		ArrayList<EthernetInfo> eth = new ArrayList<EthernetInfo>();
		if( ifaceInfoBytes == null || byteCount <= 0 )
		{
			return eth;
		}

		try{

			// The byte is signed, so a count byte above 127 reads as negative and no records are
			// parsed.
			byte NoOfIface = ifaceInfoBytes[0]; //첫번째 byte값은 interface 개수


			ptr = 1;
			for(int i=0;i<NoOfIface && ptr < byteCount  && i < 6; i++)  //6개(최대6)가 넘어가면 그냥 리턴하자
			{
				EthernetInfo ifaceinfo = new EthernetInfo();
				ptr = ifaceinfo.readFrom(ifaceInfoBytes, ptr);
				eth.add(ifaceinfo);
			}

		}catch(Exception e){
			// When a record fails to parse, the records already added are still returned.
			Log.e("EthInfoManager", "network info parse error", e.fillInStackTrace());
		}
		
		return eth;
	}

	private boolean isRooted()
	{
		return rooted;
	}


	private static byte[] parseMacAddress(String macString)
	{
		// Returns null for null or blank input; any other input must be at least 16 characters
		// with hex pairs at offsets 0, 3, 6, 9, 12 and 15, or parseInt or substring throws.
		byte[] val = new byte[6];

		if( macString == null )
			return null;
		if( macString.trim().length() == 0 )
			return null;

		// 00:11:22:AB:CD:EF
		// 0,1,  3,4,  6,7,  9,10, 12,13, 15,16
		val[0] = (byte) (Integer.parseInt(macString.substring(0, 2), 16) & 0xff);
		val[1] = (byte) (Integer.parseInt(macString.substring(3, 5), 16) & 0xff);
		val[2] = (byte) (Integer.parseInt(macString.substring(6, 8), 16) & 0xff);
		val[3] = (byte) (Integer.parseInt(macString.substring(9, 11), 16) & 0xff);
		val[4] = (byte) (Integer.parseInt(macString.substring(12, 14), 16) & 0xff);
		val[5] = (byte) (Integer.parseInt(macString.substring(15), 16) & 0xff);

		return val;
	}

	private String getDeviceType()
	{
		return this.deviceType;
	}
	private String getPhoneNumber()
	{
		return this.phoneNumber;
	}
	private String getDeviceId()
	{
		return this.deviceId;
	}
	private String getSubscriberId()
	{
		return this.subscriberId;
	}
	private String getSimSerialNumber()
	{
		return this.simSerialNumber;
	}
	private String getOsVersion()
	{
		return this.osVersion;
	}
	private String getLanguage()
	{
		return this.language;
	}
	private ArrayList<EthernetInfo> getInterfaces()
	{
		return this.interfaces;
	}
	private String getProxyHost()
	{
		return this.proxyHost;
	}
	private int getInterfaceIndex()
	{
		return this.interfaceIndex;
	}
	private String getInterfaceName()
	{
		return this.interfaceName;
	}
	private String getNetworkOperator()
	{
		return this.networkOperator;
	}
	private String getLocation()
	{
		return this.location;
	}
	private String getModel()
	{
		return this.model;
	}
	private int getCertificateCount()
	{
		return this.certificateCount;
	}

	private boolean getHasPpp()
	{
		return this.hasPpp;
	}

	/**
	 * Repeats the constructor's telephony, OS version, language, model, certificate and operator
	 * steps and overwrites those fields.
	 */
	private void loadDeviceInfo(){
		
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

		if( PermissionUtil2.isPermissionGranted(this.context, Manifest.permission.READ_PHONE_STATE) )
		{

			phoneNumber = tm.getLine1Number();
			deviceId = tm.getDeviceId();
			simSerialNumber = tm.getSimSerialNumber();
			subscriberId = tm.getSubscriberId();
		}

		if( CollectionInfoManager.getInstance().isAllowed("OSVersionSDKLevel")){
			osVersion = "Android" + android.os.Build.VERSION.SDK;
		}else{
			osVersion = "Android" + android.os.Build.VERSION.RELEASE;

		}
		language = Locale.getDefault().getLanguage();
		model = android.os.Build.MODEL;
		certificateCount = countCertificates();
		networkOperator = tm.getNetworkOperatorName();
	}
	
	/**
	 * Repeats the constructor's last-known-location lookup and overwrites location, null included.
	 */
	private void loadLocation()
	{
		String gpsLocation = null;
		
		if( CollectionInfoManager.getInstance().isAllowed("GPSLocation") ) {
			LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
			
			if (locationManager != null) {
				Criteria criteria = new Criteria();
				
				String provider = locationManager.getBestProvider(criteria, false);

				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged (Location location)
					{

					}
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}

					@Override
					public void onProviderEnabled(String provider) {}

					@Override
					public void onProviderDisabled(String provider) {}
				};

				if( PermissionUtil2.isPermissionGranted(this.context, Manifest.permission.ACCESS_FINE_LOCATION) ) {
					
					locationManager.requestLocationUpdates (provider, 100, 0, listener);
					locationManager.requestLocationUpdates ("gps", 100, 0, listener);
					locationManager.requestLocationUpdates ("network", 100, 0, listener);

					Location curLocation = locationManager.getLastKnownLocation(provider);

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation(provider);
					}

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation("gps");
					}

					if (curLocation == null) {
						curLocation = locationManager.getLastKnownLocation("network");
					}
					
					if( curLocation != null ) {	
						gpsLocation = curLocation.getLatitude() + "_" + curLocation.getLongitude();
					}
				}
			}
		}
		
		location = gpsLocation;
	}


	private void initNetwork()
	{
		String host;
		// The SDK string is the API level, so it parses to an integer such as 10 or 23.
		int sdkVer = Integer.parseInt(android.os.Build.VERSION.SDK);

		// Below API 11 the proxy comes from android.net.Proxy; from 11 on it comes from the
		// "http.proxyHost" system property.
		if( sdkVer < 11 ) // sdk version 3.0
		{
			host = Proxy.getHost(context);
		}
		else
		{
			host = System.getProperty("http.proxyHost");
		}

		if( host != null )
		{
			if( host.indexOf(':') > 0 )
				host = host.split(":")[0];
		}
		this.proxyHost = host;

		if( CollectionInfoManager.getInstance().isbUseNDK() ){
			SharableStorage.getInstance().put("EthMethod", "useNDK");
			byte[] eth_data = null;
			try{
				NetworkInfoParser nip = new NetworkInfoParser();
				// 네이티브 조회 결과가 null이면 최대 5회까지 재조회
				for(int i=1;i<=5 && eth_data == null ; i++){
					// Calls the native getInfo again each time it returns null, stopping at the
					// first non-null result.
					eth_data = nip.getInfo();
				}
			}catch(Exception e){
				// An exception leaves eth_data null, which sends control to the pure-Java fallback
				// below.
				e.fillInStackTrace();
			}
			// A null or empty native result both fall back to collectInterfaces, and "EthMethod"
			// records the fallback.
			if(eth_data != null && eth_data.length > 0){
				interfaces = parseInterfaces(eth_data, eth_data.length);
			}else{
				SharableStorage.getInstance().put("EthMethod", "useNDKFailed.usePureJava");
				interfaces = collectInterfaces();
			}
		}else{
			SharableStorage.getInstance().put("EthMethod", "usePureJava");
			interfaces = collectInterfaces();
		}

		this.hasPpp = false;
		if( interfaces != null )
		{
			for( int i=0; i<interfaces.size(); i++ )
			{
				EthernetInfo eth = interfaces.get(i);
				String ifName = eth.getIfName();
				if( ifName.indexOf("ppp") >= 0 )
				{
					this.hasPpp = true;
					break;
				}
			}
		}

		// Runs even when interface collection failed, because each step above catches its own
		// exceptions.
		this.rooted = checkSuBinary();
	}

	/**
	 * First pass skips "lo", anything whose reflective isLoopback call returns true, and names
	 * containing "p2p"; it keeps only interfaces that have at least one address.
	 */
	private ArrayList<EthernetInfo> collectInterfaces()
	{
		ArrayList<EthernetInfo> result = new ArrayList<EthernetInfo>();
		try{
			ArrayList<HashMap<String, Object>> ethInfo = new ArrayList<HashMap<String, Object>>();

			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for( int j=0; j<interfaces.size(); j++ ) {
					NetworkInterface interfce = interfaces.get(j);
					HashMap<String, Object> info = new HashMap<String, Object>();

					// The reflective call can return null; null counts as not loopback.
					Boolean isLoopback = (Boolean) ReflectionUtil.invoke(interfce, "isLoopback");
					if (!interfce.getName().equalsIgnoreCase("lo") && (isLoopback == null || !isLoopback) && interfce.getName().toLowerCase().indexOf("p2p") < 0 ) {
						info.put("name", interfce.getName());

						byte[] mac = (byte[]) ReflectionUtil.invoke(interfce, "getHardwareAddress");
						if (mac != null) {
							info.put("mac", mac);
						}

						ArrayList<InetAddress> ips = Collections.list(interfce.getInetAddresses());
						if (ips.size() > 0) {
							for (int i = 0; i < ips.size(); i++) {
								if (ips.get(i) instanceof Inet4Address) {
									info.put("inet", NetUtil.ipToInt(ips.get(i).toString().replaceAll("[^0-9.]", "")));
								}
							}

							ethInfo.add(info);
						}
						
					}
				}
				// Second pass turns each stored map into an EthernetInfo, in the same order as the
				// first pass.
				Object[] data = ethInfo.toArray();
				for( int j=0; j<data.length; j++ )
				{
					EthernetInfo ethnetInfo = new EthernetInfo();

					if( j < ethInfo.size() ){
						HashMap<String, Object> info = ethInfo.get(j);
						ethnetInfo.setIfName(info.get("name").toString());

						if( info.containsKey("mac") )
							ethnetInfo.setMacAddress((byte[]) info.get("mac"));
						if( info.containsKey("inet") )
							ethnetInfo.clientIp = (Integer) info.get("inet");


						// Only names containing "wlan0" or "eth0" get a gateway, taken from the
						// Wi-Fi DHCP info and only when ACCESS_WIFI_STATE is granted.
						if(ethnetInfo.getIfName().indexOf("wlan0") >= 0 || ethnetInfo.getIfName().indexOf("eth0") >= 0){
							WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

							if( PermissionUtil2.isPermissionGranted(this.context, Manifest.permission.ACCESS_WIFI_STATE) ) {
								int gateway = NetUtil.normalizeIp(wifi_manager.getDhcpInfo().gateway);
								ethnetInfo.gatewayIp = gateway;
							}

						}

					}

					result.add(ethnetInfo);
				}
		}
		catch(Exception e){
			// An exception returns the entries built so far, possibly an empty list.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Marks the entry whose MAC matches WifiInfoManager's MAC, copies its DNS servers, and records
	 * its index; if none matches, it appends a synthetic Wi-Fi entry.
	 */
	private void resolveInterface() {
		try {
			WifiInfoManager wifiInfoManager = new WifiInfoManager(context, NetUtil.getNetworkType(context));

			boolean bfind = false;
			if (this.interfaces != null)
				for (int i = 0; i < this.interfaces.size(); i++) {
					EthernetInfo ethinfo = this.interfaces.get(i);
					String iginfo = ethinfo.getIfName();
					if (iginfo.length() > 0) {
						String ins_mac = ethinfo.getMacText();
						/*MAC 주소가 같다면 1순위 부여*/
						if (ins_mac.toUpperCase().equals(wifiInfoManager.getMacAddress().toUpperCase())) {
							ethinfo.dns1 = wifiInfoManager.dns1;
							ethinfo.dns2 = wifiInfoManager.dns2;
							wifiInfoManager.ethNo = (byte) i;
							bfind = true;
						} else if (iginfo.indexOf("ppp0") >= 0) {
							ethinfo.dns1 = wifiInfoManager.dns1;
							ethinfo.dns2 = wifiInfoManager.dns2;
						}
					}
				}
			/*wifi 인터페이스가 리스트에 없을경우*/
			if (!bfind) {

				String ifName = wifiInfoManager.getEthName();
				// An empty name from WifiInfoManager defaults to "wlan0".
				if (ifName.equals(""))
					ifName = "wlan0";

				EthernetInfo ethinfo = new EthernetInfo();
				ethinfo.setIfName(ifName);

				/*Mac address*/
				String macAddrStr = wifiInfoManager.getMacAddress();
				byte[] macAddr = null;
				// Uses the same fixed-offset hex parsing as parseMacAddress; a blank MAC leaves
				// macAddr null.
				if (macAddrStr != null && macAddrStr.trim().length() != 0) {
					macAddr = new byte[6];

					// 00:11:22:AB:CD:EF
					// 0,1,  3,4,  6,7,  9,10, 12,13, 15,16
					macAddr[0] = (byte) (Integer.parseInt(macAddrStr.substring(0, 2), 16) & 0xff);
					macAddr[1] = (byte) (Integer.parseInt(macAddrStr.substring(3, 5), 16) & 0xff);
					macAddr[2] = (byte) (Integer.parseInt(macAddrStr.substring(6, 8), 16) & 0xff);
					macAddr[3] = (byte) (Integer.parseInt(macAddrStr.substring(9, 11), 16) & 0xff);
					macAddr[4] = (byte) (Integer.parseInt(macAddrStr.substring(12, 14), 16) & 0xff);
					macAddr[5] = (byte) (Integer.parseInt(macAddrStr.substring(15), 16) & 0xff);
				}

				ethinfo.setMacAddress(macAddr);
				if (wifiInfoManager.isWifi) {
					ethinfo.dns1 = wifiInfoManager.dns1;
					ethinfo.dns2 = wifiInfoManager.dns2;
				}
				// When interfaces is null the synthetic entry is dropped and ethNo keeps whatever
				// value WifiInfoManager already holds.
				if (this.interfaces != null) {
					this.interfaces.add(ethinfo);
					wifiInfoManager.ethNo = (byte) (this.interfaces.size() - 1);
				}
			}


			// Any exception above leaves interfaceIndex at 0 and interfaceName null.
			this.interfaceIndex = wifiInfoManager.ethNo;
			this.interfaceName = wifiInfoManager.getSsid();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Same proxy lookup and port stripping as in initNetwork, but returns the host instead of
	 * storing it.
	 */
	private String findProxyHost()
	{
		String host;
		int sdkVer = Integer.parseInt(android.os.Build.VERSION.SDK);

		if( sdkVer < 11 ) // sdk version 3.0
		{
			host = Proxy.getHost(context);
		}
		else
		{
			host = System.getProperty("http.proxyHost");
		}

		if( host != null )
		{
			if( host.indexOf(':') > 0 )
				host = host.split(":")[0];
		}
		return host;
	}


	/**
	 * Same "ppp" substring test as the loop in initNetwork; false when interfaces is null or
	 * empty.
	 */
	private boolean hasPppInterface()
	{
		if( interfaces != null )
		{
			for( int i=0; i<interfaces.size(); i++ )
			{
				EthernetInfo eth = interfaces.get(i);
				String ifName = eth.getIfName();
				if( ifName.indexOf("ppp") >= 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports true if starting "su" throws no exception, and otherwise defers to the file checks.
	 */
	private static boolean checkSuBinary()
	{
		boolean result = false;
		Runtime rt = Runtime.getRuntime();
		try{
			Process p = rt.exec("su");
			result = true;
		}catch(Exception e){}

		if( !result )
		{
			return checkSuFiles();
		}
		return result;
	}

	/**
	 * True only if one of these paths exists and is a regular file; a directory entry such as "/"
	 * never counts.
	 */
	private static boolean checkSuFiles()
	{
		final String[] paths = new String[]{"/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su", "/"};
		boolean result = false;
		for( int i=0; i<paths.length; i++ )
		{
			File f = new File(paths[i]);
			if( f.exists() && f.isFile() )
			{
				result = true;
				break;
			}
		}
		return result;
	}

}
