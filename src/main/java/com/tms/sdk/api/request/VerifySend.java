/*
 * Posts a string of user message ids to verifySend.m. The body also carries fixed type, id, group
 * and paging fields. The reply goes straight to the caller's callback, with no change to local
 * storage.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.common.util.CLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 생존확인 응답 API
 */
public class VerifySend extends BaseRequest {

    public VerifySend(Context context) {
        super(context);
    }

    /**
     * Every field except userMsgIds is constant. userMsgIds is sent as a single string, in
     * whatever form the caller passes it.
     */
    public JSONObject getParam(String userMsgIds) {
        try {
            JSONObject param = new JSONObject();
            param.put("type", "P");
            param.put("reqUserMsgId", "0");
            param.put("msgGrpCd", "0");
            JSONObject pageInfo = new JSONObject();
            pageInfo.put("page", "-1");
            pageInfo.put("row", "100");
            param.put("pageInfo", pageInfo);
            param.put("userMsgIds", userMsgIds);

            return param;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void request(String userMsgIds, final APIManager.APICallback callback) {
        try {
            // If getParam returns null, toString throws here; the catch logs the message and no
            // request is sent.
            JSONObject param = getParam(userMsgIds);
            CLog.d("VerifySend request : " + param.toString());

            apiManager.call("verifySend.m", param, new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {
                    // With a null callback the reply is dropped and nothing is logged.
                    if (callback != null) {
                        callback.response(_code, _json);
                        CLog.d("VerifySend response " + _code + " json : " + _json.toString());
                    }
                }
            });
        } catch (Exception e) {
            CLog.e(e.getMessage());
        }
    }
}
