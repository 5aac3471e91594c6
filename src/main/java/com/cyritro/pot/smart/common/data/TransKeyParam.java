package com.cyritro.pot.smart.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * Transkey에 관한 정보를 저장하는 클래스
 * 
 */
public class TransKeyParam implements Parcelable, Comparable<TransKeyParam> {
  /**
   * 시퀀스 번호
   */
  public int mSeqNo;
  /**
   * 보안 입력 유형
   */
  public String mSecuType;
  /**
   * 암호화 RANDOM KEY
   */
  public int mRndNo;
  /**
   * input id
   */
  public String mInputId;
  /**
   * 키패드 유형
   */
  public int mKeypadType;
  /**
   * label 이름
   */
  public String mLabelName;
  /**
   * 입력 암호 명
   */
  public String mLabelValue;
  /**
   * 힌트 메시지
   */
  public String mHint;
  /**
   * 최소 길이
   */
  public int mMinLength;
  /**
   * 최대 길이
   */
  public int mMaxLength;
  /**
   * 입력 길이 출력 여부
   */
  public boolean mIsShowInputLength;
  /**
   * Transkey 암호화 체크
   */
  public int mTransKeyXecureEncrypted;

  /**
   * Transkey 스마트 Otp 입력항목 체크 
   */
  public String mSmartOtpEncCharset = "";

  /**
   * Transkey SC/EC
   */
  public String mUseICCert = "";

  /**
   * 패스워드
   */
  public static final String SECU_TYPE_PASSWORD = "P";
  /**
   * 라벨
   */
  public static final String SECU_TYPE_LABEL = "L";

  /**
   * 소문자 유형
   */
  public static final int TYPE_QWERTY_LOWER = 0;
  /**
   * 숫자 유형
   */
  public static final int TYPE_NUMBER = 1;
  /**
   * Transkey 암호화 안됨
   */
  public static final int MTRANS_XECURE_NON_ENCRYPTED = 0;
  /**
   * Transkey 암호화 됨
   */
  public static final int MTRANS_XECURE_ENCRYPTED = 1;


  @Override
  public int describeContents() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * @see
   * android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the Parcel constructor exactly. Both sides handle the same 14 fields.
    dest.writeInt(mSeqNo);
    dest.writeString(mSecuType);
    dest.writeInt(mRndNo);
    dest.writeString(mInputId);
    dest.writeInt(mKeypadType);
    dest.writeString(mLabelName);
    dest.writeString(mLabelValue);
    dest.writeString(mHint);
    dest.writeInt(mMinLength);
    dest.writeInt(mMaxLength);
    // The boolean travels as an int, 1 or 0, and is read back as true only for 1.
    dest.writeInt(mIsShowInputLength ? 1 : 0);
    dest.writeInt(mTransKeyXecureEncrypted);
    // These two default to "" but may be null if reassigned. writeString and readString carry null
    // through unchanged.
    dest.writeString(mSmartOtpEncCharset);
    dest.writeString(mUseICCert);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(TransKeyParam another) {
    // Orders ascending by mSeqNo, for example 1 before 2 before 10. Integer.compareTo avoids the
    // overflow that subtracting two ints can cause.
    return Integer.valueOf(mSeqNo).compareTo(another.mSeqNo);
  }

  /**
   * 생성자
   */
  public TransKeyParam() {
  } 

  /**
   * Parcelable 생성자
   * 
   * @param in
   */
  public TransKeyParam(Parcel in) {
    // Reads in the same order writeToParcel wrote. Adding a field means changing both methods at
    // the same position.
    mSeqNo = in.readInt();
    mSecuType = in.readString();
    mRndNo = in.readInt();
    mInputId = in.readString();
    mKeypadType = in.readInt();
    mLabelName = in.readString();
    mLabelValue = in.readString();
    mHint = in.readString();
    mMinLength = in.readInt();
    mMaxLength = in.readInt();
    mIsShowInputLength = in.readInt() == 1;
    mTransKeyXecureEncrypted = in.readInt();
    mSmartOtpEncCharset = in.readString();
    mUseICCert = in.readString();
  }

  public static final Parcelable.Creator<TransKeyParam> CREATOR = new Parcelable.Creator<TransKeyParam>() {
    public TransKeyParam createFromParcel(Parcel in) {
      return new TransKeyParam(in);
    }

    public TransKeyParam[] newArray(int size) {
      return new TransKeyParam[size];
    }
  };
}
