/*
 * Passes platform fingerprint results to the owning FingerprintDialogFragment. Errors and a
 * success dismiss the dialog and report through its FingerprintCallback. Failed matches and help
 * hints only change the status text, through the dialog's delayed showMessage.
 */
package com.ellazo.android.exp.fido.asm;

import android.hardware.fingerprint.FingerprintManager;

final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

	private FingerprintDialogFragment dialog;

	FingerprintAuthCallback(FingerprintDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onAuthenticationError(int errorCode,
			CharSequence errString) {
		this.dialog.dismissAllowingStateLoss();

		// Three groups of codes map to fixed status strings; any other error code passes the
		// platform's error text through.
		switch (errorCode) {
		case 3:
			this.dialog.callback.onStatus(false, "STATUS_TIMEOUT");
			return;
		case 7:
			this.dialog.callback.onStatus(false, "5 identify failed");
			return;
		case 5:
		case 10:
			this.dialog.callback.onStatus(false, "USER_CANCEL");
			return;
		}

		this.dialog.callback.onStatus(false, errString.toString());
	}

	@Override
	public final void onAuthenticationFailed() {
		this.dialog.showMessage("등록된 지문이 아닙니다.\n 다시 시도해 주세요.",
				200, 0);
		// This second message is delayed 1000 ms, so it restores the touch-the-sensor prompt after
		// the first one has been shown.
		this.dialog.showMessage("센서에 지문을 터치해주세요.", 200, 1000);
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId,
			CharSequence helpString) {
		this.dialog.showMessage(helpString.toString(), 100, 0);
		this.dialog.showMessage("센서에 지문을 터치해주세요.", 200, 1000);
	}

	@Override
	public final void onAuthenticationSucceeded(
			FingerprintManager.AuthenticationResult result) {
		// A success that arrives after the cancel button set the status to IDLE is ignored.
		if (this.dialog.status == FingerprintState.AUTHENTICATING) {
			this.dialog.dismissAllowingStateLoss();
			this.dialog.callback.onStatus(true, null);
		}
	}
}
