/*
 * Applies network outcomes of a registration run to the shared RegistrationFlow and starts the
 * next step. A reply that carries a certificate goes through flow.sendRequest with regiOperReq. A
 * plain reply is checked together with the stored messageData and always ends in step 6, and an
 * error becomes a result code.
 */
package com.ellazo.android.exp.fido.client;

import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

final class RegistrationCallback2 implements ResponseCallback {
	private RegistrationFlow flow;
	
	RegistrationCallback2(RegistrationFlow flow) {
		this.flow = flow;
	}

	@Override
	public final void onResponse(final String responseData) {
		// FIDO 단말기 검증 단계
		Bundle bundle = flow.service.handleServerResponse(flow.context, responseData, flow.messageData);
		flow.result = new KICAFIDOResult(bundle.getInt("ErrorCode"), bundle.getString("ErrorMessage"));
		
		// Resetting here also clears the static failure count that authentication runs share.
		FIDOClientActivity.networkCnt = 0;
		if (flow.result.getErrorCode() == 0) { 
			flow.succeeded = true;
		} else {
			flow.succeeded = false;
		}
	
		flow.runStep(6, null);
	}
	
	@Override
	public final void onResponseWithCert(final String responseData,
			X509Certificate cert, final Hashtable<String, String> cookies) {
    	ProgressManager.hide();
    	
    	// 인증서 정보를 서버로 전송하는 단계
    	flow.result = flow.sendRequest(cert, responseData, FIDOClientActivity.regiOperReq);
    	
    	// On success this callback starts no step.
    	if (flow.result.getErrorCode() != 0) {
    		flow.runStep(6, null);	
    	}
	}

	@Override
	public final void onError(String message) {
    	ProgressManager.hide();
    	
    	// The fifth consecutive failure, counted across registration and authentication runs,
    	// replaces the network message with ERROR_FORBIDDEN_FIDO and resets the count to 0.
    	if (++FIDOClientActivity.networkCnt == 5 ) {
    		FIDOClientActivity.networkCnt = 0;
    		flow.result = new KICAFIDOResult(KICAFIDOResult.ERROR_FORBIDDEN_FIDO, "일시적인 오류로 FIDO를 사용 할 수 없습니다. 확인 후 다시 이용해 주세요.");
    	} else {
    		flow.result = new KICAFIDOResult(KICAFIDOResult.ERROR_NETWORK_STATE, message);
    	}
    	
    	if (flow.result.getErrorCode() != 0) {
    		flow.runStep(6, null);
    	}
	}
}
