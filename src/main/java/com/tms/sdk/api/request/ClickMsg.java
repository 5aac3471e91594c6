/*
 * Posts queued message clicks to "clickMsg.m" as {"clicks": array} and relays the server's code
 * and body to the caller.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClickMsg extends BaseRequest {

	public ClickMsg(Context context) {
		super(context);
	}

	/**
	 * result callback
	 */
	private boolean requiredResultProc(JSONObject jObject) {
		// No local work follows a "000" reply; the body is ignored.
		return true;
	}

	public JSONObject getParam(JSONArray array) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clicks", array);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only if building the object throws; request then passes null to apiManager.call
		// as the parameters.
		return null;
	}

	public void request(JSONArray array, final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("clickMsg.m", getParam(array), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject jObject) {
					if ("000".equals(code)) {
						requiredResultProc(jObject);
					}
					// A null callback is allowed.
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
