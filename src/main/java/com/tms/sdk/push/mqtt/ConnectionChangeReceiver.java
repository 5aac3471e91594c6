/*
 * Listens for connectivity broadcasts. When the network is connected, it sends an explicit
 * MQTT.CHANGERECONNECT broadcast to RestartReceiver, which restarts the MQTT service for the new
 * network.
 */
package com.tms.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.common.util.CLog;

public class ConnectionChangeReceiver extends BroadcastReceiver implements ITMSConsts {
	private static final String TAG = "MQTT";

	@Override
	public void onReceive(Context context, Intent intent) {
		CLog.i(TAG, "onReceive");
		NetworkInfo info = intent.getParcelableExtra("networkInfo");
		// A missing networkInfo extra counts as disconnected, and a disconnect triggers nothing.
		boolean connected = (info != null && info.isConnected()) ? true : false;
		CLog.e(TAG, "Connectivity changed: connected = " + connected);
		if (connected) {
			Intent broadcastIntent = new Intent(context, RestartReceiver.class);
			broadcastIntent.setAction("MQTT.CHANGERECONNECT");
			context.sendBroadcast(broadcastIntent);
		}
	}
}
