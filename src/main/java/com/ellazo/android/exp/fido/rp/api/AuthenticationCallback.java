/*
 * Relays client events for an authentication run back to its owning object: each message is stored
 * as its postData, and each result is forwarded to its callback under REQUEST_CODE_AUTH (178).
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.client.FidoNetwork;

final class AuthenticationCallback implements ResultListener {
	private KICAAuthentication authentication;

	AuthenticationCallback(KICAAuthentication authentication) {

		this.authentication = authentication;
	}

	@Override
	public final void onMessage(String message) {
		this.authentication.postData = message;

	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result) {
		
		// A nonzero error code clears the shared FidoNetwork.seed before the caller is told of the
		// failure; a success leaves the seed in place.
		if(result.getErrorCode() != 0) FidoNetwork.seed = null;
		
		this.authentication.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_AUTH, state, result);
	}
}
