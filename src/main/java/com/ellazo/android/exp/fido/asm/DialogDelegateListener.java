/*
 * Dialog button handler that passes the clicked button's which value to
 * ASMActivity.handleDialogClick for the owning activity.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.DialogInterface;

final class DialogDelegateListener implements DialogInterface.OnClickListener {

	private ASMActivity activity;

	DialogDelegateListener(ASMActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ASMActivity.handleDialogClick(activity, which);
	}

}
