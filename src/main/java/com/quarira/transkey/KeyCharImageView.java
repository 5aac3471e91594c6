/*
 * Built for a TransKeyDialog, so a layout change scrolls the dialog's input to its end.
 */
package com.quarira.transkey;

import android.content.Context;

/** One character shown in a keypad's input area, as a {@link KeyImageView}. */
class KeyCharImageView extends KeyImageView {
	KeyCharImageView(TransKeyDialog owner, Context context) {
		super(owner, context);
	}
}
