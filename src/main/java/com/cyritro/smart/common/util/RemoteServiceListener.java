/*
 * Callbacks fired by OTPConnectionComponent on binding changes and on each service reply.
 */
package com.cyritro.smart.common.util;

import org.json.JSONObject;

public interface RemoteServiceListener {

	public void onConnected();
	public void onDisconnected();
	public void handleOtpInfo(JSONObject result );
	public void handleErrorInfo(int errCode, String errMsg );

}
