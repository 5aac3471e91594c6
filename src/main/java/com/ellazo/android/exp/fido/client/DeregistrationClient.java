/*
 * Holds the state of one deregistration flow: context, mode, request parameters, server URL,
 * helper and result, which the task steps and the network callback read and write. runStep starts
 * a fresh DeregistrationTask for every step, so this object is what carries state between steps.
 * sendCertificateBinding turns the server's TLS certificate into channel binding JSON and passes
 * it, with the server reply, to UAF processing. buildRpContext serialises the request parameters
 * for the request body.
 */
package com.ellazo.android.exp.fido.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.ChannelBinding;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public class DeregistrationClient implements FidoClient {

	Context context = null;
	/**
	 * Overwritten by the constructor. In step 1, modes 1001 and 1002 run DISCOVER, and only a mode
	 * whose value mod 1000 is zero (such as 1000) goes on to step 2.
	 */
	int mode = 1001;
	Hashtable<String, String> requestParams = null;
	String serverUrl = null;
	
	FidoClientHelper service = null;
	
	Intent intent = null;
	
	/**
	 * Set true only in step 4 when the error code is zero; step 5 reports it as the success flag.
	 */
	boolean completed = false;
	KICAFIDOResult result = null;
	
	// Passed to ProgressManager.show
	boolean active = true;
	
	String userName = null;
	
	ResponseCallback callback = new DeregistrationCallback(this);
	
	public DeregistrationClient(Context context, int mode, Hashtable<String, String> requestParams, 
			String serverUrl, int connectTimeoutMilliSec, int readTimeoutMilliSec) {
		DeregistrationClient.class.getSimpleName();
		this.context = context;
		this.mode = mode;
		this.serverUrl = serverUrl;
		this.requestParams = requestParams;
		
		service = new FidoClientHelper(mode);
		
		FidoNetwork.setTimeouts(connectTimeoutMilliSec, readTimeoutMilliSec);
	}

	/**
	 * Returns 1001 for a null certificate and ERROR_SET_CHANNEL_BINDING if encoding or toJSON
	 * throws. Otherwise it returns the helper's ErrorCode with its ErrorMessage, or 0 with a
	 * success message.
	 */
	final KICAFIDOResult sendCertificateBinding(X509Certificate serverCert, String returnData, int requestCode) {
		KICAFIDOResult result;
		// 서버인증서에 대한 Channel Binding 정보 설정 
		if (serverCert == null) {
			result = new KICAFIDOResult(1001, "TLS 인증서가 올바르지 않습니다.");
			
			return result;
		}

		ChannelBinding binding = new ChannelBinding();
		String cbindData = null;
		try {
			binding.setTLSServerCertificate(serverCert.getEncoded());
			cbindData = binding.toJSON();
		} catch (Exception e) {
			e.printStackTrace();

			result = new KICAFIDOResult(KICAFIDOResult.ERROR_SET_CHANNEL_BINDING, "TLS 인증서가 올바르지 않습니다.(" + e.getMessage() + ")");

			return result;
		}
		
		// 해지 요청용 UAF message 처리
		String username = requestParams.get("deviceId");
		Bundle processResult = service.processUAFTypeRequest(this.context, returnData, cbindData, requestCode, "UAF_OPERATION", null, username); 
		
		int errcode = processResult.getInt("ErrorCode");
		
		if (errcode == 0) {
			result = new KICAFIDOResult(0, "성공");
		} else {
			result = new KICAFIDOResult(errcode, processResult.getString("ErrorMessage"));
		}		
		return result;
	}	
	
	/**
	 * Builds {"rpContext":"{\"k\":\"v\",...}"}, with the inner object escaped as a JSON string
	 * value. For example, {version=1.0.0} gives {"rpContext":"{\"version\":\"1.0.0\"}"}. Key order
	 * follows Hashtable enumeration, and the table needs at least one entry for the comma removal
	 * below.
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
		// Drops the trailing comma left after the last pair.
		sb.delete(sb.length() - 1, sb.length());
		sb.insert(0, "{\"rpContext\":\"{");
		sb.insert(sb.length(), "}\"}");
		
		return sb.toString();
	}

	/**
	 * Clears the flag that the following steps pass to ProgressManager.show.
	 */
	public final void deactivate() {
		this.active = false;
	}
	
	/**
	 * The step number and args pass through doInBackground, and the step's work runs in
	 * onPostExecute on the main thread.
	 */
	public final void runStep(int step, Bundle args) {
		new DeregistrationTask(this).execute(step, args);
	}
	
	public final void setIntent(Intent i) {
		this.intent = i;
	}
}
