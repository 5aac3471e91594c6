/*
 * Relays deregistration events to the deregistration object: messages become its postData, and
 * results go to its callback under REQUEST_CODE_DEREG (179).
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;

final class DeregistrationCallback implements ResultListener {
	private KICADeregistration deregistration;

	DeregistrationCallback(KICADeregistration deregistration) {

		this.deregistration = deregistration;
	}

	@Override
	public final void onMessage(String message) {
		this.deregistration.postData = message;

	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result) {

		// The state and result pass through unchanged, and FidoNetwork.seed is left alone.
		this.deregistration.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_DEREG, state, result);
	}
}
