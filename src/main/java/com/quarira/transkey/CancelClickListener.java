/*
 * Keeps the dialog it was made for and, on any click, calls its finishTransKey with false; which
 * view was clicked is not examined.
 */
package com.quarira.transkey;

import android.view.View;

/** Cancel button of a {@link TransKeyDialog}: ends the input as cancelled. */
class CancelClickListener implements View.OnClickListener {
	final TransKeyDialog owner;

	CancelClickListener(TransKeyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.finishTransKey(false);
	}
}
