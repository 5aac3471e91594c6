package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyView}: closes the alert. */
class ErrorDefaultListener implements DialogInterface.OnClickListener {
	final TransKeyView owner;

	ErrorDefaultListener(TransKeyView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
