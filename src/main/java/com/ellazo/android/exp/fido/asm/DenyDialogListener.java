package com.ellazo.android.exp.fido.asm;

import android.content.DialogInterface;
import android.os.Bundle;

final class DenyDialogListener implements DialogInterface.OnClickListener {

	private ASMActivity activity;

	DenyDialogListener(ASMActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any button this listener is attached to cancels the user name selection, whatever which is.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Bundle b = new Bundle();
		b.putBoolean("usercancel", true);
		this.activity.currentTask.executeTask(
				11, b);
	}

}
