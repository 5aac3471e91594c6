package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyPopOver}: closes the alert. */
class TitledConfirmListener implements DialogInterface.OnClickListener {
	final TransKeyPopOver owner;

	TitledConfirmListener(TransKeyPopOver owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
