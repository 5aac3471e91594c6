package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyDialog}: closes the alert. */
class SymbolWarningOkListener implements DialogInterface.OnClickListener {
	final TransKeyDialog owner;

	SymbolWarningOkListener(TransKeyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
