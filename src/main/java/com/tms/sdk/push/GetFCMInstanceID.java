/*
 * Manages the FCM registration token and upstream messages. On token refresh the new token is
 * stored under the "registration_id" key, and getToken reads it on demand. upStreamMsg rebuilds a
 * PushMsg from an intent's extras, copies its fields into a JSON object under short keys, and
 * sends that with the current date to the project's upstream address.
 */
package com.tms.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.ITMSConsts;
import com.tms.sdk.bean.PushMsg;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONException;
import org.json.JSONObject;

// 파일 명 : GetFCMInstanceID
// 파일 설명 : Firebase Instance ID
// ==============================================================================


public class GetFCMInstanceID extends FirebaseInstanceIdService implements ITMSConsts{

	/**
	 * FirebaseInstanceId returns null here until a token has been generated, so callers may
	 * receive null.
	 */
	public static String getToken(){
		String token = FirebaseInstanceId.getInstance().getToken();

		CLog.i("GetToken = " + token);
		return token;
	}

	public static void upStreamMsg(Context context, String message_id, Intent intent) {
		CLog.e("upStreamMsg() message_id = " + message_id);

		PushMsg msg = new PushMsg(intent.getExtras());
		JSONObject jsonMessage = new JSONObject();

		// A JSONException is only printed, so a partly filled object can still be sent below.
		try{
			jsonMessage.put("i", msg.msgId);
			jsonMessage.put("notiTitle", msg.notiTitle);
			jsonMessage.put("notiMsg", msg.notiMsg);
			jsonMessage.put("notiImg", msg.notiImg);
			jsonMessage.put("message", msg.message);
			jsonMessage.put("sound", msg.sound);
			jsonMessage.put("t", msg.msgType);
			jsonMessage.put("d", msg.data);
		}catch (JSONException e) {
			e.printStackTrace();
		}

		FirebaseMessaging fm = FirebaseMessaging.getInstance();
		// The destination is the project id followed by "@gcm.googleapis.com", and the TTL of
		// 10*60 lets FCM hold the message for 600 seconds (ten minutes).
		fm.send(new RemoteMessage.Builder(TMSUtil.getGCMProjectId(context)+"@gcm.googleapis.com")
			.setMessageId(message_id)
			.setMessageType("upStream")
			.addData("data", jsonMessage.toString())
			.addData("res_date", DateUtil.getNowDate())
			.setTtl(10*60)
			.build());
	}

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		// The token is fetched from FirebaseInstanceId again rather than taken from the refresh
		// itself.
		DataKeyUtil.setDBKey(this, "registration_id", FirebaseInstanceId.getInstance().getToken());
		CLog.i("Device registered, registration ID = " + FirebaseInstanceId.getInstance().getToken());
	}
}
