/*
 * Forwards only the general CMP outcome to the process's onCMPResult. Certificate-info and
 * signed-data results are ignored by this adapter.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.CmpCallback;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

final class CmpResultAdapter implements CmpCallback {
	
	private KICACmpProcess process;
	
	CmpResultAdapter(KICACmpProcess process)
	{
	
		this.process = process;
	}

	@Override
	public final void onResult(KICAFIDOResult result) {
		
		// The result object is passed on as received.
		this.process.callback.onCMPResult(result);
	}

	@Override
	public final void onCertificateResult(KICAFIDOResult result,KICACertificateInfo certiInfo) {

	}

	@Override
	public final void onSignedResult(KICAFIDOResult result, byte[] signedData, byte[] certificate) {

	}

}
