/*
 * Stateless click handler. Both constructors ignore their arguments, so an instance behaves the
 * same whichever dialog or pop-over creates it.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** The button of a keypad's message dialog: closes the dialog. The other message listeners do the same. */
class AlertListener implements DialogInterface.OnClickListener {
	AlertListener() {
	}

	AlertListener(TransKeyPopOver owner) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
