/*
 * Signs the customer out. request clears the stored customer number, resets the highest message id
 * to "-1" and deletes all local message data, then posts an empty body to logout.m. Because this
 * cleanup comes first, it happens even if the call fails. Only on code "000" is the login state
 * set to "N" and the two flags copied from the reply; this happens before the caller's callback,
 * which gets every code.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.TMSUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends BaseRequest {

    public Logout(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {

        // 로그아웃 성공하면 로그인 여부 해제
        DataKeyUtil.setDBKey(mContext, "logined_state", "N");

        try {
            // Neither key is checked first here. A reply without notiFlag throws, which leaves
            // mktFlag unstored even though logined_state has already been set to N.
            DataKeyUtil.setDBKey(mContext, "noti_flag", _json.getString("notiFlag"));
            DataKeyUtil.setDBKey(mContext, "mkt_flag", _json.getString("mktFlag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    public void request(final APIManager.APICallback callback) {

        try {

            TMSUtil.setCustId(mContext, "");
            DataKeyUtil.setDBKey(mContext, "max_user_msg_id", "-1");

            // 기존 데이터 삭제
            mDB.deleteAll();

            apiManager.call("logout.m", new JSONObject(), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {

                    if ("000".equals(_code)) {
                        // 성공 후 공통 처리 부분
                        requiredResultProc(_json);
                    }

                    if (callback != null) {
                        callback.response(_code, _json);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
