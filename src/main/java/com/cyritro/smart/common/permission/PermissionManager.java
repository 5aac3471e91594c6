package com.cyritro.smart.common.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Singleton holding boolean flags in a private SharedPreferences file and checking runtime
 * permission state.
 */
public class PermissionManager {


    private final String PERMISSION_PREFERENCES = "permission_preferences";
    private static volatile PermissionManager sInstance;

    /**
     * Private Constructor
     */
    private PermissionManager() {}

    /**
     * For Singletone
     */
    public static PermissionManager getInstance() {
        // Double-checked locking; volatile on sInstance makes the unlocked first read see a fully
        // built instance.
        if (sInstance == null) {
            synchronized (PermissionManager.class) {
                if (sInstance == null) {
                    sInstance = new PermissionManager();
                }
            }
        }
        return sInstance;
    }


    /**
     * 해당 키에 true 값을 SharedPreferences에 저장한다.
     * @param context
     * @param key
     */
    public void setPermissionPreferences(Context context, String key) {
        // Flags can only be set to true; nothing here clears them, so a recorded refusal or
        // first-launch mark lasts until app data is cleared.
        SharedPreferences per_pre = context.getSharedPreferences(PERMISSION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = per_pre.edit();
        boolean value = true ;

        editor.putBoolean(key, value);
        // commit writes synchronously, so the flag is on disk before the activity finishes.
        editor.commit();

    }

    public boolean getPermissionPreferences(Context context, String key) {
        SharedPreferences per_pre = context.getSharedPreferences(PERMISSION_PREFERENCES, Context.MODE_PRIVATE);
        // Keys never set read as false.
        boolean value = per_pre.getBoolean(key, false);
        return value;
    }


    /**
     * Array list type의 퍼미션 데이터를 하나라도 얻지 못했다면 true이다.(버전 23이상일 경우에만 처리 가능)
     * @return true 거부된 권한 있음, false 거부된 권한 없음
     */
    public boolean isDeniedPermissionArray(Context context, ArrayList<PermissionData> requestParamPermissionDatas) {
        // Below API 23 this always reports nothing denied.
        if (Build.VERSION.SDK_INT < 23) { //6.0 미만일 경우는 블락킹 할 수 없음 그러므로 모두 허용 처리하게 한다.
            return false;
        }

        for (PermissionData param : requestParamPermissionDatas) {  //요청된 퍼미션에 대해서 하나라도 허용되지 않았다면 true리턴
            if (param == null) {
                continue;
            }


            // An empty permissionStr is skipped; a null one throws.
            if (0 < param.permissionStr.length() && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, param.permissionStr)) {   //권한들이 허용되어 있지 않으면 리턴
                return true;
            }

        }

        return false;
    }

}
