package com.ellazo.android.exp.fido.asm;

import android.content.DialogInterface;
import android.os.Bundle;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {

	private ASMActivity activity;

	ConfirmDialogListener(ASMActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any button this listener is attached to counts as a confirmation, whatever which is.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Bundle b = new Bundle();
		b.putBoolean("userconfirm", true);
		this.activity.currentTask.executeTask(
				6, b);
	}

}
