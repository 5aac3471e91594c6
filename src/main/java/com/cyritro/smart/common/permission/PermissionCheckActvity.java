/*
 * Dialog-style activity that checks a list of PermissionData passed in its intent, running in
 * either Required or Choice mode. The first launch ever only shows an introductory list, marked by
 * a preference flag. Later launches filter out permissions that are already granted, then either
 * finish at once as granted or show the remaining ones. The OK button asks the system for them,
 * and the answer comes back through onRequestPermissionsResult into mPermissionListener. That
 * listener either finishes or redraws the list. Every finish path sets RESULT_OK, with a boolean
 * choice extra and the caller's JSON string and Parcelable echoed back unchanged.
 */
package com.cyritro.smart.common.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.smart.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PermissionCheckActvity extends Activity {

    /**
     * 강제, 선택적 권한
     */
    public enum PermissionType {
        /**
         * Only entries with requiredYN "Y" are checked and requested. Cancel closes every activity
         * in the task instead of returning a result.
         */
        Required,
        /**
         * Every ungranted entry is requested. A recorded denial of any optional entry is enough to
         * finish as granted.
         */
        Choice,
    }

    /**
     * ===========================
     * Constants
     * ===========================
     */
    public static final String INTENT_PERMISSION = "intent_required";   //PermissionData ArrayList
    public static final String INTENT_PERMISSION_TITLE = "intent_permission_title";   // 타이틀 문자열
    public static final String INTENT_PERMISSION_GUIDE = "intent_permission_guide";   // 가이드 문자열
    /**
     * Result extra that tells the caller the outcome: true from permissionGrant, false from
     * permissionDenied.
     */
    public static final String INTENT_CHOICE_PERMISSION = "intent_cho_permission";
    /**
     * Opaque caller payload. It is copied into the result intent only when it was received.
     */
    public static final String INTENT_JSON_STRING = "intent_json_string";
    public static final String INTENT_PARCELABLE = "intent_parcelable";
    /**
     * Read with getSerializableExtra and cast to PermissionType. Every mode branch compares
     * against this value.
     */
    public static final String INTENT_PERMISSION_TYPE = "intent_per_type";   //강제, 선택 여부
    /**
     * Passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores any other
     * code.
     */
    private final int REQ_CODE_CHECK_PERMISSION = 2003;
    /**
     * Matched in onActivityResult when the user returns from the app details settings screen.
     */
    private final int REQ_CODE_ACTION_APPLICATION_DETAILS_SETTINGS = 2004;
    /**
     * Preference key written on the first launch. Once it is true, later launches skip the intro
     * guide and go straight to the permission check.
     */
    public static final String PERMISSION_INIT = "permission_init";

    /**
     * ===========================
     * Member Variables
     * ===========================
     */
    private View view_permission;
    private LinearLayout linear_permission_sdk23down;
    private View view_permission_line;
    private TextView txt_permission_title;      //동의 타이틀 문구
    private TextView txt_permission_guide;      //안내 문구

    private LinearLayout linear_require_area; //필수 권한 영역
    private LinearLayout linear_require_list; //필수 권한 영역
    private LinearLayout linear_choice_area; //선택 권한 영역
    private LinearLayout linear_choice_list; //선택 권한 영역
    /**
     * Intro guide block, shown only by setInitPermissionGuide.
     */
    private LinearLayout linear_init_permission_guide; // 초기 퍼미션 안내 영역
    private TextView txt_permission_cancel;     //동의안함
    private TextView txt_permission_ok;         //동의함
    /**
     * Opens the system app details screen, where the user can grant permissions by hand.
     */
    private TextView txt_setting_permission;       //6.0이상의 퍼미션 추가 설정

    /**
     * Comes from the intent extra and may be null. onCreate and the OK button then do nothing
     * further.
     */
    private ArrayList<PermissionData> permissionDatas;
    private PermissionType mPermissionType;
    private String mReceiveJsonString;   // 받은 파라미터 json string값
    private Parcelable mReceiveParcelable;   // 받은 파라미터 Parcelable값


    /**
     * ===========================
     * Override Methods
     * ===========================
     */
    @Override
    public void onBackPressed() {
        // 뒤로가기는 무시한다.
    }

    /**
     * ===========================
     * Methods
     * ===========================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh LayoutParams replaces the window attributes, so the only flag set is dimming the
        // content behind to half.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.activity_permission);


        mPermissionType = (PermissionType) getIntent().getSerializableExtra(INTENT_PERMISSION_TYPE);
        permissionDatas = new ArrayList<>();
        permissionDatas = getIntent().getParcelableArrayListExtra(INTENT_PERMISSION);
        mReceiveJsonString = getIntent().getStringExtra(INTENT_JSON_STRING);
        mReceiveParcelable = getIntent().getParcelableExtra(INTENT_PARCELABLE);
        initView();


        // With a null or empty list nothing is shown and no result is set until the user leaves.
        if (permissionDatas != null && permissionDatas.size() > 0) {
            if (PermissionManager.getInstance().getPermissionPreferences(this, PERMISSION_INIT)) {
                requestPermission(permissionDatas);
            } else {
                // The flag is stored before the guide is shown, so the next launch runs
                // requestPermission directly even if this one is abandoned.
                PermissionManager.getInstance().setPermissionPreferences(this, PERMISSION_INIT);

                setInitPermissionGuide();
            }
        }
    }

    /**
     * 뷰를 세팅한다.
     */
    private void initView() {
        view_permission = findViewById(R.id.view_permission);
        // Hidden until setInitPermissionGuide or setSDK23UpPermissionContent decides what it
        // shows.
        view_permission.setVisibility(View.GONE);

        view_permission_line = findViewById(R.id.view_permission_line);
        txt_permission_title = (TextView) findViewById(R.id.txt_permission_title);
        txt_permission_guide = (TextView) findViewById(R.id.txt_permission_guide);

        txt_permission_cancel = (TextView) findViewById(R.id.txt_permission_cancel);

        if (PermissionType.Required == mPermissionType) {
            txt_permission_cancel.setText(getString(R.string.permission_exit));
        } else {
            txt_permission_cancel.setText(getString(R.string.permission_cancel));
        }

        txt_permission_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Required mode ends the whole task, so the caller gets no result. Choice mode
                // returns the false result.
                if (PermissionType.Required == mPermissionType) {
                    ActivityCompat.finishAffinity(PermissionCheckActvity.this);
                } else {
                    permissionDenied();
                }

            }
        });

        txt_permission_ok = (TextView) findViewById(R.id.txt_per_ok);
        txt_permission_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden while the system prompt is up. A denial redraws it through
                // deniedProcess.
                view_permission.setVisibility(View.GONE);

                if (permissionDatas != null && permissionDatas.size() > 0) {
                    if (Build.VERSION.SDK_INT < 23) {   //6.0 미만 버전일때는 grantResult처리 할 수 없음.
                        // Below API 23 permissions are granted at install, so the grant result is
                        // returned without a check.
                        permissionGrant();  //무조건 성공한다는 전제하에...
                    } else {
                        // The answer arrives asynchronously in onRequestPermissionsResult, which
                        // routes to mPermissionListener.
                        requestPermission(permissionDatas, mPermissionListener);  //6.0 이상이면 처리 로직이 들어가므로,

                    }

                }
            }
        });

        txt_setting_permission = (TextView) findViewById(R.id.txt_setting_permission);
        txt_setting_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionType.Required == mPermissionType) {
                    ActivityCompat.finishAffinity(PermissionCheckActvity.this);
                }
                view_permission.setVisibility(View.GONE);
                // The package URI points the settings screen at this app. Returning from it lands
                // in onActivityResult with the request code below.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQ_CODE_ACTION_APPLICATION_DETAILS_SETTINGS);

            }
        });

        linear_require_area = (LinearLayout) findViewById(R.id.linear_require_area);
        linear_choice_area = (LinearLayout) findViewById(R.id.linear_choice_area);
        linear_require_list = (LinearLayout) findViewById(R.id.linear_require_list);
        linear_choice_list = (LinearLayout) findViewById(R.id.linear_choice_list);

        linear_init_permission_guide = (LinearLayout) findViewById(R.id.linear_init_permission_guide);
    }

    /**
     * 정보를 담아서 결과값을 넘겨준다. (거부)
     */
    private void permissionDenied() {
        view_permission.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.putExtra(INTENT_CHOICE_PERMISSION, false);
        if (mReceiveJsonString != null) {
            intent.putExtra(INTENT_JSON_STRING, mReceiveJsonString);
        }
        if (mReceiveParcelable != null) {
            intent.putExtra(INTENT_PARCELABLE, mReceiveParcelable);
        }
        // RESULT_OK is also used for a denial, so callers must read INTENT_CHOICE_PERMISSION
        // rather than the result code.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 정보를 담아서 결과값을 넘겨준다. (동의)
     */
    private void permissionGrant() {
        view_permission.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.putExtra(INTENT_CHOICE_PERMISSION, true);
        if (mReceiveJsonString != null) {
            intent.putExtra(INTENT_JSON_STRING, mReceiveJsonString);
        }
        if (mReceiveParcelable != null) {
            intent.putExtra(INTENT_PARCELABLE, mReceiveParcelable);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 전달받은 권한 데이터가 권한이 허용 되어있는지 여부를 체크한다.
     */
    private void requestPermission(ArrayList<PermissionData> datas) {
        // Below API 23 no runtime check is possible, so the activity finishes as granted.
        if (Build.VERSION.SDK_INT < 23) {
            permissionGrant();  //권한처리를 모두 확인 할 수 없으므로 무조건 성공.

        } else {
            // Set when at least one ungranted entry is marked "Y". Required mode needs this before
            // it shows anything.
            boolean isRequiredYes = false;  //1개라도 Required가 Y가 있으면 체크
            // Set when an ungranted optional entry already has its own preference flag, which
            // deniedProcess writes after a Choice-mode denial.
            boolean isChoiceYes = false;    //이미 기록된 선택(N) 권한이 1개라도 있으면 체크

            ArrayList<String> permissionStrArrays = new ArrayList<>();

            for (PermissionData data : datas) {
                if (data == null) {
                    continue;
                }

                // Entries with an empty permission string, and entries already granted, are
                // skipped.
                if (0 < data.permissionStr.length()
                        && ActivityCompat.checkSelfPermission(this, data.permissionStr) != PackageManager.PERMISSION_GRANTED) {
                    // In Required mode optional entries are neither listed nor counted.
                    if (PermissionType.Required == mPermissionType && data.requiredYN.equals("N")) {//요청 퍼미션 리스트내에 Y타입일때만 체크
                        continue;
                    }
                    permissionStrArrays.add(data.permissionStr);

                    if (isRequiredYes == false && data.requiredYN.equals("Y")) {  //1개라도 Required가 Y가 있으면 체크해서 필수임을 알림
                        isRequiredYes = true;
                    }
                    if (isChoiceYes == false) {

                        // The preference key is the permission string itself, the same key
                        // deniedProcess writes.
                        boolean per_prefer_res = PermissionManager.getInstance().getPermissionPreferences(this, data.permissionStr);
                        if (per_prefer_res && data.requiredYN.equals("N")) {
                            isChoiceYes = true;
                        }
                    }
                }
            }


            switch (mPermissionType) {
                case Required:

                    // Example: entries CAMERA "Y" granted and LOCATION "N" ungranted. In Required
                    // mode LOCATION is skipped and isRequiredYes stays false, so the activity
                    // finishes as granted.
                    if (!isRequiredYes) {   //필수 사항이 이미 퍼미션을 가지고 있다면 다시 물을 필요가 없으므로 리턴시킨다.
                        permissionGrant();  //무조건 이루어지는 것으로 한다,
                        return;
                    }

                    break;
                case Choice:

                    // Example: in Choice mode CAMERA "N" is ungranted but was recorded as denied
                    // earlier. isChoiceYes becomes true and the activity finishes as granted
                    // without showing anything.
                    if (isChoiceYes) {
                        permissionGrant();
                        return;
                    }

                    break;
            }


            // If Choice mode finds nothing ungranted, the list here is empty and an empty dialog
            // shows. OK then takes the path in the listener overload that grants directly because
            // nothing is left to request.
            setSDK23UpPermissionContent(permissionStrArrays);
        }
    }

    /**
     * 퍼미션을 요청한다.
     * 6.0이상에서만 가능하다.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(ArrayList<PermissionData> datas, PermissionListener listener) {
        //6.0이하는 수행을 하지 못한다. (설치시 권한을 얻음)
        if (Build.VERSION.SDK_INT < 23) {

            // Below API 23 this mirrors the one-argument overload and reports a grant.
            if (listener != null) {
                listener.grantProcess();
            }
            return;
        }

        //6.0이상은 사용자에게 직접 퍼미션 권한을 얻는다.
        ArrayList<String> permissionStrArrays = new ArrayList<>();

        for (PermissionData data : datas) {
            if (data == null) {
                continue;
            }

            // Same filter as the one-argument overload, but without the preference checks. A
            // recorded optional denial is therefore still requested again here.
            if (0 < data.permissionStr.length() &&
                    PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, data.permissionStr)) {

                if (PermissionType.Required == mPermissionType && data.requiredYN.equals("N")) {//요청 퍼미션 리스트내에 Y타입일때만 체크
                    continue;
                }

                permissionStrArrays.add(data.permissionStr);

            }

        }

        // The system dialog is requested only for what remains ungranted. With nothing left, the
        // grant callback runs directly.
        if (permissionStrArrays.size() > 0) {
            String[] permissionArray = new String[permissionStrArrays.size()];
            permissionStrArrays.toArray(permissionArray);
            ActivityCompat.requestPermissions(this, permissionArray, REQ_CODE_CHECK_PERMISSION);
        } else {
            if (listener != null) {
                listener.grantProcess();
            }
        }
    }

    /**
     * 초기 권한 요청 안내장을 세팅한다.
     */
    private void setInitPermissionGuide() {
        // The same view_permission container is reused: the guide block replaces both permission
        // areas.
        view_permission.setVisibility(View.VISIBLE);
        linear_require_area.setVisibility(View.GONE);
        linear_choice_area.setVisibility(View.GONE);
        linear_init_permission_guide.setVisibility(View.VISIBLE);

        // Below API 23 only the OK button remains, because the permissions are already granted at
        // install.
        if (Build.VERSION.SDK_INT < 23) {
            txt_permission_cancel.setVisibility(View.GONE);
            view_permission_line.setVisibility(View.GONE);
            txt_setting_permission.setVisibility(View.GONE);
        } else {
            txt_permission_guide.setText(getString(R.string.permission_req_6_0_guide));
        }


        // Works on a copy so that the dedup below leaves permissionDatas intact.
        ArrayList<PermissionData> tempDatas = new ArrayList<>();
        tempDatas.addAll(permissionDatas);

        //having를 이용한 필터링 처리 (having 값이 같은 항목은 하나만 출력하게 한다.)
        HashMap<String, PermissionData> hashPermission = new HashMap<>();
        // Keys on having, so a later entry overwrites an earlier one with the same value. HashMap
        // iteration does not keep input order. Example: READ and WRITE storage entries that share
        // one having value show only the WRITE entry's title.
        for (PermissionData data : tempDatas) {
            hashPermission.put(data.having, data);
        }

        tempDatas.clear();
        Set<String> keys = hashPermission.keySet();
        for (String key : keys) {
            tempDatas.add(hashPermission.get(key));

        }


        // Both lists are cleared because these views can be filled again on a later call.
        linear_require_list.removeAllViews();
        linear_choice_list.removeAllViews();
        for (PermissionData data : tempDatas) {
            LinearLayout item_layout = (LinearLayout) LayoutInflater.from(PermissionCheckActvity.this).inflate(R.layout.view_permission_item, null, false);
            TextView txt_permission_item_title = (TextView) item_layout.findViewById(R.id.txt_permission_item_title);
            TextView txt_permission_item_desc = (TextView) item_layout.findViewById(R.id.txt_permission_item_desc);
            txt_permission_item_title.setText(data.permissionTitle);
            txt_permission_item_desc.setText(data.permissionDesc);

            // Below API 23 every item goes to the required area. From API 23 on, "Y" entries go
            // there and "N" entries go to the choice area.
            if (Build.VERSION.SDK_INT < 23 || data.requiredYN.equals("Y")) {   //6.0 미만일 경우는 모두 요청권한으로 setting.
                linear_require_area.setVisibility(View.VISIBLE);
                linear_require_list.addView(item_layout);
            } else {
                linear_choice_area.setVisibility(View.VISIBLE);
                linear_choice_list.addView(item_layout);
            }
        }

    }

    /**
     * 전달 권한 문자열 카테고리별로 내용을 설정한다.
     */
    private void setSDK23UpPermissionContent(ArrayList<String> permissionStrArrays) {
        // Reset first, so that only areas that actually receive items become visible below.
        view_permission.setVisibility(View.VISIBLE);
        linear_require_area.setVisibility(View.GONE);
        linear_choice_area.setVisibility(View.GONE);
        linear_init_permission_guide.setVisibility(View.GONE);

        //타이틀 텍스트값 가져오기
        String getPermissionTitle = getIntent().getStringExtra(INTENT_PERMISSION_TITLE);
        // A null or empty title extra falls back to the required-permission title. The Choice
        // branches below may overwrite it.
        if (getPermissionTitle != null && !getPermissionTitle.isEmpty()) {
            txt_permission_title.setText(getPermissionTitle);
        } else {
            txt_permission_title.setText(getString(R.string.permission_alert_require_title));
        }

        //안내문구 텍스트값 가져오기
        String getPermissionGuide = getIntent().getStringExtra(INTENT_PERMISSION_GUIDE);
        if (getPermissionGuide != null && !getPermissionGuide.isEmpty()) {
            txt_permission_guide.setText(getPermissionGuide);
        } else {
            txt_permission_guide.setText(getString(R.string.permission_alert_require_guide));
        }

        // Keeps only the data whose permission string is in the passed list, which holds either
        // ungranted or just-denied permissions. A string that repeats adds the entry twice, and
        // the having dedup below removes the repeat.
        ArrayList<PermissionData> tempDatas = new ArrayList<>();
        for (PermissionData data1 : permissionDatas) {
            for (String str : permissionStrArrays) {
                if (data1.permissionStr.equals(str)) {
                    tempDatas.add(data1);
                }
            }

        }

        //having를 이용한 필터링 처리 (having 값이 같은 항목은 하나만 출력하게 한다.)
        HashMap<String, PermissionData> hashPermission = new HashMap<>();
        for (PermissionData data : tempDatas) {
            hashPermission.put(data.having, data);
        }

        tempDatas.clear();
        Set<String> keys = hashPermission.keySet();
        for (String key : keys) {
            tempDatas.add(hashPermission.get(key));

        }

        linear_require_list.removeAllViews();
        linear_choice_list.removeAllViews();
        for (PermissionData data : tempDatas) {

            LinearLayout item_layout = (LinearLayout) LayoutInflater.from(PermissionCheckActvity.this).inflate(R.layout.view_permission_item, null, false);
            TextView txt_permission_item_title = (TextView) item_layout.findViewById(R.id.txt_permission_item_title);
            TextView txt_permission_item_desc = (TextView) item_layout.findViewById(R.id.txt_permission_item_desc);
            txt_permission_item_title.setText(data.permissionTitle);
            txt_permission_item_desc.setText(data.permissionDesc);

            // In Choice mode even required entries go to the choice area. The title and guide are
            // overwritten for each item, so the last item in map order decides the final texts.
            if (data.requiredYN.equals("Y")) {
                if (mPermissionType == PermissionType.Choice) {
                    linear_choice_area.setVisibility(View.VISIBLE);
                    linear_choice_list.addView(item_layout);

                    //타이틀 텍스트값 가져오기
                    String getmPermissionTitle = getIntent().getStringExtra(INTENT_PERMISSION_TITLE);
                    if (getmPermissionTitle != null && !getmPermissionTitle.isEmpty()) {
                        txt_permission_title.setText(getmPermissionTitle);
                    } else {
                        txt_permission_title.setText(getString(R.string.permission_alert_title));
                    }

                    //안내문구 텍스트값 가져오기
                    String getmPermissionGuide = getIntent().getStringExtra(INTENT_PERMISSION_GUIDE);
                    if (getmPermissionGuide != null && !getmPermissionGuide.isEmpty()) {
                        txt_permission_guide.setText(getmPermissionGuide);
                    } else {
                        txt_permission_guide.setText(getString(R.string.permission_alert_choice_guide));
                    }

                } else {
                    linear_require_area.setVisibility(View.VISIBLE);
                    linear_require_list.addView(item_layout);
                }
            } else {
                // Optional entries always go to the choice area.
                linear_choice_area.setVisibility(View.VISIBLE);
                linear_choice_list.addView(item_layout);

                if (mPermissionType == PermissionType.Choice) {
                    // In Choice mode the cancel button and its divider are hidden, leaving only OK
                    // and settings to leave the dialog.
                    txt_permission_cancel.setVisibility(View.GONE);
                    view_permission_line.setVisibility(View.GONE);

                    //타이틀 텍스트값 가져오기
                    String getmPermissionTitle = getIntent().getStringExtra(INTENT_PERMISSION_TITLE);
                    if (getmPermissionTitle != null && !getmPermissionTitle.isEmpty()) {
                        txt_permission_title.setText(getmPermissionTitle);
                    } else {
                        txt_permission_title.setText(getString(R.string.permission_alert_title));
                    }

                    //안내문구 텍스트값 가져오기
                    String getmPermissionGuide = getIntent().getStringExtra(INTENT_PERMISSION_GUIDE);
                    if (getmPermissionGuide != null && !getmPermissionGuide.isEmpty()) {
                        txt_permission_guide.setText(getmPermissionGuide);
                    } else {
                        txt_permission_guide.setText(getString(R.string.permission_req_guide));
                    }
                }
            }
        }
    }

    /**
     * 조건 리스너
     */
    PermissionListener mPermissionListener = new PermissionListener() {
        // Reached when every asked permission was granted, or when there was nothing left to ask.
        @Override
        public void grantProcess() {
            permissionGrant();
        }

        @Override
        public void deniedProcess(ArrayList<String> permissionStrArrays) {

            // In Choice mode each denied optional entry gets its preference flag. Any one of them
            // counts as an answered choice and finishes as granted.
            if (PermissionType.Choice == mPermissionType) {
                boolean isChoiceYes = false;

                for (PermissionData data : permissionDatas) {
                    for (String str : permissionStrArrays) {
                        if (str.equals(data.permissionStr) && data.requiredYN.equals("N")) {
                            // This flag lets later launches skip the dialog through the
                            // isChoiceYes check in requestPermission.
                            PermissionManager.getInstance().setPermissionPreferences(PermissionCheckActvity.this, data.permissionStr);
                            isChoiceYes = true;
                        }
                    }

                }

                if (isChoiceYes) {  //선택일 경우 하나라도 설정시 선택 퍼미션을 얻은걸로 처리
                    permissionGrant();
                    return;
                }

            }

            // Required mode, or Choice mode with only required entries denied, redraws the dialog
            // with just the denied permissions.
            setSDK23UpPermissionContent(permissionStrArrays);
        }

    };

    /**
     * Connects the system permission result to the finish-or-redraw logic.
     */
    interface PermissionListener {

        /**
         * 허용 처리
         */
        void grantProcess();

        /**
         * 거부 처리
         */
        void deniedProcess(ArrayList<String> permissionStrArrays);
    }

    /**
     * 퍼미션 요청 결과를 처리한다.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other request codes are ignored.
        if (requestCode == REQ_CODE_CHECK_PERMISSION) {
            if (grantResults.length == 0) {
                requestPermission(permissionDatas);
                return;
            }
            ArrayList<String> deniedStrArrays = new ArrayList<>();
            boolean isAllGranted = true;
            // grantResults is read in parallel with permissions by index.
            for (int i = 0; i < permissions.length; i++) {
                // Only explicit DENIED counts; an empty result array, as after a cancelled prompt,
                // re-checks and shows the list again above.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedStrArrays.add(permissions[i]);
                    isAllGranted = false;
                }
            }

            // All granted finishes as granted. Otherwise only the denied permission names are
            // passed on.
            if (mPermissionListener != null) {
                if (isAllGranted) {
                    mPermissionListener.grantProcess();
                } else {
                    mPermissionListener.deniedProcess(deniedStrArrays);

                }
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_ACTION_APPLICATION_DETAILS_SETTINGS) {

            // Choice mode returns the false result no matter what changed in settings.
            if (mPermissionType == PermissionType.Choice) {
                permissionDenied();
            } else {
                requestPermission(permissionDatas, mPermissionListener);    //여기서는 권한의 허용의 결과값을 받는게 아니라 설정의 결과물만 받는다.
            }
        }

    }
}
