package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyView}: closes the alert. */
class MaxLengthDefaultListener implements DialogInterface.OnClickListener {
	final TransKeyView owner;

	MaxLengthDefaultListener(TransKeyView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
