/*
 * Message-dialog button listener for TransKeyView, with no behaviour beyond AlertListener.
 */
package com.quarira.transkey;

/** The button of a keypad's message dialog: closes the dialog, as an {@link AlertListener}. */
class MinLengthDefaultListener extends AlertListener {
	MinLengthDefaultListener(TransKeyView owner) {
	}
}
