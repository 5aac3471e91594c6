package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** One character shown in a keypad's input area; once it is laid out, the input area scrolls to its end. */
class CharTextView extends TextView {
	private final Runnable scroller;

	CharTextView(TransKeyDialog owner, Context context) {
		super(context);
		this.scroller = owner::scrollToEnd;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			scroller.run();
		}
	}
}
