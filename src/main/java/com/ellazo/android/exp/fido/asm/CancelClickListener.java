/*
 * Cancel button handler for the fingerprint dialog. It sets the status to IDLE so a late success
 * is ignored, then stops the scan and dismisses.
 */
package com.ellazo.android.exp.fido.asm;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private FingerprintDialogFragment dialog;

	CancelClickListener(FingerprintDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.status = FingerprintState.IDLE;
		this.dialog.cancellationSignal.cancel();
		this.dialog.dismissAllowingStateLoss();
	}

}
