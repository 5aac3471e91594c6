/*
 * Built for a TransKeyPopOver, so a layout change scrolls the pop-over's input to its end.
 */
package com.quarira.transkey;

import android.content.Context;

/** One character shown in a keypad's input area, as a {@link MaskTextView}. */
class PlaceholderTextView extends MaskTextView {
	PlaceholderTextView(TransKeyPopOver owner, Context context) {
		super(owner, context);
	}
}
