/*
 * Confirm button handler: calls executeTask(6, ...) on the activity's current task with
 * userconfirm true.
 */
package com.ellazo.android.exp.fido.asm;

import android.os.Bundle;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {

	private ASMActivity activity;

	ConfirmClickListener(ASMActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Bundle b = new Bundle();
		b.putBoolean("userconfirm", true);
		this.activity.currentTask.executeTask(
				6, b);
	}
}
