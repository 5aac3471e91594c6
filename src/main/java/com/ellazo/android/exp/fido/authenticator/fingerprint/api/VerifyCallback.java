/*
 * Relays events from the verification dialog opened by FingerprintHelper.showVerifyDialog to the
 * helper's callback, which is read from the helper on every call.
 */
package com.ellazo.android.exp.fido.authenticator.fingerprint.api;

final class VerifyCallback implements FingerprintCallback{
	private FingerprintHelper helper = null;

	VerifyCallback(FingerprintHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onResult(boolean result, String msg) {
		helper.callback.onResult(result, msg);		
	}
	
	@Override
	public final void onStatus(boolean result, String msg) {
		helper.callback.onStatus(result, msg);
	}
}
