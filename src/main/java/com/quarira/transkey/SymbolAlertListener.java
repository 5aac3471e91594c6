package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyWebCtrl}: closes the alert. */
class SymbolAlertListener implements DialogInterface.OnClickListener {
	final TransKeyWebCtrl owner;

	SymbolAlertListener(TransKeyWebCtrl owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
