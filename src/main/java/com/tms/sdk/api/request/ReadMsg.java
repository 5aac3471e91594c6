/*
 * Reports read messages to readMsg.m and marks them read in the local message database. There are
 * three entry points, each building its body with the matching getParam method: a group code with
 * a first and last user message id, an array of objects carrying msgId, or an array of user
 * message id strings. The range variant marks rows read whatever code comes back, while the two
 * array variants do so only on "000". Each variant refreshes the new-message count after marking
 * and then passes the code and reply to the caller's callback.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.db.TMSDB;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadMsg extends BaseRequest {

    public ReadMsg(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {
        // No-op that always returns true; every caller ignores the value.
        return true;
    }

    /**
     * The three values pass through unchanged as strings. The method returns null only if a put
     * throws.
     */
    public JSONObject getParam(String _msgGrpCd, String _firstUserMsgId, String _lastUserMsgId) {

        try {
            JSONObject param = new JSONObject();
            param.put("msgGrpCd", _msgGrpCd);
            param.put("firstUserMsgId", _firstUserMsgId);
            param.put("lastUserMsgId", _lastUserMsgId);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each element of _reads must be an object with a msgId string, because the matching request
     * reads that key back after success.
     */
    public JSONObject getParam(JSONArray _reads) {

        try {
            JSONObject param = new JSONObject();
            param.put("reads", _reads);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the same body as getParam(JSONArray), but under the userMsgIds key, with plain id
     * strings as elements.
     */
    public JSONObject getParamUserId(JSONArray _reads) {

        try {
            JSONObject param = new JSONObject();
            param.put("userMsgIds", _reads);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void request(final String _msgGrpCd, final String _firstUserMsgId, final String _lastUserMsgId, final APIManager.APICallback callback) {

        try {

            // API 요청
            apiManager.call("readMsg.m", getParam(_msgGrpCd, _firstUserMsgId, _lastUserMsgId), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {

                    // 응답 코드와 관계없이 읽음 처리
                    TMSDB db = TMSDB.getInstance(mContext);
                    db.updateReadMsg(_msgGrpCd, _firstUserMsgId, _lastUserMsgId);

                    // The count is recomputed after the update so the stored unread count includes
                    // the rows just marked.
                    db.updateNewMsgCnt();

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

    public void request(final JSONArray _reads, final APIManager.APICallback callback) {
        try {

            // API 요청
            apiManager.call("readMsg.m", getParam(_reads), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {
                    if ("000".equals(_code)) {

                        // 먼저 업데이트 시도
                        TMSDB db = TMSDB.getInstance(mContext);
                        // Each element has its own try, so a non-object entry or a missing msgId
                        // skips only that element. The remaining elements are still marked, and
                        // the count is still refreshed.
                        for (int i = 0; i < _reads.length(); i++) {
                            try {
                                db.updateReadMsgWhereMsgId(_reads.getJSONObject(i).getString("msgId"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        db.updateNewMsgCnt();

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

    public void requestUserId(final JSONArray _reads, final APIManager.APICallback callback) {
        try {

            // API 요청
            apiManager.call("readMsg.m", getParamUserId(_reads), new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {
                    if ("000".equals(_code)) {

                        // 먼저 업데이트 시도
                        TMSDB db = TMSDB.getInstance(mContext);
                        // Walks the same array that was sent. A failing element is printed and
                        // skipped without stopping the rest.
                        for (int i = 0; i < _reads.length(); i++) {
                            try {
                                db.updateReadMsgWhereUserMsgId(_reads.getString(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        db.updateNewMsgCnt();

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
