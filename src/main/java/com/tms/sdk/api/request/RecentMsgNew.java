/*
 * Fetches recent messages from recentMsgNew.m and merges them into the local message database,
 * with the same parameters and the same merge steps as the recentMsg.m request. On code "000", the
 * server's highest user message id is stored first. Each unexpired message is then updated or
 * inserted, and every group's entry is refreshed with its newest message. Expired messages and
 * empty groups are purged in a finally block. The caller's callback gets every code once local
 * work is done.
 */
package com.tms.sdk.api.request;

import android.content.Context;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.bean.Msg;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 최근 메세지 조회
 */
public class RecentMsgNew extends BaseRequest {

    public RecentMsgNew(Context context) {
        super(context);
    }

    /**
     * 성공 처리 후 반드시 공통적으로 처리되어야 하는 부분
     *
     * @param _json
     */
    private boolean requiredResultProc(JSONObject _json) {

        // The highest id is saved before the msgs array is touched, so it persists even when
        // parsing fails afterwards. A failure stops processing of the later messages without
        // rolling back rows already written, and the method returns false.
        try {

            //---------------------------------------------------------
            // 그룹별 가장 최근 메세지를 담을 HashMap
            //---------------------------------------------------------
            Map<String, Msg> mostRecentMsgMap = new HashMap<String, Msg>();


            DataKeyUtil.setDBKey(mContext, "max_user_msg_id", _json.getString("maxUserMsgId"));

            JSONArray msgs = _json.getJSONArray("msgs");

            int msgListSize = msgs.length();
            CLog.i("msgListSize=" + msgListSize);
            // The early return still passes through finally, so expired messages and empty groups
            // are purged even when the reply carries no messages.
            if (msgListSize < 1) {
                return true;
            }

            Msg msg;
            for (int j = 0; j < msgListSize; j++) {
                msg = new Msg(msgs.getJSONObject(j));

                // 만료된 메세지는 저장하지 않는다.
                long exp = Long.parseLong(msg.expireDate) / 1000000L;
                // Both values lose their last six digits to integer division before comparison.
                // With 500999999 as expiry and 500000001 as now, both give 500, so the message is
                // stored; it is skipped only when the expiry result is lower.
                long now = Long.parseLong(DateUtil.getNowDate()) / 1000000L;
                if (exp < now) {
                    continue;
                }

                if (mDB.selectMsgWhereUserMsgId(msg.userMsgId) != null) {

                    if ("H".equals(msg.msgType) || "L".equals(msg.msgType)) { // Hide Type에 대해서는 메시지 그룹 코드를 -1로 셋팅
                        msg.msgGrpCd = "-1";
                    }
                    mDB.updateMsg(msg);
                } else {

                    msg.delYn = "N";

                    if ("H".equals(msg.msgType) || "L".equals(msg.msgType)) { // Hide Type인 경우 추가 Script 처리 및 메시지 그룹에 추가
                        final String addScript = TMSUtil.getAddScript(mContext);
                        if (!StringUtil.isEmpty(addScript)) {
                            msg.msgText += addScript;
                        }

                        final int minMsgGrpCd = mDB.selectMinMsgCode();
                        // Picks a code one below the smaller of 0 and the current minimum. A
                        // minimum of 7 gives -1, and a minimum of -2 gives -3, so the code is
                        // never above -1.
                        final String msgSeq = String.valueOf((minMsgGrpCd > 0 ? 0 : minMsgGrpCd) - 1); //-1 부터 시작
                        msg.msgGrpCd = msgSeq;

                        mDB.insertMsgGrp(msg);
                    }

                    mDB.insertMsg(msg);
                }

                if (!"H".equals(msg.msgType) || !"L".equals(msg.msgType)) {
                    // Holds the newest message per group code. A message replaces the held one
                    // when its regDate is equal or greater, so equal dates favour the entry later
                    // in the reply. Unparsable regDate values throw and end the loop.
                    if (mostRecentMsgMap.containsKey(msg.msgGrpCd)) {
                        Msg existMsg = mostRecentMsgMap.get(msg.msgGrpCd);
                        long eRegDate = Long.parseLong(existMsg.regDate);
                        long nRegDate = Long.parseLong(msg.regDate);

                        if (eRegDate <= nRegDate) { // 뒤에 등록된 값이 높을 확률이 큼으로
                            mostRecentMsgMap.put(msg.msgGrpCd, msg);
                        }
                    } else {
                        mostRecentMsgMap.put(msg.msgGrpCd, msg);
                    }
                }
            }

            //---------------------------------------------------------
            // 가장 최근 메세지로 수신함 업데이트
            //---------------------------------------------------------
            for (String key : mostRecentMsgMap.keySet()) {
                // Existing groups are updated with their newest message; group codes not yet
                // stored are inserted as new groups from that message.
                Msg newMsg = mostRecentMsgMap.get(key);
                com.tms.sdk.bean.MsgGrp orgMsg = mDB.selectMsgGrp(key);
                if (orgMsg != null) {
                    mDB.updateRecentMsgGrp(newMsg);
                } else {
                    mDB.insertMsgGrp(newMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // This cleanup runs on every exit path, including the empty-list return and the
            // exception path.
            mDB.deleteExpireMsg();
            // Message 가 없는 그룹 삭제
            mDB.deleteEmptyMsgGrp();
        }

        return true;
    }

    public JSONObject getParam(String _type, String _requestUserMsgId, String _msgGrpCd, String _page, String _row, String _custId) {
        try {
            JSONObject param = new JSONObject();
            param.put("type", _type);
            param.put("reqUserMsgId", _requestUserMsgId);
            param.put("msgGrpCd", _msgGrpCd);
            JSONObject pageInfo = new JSONObject();
            pageInfo.put("page", _page);
            pageInfo.put("row", _row);
            param.put("pageInfo", pageInfo);
            param.put("custId", _custId);

            return param;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void request(String _type, String _requestUserMsgId, String _msgGrpCd, String _page, String _row, String _custId, final APIManager.APICallback callback) {
        try {

            // A null result from getParam makes param.toString throw; the catch only logs the
            // message, so no call is made and the callback never runs.
            JSONObject param = getParam(_type, _requestUserMsgId, _msgGrpCd, _page, _row, _custId);
            CLog.d("RecentMsg request : " + param.toString());

            apiManager.call("recentMsgNew.m", param, new APIManager.APICallback() {
                @Override
                public void response(String _code, JSONObject _json) {
                    // The merge result is not checked, and the callback below runs for every code.
                    if ("000".equals(_code)) {
                        requiredResultProc(_json);
                    }

                    if (callback != null) {
                        callback.response(_code, _json);
                        CLog.d("RecentMsg code : " + _code + " json : " + _json.toString());
                    }
                }
            });
        } catch (Exception e) {
            CLog.e(e.getMessage());
        }
    }
}
