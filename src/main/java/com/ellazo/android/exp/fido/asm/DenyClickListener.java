/*
 * Deny button handler: calls executeTask(6, ...) on the activity's current task with userconfirm
 * false, the same call RejectClickListener makes.
 */
package com.ellazo.android.exp.fido.asm;

import android.os.Bundle;
import android.view.View;

final class DenyClickListener implements View.OnClickListener {

	private ASMActivity activity;

	DenyClickListener(ASMActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Bundle b = new Bundle();
		b.putBoolean("userconfirm", false);
		this.activity.currentTask.executeTask(
				6, b);

	}
}
