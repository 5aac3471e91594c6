package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;

import org.json.JSONObject;

/**
 * 강제 세션 에러 테스트를 위한 API
 */
public class SessionErrorTest extends BaseRequest {
    public SessionErrorTest(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {
        return true;
    }

    public void request(final APIManager.APICallback callback) {

        try {

            // API 요청
            apiManager.call("sessionErrorTest.m", new JSONObject(), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {

                        // 공통 처리 부분
                        requiredResultProc(_json);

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
