/*
 * When isCustomCursor is set, turns off CursorView's black fill, leaving only the background's
 * alpha to blink.
 */
package com.quarira.transkey;

import android.content.Context;

/** The input cursor of a TransKeyView or TransKeyDialog; a custom cursor blinks its own background image instead of a bar. */
public class DividerView extends CursorView {
	public boolean isCustomCursor = false;

	public DividerView(Context context) {
		super(context);
	}

	@Override
	boolean drawsBar() {
		return !isCustomCursor;
	}
}
