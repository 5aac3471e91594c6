/*
 * Holds the state of one registration run, which RegistrationTask3 and RegistrationCallback2 read
 * and write through package fields. runStep queues each numbered step, and the callback stores
 * result and succeeded from server replies. sendRequest turns the server certificate and reply
 * into a UAF operation through FidoClientHelper. Unlike the authentication flow, it has no
 * user-check mode and always attaches the version 1.0 exclusive-data block.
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

public class RegistrationFlow implements FidoClient {
	final String tag = RegistrationFlow.class.getSimpleName();

	Context context = null;		// 호출 액티비티	

	/**
	 * Passed to each FidoClientHelper, including the discovery helper in step 1; the constructor
	 * replaces the default.
	 */
	int errorCode = 1001;	

	Hashtable<String, String> parameters = null;
	String startUrl = null;
	String finishUrl = null;

	FidoClientHelper service = null;    		// FIDO 클라이언트 관련 헬퍼 객체

	String messageData = null;					// FIDO 클라이언트 결과 값 MessageData
	Intent resultIntent = null;					// 검증기 결과 값 데이터

	/**
	 * Remains false unless RegistrationCallback2.onResponse gets a zero error code, so any early
	 * end reports false.
	 */
	boolean succeeded = false;					// 작업 성공 여부 save

	KICAFIDOResult result = null;

	boolean cancelable = true;

	private byte[] challenge = null;


	public RegistrationFlow(final Context context, int errorCode,
			Hashtable<String, String> parameters, String startUrl,
			String finishUrl, int connectTimeout, int readTimeout) {
		this.context = context;
		this.errorCode = errorCode;
		this.startUrl = startUrl;
		this.finishUrl = finishUrl;
		this.parameters = parameters;

		service = new FidoClientHelper(errorCode);
		FidoNetwork.setTimeouts(connectTimeout, readTimeout);
	}

	/**
	 * Initialized before the constructor body runs, with a reference to this that the callback
	 * only stores.
	 */
	ResponseCallback callback = new RegistrationCallback2(this);
	
	/**
	 * Returns a result on every path instead of throwing. A null certificate gives 1001, and a
	 * certificate encoding or binding failure gives ERROR_SET_CHANNEL_BINDING. An exclusive-data
	 * failure gives ERROR_SET_KCERTIFICATE. Otherwise the helper's ErrorCode decides, and 0 is
	 * given the message "성공".
	 */
	final KICAFIDOResult sendRequest(X509Certificate cert, final String responseData, 
			int fidoClientOp) {
		if (cert == null) {
			return new KICAFIDOResult(1001,
					"TLS 인증서가 올바르지 않습니다.");
		}

    	String channelData = null;
    	
    	ChannelBinding cb = new ChannelBinding();
		try {
			cb.setTLSServerCertificate(cert.getEncoded());
			channelData = cb.toJSON();
		} 
		catch (Exception ce) {
			ce.printStackTrace();
			return new KICAFIDOResult(KICAFIDOResult.ERROR_SET_CHANNEL_BINDING,
					"TLS 인증서가 올바르지 않습니다." + "(" + ce.getMessage()
							+ ")");
		}
		
    	String extraData = null;	
    	// ---------------------------------------------------------------------------
    	try {
    		// Unlike the authentication flow, a failure here aborts the request with its own error
    		// code.
    		KExclusiveData eData = new KExclusiveData();
			
    		Version ver = new Version();
    		ver.setMajor((short) 1);
    		ver.setMinor((short) 0);
    		eData.setVersion(ver);

    		extraData = eData.toJSON();			
		} catch (Exception e) {
			e.printStackTrace();
			return new KICAFIDOResult(KICAFIDOResult.ERROR_SET_KCERTIFICATE, "KCertificate 생성 중 오류가 발생하였습니다.("+e.getMessage()+")");
		}
        // ---------------------------------------------------------------------------

        Bundle b = null;
        
        // Null when the caller supplied no deviceId, and passed to the helper unchanged.
        String deviceId = parameters.get("deviceId");
        
        b = service.processUAFTypeRequest(context, responseData, channelData, fidoClientOp, "UAF_OPERATION", extraData, deviceId);
        
    	int rc = b.getInt("ErrorCode");
    	
    	if ( rc == 0 ) {
    		return new KICAFIDOResult(0, "성공"); 
    	} else {
    		return new KICAFIDOResult(rc, b.getString("ErrorMessage"));
    	}
	}
	
	/**
	 * Produces {"rpContext":"{...}"}, with the inner object escaped inside a JSON string. For
	 * example, {deviceId=d1, version=1.0.0} gives
	 * {"rpContext":"{\"deviceId\":\"d1\",\"version\":\"1.0.0\"}"}, in Hashtable enumeration order.
	 * An empty table makes the delete start at -1 and throw StringIndexOutOfBoundsException.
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
	 * Affects only progress dialogs shown after the call.
	 */
	public final void disableCancel() {
		this.cancelable = false;
	}


	/**
	 * A new AsyncTask per call, since one instance can execute only once; the step body runs in
	 * onPostExecute on the main thread.
	 */
	public final void runStep(int step, Bundle bundle) {
		new RegistrationTask3(this).execute(step, bundle);
	}

	public final void setResultIntent(Intent intent) {
		this.resultIntent = intent;
	}
	
}
