/*
 * A click ends the dialog's input by calling finishTransKey(true); the owner does all the work.
 */
package com.quarira.transkey;

import android.view.View;

/** Complete button of a {@link TransKeyDialog}: ends the input and hands on its data. */
class CompleteClickListener implements View.OnClickListener {
	final TransKeyDialog owner;

	CompleteClickListener(TransKeyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.finishTransKey(true);
	}
}
