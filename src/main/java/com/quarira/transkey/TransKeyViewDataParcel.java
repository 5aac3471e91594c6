/*
 * Carries keypad screen state across a Parcel. writeToParcel writes the fields in a fixed order
 * that differs from their declaration order, and the reader behind CREATOR must read them back in
 * exactly that order.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyViewDataParcel implements Parcelable {
	public static final Parcelable.Creator<TransKeyViewDataParcel> CREATOR = new ViewDataParcelCreator();
	int cancelBtnOption;
	int completeBtnOption;

	/**
	 * Written with writeStringArray, so the array's length travels with it.
	 */
	String[] labels = new String[2];
	String nameLabel;
	String popupTitle;
	boolean disableSymbol;
	boolean disableSpace;
	boolean useRandomNumpad;
	String hint = "";
	String disableSymbolMessage = "";
	String maxLengthMessage = "";
	int cellWidth = 0;
	int cellHeight = 0;
	boolean showKeyPreview = false;
	boolean hideText = false;
	String inputText = "";
	int cursorPosition = 0;
	String errorMessage;
	boolean fullScreen = false;
	boolean keyboardVisible = false;
	boolean vibrate = false;
	int inputType;
	int keypadType;
	int inputMaxLength;
	int inputMinLength;
	int numpadRows = 0;
	int numpadColumns = 0;
	int maxLength = 0;
	
	int keyCount = 0;
	boolean shuffled = false;

	int popupLayout;
	int keyTextSize = 0;
	boolean isDisabled = false;
	boolean clickable = false;
	int minLengthMessageUnused;
	/**
	 * Written with writeByteArray, which also accepts null.
	 */
	byte[] encryptedData;

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(keypadType);
		dest.writeInt(inputType);
		dest.writeInt(inputMaxLength);
		dest.writeInt(inputMinLength);
		dest.writeString(nameLabel);
		dest.writeStringArray(labels);
		dest.writeString(hint);
		dest.writeByteArray(encryptedData);
		dest.writeInt(cancelBtnOption);
		dest.writeInt(completeBtnOption);
		dest.writeInt(popupLayout);
		// Each boolean travels as a one-element boolean array, so the reader must use a matching
		// array read at this position and at every other boolean.
		dest.writeBooleanArray(new boolean[]{disableSymbol});
		dest.writeBooleanArray(new boolean[]{disableSpace});
		dest.writeBooleanArray(new boolean[]{useRandomNumpad});
		dest.writeString(popupTitle);
		dest.writeString(disableSymbolMessage);
		dest.writeString(maxLengthMessage);
		dest.writeInt(minLengthMessageUnused);
		dest.writeInt(numpadRows);
		dest.writeInt(numpadColumns);
		dest.writeInt(cellWidth);
		dest.writeInt(cellHeight);
		dest.writeBooleanArray(new boolean[]{showKeyPreview});
		dest.writeBooleanArray(new boolean[]{hideText});
		dest.writeString(inputText);
		dest.writeInt(cursorPosition);
		dest.writeBooleanArray(new boolean[]{fullScreen});
		
		dest.writeInt(maxLength);
		
		dest.writeInt(keyCount);
		dest.writeBooleanArray(new boolean[]{shuffled});
		
		dest.writeBooleanArray(new boolean[]{keyboardVisible});
		dest.writeBooleanArray(new boolean[]{vibrate});
		
		dest.writeInt(keyTextSize);
		dest.writeBooleanArray(new boolean[]{isDisabled});
		dest.writeString(errorMessage);
		dest.writeBooleanArray(new boolean[]{clickable});
	}
}
