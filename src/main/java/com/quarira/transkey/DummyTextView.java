/*
 * Built for a TransKeyView, so a layout change calls that view's setScroll.
 */
package com.quarira.transkey;

import android.content.Context;

/** One character shown in a keypad's input area, as a {@link MaskTextView}. */
class DummyTextView extends MaskTextView {
	DummyTextView(TransKeyView owner, Context context) {
		super(owner, context);
	}
}
