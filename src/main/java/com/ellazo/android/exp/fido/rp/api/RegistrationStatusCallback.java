/*
 * Handles results of the certificate-DN registration that doRegistCertDN installs. Messages are
 * ignored, so the registration's postData is not set by this path.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.client.FidoNetwork;

final class RegistrationStatusCallback implements ResultListener
{
	private KICARegistration registration;

	RegistrationStatusCallback(KICARegistration registration)
	{
		this.registration = registration;
	}

	@Override
	public final void onMessage(String message)
	{
	}

	@Override
	public final void onResult(boolean state, KICAFIDOResult result)
	{
		// Nonzero error codes clear FidoNetwork.seed first.
		if (result.getErrorCode() != 0)
			FidoNetwork.seed = null;

		// Results are reported under REQUEST_CODE_DEREG, whose value 179 is also the value of
		// REQUEST_CODE_BLACK.
		this.registration.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_DEREG, state, result);
	}

}
