/*
 * Holds the state of one registration flow for RegistrationTask2 and RegistrationCallback:
 * context, request parameters, server URL, the subject DN read in step 1, the success flag and the
 * result. It also offers static helpers that resolve resource ids by type and name, and a
 * buildRpContext that matches DeregistrationClient's.
 */
package com.ellazo.android.exp.fido.client;

import android.content.Context;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

import java.util.Enumeration;
import java.util.Hashtable;

public class RegistrationClient implements FidoClient {
	
	Context context = null;
	Hashtable<String, String> requestParams = null;	
	String serverUrl = null;
	
	boolean succeeded = false;
	KICAFIDOResult result = null;
	
	// Passed to ProgressManager.show
	boolean active = true;
	
	/**
	 * Null until step 1 reads it from the authenticator; step 1 ends the flow with
	 * ERROR_NOT_REGISTER_SIGNCERT while it is still null.
	 */
	String subjectDN = null;
	
	ResponseCallback callback = new RegistrationCallback(this);
	
	public RegistrationClient(Context context, Hashtable<String, String> requestParams, 
			String serverUrl, int connectTimeoutMilliSec, int readTimeoutMilliSec) {
		this.context = context;
		this.serverUrl = serverUrl;
		this.requestParams = requestParams;
		
		FidoNetwork.setTimeouts(connectTimeoutMilliSec, readTimeoutMilliSec);
	}
	
	public static int getIdResource(Context context, String resourceName) {
		return lookupResource(context, "id/" + resourceName);
	}
	
	/**
	 * Builds {"rpContext":"{\"key\":\"value\",...}"}, with the inner object escaped as a JSON
	 * string. Key order follows Hashtable enumeration, and the table needs at least one entry for
	 * the trailing comma removal.
	 */
	static String buildRpContext(Hashtable<String, String> clientParam) {
		String[] keys;
		String[] values;
		
		int i, size;
		size = clientParam.size();
		Enumeration<String> enu = clientParam.keys();
		
		keys = new String[size];
		i = 0;
		while (enu.hasMoreElements()) {
			keys[i] = enu.nextElement();
			i++;
		}
		
		values = new String[size];
		StringBuffer sb = new StringBuffer();
		for (i=0; i<size; i++) {
			values[i] = clientParam.get(keys[i]);
			sb.append("\\\"" + keys[i] + "\\\":\\\"" + values[i] + "\\\"" + ",");
		}
		sb.delete(sb.length() - 1, sb.length());
		sb.insert(0, "{\"rpContext\":\"{");
		sb.insert(sb.length(), "}\"}");
		
		return sb.toString();
	}
	
	public static int getLayoutResource(Context context, String resourceName) {
		return lookupResource(context, "layout/" + resourceName);
	}

	public static int getDrawableResource(Context context, String resourceName) {
		return lookupResource(context, "drawable/" + resourceName);
	}

	/**
	 * The name is a "type/name" string and the type argument is null; getIdentifier returns 0 when
	 * the app package has no such resource.
	 */
	private static int lookupResource(Context context, String resourceName) {
		return context.getResources().getIdentifier(resourceName, null, context.getPackageName());
	}
	
	public final void deactivate() {
		active = false;
	}
	
	/**
	 * Each step runs on a new RegistrationTask2, whose onPostExecute does the work on the main
	 * thread.
	 */
	public final void runStep(int step, Bundle args) {
		new RegistrationTask2(this).execute(step, args);
	}
}
