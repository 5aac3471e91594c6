/*
 * Turns the server's answer to the Reg request into the RegistrationClient's final result, and
 * always runs step 3 to report it. Any reply counts as success without reading its body,
 * certificate or headers; a network error becomes ERROR_NETWORK_STATE with the message.
 */
package com.ellazo.android.exp.fido.client;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

final class RegistrationCallback implements ResponseCallback {
	private RegistrationClient owner;
	
	RegistrationCallback(RegistrationClient owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onResponse(String responseData) {}
	
	@Override
	public final void onResponseWithCert(String responseData, X509Certificate cert, Hashtable<String, String> header) {
		ProgressManager.hide();
		owner.succeeded = true;
		owner.result = new KICAFIDOResult(0, "성공");
		owner.runStep(3, null);
	}
	
	@Override
	public final void onError(String errorMessage) {
		ProgressManager.hide();
		owner.succeeded = false;
		owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_NETWORK_STATE, errorMessage);
		owner.runStep(3, null);
	}
}
