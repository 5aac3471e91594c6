package com.cyritro.pot.smart.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tms.sdk.bean.PushMsg;

import java.util.HashSet;
import java.util.Set;

/**
 * <pre>
 * Class 설명
 * 푸시 데이터 클래스
 * </pre>
 */
public class PushData implements Parcelable {
    /**
     * 구분자 (INVISIBLE CHARACTER(ANSI CODE:0x12))
     */
    public static final char DELIMETER = 0x12;
    /**
     * 더미 문자
     */
    public static final char DUMMY_CHAR = ';';
    /**
     * 푸시 제목
     */
    public String mPushTitle;
    /**
     * 푸시 메시지
     */
    public String mPushMsg;
    /**
     * 푸시 정보
     */
    public String mPushInfo;
    /**
     * 푸시 유형
     */
    public int mPushType;
    /**
     * 분해된 푸시 정보
     */
    public String[] mPushInfoArray;

    /**
     * <pre>
     * <b>클래스설명 </b>
     * 
     * 푸시 정보 인덱스 상수 클래스
     * 
     */
    public static class PushInfoIndex {
        /**
         * 날짜
         */
        public static final int DATE = 0;
        /**
         * 시간
         */
        public static final int TIME = 1;
        /**
         * 내부 URL 링크
         */
        public static final int IN_URL = 4;
        /**
         * 외부 URL 링크
         */
        public static final int OUT_URL = 4;
        /**
         * 어플리케이션 링크
         */
        public static final int APP_LINK = 4;
        /**
         * 이미지
         */
        public static final int IMAGE = 3;
        /**
         * 상품 코드
         */
        public static final int PRD_CD = 5;
        /**
         * 상품 명
         */
        public static final int PRD_DIS = 6;
        /**
         * 어플리케이션 스토어 링크
         */
        public static final int APP_STORE_LINK = 5;
    }

    /**
     * 톡상담 상수 클래스
     */
    public static class TalkIndex {
        /**
         * Talk 빈값
         */
        public static final int EMPTY = 0;
        /**
         * Talk Push 타입
         */
        public static final int PUSH_TYPE = 1;
        /**
         * Talk json 데이터
         */
        public static final int JSON_DATA = 2;
    }

    /**
     * Push 타입 유효성 체크
     * 
     * @param pushType
     *            Push 타입
     * @return 유효한 Push 타입 여부
     */
    public static boolean isValidPushType(int pushType) {
        // Only types added in the static block count as valid. A new TYPE_ constant must also be
        // added there to pass this check.
        return PUSH_TYPE_SET.contains(pushType);
    }

    /**
     * 생성자
     * 
     * @param pushMsg
     *            푸시 메시지
     */
    public PushData(PushMsg pushMsg) {
        mPushTitle = pushMsg.notiTitle;
        mPushMsg = pushMsg.notiMsg;
        // parseInt throws NumberFormatException on a missing or non-numeric type, so construction
        // fails instead of producing an unknown type.
        mPushType = Integer.parseInt(pushMsg.pushType);
        mPushInfo = pushMsg.pushInfo;
        // Fills mPushInfoArray right away, so indexed access works as soon as the object is
        // constructed.
        parsePushInfo();
    }

    /**
     * 생성자
     */
    public PushData() {

    }

    /**
     * 푸시 정보 파싱
     * 
     * @return 푸시 정보 배열
     */
    public String[] parsePushInfo() {
        // A null info string leaves the array null, so callers must check before indexing.
        if (mPushInfo == null) {
            mPushInfoArray = null;
        } else {
            String pushInfo = mPushInfo;
            // String.split drops trailing empty strings, so a trailing delimiter would lose the
            // last field. For example, "a", DELIMETER, "b", DELIMETER splits into 2 elements. With
            // DUMMY_CHAR appended it splits into 3, the last being ";".
            if (pushInfo.endsWith(DELIMETER + "")) {
                pushInfo += DUMMY_CHAR;
            }
            // The backslash quotes the delimiter for the regex, since a backslash before a
            // non-letter matches that character literally. Empty fields between two delimiters are
            // kept as empty strings.
            mPushInfoArray = pushInfo.split("\\" + DELIMETER);
        }
        return mPushInfoArray;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly.
        dest.writeInt(mPushType);
        dest.writeString(mPushTitle);
        dest.writeString(mPushMsg);
        dest.writeString(mPushInfo);
        // The parsed array is written too, so a restored object does not need parsePushInfo again.
        // A null array stays null through writeStringArray and createStringArray.
        dest.writeStringArray(mPushInfoArray);
    }

    /**
     * Parcelable 생성자
     * 
     * @param in
     *            Parcelable
     */
    public PushData(Parcel in) {
        // Reads in the same order writeToParcel wrote.
        mPushType = in.readInt();
        mPushTitle = in.readString();
        mPushMsg = in.readString();
        mPushInfo = in.readString();
        mPushInfoArray = in.createStringArray();
    }

    public static final Parcelable.Creator<PushData> CREATOR = new Parcelable.Creator<PushData>() {
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        public PushData[] newArray(int size) {
            return new PushData[size];
        }
    };

    /**
     * 공지사항
     */
    public static final int TYPE_NOTICE = 81;
    /**
     * 커스텀
     */
    public static final int TYPE_CUSTOM = 83;
    /**
     * 상품 안내
     */
    public static final int TYPE_PRODUCT_ADVICE = 85;
    /**
     * 마케팅 URL 링크X
     */
    public static final int TYPE_MARKETING_NO_LINK = 61;
    /**
     * 마케팅 URL 링크X (이미지)
     */
    public static final int TYPE_MARKETING_NO_LINK_IMAGE = 66;
    /**
     * 마케팅 내부 URL 링크
     */
    public static final int TYPE_MARKETING_IN_URL = 62;
    /**
     * 마케팅 내부 URL 링크 (이미지)
     */
    public static final int TYPE_MARKETING_IN_URL_IMAGE = 67;
    /**
     * 마케팅 외부 URL 링크
     */
    public static final int TYPE_MARKETING_OUT_URL = 63;
    /**
     * 마케팅 외부 URL 링크 (이미지)
     */
    public static final int TYPE_MARKETING_OUT_URL_IMAGE = 68;
    /**
     * 마케팅 앱 링크
     */
    public static final int TYPE_MARKETING_APP_LINK = 64;
    /**
     * 마케팅 앱 링크 (이미지)
     */
    public static final int TYPE_MARKETING_APP_LINK_IMAGE = 69;
    /**
     * 보안성 URL 링크X
     */
    public static final int TYPE_SECURITY_NO_LINK = 71;
    /**
     * 보안성 URL 링크X (이미지)
     */
    public static final int TYPE_SECURITY_NO_LINK_IMAGE = 76;
    /**
     * 보안성 내부 URL 링크
     */
    public static final int TYPE_SECURITY_IN_URL = 72;
    /**
     * 보안성 내부 URL 링크 (이미지)
     */
    public static final int TYPE_SECURITY_IN_URL_IMAGE = 77;
    /**
     * 보안성 외부 URL 링크
     */
    public static final int TYPE_SECURITY_OUT_URL = 73;
    /**
     * 보안성 외부 URL 링크 (이미지)
     */
    public static final int TYPE_SECURITY_OUT_URL_IMAGE = 78;
    /**
     * 보안성 앱 링크
     */
    public static final int TYPE_SECURITY_APP_LINK = 74;
    /**
     * 보안성 앱 링크 (이미지)
     */
    public static final int TYPE_SECURITY_APP_LINK_IMAGE = 79;
    /**
     * 인증서 QR Push
     */
    public static final int TYPE_CERT_QR = 90;
    /**
     * 톡 상담 메시지 푸쉬
     */
    public static final int TYPE_TALK_HELPER_MESSAGE = 56;
    /**
     * 톡 상담 SNS 링크 푸쉬
     */
    public static final int TYPE_TALK_SNS_LINK = 57;
    /**
     * 톡 상담 마케팅 링크 푸쉬
     */
    public static final int TYPE_TALK_MARKETING_LINK = 58;

    /**
     * 유효한 푸시 타입 집합
     */
    private final static Set<Integer> PUSH_TYPE_SET = new HashSet<Integer>();
    static {
        // This set is what isValidPushType checks, and constants left out of it are rejected.
        PUSH_TYPE_SET.add(TYPE_TALK_HELPER_MESSAGE);
        PUSH_TYPE_SET.add(TYPE_TALK_SNS_LINK);
        PUSH_TYPE_SET.add(TYPE_TALK_MARKETING_LINK);
        PUSH_TYPE_SET.add(TYPE_MARKETING_NO_LINK);
        PUSH_TYPE_SET.add(TYPE_MARKETING_NO_LINK_IMAGE);
        PUSH_TYPE_SET.add(TYPE_MARKETING_IN_URL);
        PUSH_TYPE_SET.add(TYPE_MARKETING_IN_URL_IMAGE);
        PUSH_TYPE_SET.add(TYPE_MARKETING_OUT_URL);
        PUSH_TYPE_SET.add(TYPE_MARKETING_OUT_URL_IMAGE);
        PUSH_TYPE_SET.add(TYPE_MARKETING_APP_LINK);
        PUSH_TYPE_SET.add(TYPE_MARKETING_APP_LINK_IMAGE);
        PUSH_TYPE_SET.add(TYPE_SECURITY_NO_LINK);
        PUSH_TYPE_SET.add(TYPE_SECURITY_IN_URL);
        PUSH_TYPE_SET.add(TYPE_SECURITY_OUT_URL);
        PUSH_TYPE_SET.add(TYPE_SECURITY_APP_LINK);
        PUSH_TYPE_SET.add(TYPE_SECURITY_NO_LINK_IMAGE);
        PUSH_TYPE_SET.add(TYPE_SECURITY_IN_URL_IMAGE);
        PUSH_TYPE_SET.add(TYPE_SECURITY_OUT_URL_IMAGE);
        PUSH_TYPE_SET.add(TYPE_SECURITY_APP_LINK_IMAGE);
        PUSH_TYPE_SET.add(TYPE_NOTICE);
        PUSH_TYPE_SET.add(TYPE_CUSTOM);
        PUSH_TYPE_SET.add(TYPE_PRODUCT_ADVICE);
        PUSH_TYPE_SET.add(TYPE_CERT_QR);
    }
}
