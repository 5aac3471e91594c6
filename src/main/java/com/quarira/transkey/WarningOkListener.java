package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyDialog}: closes the alert. */
class WarningOkListener implements DialogInterface.OnClickListener {
	final TransKeyDialog owner;

	WarningOkListener(TransKeyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
