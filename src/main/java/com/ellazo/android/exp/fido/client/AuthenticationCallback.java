/*
 * Turns network outcomes of an authentication run into state on the shared AuthenticationFlow and
 * starts the next step through flow.runStep. A reply that carries a certificate is passed to
 * flow.sendRequest, a plain reply is checked by the helper together with the stored messageData,
 * and an error becomes a result code. FIDOClientActivity.networkCnt is a static failure counter
 * that the registration callback also uses.
 */
package com.ellazo.android.exp.fido.client;

import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

final class AuthenticationCallback implements ResponseCallback {
	private AuthenticationFlow flow;
	
	AuthenticationCallback(AuthenticationFlow flow) {
		this.flow = flow;
	}

	@Override
	public final void onResponse(final String responseData) {
    	// FIDO 단말기 검증 단계
    	Logger2.log("KICA_Client", "=== onCompletion ===");
		// Passes the messageData that step 4 saved, along with the server reply.
		Bundle bundle = flow.service.handleServerResponse(flow.context, responseData, flow.messageData);
		flow.result = new KICAFIDOResult(bundle.getInt("ErrorCode"), bundle.getString("ErrorMessage"));
		
		if (flow.result.getErrorCode() == 0) {
			flow.succeeded = true;
		} else {
			flow.succeeded = false;
		}
		
		// A completed reply clears the consecutive-failure counter that onError counts up.
		FIDOClientActivity.networkCnt = 0;
		flow.runStep(6, null);
	}
	
	@Override
	public final void onResponseWithCert(final String responseData,
			X509Certificate cert, final Hashtable<String, String> cookies) {
    	// 서버에 접속하여 정보를 수신 단계
    
		Logger2.log("KICA_Client", "=== onRequestSuccess ===");
    	ProgressManager.hide();
		flow.result = flow.sendRequest(cert, responseData, flow.extraData, FIDOClientActivity.authOperReq);
		
		// With user check on, step 7 reports the outcome instead of step 6, so onMessage is never
		// called on this path.
		if (flow.userCheck) {
			Logger2.log("KICA_Client", "FIDO Check User");
			// FIDO 사용자 식별
			flow.succeeded = (flow.result.getErrorCode() == 0);
			flow.runStep(7, null);
			return;
		}
		
		// On success without user check, this callback starts no step.
		if (flow.result.getErrorCode() != 0) {
			flow.runStep(6, null);	
		}
	}

	@Override
	public final void onError(String message) {
		Logger2.log("KICA_Client", "=== onError ===");
		ProgressManager.hide();
    	
    	// The counter is static, so failures of authentication and registration runs add up
    	// together: the fifth consecutive error (counter reaching 5) replaces the network message
    	// with ERROR_FORBIDDEN_FIDO and resets the count to 0.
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
