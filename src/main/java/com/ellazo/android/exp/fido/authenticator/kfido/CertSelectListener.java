/*
 * Turns a tap in the certificate list of CertSelectActivity into the chosen sign certificate and
 * hands it to CertSelectActivity.finishWithResult.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.view.View;
import android.widget.AdapterView;

import com.ellazo.android.exp.fido.asm.util.AsmLogger;

final class CertSelectListener implements AdapterView.OnItemClickListener {
	private CertSelectActivity owner = null;
	
	CertSelectListener(CertSelectActivity owner) {
		this.owner = owner; 
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		AsmLogger.log("FIDO_ASM", ">> Select User Cert Position : " + position);
		// The row position indexes signCertList directly, so the rows shown must keep that list's
		// order.
		String userCert = owner.signCertList.get(position);

		CertSelectActivity.finishWithResult(owner, userCert);
	} // end of onItemClick
}
