/*
 * Confirm handler that, like ConfirmClickListener, reports userconfirm true to the activity's
 * current task and then hides the asm_display_png_layout view.
 */
package com.ellazo.android.exp.fido.asm;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;

final class ConfirmHideLayoutClickListener implements View.OnClickListener {

	private ASMActivity activity;

	ConfirmHideLayoutClickListener(ASMActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Bundle b = new Bundle();
		b.putBoolean("userconfirm", true);
		this.activity.currentTask.executeTask(
				6, b);
		
		// The view id is looked up by name at runtime through AsmHelper, so the activity's layout
		// must contain that id.
		RelativeLayout asmpnglayout = (RelativeLayout) this.activity
				.findViewById(AsmHelper.getIdResId(activity, "asm_display_png_layout"));
		asmpnglayout.setVisibility(View.GONE);
	}
}
