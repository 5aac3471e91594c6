/*
 * Builds a push message from the Bundle of an incoming push. Top-level strings are copied as they
 * are, and the JSON in "d" is parsed for a push type and an encrypted push info, which is
 * decrypted with SA2Dec. The two constructors differ only in where the token used as the key comes
 * from: GetFCMInstanceID.getToken() or TMSUtil.getGCMToken(context).
 */
package com.tms.sdk.bean;

import android.content.Context;
import android.os.Bundle;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.push.GetFCMInstanceID;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsg implements ITMSConsts {

	public String msgId;		//i
	public String notiTitle;	//notiTitle
	public String notiMsg;		//notiMsg
	public String notiImg;		//notiImg
	public String message;		//message
	public String sound;		//sound
	public String msgType;		//t
	public String data;		//d

	public String pushType;	//push_type
	public String pushInfo;	//push_info, decrypted with the first 16 chars of the push token

	public PushMsg(Bundle b){

		// Bundle.getString returns null for absent keys, so any field copied here may be null.
		this.msgId = b.getString("i");
		this.notiTitle = b.getString("notiTitle");
		this.notiMsg = b.getString("notiMsg");
		this.notiImg = b.getString("notiImg");
		this.message = b.getString("message");
		this.sound = b.getString("sound");
		this.msgType = b.getString("t");
		this.data = b.getString("d");

		try {
			// When d is absent an empty object is parsed; malformed JSON is only
			// caught as JSONException, leaving pushType and pushInfo null.
			JSONObject jsonObject = new JSONObject(data != null ? data : "{}");

			if(jsonObject.has("push_type")) {
				pushType = jsonObject.getString("push_type");
			}

			if(jsonObject.has("push_info")) {
				// Only the first 16 characters of the token serve as the key. If the token is null
				// or shorter than 16 characters, substring throws a runtime exception that the
				// JSONException catch does not handle.
				pushInfo = SA2Dec.decrypt(jsonObject.getString("push_info"), GetFCMInstanceID.getToken().substring(0, 16));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public PushMsg(Bundle b, Context context){

		this.msgId = b.getString("i");
		this.notiTitle = b.getString("notiTitle");
		this.notiMsg = b.getString("notiMsg");
		this.notiImg = b.getString("notiImg");
		this.message = b.getString("message");
		this.sound = b.getString("sound");
		this.msgType = b.getString("t");
		this.data = b.getString("d");

		try {
			// Parses the same way as the Bundle-only constructor; pushType and pushInfo stay null
			// when d lacks those keys.
			JSONObject jsonObject = new JSONObject(data != null ? data : "{}");

			if(jsonObject.has("push_type")) {
				pushType = jsonObject.getString("push_type");
			}

			if(jsonObject.has("push_info")) {
				pushInfo = SA2Dec.decrypt(jsonObject.getString("push_info"), TMSUtil.getGCMToken(context).substring(0, 16));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// pushType and pushInfo are left out of this text, and null fields print as "null".
		return String.format("onMessage:msgId=%s, notiTitle=%s, notiMsg=%s, " +
				            "notiImg=%s, message=%s, sound=%s," +
				            " msgType=%s, data=%s", new Object[] { this.msgId, this.notiTitle, this.notiMsg,
																   this.notiImg, this.message, this.sound,
																   this.msgType, this.data });
	}
}
