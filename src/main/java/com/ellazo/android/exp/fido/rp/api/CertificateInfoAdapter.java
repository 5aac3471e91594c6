/*
 * Adapts the CMP callback interface so that only the certificate-info result reaches the process's
 * callback, through getCertificateInfoResult. The plain CMP result and the signed-data result are
 * accepted and dropped.
 */
package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.client.CmpCallback;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

final class CertificateInfoAdapter implements CmpCallback {
	
	private KICACmpProcess process;
	
	CertificateInfoAdapter(KICACmpProcess process)
	{
	
		this.process = process;
	}

	@Override
	public final void onResult(KICAFIDOResult result) {

	}

	@Override
	public final void onCertificateResult(KICAFIDOResult result, KICACertificateInfo certiInfo) {
		
		// The result and the certificate info go through unchanged, in the same order they arrive.
		this.process.callback.getCertificateInfoResult(result, certiInfo);
	}

	@Override
	public final void onSignedResult(KICAFIDOResult result, byte[] signedData, byte[] certificate) {

	}

}
