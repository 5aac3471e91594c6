/*
 * Static helpers around the native core and app storage. initializeDefaultConfig runs
 * checkResourcesUpdate, deletes the installed certstorage, config and preference.cfg under the
 * app's res folder, then copies fresh ones from assets, with copyAssetsToApp recursing through
 * asset folders. Other helpers check password length and policy through CoreWrapper, hash EUC-KR
 * text with SHA-256, build an '&'-joined device info string, pick a CN or OU from a subject
 * string, and zero byte arrays.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class XecureUtil {
	/**
	 * Initialize xecure configuration using default values.
	 * @param context
	 */
	private static int initializeXecureConfig(Context context, boolean updateAsset) {
		try {
			if (updateAsset) {			
				// Only the log message depends on this check; deletion and copying below run
				// whatever it returns, though the call still renames an old resources folder.
				if (!checkResourcesUpdate(context)) {
					XecureLog.logDebug("XUtil::initializeXecureConfig " + "Resources have been found.");
				}
			}

			// Deleting before copying makes installed files match the assets, so files dropped
			// from the assets do not linger.
			XecureLog.logDebug("XUtil::initializeXecureConfig " + "Copy Files");
			
			// Delete resources
			deleteRecursively(new File(context.getFileStreamPath("res") + "/certstorage"));
			deleteRecursively(new File(context.getFileStreamPath("res") + "/config"));
			deleteRecursively(new File(context.getFileStreamPath("res") + "/preference.cfg"));
			
			// Copy assets
			copyAssetsToApp(context, "res/certstorage");
			copyAssetsToApp(context, "res/config");
			copyAssetsToApp(context, "res/preference.cfg");
		}
		catch (Exception e) {
			XecureLog.logError("[Fail initializeXecureConfig.]");
		}
		
		// Returns 0 even when an exception was caught and logged above.
		return 0;
	}
	
	/**
	 * Initialize xecure configuration using default values.<br>
	 * 
	 * @param context
	 * @return 0
	 */
	public static int initializeDefaultConfig(Context context) {
		return XecureUtil.initializeXecureConfig(context, true);
	}
	
	/**
	 * Checks a password against the policy selected by OIDNum.
	 * @param pwd
	 * @param id
	 * @param OIDNum
	 * @return 0 if accepted, otherwise 1 to 4 depending on the failed check
	 */
	public static int checkPasswordPolicy(String pwd, byte[] id, int OIDNum) {
		int policyResult = 0;
		int length = 0;

		// Both core calls run for any OIDNum. Policy 0 needs length 8 to 1024 (else 1) and a
		// passing core check (else 2); policy 2 needs 10 to 1024 (else 3) and a passing check
		// (else 4); other values return 0. OIDNum 2 with length 9 returns 3 regardless of the
		// check result.
		length = CoreWrapper.getInputLengthWithKDF(pwd, id);
		policyResult 	= CoreWrapper.checkPasswordWithKDF(pwd, id, OIDNum);

		switch(OIDNum) {
			case 0:
				if(length < 8 || length > 1024)
					return 1;

				if(policyResult != 0)
					return 2;
				break;

			case 2:
				if(length < 10 || length > 1024)
					return 3;

				if(policyResult != 0)
					return 4;
				break;

			default:
				return 0;
		}

		return 0;
	}
	
	/**
	 * Returns the 32-byte SHA-256 digest of the text encoded as EUC-KR, or null if SHA-256 is
	 * unavailable.
	 */
	public static byte[] sha256Euckr(String data)
    {
    	byte[] rtn = null;
    	byte[] EUC_KR = null;
    	
    	try {
			EUC_KR = data.getBytes("EUC-KR");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(EUC_KR);
            rtn = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return rtn;
    }
	
	/**
	 * Flag bits pick fields: 0x2 MAC, 0x4 IP, 0x8 SystemID, 0x20 SubscriberID, 0x10 PhoneNumber,
	 * and 0x100 selects all. Fields appear in that order as name=value joined by '&', so flag 0x6
	 * gives "MAC=...&IP=...". A null value is written as the text "null".
	 */
	public static String buildDeviceInfo(Context context, int flag) {
		StringBuilder builder = new StringBuilder();
		String append = "";
		String equal = "=";
		String amp = "&";
		boolean added = false;
		String info = "MAC";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// MAC
		if (((flag & 0x2) != 0) || 
				((flag & 0x100) != 0)) {
			append = info + equal + 
					XecureUtil.getMacAddress2(context);
				builder.append(append);
				added = true;
		}

		// IP
		info = "IP";
		if (((flag & 0x4) != 0) || 
				((flag & 0x100) != 0)) {
			if (added) {
				builder.append(amp);
				added = false;
			}
			
			append = info + equal + 
				XecureUtil.getLocalIpAddress(context);
			builder.append(append);
			added = true;
		}

		// SystemID
		info = "SystemID";
		if (((flag & 0x8) != 0) || 
				((flag & 0x100) != 0)) {
			if (added) {
				builder.append(amp);
				added = false;
			}
			
			append = info + equal + 
				tm.getDeviceId();
			builder.append(append);
			added = true;
		}

		info = "SubscriberID";
		// SubscriberID
		if (((flag & 0x20) != 0) || 
				((flag & 0x100) != 0)) {
			if (added) {
				builder.append(amp);
				added = false;
			}
			
			append = info + equal + 
				tm.getSubscriberId();
			builder.append(append);

			added = true;
		}

		// PhoneNumber
		info = "PhoneNumber";
		if (((flag & 0x10) != 0) || 
				((flag & 0x100) != 0)) {
			if (added) {
				builder.append(amp);
				added = false;
			}
			
			append = info + equal + 
				tm.getLine1Number();
			builder.append(append);

			added = true;
		}

		return builder.toString();
	}
	
	/**
	 * Returns the text after the first comma-separated part starting with lowercase "cn=" or
	 * "ou=", whichever comes first, so "ou=a,cn=b" gives "a". Parts are not trimmed, so " cn=b"
	 * after a comma and space does not match; no match gives "".
	 */
	public static String extractCommonName(String subject) {
		String result = "";
		String[] pairs = subject.split(",");

		for (String pair : pairs) {
			if (pair.startsWith("cn=")) {
				result = pair.substring(3); // CN
				break;
			}
			else if (pair.startsWith("ou=")) {
				result = pair.substring(3); // OU
				break;
			}
		}
		
		return result;
	}
	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv6, or
	 * null when none exists or listing interfaces fails.
	 */
	private static String getLocalIpAddress(Context context) {
		String ipaddr = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			XecureLog.logError("[Fail getLocalIpAddress.]");
		}

		return ipaddr;
	}
	
	/**
	 * AssetManager.list returns an empty array for a plain file, so an empty list means dirName is
	 * copied as a file to the same relative path under the app's files folder in 2048-byte chunks;
	 * otherwise the matching folder is created and each child is copied recursively.
	 */
	private static void copyAssetsToApp(Context context, String dirName) {
		BufferedInputStream bIn = null;
		FileOutputStream out = null;
		BufferedOutputStream bOut = null;
		AssetManager am = context.getAssets();
		byte[] buf = new byte[2048];
		int readByte = 0;

		String[] list = null;
		
		XecureLog.logDebug("[XUtil::copyAssetsToApp][file path : " + dirName + "]");
		try {
			list = am.list(dirName);
		} catch (IOException e) {
			XecureLog.logDebug("[XUtil::copyAssetsToApp] Failed to get assets file list." );
		}
		if (0 == list.length) {
			try {
				out = new FileOutputStream(new File(context.getFileStreamPath(""),
						dirName));
				bIn = new BufferedInputStream(am.open(dirName), 2048);
				bOut = new BufferedOutputStream(out, 2048);

				while (true) {
					readByte = bIn.read(buf, 0, 2048);

					if (-1 == readByte) {
						break;
					}

					bOut.write(buf, 0, readByte);
				}

				bIn.close();
				bOut.close();
			} catch (FileNotFoundException e) {
				XecureLog.logDebug("[XUtil::copyAssetsToApp] " + dirName + " not found." );
			} catch (IOException e) {
				XecureLog.logDebug("[XUtil::copyAssetsToApp] Failed to open " + dirName + "." );
				
			}
		} else {
			for (String fileName : list) {
				new File(context.getFileStreamPath(""), dirName).mkdirs();
				copyAssetsToApp(context, dirName + "/" + fileName);
			}
		}
	}
	
	/**
	 * Zeroes every byte of each non-null array, then clears its slot in the varargs array; the
	 * caller's own variables still point at the now-zeroed arrays.
	 */
	public static void clearBytes(byte[]... b) {
		for (int i = 0; i < b.length; i++) {
			if (null != b[i]) {
				for (int j = 0; j < b[i].length; j++) {
					b[i][j] = 0;
				}
			}
			
			b[i] = null;
		}
	}
	
	/**
	 * Returns true when installed files need refreshing: no installed preference.cfg, no
	 * build_time in it, or an installed build_time that sorts before the asset's. An existing
	 * "resources" folder is first renamed to ".nortevia".
	 */
	public static boolean checkResourcesUpdate(Context context) {
		String line = null;
		String newBuildTime = "";
		String oldBuildTime = "";
		
		File oldRes = context.getFileStreamPath("resources");
		if (oldRes.exists()) {
			// Renames the old "resources" directory to ".nortevia" before reading the config.
			oldRes.renameTo(context.getFileStreamPath(".nortevia"));
		}

		try {
			AssetManager am = context.getAssets();
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("res/preference.cfg")));
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("build_time")) {
					// Takes the text after the first '=', trimmed, so "build_time = 20200101"
					// gives "20200101".
					newBuildTime = line.substring(line.indexOf('=') + 1).trim();
					break;
				}
			}

			br.close();

			File file = new File(context.getFileStreamPath("res"), "preference.cfg");
			if (file.exists()) {
				br = new BufferedReader(new FileReader(file));
				while ((line = br.readLine()) != null) {
					if (line.trim().startsWith("build_time")) {
						oldBuildTime = line.substring(line.indexOf('=') + 1).trim();
						break;
					}
				}

				br.close();
			}
			else {
				return true;
			}
		}
		catch (IOException e) {
			XecureLog.logError("[Fail checkResourcesUpdate.]");
		}

		// After an IOException, whatever was read decides. Comparison is by string, so "20190101"
		// against "20200101" returns true; this follows date order only for values of equal length
		// and format.
		if (oldBuildTime.equals("")) {
			return true;
		}
		else if (oldBuildTime.compareTo(newBuildTime) < 0) {
			return true;
		}

		return false;
	}

	/**
	 * Deletes directory contents depth first, then the file itself; the result reflects only that
	 * last delete, so it is false when the file did not exist.
	 */
	public static boolean deleteRecursively(File file) {
		boolean ret = true;
		File[] files = null;

		if (file.exists()) {
			if (file.isDirectory()) {
				files = file.listFiles();

				for (int i = 0, max = files.length; i < max; i++) {
					if (files[i].isDirectory()) {
						deleteRecursively(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}

		ret = file.delete();

		return ret;
	}
	
	/**
	 * Returns the Wi-Fi MAC address text, or an empty string when the platform reports none.
	 */
	private static String getMacAddress2(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String mac = info.getMacAddress();
		
		if (null == mac) {
			mac = "";
		}

		return mac;
	}

}
