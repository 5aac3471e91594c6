/*
 * Wraps View.announceForAccessibility so keypad code can have a message spoken from any of its
 * views.
 */
package com.quarira.transkey;

import android.view.View;

/** Feedback on a keypad view for the screen reader. */
public class KeypadFactory {
	public static void applyKeypad(View view, String message) {
		view.announceForAccessibility(message);
	}
}
