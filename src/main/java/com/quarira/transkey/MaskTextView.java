/*
 * Text counterpart of KeyImageView: each constructor binds its owner's scroll method, and onLayout
 * runs it only when the view's bounds actually changed.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** One character shown in a keypad's input area; once it is laid out, the input area scrolls to its end. */
class MaskTextView extends TextView {
	private final Runnable scroller;

	MaskTextView(TransKeyPopOver owner, Context context) {
		super(context);
		this.scroller = owner::scrollToEnd;
	}

	MaskTextView(TransKeyDialog owner, Context context) {
		super(context);
		this.scroller = owner::scrollToEnd;
	}

	MaskTextView(TransKeyView owner, Context context) {
		super(context);
		this.scroller = owner::setScroll;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			scroller.run();
		}
	}
}
