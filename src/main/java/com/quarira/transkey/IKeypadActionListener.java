/*
 * Callbacks a keypad issues with the pressed KeyButton, for key input and for popup drawing.
 */
package com.quarira.transkey;

public interface IKeypadActionListener {
	public void onKey(KeyButton sender);
	public void onDrawPopup(KeyButton sender);
}
