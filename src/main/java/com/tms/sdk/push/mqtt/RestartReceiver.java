/*
 * Maps system and internal broadcasts onto an MQTTService start, restart, stop or forced start,
 * but only while both the MQTT flag and the private flag read "Y". A null action starts the
 * service, and so do boot, package restart and MQTT.START. MQTT.CHANGERECONNECT, sent by
 * ConnectionChangeReceiver, triggers a network change restart, and MQTT.STOP stops the service.
 * User present, power changes and MQTT.FORCE_START start the service directly with action
 * MQTT.FORCE_START. Any other action is ignored.
 */
package com.tms.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.TMSUtil;

public class RestartReceiver extends BroadcastReceiver implements ITMSConsts {
	private static final String TAG = "MQTT";

	@Override
	synchronized public void onReceive(Context context, Intent intent) {
		CLog.d(TAG, "onReceive() " + intent);
		CLog.i(TAG, "MQTT_FLAG -> " + TMSUtil.getMQTTFlag(context) + ", PRIVATE_FLAG -> " + TMSUtil.getPrivateFlag(context));

		// If either flag is anything other than "Y", including null, every action is dropped.
		if (!"Y".equals(TMSUtil.getMQTTFlag(context)) || !"Y".equals(TMSUtil.getPrivateFlag(context))) return;

		String action = intent.getAction();
		if (action == null) {
			MQTTService.actionStart(context.getApplicationContext());
			return;
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.ACTION_PACKAGE_RESTARTED")
				|| action.equals("MQTT.START")) {
			MQTTService.actionStart(context.getApplicationContext());
			return;
		}

		if (action.equals("MQTT.CHANGERECONNECT")) {
			MQTTService.actionNetworkChangeRestart(context.getApplicationContext());
			return;
		}
		if (action.equals("MQTT.STOP")) {
			MQTTService.actionStop(context.getApplicationContext());
			return;
		}
		if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Intent serviceIntent = new Intent(context, MQTTService.class);
			serviceIntent.setAction("MQTT.FORCE_START");
			context.startService(serviceIntent);
			return;
		}
		if(action.equals("MQTT.FORCE_START")) {
			Intent serviceIntent = new Intent(context, MQTTService.class);
			serviceIntent.setAction("MQTT.FORCE_START");
			context.startService(serviceIntent);
			return;
		}
	}
}
