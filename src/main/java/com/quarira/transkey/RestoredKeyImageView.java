/*
 * Built for a TransKeyView, so a layout change calls that view's setScroll.
 */
package com.quarira.transkey;

import android.content.Context;

/** One character shown in a keypad's input area, as a {@link KeyImageView}. */
class RestoredKeyImageView extends KeyImageView {
	RestoredKeyImageView(TransKeyView owner, Context context) {
		super(owner, context);
	}
}
