/*
 * Holds one result record (a sequence number, cipher data, input length, dummy text, an error code
 * and message, and four more strings) and moves it through an Android Parcel. writeToParcel writes
 * the ten fields, and the Parcel constructor reads them back in exactly the same order and types.
 */
package com.cyritro.pot.smart.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyResult implements Parcelable {
	public int mSeqNo;
	public String mCipherData;
	public int mInputLength;
	public String mDummyText;
	public int mErrorCode;
	public String mErrorMessage;
	public String mSmartOtpEncryptedData;
	/**
	 * These three start as null, but the Parcel constructor overwrites them with whatever was
	 * written, which may also be null.
	 */
	public String mICCardCertData = null;
	public String mUsedICCert = null;
	public String mSSCTrnCd = null;

	/**
	 * The Parcelable framework uses this to rebuild instances. createFromParcel hands the Parcel
	 * to the Parcel constructor.
	 */
	public static final Creator<TransKeyResult> CREATOR = new Parcelable.Creator<TransKeyResult>() {
		@Override
		public TransKeyResult createFromParcel(Parcel in) {
			return new TransKeyResult(in);
		}

		@Override
		public TransKeyResult[] newArray(int size) {
			return new TransKeyResult[size];
		}
	};

	public TransKeyResult() {
	}

	/**
	 * Reads must mirror writeToParcel field for field. Reordering or retyping either side shifts
	 * every later field.
	 */
	public TransKeyResult(Parcel in) {
		mSeqNo = in.readInt();
		mCipherData = in.readString();
		mInputLength = in.readInt();
		mDummyText = in.readString();
		mErrorCode = in.readInt();
		mErrorMessage = in.readString();
		mSmartOtpEncryptedData = in.readString();
		mICCardCertData = in.readString();
		mUsedICCert = in.readString();
		mSSCTrnCd = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSeqNo);
		dest.writeString(mCipherData);
		dest.writeInt(mInputLength);
		dest.writeString(mDummyText);
		dest.writeInt(mErrorCode);
		dest.writeString(mErrorMessage);
		dest.writeString(mSmartOtpEncryptedData);
		dest.writeString(mICCardCertData);
		dest.writeString(mUsedICCert);
		dest.writeString(mSSCTrnCd);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
