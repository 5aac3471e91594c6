/*
 * Reports a registration-info query to the deregistration object's callback under
 * REQUEST_CODE_GETINFO (161), ignoring intermediate messages.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;

final class GetInfoCallback implements ResultListener {
	private KICADeregistration deregistration;

	GetInfoCallback(KICADeregistration deregistration) {

		this.deregistration = deregistration;
	}

	@Override
	public final void onMessage(String message) {
	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result) {

		KICAFIDOResult r = result;
		// Code 3001 (ERROR_NOT_REGISTER_SIGNCERT) is rewritten as a success with state true. Every
		// other result passes through as received, including its state.
		if(r.getErrorCode() == KICAFIDOResult.ERROR_NOT_REGISTER_SIGNCERT)
		{ 
			r = new KICAFIDOResult(KICAFIDOResult.RESULT_SUCCESS, "성공");
			state = true;
		}
		
		this.deregistration.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_GETINFO, state, r);
	}
}
