/*
 * Extends the TMS SDK receiver to filter incoming pushes. onReceive first runs handleTalkPush,
 * which stores two results in validPush and talkPush: whether this message passes isValidPush, and
 * whether it is a talk push (type 56). The display hooks isShowNotification and isShowPopup then
 * read those fields. A talk reply that arrives while the talk screen is active is routed straight
 * to MainActivity and marked invalid, so the hooks return false.
 */
package com.cyritro.pot.smart.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tms.sdk.bean.PushMsg;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.MainActivity;

import org.json.JSONObject;

public class PushReceiver extends com.tms.sdk.push.PushReceiver {
    private static final String TAG = PushReceiver.class.getSimpleName();
    /**
     * Per-message state written by handleTalkPush and read by the display hooks. onReceive is
     * synchronized, so deliveries to the same instance do not interleave these writes.
     */
    private boolean validPush;
    private boolean talkPush = false;

    /**
     * Returns true for any type that PushData.isValidPushType accepts, with one exception: type 56
     * with info[1] "01" also needs a talk in progress while the talk screen is not shown or not
     * active. It further needs a trimmed talk_id, taken from the JSON at info[2], that equals the
     * session's talk ID. For example, session id "T1" and payload talk_id " T1 " give true. Parse
     * errors or a short array leave the result false.
     */
    private boolean isValidPush(PushMsg pushMsg) {
        boolean valid = false;

        PushData pushData = null;
        try {
            pushData = new PushData(pushMsg);
            if (PushData.isValidPushType(pushData.mPushType)) {
                if (pushData.mPushType == 56 && "01".equals(pushData.mPushInfoArray[1])) {
                     SessionManager sessionManager = SessionManager.getInstance();

                    // 톡 진행 중이면서 톡 화면이 활성 상태가 아닐 때만, talk_id 가 현재 세션과 같은 메시지를 처리
                    if (sessionManager.isTalkIng() && (!sessionManager.isTalkIng() || !sessionManager.isTalkShow() || !sessionManager.isTalkActive())) {
                        JSONObject talkResnsData = new JSONObject(pushData.mPushInfoArray[2]);
                        String talkId = talkResnsData.optString("talk_id").trim();
                        valid = !TextUtils.isEmpty(talkId) && sessionManager.getTalkID().equals(talkId);
                    }
                } else {
                    // 그 외는 기본적으로 수신된 푸시 메시지를 처리
                    valid = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "isValidPush, pushData:" + pushData + ", isValid:" + valid);
        return valid;
    }

    public void handleTalkPush(Context context, PushMsg pushMsg) {
        Logger.d(TAG, "onReceiveMessages, pushMsg:" + pushMsg);

        validPush = isValidPush(pushMsg);
        PushData pushData = validPush ? new PushData(pushMsg) : null;
        // talkPush is false whenever the push is invalid, because pushData is then null.
        talkPush = pushData != null && pushData.mPushType == 56;
        if (validPush && talkPush) {
            try {
                String resnType = pushData.mPushInfoArray[1];
                JSONObject talkPushResnData = new JSONObject(pushData.mPushInfoArray[2]);
                String talkMsgType = talkPushResnData.optString("msgType");

                // Only a reply (resn "01") whose msgType is not "S", arriving while the talk
                // screen is active, is intercepted. Other talk pushes keep validPush true.
                if ("01".equals(resnType) && !"S".equals(talkMsgType)
                        && SessionManager.getInstance().isTalkActive()) {
                    // The synthetic PushData carries only type 56, info "ING" and "01" at index 1,
                    // so MainActivity does not receive the original payload.
                    PushData talkServerPushData = new PushData();
                    talkServerPushData.mPushType = 56;
                    talkServerPushData.mPushInfo = "ING";
                    talkServerPushData.mPushInfoArray = new String[] {
                            "",
                            "01",
                            ""
                    };

                    // 알림 없이 MainActivity 를 직접 띄워서 처리
                    validPush = false;

                    Intent launchIntent = new Intent(context, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtra("extra_push_data", talkServerPushData);
                    context.startActivity(launchIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isShowNotification(Context context, Bundle nextData) {
        Logger.d(TAG, "isShowNotification, bundle:" + nextData);

        // An invalid or intercepted push never shows a notification; a valid one defers to the
        // parent class's rule.
        boolean isShow = validPush;
        if (validPush) {
            // 부모 클래스 판단에 따라 푸시노티피케이션을 띄울지 여부를 결정
            isShow = super.isShowNotification(context, nextData);
        }
        return isShow;
    }

    @Override
    public boolean isShowPopup(Context context, Bundle nextData) {
        Logger.d(TAG, "isShowPopup, bundle:" + nextData);

        boolean isShow = validPush;
        if (validPush) {
            if (talkPush) {
                // 톡 푸시는 항상 팝업을 띄우도록 설정
                isShow = true;
            } else {
                // 부모 클래스 판단에 따라 푸시팝업을 띄울지 여부를 결정
                isShow = super.isShowPopup(context, nextData);
            }
        }
        return isShow;
    }

    @Override
    public void onEtcMessages(Context context, Intent nextIntent) {
        Logger.d(TAG, "onEtcMessages, intent:" + nextIntent);
        super.onEtcMessages(context, nextIntent);
    }

    @Override
    public synchronized void onReceive(Context context, Intent nextIntent) {
        Bundle bundle = nextIntent.getExtras();
        PushMsg pushMsg = new PushMsg(bundle, context);
        // This must run before super.onReceive so that the fields hold this message's result if
        // the parent consults the display hooks during its handling.
        handleTalkPush(context, pushMsg);

        super.onReceive(context, nextIntent);
    }

    @Override
    public void onReceiveMessages(Context context, PushMsg pushMsg) {
        // Only logs; display decisions are made in onReceive and the hooks above.
        Logger.d(TAG, "onReceiveMessages, pushMsg:" + pushMsg);
    }
}
