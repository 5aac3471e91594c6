/*
 * Forwards only signed-data results from the CMP client to the process's getSignedDataResult.
 * Plain CMP results and certificate-info results are dropped.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.CmpCallback;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

final class SignedDataAdapter implements CmpCallback {
	
	private KICACmpProcess process;
	
	SignedDataAdapter(KICACmpProcess process)
	{
	
		this.process = process;
	}

	@Override
	public final void onResult(KICAFIDOResult result) {

	}

	@Override
	public final void onCertificateResult(KICAFIDOResult result, KICACertificateInfo certInfo) {

	}

	@Override
	public final void onSignedResult(KICAFIDOResult result, byte[] signedData, byte[] certificate) {
		
		// The result, the signed bytes and the certificate bytes are passed in that order, as
		// received.
		this.process.callback.getSignedDataResult(result, signedData, certificate);
	}

}
