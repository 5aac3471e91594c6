/*
 * Keeps the caller's edit box in step with the keypad: after every change that goes through onKey,
 * BackSpace or ClearAllData, showInput rewrites the box as one asterisk for each typed character.
 * init stores the views before the inherited init runs, so an overridden call made during that
 * init can already reach them, and it ends with one showInput to show the empty state.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The inline secure keypad: the keypad of {@link TransKeyWebCtrl} in the caller's FrameLayout, with the input shown
 * masked (one '*' a character) in the caller's edit box, its hint while empty, and a clear button that empties it.
 */
public class TransKeyCtrl extends TransKeyWebCtrl {
	static final char MASK_CHAR = '*';

	private EditText editText;
	private HorizontalScrollView scrollView;
	private ImageButton clearButton;

	public TransKeyCtrl(Context context) {
		super(context);
	}

	/**
	 * @param keyLayout     the row the edit box sits in (the input is shown in the edit box itself)
	 * @param keypadBalloon the layer the key pop-ups are drawn on
	 */
	public void init(Intent intent, FrameLayout keypadContainer, EditText editText, HorizontalScrollView scrollView,
			LinearLayout keyLayout, ImageButton clearButton, RelativeLayout keypadBalloon) {
		this.editText = editText;
		this.scrollView = scrollView;
		this.clearButton = clearButton;
		init(intent, keypadContainer, keypadBalloon);
		if (clearButton != null) {
			// The clear button empties the input through the overridden ClearAllData, which also
			// redraws the box, and then reports 2 when an extended listener is set.
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ClearAllData();
					if (actionListenerEx != null) {
						actionListenerEx.input(2);
					}
				}
			});
		}
		showInput();
	}

	@Override
	public void onKey(KeyButton keyButton) {
		super.onKey(keyButton);
		showInput();
	}

	@Override
	public void BackSpace() {
		super.BackSpace();
		showInput();
	}

	@Override
	public void ClearAllData() {
		super.ClearAllData();
		showInput();
	}

	private void showInput() {
		// With no edit box given, showInput does nothing at all, including the clear button and
		// scroll updates.
		if (editText == null) {
			return;
		}
		int length = getInputLength();
		StringBuilder masked = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			masked.append(MASK_CHAR);
		}
		editText.setText(masked);
		// Example: with 3 characters typed the box reads *** and has no hint; with 0 it is empty,
		// shows settings.hint, and the clear button is hidden but keeps its space in the layout.
		editText.setHint(length == 0 ? settings.hint : null);
		if (clearButton != null) {
			clearButton.setVisibility(length == 0 ? View.INVISIBLE : View.VISIBLE);
		}
		if (scrollView != null) {
			// Scrolls to the right edge so the newest asterisk stays in view.
			scrollView.fullScroll(View.FOCUS_RIGHT);
		}
	}
}
