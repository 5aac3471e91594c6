package com.ellazo.android.exp.fido.asm;

import android.content.DialogInterface;
import android.os.Bundle;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {

	private ASMActivity activity;

	ConfirmDialogListener(ASMActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any button this listener is attached to confirms the user name chosen in the list.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Bundle b = new Bundle();
		b.putBoolean("usercancel", false);
		b.putInt("usernameindex", this.activity.selectedUserNameIndex);
		this.activity.currentTask.executeTask(
				11, b);
	}

}
