/*
 * Restores the whole state of a keypad view from a parcel: options, labels, encrypted input bytes,
 * grid sizes and display flags, each read in a fixed sequence into a fresh TransKeyViewDataParcel.
 * The reads mix ints, strings, arrays and one-element boolean arrays, so the writer must emit the
 * same types in the same sequence, or every later field is misplaced or the read throws.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a {@link TransKeyViewDataParcel} back in the order its writeToParcel writes it. */
class ViewDataParcelCreator implements Parcelable.Creator<TransKeyViewDataParcel> {
	@Override
	public TransKeyViewDataParcel createFromParcel(Parcel in) {
		TransKeyViewDataParcel d = new TransKeyViewDataParcel();
		d.keypadType = in.readInt();
		d.inputType = in.readInt();
		d.inputMaxLength = in.readInt();
		d.inputMinLength = in.readInt();
		d.nameLabel = in.readString();
		d.labels = in.createStringArray();
		d.hint = in.readString();
		d.encryptedData = in.createByteArray();
		d.cancelBtnOption = in.readInt();
		d.completeBtnOption = in.readInt();
		d.popupLayout = in.readInt();
		// Booleans arrive as arrays and element 0 is kept; an empty or null array throws here.
		d.disableSymbol = in.createBooleanArray()[0];
		d.disableSpace = in.createBooleanArray()[0];
		d.useRandomNumpad = in.createBooleanArray()[0];
		d.popupTitle = in.readString();
		d.disableSymbolMessage = in.readString();
		d.maxLengthMessage = in.readString();
		d.minLengthMessageUnused = in.readInt();
		d.numpadRows = in.readInt();
		d.numpadColumns = in.readInt();
		d.cellWidth = in.readInt();
		d.cellHeight = in.readInt();
		d.showKeyPreview = in.createBooleanArray()[0];
		d.hideText = in.createBooleanArray()[0];
		d.inputText = in.readString();
		d.cursorPosition = in.readInt();
		d.fullScreen = in.createBooleanArray()[0];
		d.maxLength = in.readInt();
		d.keyCount = in.readInt();
		d.shuffled = in.createBooleanArray()[0];
		d.keyboardVisible = in.createBooleanArray()[0];
		d.vibrate = in.createBooleanArray()[0];
		d.keyTextSize = in.readInt();
		d.isDisabled = in.createBooleanArray()[0];
		d.errorMessage = in.readString();
		d.clickable = in.createBooleanArray()[0];
		return d;
	}

	@Override
	public TransKeyViewDataParcel[] newArray(int size) {
		return new TransKeyViewDataParcel[size];
	}
}
