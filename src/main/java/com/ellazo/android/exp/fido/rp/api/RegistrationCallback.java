/*
 * Relays client events of the registration run that KICARegistration.doRegistration installs.
 * Messages are saved as the registration's postData, which getPostData returns, and results go to
 * its callback under REQUEST_CODE_REGIST (177).
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.client.FidoNetwork;

final class RegistrationCallback implements ResultListener {
	private KICARegistration registration;

	RegistrationCallback(KICARegistration registration) {

		this.registration = registration;
	}

	@Override
	public final void onMessage(String message) {
		this.registration.postData = message;
	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result) {
		
		// A nonzero error code clears the shared FidoNetwork.seed before the caller hears of the
		// failure.
		if(result.getErrorCode() != 0) FidoNetwork.seed = null;
		
		this.registration.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_REGIST, state, result);
	}
}
