/*
 * Reject button handler with the same effect as DenyClickListener: executeTask(6, ...) on the
 * current task with userconfirm false.
 */
package com.ellazo.android.exp.fido.asm;

import android.os.Bundle;
import android.view.View;

final class RejectClickListener implements View.OnClickListener {

	private ASMActivity activity;

	RejectClickListener(ASMActivity activity) {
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
