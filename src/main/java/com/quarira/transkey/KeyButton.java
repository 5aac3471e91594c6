/*
 * Carries a key's code and its geometry within its keypad. The constructor sets both code fields
 * to the same value. setGeometry, or its alias setKeyBounds, records the table index, row, column
 * and image name, then setBounds copies one rectangle into several groups of fields, so callers
 * reading any group see the same numbers.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageButton;

/**
 * A key of a keypad. keyCode (also code) is the key's index in its keypad's key table, or a negative code for a
 * function key: -1 toggle letters, -2 symbols, -3 back from symbols, -4 space, -5 done, -6 shift, -8 backspace,
 * -9 blank, -10 cancel. The other fields place the key and its pop-up.
 */
public class KeyButton extends ImageButton {
	public int keyCode;
	public int code;
	/** The character the key stands for, where the keypad knows it; also the key's id in its keypad. */
	public int charCode;
	public int index;
	public int row;
	public int column;
	public String imageName;
	/** Bounds of the key in its keypad. */
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int keyLeft;
	public int keyTop;
	public int keyRight;
	public int keyBottom;
	/** The same bounds as the pop-up placement reads them. */
	public int leftX;
	public int rightX;
	public int centerX;
	public int topY;
	public int keyWidth;
	public int popupX;
	/** Where the key's pop-up sits: 0 over the first key of a row, 10 over the last, else centred. */
	public int alignment;

	public KeyButton(Context context, int keyCode) {
		super(context);
		this.keyCode = keyCode;
		this.code = keyCode;
	}

	public void setGeometry(int charCode, int x, int y, int width, int height, int row, int column, String imageName) {
		this.charCode = charCode;
		this.index = charCode;
		this.row = row;
		this.column = column;
		this.imageName = imageName;
		setBounds(x, y, width, height);
	}

	public void setKeyBounds(int charCode, int x, int y, int width, int height, int row, int column, String imageName) {
		setGeometry(charCode, x, y, width, height, row, column, imageName);
	}

	/**
	 * All the edge fields are written together so they never disagree. Example: for x=10, y=20,
	 * width=50, height=40, every left-type field is 10, top and topY are 20, every right-type
	 * field is 60, bottom is 60, centerX is 35 and keyWidth is 50; an odd width such as 51 still
	 * gives centerX 35, because the division rounds down.
	 */
	void setBounds(int x, int y, int width, int height) {
		left = keyLeft = leftX = popupX = x;
		top = keyTop = topY = y;
		right = keyRight = rightX = x + width;
		bottom = keyBottom = y + height;
		centerX = x + width / 2;
		keyWidth = width;
	}
}
