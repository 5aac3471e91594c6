/*
 * Holds the state of one authentication run, together with helpers that the task and the callback
 * call back into. One AuthenticationTask2 is created per runStep call, and each reads and writes
 * the package fields here. AuthenticationCallback writes result and succeeded from network
 * replies. sendRequest builds a channel binding from the server certificate and hands the server
 * message to FidoClientHelper. The flags cancelable and userCheck only take effect if they are set
 * before the steps that read them run.
 */
package com.ellazo.android.exp.fido.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.ChannelBinding;
import com.ellazo.android.exp.fido.uaf.protocol.Version;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KExclusiveData;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public class AuthenticationFlow implements FidoClient {
	final String tag = AuthenticationFlow.class.getSimpleName();

	Context context = null;		// 호출 액티비티	

	/**
	 * Selects the DISCOVER branch in step 1 and is passed to each FidoClientHelper; the
	 * constructor replaces the 1001 default.
	 */
	int errorCode = 1001;	

	Hashtable<String, String> parameters = null;
	byte[] extraData = null;
	
	String startUrl = null;
	String finishUrl = null;

	FidoClientHelper service = null;    		// FIDO 클라이언트 관련 헬퍼 객체

	String messageData = null;					// FIDO 클라이언트 결과 값 MessageData
	Intent resultIntent = null;					// 검증기 결과 값 데이터

	private byte[] challenge = null;

	/**
	 * Stays false unless a successful server reply or a passed user check sets it, so a run that
	 * ends early reports false.
	 */
	boolean succeeded = false;					// 작업 성공 여부 save
	KICAFIDOResult result = null;

	boolean cancelable = true;
	boolean userCheck = false;					// 사용자 식별 여부


	public AuthenticationFlow(final Context context, int errorCode,
			Hashtable<String, String> parameters, byte[] extraData, String startUrl,
			String finishUrl, int connectTimeout, int readTimeout) {
		this.context = context;
		this.errorCode = errorCode;
		this.startUrl = startUrl;
		this.finishUrl = finishUrl;
		this.parameters = parameters;
		this.extraData = null;

		service = new FidoClientHelper(errorCode);
		FidoNetwork.setTimeouts(connectTimeout, readTimeout);
	}

	/**
	 * Field initializers run before the constructor body, so the callback receives this before
	 * context and the URLs are set; it only stores the reference.
	 */
	ResponseCallback callback = new AuthenticationCallback(this);
	
	/**
	 * Returns a result on every path instead of throwing. A null certificate yields code 1001, and
	 * an encoding or binding failure yields ERROR_SET_CHANNEL_BINDING. Otherwise the helper's
	 * ErrorCode decides, and code 0 gets the fixed message "성공".
	 */
	final KICAFIDOResult sendRequest(X509Certificate cert, final String responseData, byte[] extraData, int fidoClientOp) {
		if (cert == null) {
			return new KICAFIDOResult(1001,
					"TLS 인증서가 올바르지 않습니다.");
		}

    	String channel = null;
    	ChannelBinding cb = new ChannelBinding();
		try {
			cb.setTLSServerCertificate(cert.getEncoded());
			channel = cb.toJSON();
		}
		catch (Exception ce) {
			ce.printStackTrace();
			return new KICAFIDOResult(KICAFIDOResult.ERROR_SET_CHANNEL_BINDING,
					"TLS 인증서가 올바르지 않습니다." + "(" + ce.getMessage()
							+ ")");
		}
		
    	String eData = null;	
    	// ---------------------------------------------------------------------------
    	if (extraData != null) {
    		
        	try {
        		KExclusiveData kData = new KExclusiveData();
    			
        		Version ver = new Version();
        		ver.setMajor((short) 1);
        		ver.setMinor((short) 0);
        		kData.setVersion(ver);

            	eData = kData.toJSON();			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
        // ---------------------------------------------------------------------------

        Bundle b = null;
        
        // Must come before processUAFTypeRequest so that the helper sees the current user-check
        // flag.
        service.setCheckUserId(userCheck);	// FIDO 사용자 식별 여부 전달
        // Hashtable.get returns null when no deviceId was supplied, and that null is passed on
        // unchanged.
        String deviceId = parameters.get("deviceId");
        
        b = service.processUAFTypeRequest(context, responseData, channel, fidoClientOp, "UAF_OPERATION", eData, deviceId);
        
    	int rc = b.getInt("ErrorCode");
    	
    	
    	if ( rc == 0 ) {
    		return new KICAFIDOResult(0, "성공"); 
    	} else {
    		return new KICAFIDOResult(rc, b.getString("ErrorMessage"));
    	}
	}
	
	/**
	 * Builds a JSON object whose rpContext member is a string holding an escaped JSON object of
	 * all parameters. For example, {deviceId=d1, version=1.0.0} gives
	 * {"rpContext":"{\"deviceId\":\"d1\",\"version\":\"1.0.0\"}"}. Pairs come in Hashtable
	 * enumeration order, not insertion order. An empty table makes the trailing-comma delete start
	 * at -1 and throw StringIndexOutOfBoundsException; step 3 always adds version first, so that
	 * case does not arise there.
	 */
	static String buildRpContext(Hashtable<String, String> parameters) {
		int len = parameters.size();
		String[] keys = new String[len];
		String[] values = new String[len];

		Enumeration<String> enumKey = parameters.keys();

		// 파라미터의 키값 저장
		for (int i = 0; enumKey.hasMoreElements(); i++) {
			keys[i] = enumKey.nextElement();
		}

		// 파라미터의 값 저장
		// 값 : key0:value0,key1:value1,.....,keyN:valueN
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < len; i++) {
			values[i] = parameters.get(keys[i]);
			buff.append("\\\"" + keys[i] + "\\\":\\\"" + values[i] + "\\\",");
		}

		// 마지막 , 는 삭제한다.
		buff.delete(buff.length() - 1, buff.length());

		// start와 end 구분자를 삽입한다.
		buff.insert(0, "{\"rpContext\":\"{");
		buff.insert(buff.length(), "}\"}");

		return buff.toString();
	}

	/**
	 * Must be called before a step shows the progress dialog, because ProgressManager.show reads
	 * cancelable at that moment.
	 */
	public final void disableCancel() {
		this.cancelable = false;
	}

	/**
	 * Each call makes a new AsyncTask, since one instance can execute only once. Its
	 * doInBackground only records step and bundle, and the step itself runs in onPostExecute on
	 * the main thread.
	 */
	public final void runStep(int step, Bundle bundle) {
		new AuthenticationTask2(this).execute(step, bundle);
	}

	public final void setResultIntent(Intent intent) {
		this.resultIntent = intent;
	}

	/**
	 * Makes sendRequest ask the helper for user identification, and makes a successful certificate
	 * reply end in step 7.
	 */
	public final void enableUserCheck() {
		this.userCheck = true;
	}
}
