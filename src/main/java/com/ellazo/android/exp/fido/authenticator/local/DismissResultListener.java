/*
 * Handles the OK button of dialogs raised by NormalVerificationActivity. It dismisses the dialog
 * and ends that activity with RESULT_OK. The activity's failure flags go back in a bundle under
 * "bundle_uvresult", so the caller learns the outcome from the flags and not from the result code.
 */
package com.ellazo.android.exp.fido.authenticator.local;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class DismissResultListener implements DialogInterface.OnClickListener {

	private NormalVerificationActivity activity = null;
	
	DismissResultListener(NormalVerificationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		Intent intent = new Intent();
		Bundle resultBundle = new Bundle();

		// These are the same keys that finishWithResult writes, except KeyStoreError, which this
		// path leaves out of the bundle.
		resultBundle.putBoolean("notMatchPW", this.activity.passwordMismatch);
		resultBundle.putBoolean("notRegiFinger", this.activity.fingerNotRegistered);
		resultBundle.putBoolean("notMatchFinger", this.activity.fingerMismatch);
		resultBundle.putBoolean("usercancel", this.activity.userCancelled);
		resultBundle.putBoolean("internalerror", this.activity.internalError);

		intent.putExtra("bundle_uvresult", resultBundle);
		this.activity.setResult(Activity.RESULT_OK, intent);
		this.activity.finish();
		// This is called right after finish() so the activity closes with no transition animation.
		this.activity.overridePendingTransition(0, 0);
	}
}
