package com.quarira.transkey;

import android.content.DialogInterface;

/** OK button of an alert shown by {@link TransKeyPopOver}: closes the alert. */
class AlertListener implements DialogInterface.OnClickListener {
	final TransKeyPopOver owner;

	AlertListener(TransKeyPopOver owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
