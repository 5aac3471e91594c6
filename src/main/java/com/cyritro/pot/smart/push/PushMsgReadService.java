/*
 * Marks a received push message as read. The caller supplies the message id as the "msgId" extra.
 * On the worker thread the id is wrapped by TMSUtil.getReadParam into a one-element JSONArray,
 * which ReadMsg.request sends; the callback only logs the response. An empty or missing id ends
 * the work without any request.
 */
package com.cyritro.pot.smart.push;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.api.request.ReadMsg;
import com.tms.sdk.common.util.TMSUtil;
import com.cyritro.pot.smart.common.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgReadService extends IntentService {
    private static final String TAG = PushMsgReadService.class.getSimpleName();

    public PushMsgReadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        if (TextUtils.isEmpty(msgId)) {
            return;
        }

        try {
            // 읽기 체크 API 호출을 통해 message id 를 전달
            JSONArray datas = new JSONArray();
            datas.put(TMSUtil.getReadParam(msgId));

            new ReadMsg(getApplicationContext()).request(datas, new APIManager.APICallback() {
                @Override
                public void response(String action, JSONObject jsonObject) {
                    Logger.d(TAG, "ReadMsg.response, code:" + action);
                }
            });
        } catch (Exception e) {
            // Failures while building or sending the request are only printed, and the intent is
            // not retried.
            e.printStackTrace();
        }
    }
}
