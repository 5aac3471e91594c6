/*
 * Turns a user-ID check into a registered or not-registered flag on the authentication object,
 * then reports the outcome to its callback under REQUEST_CODE_CHECK_USER_ID (193); intermediate
 * messages are ignored.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.client.FidoNetwork;

final class CheckUserIdCallback implements ResultListener {
	private KICAAuthentication authentication;

	CheckUserIdCallback(KICAAuthentication authentication) {

		this.authentication = authentication;
	}

	@Override
	public final void onMessage(String message) {
	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result) {

		KICAFIDOResult r = result;
		// Code 0 means the ID exists and keeps the incoming state. Code 1404
		// (FIDOSERVER_Not_Found) means it does not exist, yet it is reported as a new success
		// result with state forced true. Any other code forces state false.
		if (r.getErrorCode() == 0) {
			this.authentication.registedUserId = true;
			r = new KICAFIDOResult(KICAFIDOResult.RESULT_SUCCESS, "성공");
		} else if(r.getErrorCode() == KICAFIDOResult.FIDOSERVER_Not_Found) {
			
			this.authentication.registedUserId = false;
			r = new KICAFIDOResult(KICAFIDOResult.RESULT_SUCCESS, "성공");
			state = true;
		} else {
			state = false;
		}
		
		// The seed is cleared on every path here.
		FidoNetwork.seed = null;
		
		this.authentication.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_CHECK_USER_ID, state, r);
	}
}
