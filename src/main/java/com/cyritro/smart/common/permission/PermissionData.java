/*
 * Parcelable record for one requested permission: the permission string, its display title and
 * description, a having key that groups entries so only one per key is shown, and requiredYN,
 * where "Y" marks required and "N" optional. Lists of these travel through the check activity's
 * intent. The constructor taking a Parcel reads the fields in the same order writeToParcel writes
 * them.
 */
package com.cyritro.smart.common.permission;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 퍼미션 데이터
 */
public class PermissionData implements Parcelable {

    public String permissionStr; //퍼미션 문자열
    public String permissionTitle; //퍼미션 타이틀
    public String permissionDesc; //퍼미션 설명
    /**
     * Entries with equal values collapse into one row in the dialog, and the last one read wins.
     */
    public String having; //중복 하지 않는 값 처리
    /**
     * Compared with equals("Y") or equals("N"), so any other value, including lowercase, matches
     * neither.
     */
    public String requiredYN; // 필수동의 Y, 선택동의 N


    public PermissionData() {
    }

    /**
     * The read order must match writeToParcel exactly, because Parcel strings carry no field
     * names.
     */
    public PermissionData(Parcel in) {
        permissionStr = in.readString();
        permissionTitle = in.readString();
        permissionDesc = in.readString();
        having = in.readString();
        requiredYN = in.readString();
    }

    /**
     * Needed for getParcelableArrayListExtra to rebuild the list on the receiving side.
     */
    public static final Creator<PermissionData> CREATOR = new Creator<PermissionData>() {
        @Override
        public PermissionData createFromParcel(Parcel in) {
            return new PermissionData(in);
        }

        @Override
        public PermissionData[] newArray(int size) {
            return new PermissionData[size];
        }
    };

    public PermissionData(String permissionStr, String permissionTitle, String permissionDesc, String having, String requiredYN) {
        this.permissionStr = permissionStr;
        this.permissionTitle = permissionTitle;
        this.permissionDesc = permissionDesc;
        this.having = having;
        this.requiredYN = requiredYN;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the record holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(permissionStr);
        parcel.writeString(permissionTitle);
        parcel.writeString(permissionDesc);
        parcel.writeString(having);
        parcel.writeString(requiredYN);

    }
}
