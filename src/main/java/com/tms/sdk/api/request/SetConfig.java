/*
 * Sends two flag values and the stored login state to setConfig.m. On code "000", it stores the
 * flag values the server returns, not the ones that were sent, and then passes the code and reply
 * to the caller's callback, which receives every code.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.DataKeyUtil;

import org.json.JSONObject;

public class SetConfig extends BaseRequest {

    public SetConfig(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {

        // Returns true only when both keys were stored. A reply without notiFlag throws before
        // anything is stored, one without mktFlag leaves only notiFlag stored, and the caller
        // ignores the false result.
        try {
            DataKeyUtil.setDBKey(mContext, "noti_flag", _json.getString("notiFlag"));
            DataKeyUtil.setDBKey(mContext, "mkt_flag", _json.getString("mktFlag"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public JSONObject getParam(String _notiFlag, String _mktFlag) {

        try {
            JSONObject param = new JSONObject();
            param.put("notiFlag", _notiFlag);
            param.put("mktFlag", _mktFlag);
            // loginState is read from logined_state, which the login request sets to Y and the
            // logout request sets to N.
            param.put("loginState", DataKeyUtil.getDBKey(mContext, "logined_state"));

            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void request(String _notiFlag, String _mktFlag, final APIManager.APICallback callback) {

        try {

            // API 요청
            apiManager.call("setConfig.m", getParam(_notiFlag, _mktFlag), new APIManager.APICallback() {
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
