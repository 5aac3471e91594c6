/*
 * Checks owner.finished first, so the input is ended only if nothing has ended it yet; a dismiss
 * that comes after the end does nothing.
 */
package com.quarira.transkey;

import android.widget.PopupWindow;

/** When the keypad pop-over is closed from outside (a touch outside it), the input ends with its data. */
class QuickActionDismissListener implements PopupWindow.OnDismissListener {
	final TransKeyPopOver owner;

	QuickActionDismissListener(TransKeyPopOver owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss() {
		if (!owner.finished) {
			owner.finishTransKey(true);
		}
	}
}
