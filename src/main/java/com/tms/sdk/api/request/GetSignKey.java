/*
 * Fetches SSL signing material from "getSignKey.m", sending the app key and the MQTT server URL.
 * On "000" it stores the returned "signKey" and "signPw" under "ssl_sign_key" and "ssl_sign_pass"
 * before passing the reply on.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSignKey extends BaseRequest {

	public GetSignKey(Context context) {
		super(context);
	}

	/**
	 * result callback
	 */
	private boolean requiredResultProc(JSONObject jObject) {
		try {
			// If "signKey" is missing, nothing is stored; if only "signPw" is missing, the key is
			// stored without it. True is returned in every case.
			DataKeyUtil.setDBKey(mContext, "ssl_sign_key", jObject.getString("signKey"));
			DataKeyUtil.setDBKey(mContext, "ssl_sign_pass", jObject.getString("signPw"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Api Param
	 */
	public JSONObject getParam() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appKey", TMSUtil.getApplicationKey(mContext));
			jsonObject.put("pUrl", TMSUtil.getMQTTServerUrl(mContext));
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void request(final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("getSignKey.m", getParam(), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject jObject) {
					if ("000".equals(code)) {
						requiredResultProc(jObject);
					}
					if (apiCallback != null) {
						apiCallback.response(code, jObject);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
