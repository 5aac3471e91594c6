/*
 * Builds one timestamped log line per connection event, chosen by an integer code, and appends it
 * to a log file on external storage when the properties flag "debug_log_falg" reads "Y".
 * getConnectLogUtil formats the line, then passes it to writeToSdCard, which creates the folder,
 * resets the file once it reaches 10,000,000 bytes and appends. Two further helpers read a file
 * back line by line and list the file names in a folder.
 */
package com.tms.sdk.common.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	@SuppressLint("SdCardPath")
	private static final String SD_CARD_ROOT = "/sdcard/";

	private Boolean getNetworkType(ConnectivityManager cm) {
		try {
			// A null active network makes the call throw NullPointerException, reported as false;
			// getNetworkIsConnected below does the same.
			return cm.getActiveNetworkInfo().isAvailable();
		} catch (NullPointerException e) {
			return false;
		}
	}

	private Boolean getNetworkIsConnected(ConnectivityManager cm) {
		try {
			return cm.getActiveNetworkInfo().isConnected();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * obj must hold the arguments each code's format needs: codes 1, 3 and 7 take two; 2, 4 and 5
	 * take one; 6 none; any other code logs only the timestamp. Code 3 uses %d, so its arguments
	 * must be integer types.
	 */
	public void getConnectLogUtil(Context context, int cb, Object... obj) throws IOException {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
		ConnectivityManager cm;
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		StringBuilder logInfo = new StringBuilder(1024);

		// Seoul time from getNowDate is reprinted as yyyy/MM/dd kk:mm:ss; convertDate parses and
		// prints in one zone, so the digits are kept.
		logInfo.append("[" + DateUtil.convertDate(DateUtil.getNowDate(), "yyyyMMddkkmmss", "yyyy/MM/dd kk:mm:ss") + "]");
		switch (cb) {
			case 1:
				logInfo.append(String.format("[mqttServer::Connect] Succsess Connect ClientID -> %s, KeepAliveTime -> %ss\n", obj[0], obj[1]));
				break;
			case 2:
				// Network types 0 and 1 are ConnectivityManager's mobile and Wi-Fi constants.
				logInfo.append(String
						.format("[mqttServer::ConnectionLost] pm.isScreenOn():%s, wl.isHeld():%s, cm.getActiveNetworkInfo().isAvailable():%s, cm.getActiveNetworkInfo().isConnected():%s, 3g:%s, wifi:%s, Exceptoion:%s\n",
								"" + pm.isScreenOn(), "" + wl.isHeld(), "" + getNetworkType(cm), "" + getNetworkIsConnected(cm), "" + (cm.getNetworkInfo(0) != null && cm.getNetworkInfo(0).isConnectedOrConnecting()), "" + cm.getNetworkInfo(1).isConnectedOrConnecting(), obj[0]));
				break;
			case 3:
				logInfo.append(String.format("[mqttServer::Reconnect] Rescheduling connection in %dms, Interval Count -> %d\n", obj[0], obj[1]));
				break;
			case 4:
				logInfo.append(String.format("[mqttServer::ConnectChange] Connectivity changed: connected = %s\n", obj[0]));
				break;
			case 5:
				logInfo.append(String.format("[mqttServer::RestartReceiver] Intent Action -> %s\n", obj[0]));
				break;
			case 6:
				logInfo.append(String.format("[mqttServer::Disconnect] MQTT Client Disconnect\n"));
				break;
			case 7:
				logInfo.append(String.format("[mqttServer::KeepAlive] MQTT KeepAlive Client ID -> %s, Count ->  %s\n", obj[0], obj[1]));
				break;
			default:
				break;
		}

		if (ProPertiesFileUtil.getString(context, "debug_log_falg").equals("Y")) {

			// Above API 22 writing needs the runtime WRITE_EXTERNAL_STORAGE grant; without it the
			// line is dropped after logging the denial, while older versions write directly.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

				int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					CLog.e("PERMISSION_DENIED");
				} else {
					CLog.e("PERMISSION_GRANTED");
					writeToSdCard("tms_file", "examplecorp_Log.txt", logInfo.toString());
				}
			} else {
				writeToSdCard("tms_file", "examplecorp_Log.txt", logInfo.toString());
			}


		}

		logInfo.delete(0, logInfo.length());
	}

	public String readFromSdCard(String directoryName, String fileName) throws IOException {
		StringBuilder fileContents = new StringBuilder();

		// The path is joined without a separator, so directoryName must end with "/" or fileName
		// start with it.
		BufferedReader reader = new BufferedReader(new FileReader(SD_CARD_ROOT + directoryName + fileName));
		String line = "";
		while ((line = reader.readLine()) != null) {
			// Each line gets "\n" appended, so the result ends with a newline even if the file did
			// not.
			fileContents.append(line).append("\n");
		}
		reader.close();

		return fileContents.toString();
	}


	public void writeToSdCard(String directoryName, String Filename, String Contents) throws IOException {

		File dir = new File(Environment.getExternalStorageDirectory().getPath(), directoryName);
		// mkdir creates only the last folder level and its result is ignored, so an existing
		// folder is fine.
		dir.mkdir();					// 저장할 예정 폴더 생성
		File counterFile = new File(SD_CARD_ROOT + directoryName, Filename);
		if (counterFile.exists()) {
			// At 10,000,000 bytes or more the log is deleted and recreated empty, so earlier
			// entries are lost.
			if (counterFile.length() >= 10000000) {
				counterFile.delete();
				counterFile.createNewFile();
			}
		} else {
			counterFile.createNewFile();
		}

		// Append mode, so each call adds to the end of the file.
		FileWriter writer = new FileWriter(counterFile, true);
		BufferedWriter buffer = new BufferedWriter(writer);

		// The UTF-8 round trip gives back the same text for a well-formed string; the bytes
		// written use FileWriter's default charset.
		String encode_contents = new String(Contents.getBytes("UTF-8"), "UTF-8");
		buffer.write(encode_contents);
		buffer.close();

	}


	public List<String> getFileNameListFromSdCard(String directoryName, String contains) {
		List<String> retList = new ArrayList<String>();

		// A missing folder, or one whose listing returns null, yields an empty list rather than
		// null.
		File dir = new File(SD_CARD_ROOT + directoryName);
		if (!dir.exists()) {
			return retList;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return retList;
		}
		for (File file : files) {
			// A null or empty filter keeps every entry; otherwise the name must contain it,
			// case-sensitively, and names come back in listing order.
			if (contains == null || "".equals(contains) || file.getName().indexOf(contains) > -1) {
				retList.add(file.getName());
			}
		}

		return retList;
	}

}
