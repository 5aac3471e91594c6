/*
 * Adds nothing to MaskTextView; it only forwards the owning dialog and context.
 */
package com.quarira.transkey;

import android.content.Context;

/** One character shown in a keypad's input area, as a {@link MaskTextView}. */
class CharTextView extends MaskTextView {
	CharTextView(TransKeyDialog owner, Context context) {
		super(owner, context);
	}
}
