/*
 * Carries keypad options across a Parcel: the constructor sets defaults, and writeToParcel writes
 * the fields in an order that TranskeyParamsCreator must read back in exactly.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyParams implements Parcelable {
	public static final Parcelable.Creator<TranskeyParams> CREATOR = new TranskeyParamsCreator();
	public int cancelBtnOption;
	public int completeBtnOption;
	public int keypadType;
	public int inputType;
	public String nameLabel;
	public int inputMaxLength;
	public int inputMinLength;
	public boolean disableSymbol;
	public boolean disableSpace;
	public String disableSymbolMessage;
	public String hint;
	public String maxLengthMessage;
	public String minLengthMessage;
	public String popupTitle;
	public boolean useRandomNumpad;

	/**
	 * Defaults are keypadType 5, at most 16 input characters and all options off; the String
	 * fields stay null, which writeString accepts.
	 */
	public TranskeyParams() {
		keypadType = 5;
		inputType = 0;
		inputMaxLength = 16;
		inputMinLength = 0;
		disableSymbol = false;
		disableSpace = false;
		cancelBtnOption = 0;
		completeBtnOption = 0;
		useRandomNumpad = false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order, not the declaration order, is the format; adding a field means
		// changing this method and the creator together.
		dest.writeInt(keypadType);
		dest.writeInt(inputType);
		dest.writeString(nameLabel);
		dest.writeInt(inputMaxLength);
		dest.writeInt(inputMinLength);
		dest.writeBooleanArray(new boolean[]{disableSymbol});
		dest.writeBooleanArray(new boolean[]{disableSpace});
		dest.writeString(disableSymbolMessage);
		dest.writeString(hint);
		dest.writeString(maxLengthMessage);
		dest.writeString(minLengthMessage);
		dest.writeInt(cancelBtnOption);
		dest.writeInt(completeBtnOption);
		dest.writeString(popupTitle);
		dest.writeBooleanArray(new boolean[]{useRandomNumpad});
	}
}
