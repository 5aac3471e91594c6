/*
 * Receives the server's reply to the deregistration request and writes the outcome into the owning
 * DeregistrationClient. On a reply it forwards the confirm key, then runs channel binding and UAF
 * processing. On an error it builds an error result. Any nonzero error code hands control to step
 * 5, which reports the outcome and closes the activity; a zero code schedules no step from here.
 */
package com.ellazo.android.exp.fido.client;

import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

final class DeregistrationCallback implements ResponseCallback {
	private DeregistrationClient owner;
	
	DeregistrationCallback(DeregistrationClient owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onResponse(String responseData) {}
	
	@Override
	public final void onResponseWithCert(String returnData, X509Certificate serverCert, Hashtable<String, String> header) {
		ProgressManager.hide();

		// 응답 혜더에서 Confirm_key 정보 추출
		String confirm_key = header.get("X-DEREG-ConfirmKey");
		// The header value goes to onMessage before channel binding runs; a missing header makes
		// Hashtable.get return null.
		KICADeregistration.mOperationCallback.onMessage(confirm_key);
		
		owner.result = owner.sendCertificateBinding(serverCert, returnData, FIDOClientActivity.deregOperReq);
		
		// A reply resets the static failure counter, so only errors with no reply between them
		// count toward the limit in onError.
		FIDOClientActivity.networkCnt = 0;
		
		if (owner.result.getErrorCode() != 0) {
			owner.runStep(5, null);
		}
	}
	
	@Override
	public final void onError(String errorMessage) {
		ProgressManager.hide();
		
		FIDOClientActivity.networkCnt += 1;
		// The fifth consecutive error (counts 1, 2, 3, 4, then 5) yields ERROR_FORBIDDEN_FIDO and
		// resets the count to 0. Earlier errors yield ERROR_NETWORK_STATE with the network
		// message.
		if( FIDOClientActivity.networkCnt == 5) {
			FIDOClientActivity.networkCnt = 0;
			
			owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_FORBIDDEN_FIDO, "일시적인 오류로 FIDO를 사용 할 수 없습니다. 확인 후 다시 이용해 주세요.");
		}else {
			owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_NETWORK_STATE, errorMessage);
		}
		
		if (owner.result.getErrorCode() != 0) {
			owner.runStep(5, null);
		}
	}
	
}
