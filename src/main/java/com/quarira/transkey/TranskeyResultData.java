/*
 * Holds a set of public result fields (several strings, a byte-array key, a length, and error and
 * result codes) and writes them into an Android Parcel, with the static CREATOR supplying the
 * reverse path.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyResultData implements Parcelable {
	public static final Creator<TranskeyResultData> CREATOR;
	public String cipherData;
	public String cipherDataEx;
	public String cipherDataExWithPadding;
	public String cipherDataPBKDF;
	public String dummyData;
	public int error;
	public String errorMessage;
	public int resultCode;
	public String secureData;
	public String secureDataEx;
	public byte[] secureKey;

	static {
		CREATOR = new TranskeyResultDataCreator();
	}

	public int dataLength;

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// A Parcel carries no field names, so whatever reads it must take these twelve values in
		// exactly this order, including dataLength between secureKey and secureData.
		parcel.writeString(cipherData);
		parcel.writeString(cipherDataEx);
		parcel.writeString(cipherDataExWithPadding);
		parcel.writeString(cipherDataPBKDF);
		parcel.writeString(this.dummyData);
		parcel.writeByteArray(secureKey);
		parcel.writeInt(this.dataLength);
		parcel.writeString(secureData);
		parcel.writeString(secureDataEx);
		parcel.writeString(errorMessage);
		parcel.writeInt(error);
		parcel.writeInt(resultCode);
	}
}
