/*
 * Receives FCM data messages and forwards only those whose sender equals the project id from
 * TMSUtil. A matching message is rebroadcast to PushReceiver with its data map as a JSON string
 * and its message id. The send callbacks only log and defer to the base class.
 */
package com.tms.sdk.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.ITMSConsts;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONObject;

// 파일 명 : FCMPushService
// 파일 설명 : FCM Receiver
// ==============================================================================

public class FCMPushService extends FirebaseMessagingService implements ITMSConsts{

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		try {
			CLog.i("FCM OnMessageReceived From : " + message.getFrom());
			CLog.i("Message data payload: "+ message.getData());

			// The sender check calls equals on the stored project id, so a null id throws and is
			// absorbed by the catch below.
			String SenderID = TMSUtil.getGCMProjectId(FCMPushService.this);
			if(SenderID.equals(message.getFrom())) {
				Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
				intent.setAction("com.google.android.fcm.intent.RECEIVE");
				intent.addCategory(getApplication().getPackageName());
				// The whole data map is serialised into one JSON string extra, so PushReceiver
				// must parse it back rather than read individual extras.
				intent.putExtra("org.mosquitto.android.mqtt.MSG", new JSONObject(message.getData()).toString());
				intent.putExtra("message_id", message.getMessageId());
				sendBroadcast(intent);
			}else{
				CLog.e("No Match SenderID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageSent(String msgId) {
		CLog.e("onMessageSent() " + msgId);
		super.onMessageSent(msgId);
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		CLog.e("onSendError() "+msgId+", "+exception.toString());
		super.onSendError(msgId, exception);
	}
}
