package com.quarira.transkey;

public interface IKeypadActionListener {
	public void onKey(KeypadButton sender);
	public void onDrawPopup(KeypadButton sender);
}
