/*
 * Signs a customer in. request stores the customer number, and if it differs from the last
 * signed-in customer it wipes the local message database and resets the stored highest message id
 * to "-1". It then posts the number to login.m. When the reply code is "000", requiredResultProc
 * records the signed-in customer and copies up to four flag values from the reply into stored
 * keys. The caller's callback then receives every code, whether or not the login succeeded.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseRequest {

    public Login(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {

        // 로그인 성공하면 고객번호에 대한 로그인 여부 셋팅
        if (!StringUtil.isEmpty(TMSUtil.getCustId(mContext))) {
            // Both keys are set only when a customer number is present, so a blank one leaves the
            // previous signed-in customer and state untouched.
            DataKeyUtil.setDBKey(mContext, "logined_cust_id", TMSUtil.getCustId(mContext)); // 로그인 한 고객번호 셋팅
            DataKeyUtil.setDBKey(mContext, "logined_state", "Y"); // 로그인 여부 셋팅
        }

        // Each flag is copied only when the reply carries its key, so a missing key leaves that
        // stored value as it was. A JSONException stops the copy, and the flags after the failing
        // one are not stored.
        try {
            if (_json.has("notiFlag")) {
                DataKeyUtil.setDBKey(mContext, "noti_flag", _json.getString("notiFlag"));
            } else {
                CLog.d("not support notiFlag");
            }
            if (_json.has("mktFlag")) {
                DataKeyUtil.setDBKey(mContext, "mkt_flag", _json.getString("mktFlag"));
            } else {
                CLog.d("not support mktFlag");
            }
            if (_json.has("popupFlag")) {
                DataKeyUtil.setDBKey(mContext, "ums_state_popup_flag", _json.getString("popupFlag"));
            } else {
                CLog.d("not support popupFlag");
            }
            if (_json.has("changeFlag")) {
                DataKeyUtil.setDBKey(mContext, "ums_state_change_flag", _json.getString("changeFlag"));
            } else {
                CLog.d("not support changeFlag");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always true; the login callback ignores the value.
        return true;
    }

    /**
     * userData is added only when non-null, so a null leaves that key out of the body. The method
     * returns null only if a put throws.
     */
    public JSONObject getParam(String _custId, JSONObject _userData) {
        try {
            JSONObject param = new JSONObject();
            param.put("custId", _custId);
            if (_userData != null) {
                param.put("userData", _userData);
            }

            return param;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void request(String _custId, JSONObject _userData, final APIManager.APICallback callback) {
        try {
            // 고객번호 세팅
            DataKeyUtil.setDBKey(mContext, "cust_id", _custId);

            // The comparison uses logined_cust_id, not cust_id, because cust_id was overwritten on
            // the line above. A null _custId throws here, and the outer catch only prints it, so
            // no request is sent and the callback is never called.
            if (!_custId.equals(DataKeyUtil.getDBKey(mContext, "logined_cust_id"))) {
                CLog.i("Login:new user");
                // 기존 데이터 삭제
                mDB.deleteAll();
                // Reset together with the wipe so the stored highest message id no longer belongs
                // to the previous customer's rows.
                DataKeyUtil.setDBKey(mContext, "max_user_msg_id", "-1");
            }

            apiManager.call("login.m", getParam(_custId, _userData), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {

                    // Local state is written before the caller's callback, so the callback already
                    // sees the new login state and flags.
                    if ("000".equals(_code)) {
                        // 성공 후 공통 처리 부분
                        requiredResultProc(_json);
                    }

                    if (callback != null)
                        callback.response(_code, _json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
