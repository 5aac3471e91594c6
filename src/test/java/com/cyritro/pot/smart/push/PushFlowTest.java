/*
 * Feeds FCM messages into FCMPushService the way the push server builds them, then checks where
 * the app sends each one. receive() joins the push_info fields with PushData.DELIMETER and
 * encrypts them with the first 16 characters of the device token. It wraps the result with the
 * title, message and id in a RemoteMessage, delivers it to a freshly created service and drains
 * the main looper. One test routes a talk push during an inactive talk session to MainActivity.
 * The other clicks the shown notification and expects both a read report and a browser view of the
 * link.
 */
package com.cyritro.pot.smart.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.TmsTestBase;
import com.tms.sdk.common.security.SA2Enc;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.push.FCMPushService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushFlowTest extends TmsTestBase {

    /** An FCM message as the TMS server sends it: push_info is encrypted with the device's token. */
    private void receive(String msgId, int pushType, String... info) throws Exception {
        // The key is the token's first 16 characters, so the token must hold at least 16 or
        // substring throws.
        String key = TMSUtil.getGCMToken(ctx).substring(0, 16);
        String d = new JSONObject().put("push_type", String.valueOf(pushType))
                .put("push_info", SA2Enc.encode(String.join(String.valueOf(PushData.DELIMETER), info), key)).toString();
        Bundle b = new Bundle();
        // from is set to the project id read from the same TMSUtil settings the service uses.
        b.putString("from", TMSUtil.getGCMProjectId(ctx));
        b.putString("i", msgId);
        b.putString("notiTitle", "Notice");
        b.putString("notiMsg", "Hello");
        b.putString("t", "T");
        b.putString("d", d);
        // A new service instance takes each message; idling afterwards runs what it posted to the
        // main thread.
        Robolectric.buildService(FCMPushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void talkMessageDuringAnInactiveTalkOpensMainActivity() throws Exception {
        SessionManager session = SessionManager.getInstance();
        // Session flags describe a talk that is running and active but not on screen, with talk id
        // T1 matching the talk_id in the payload.
        session.setIsTalkIng(true);
        session.setIsTalkShow(false);
        session.setIsTalkActive(true);
        session.setTalkID("T1");
        try {
            // Push type 56 with three fields, the third being the JSON that names talk T1.
            receive("m-56", 56, "x", "01", "{\"talk_id\":\"T1\",\"msgType\":\"M\"}");

            Intent main = shadowOf((Application) ctx).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            PushData data = main.getParcelableExtra("extra_push_data");
            assertEquals(56, data.mPushType);
            // MainActivity receives the push info ING, not the raw payload.
            assertEquals("ING", data.mPushInfo);
        } finally {
            // The talk flags are reset in finally so a failing assertion does not leak them into
            // later tests that share the session singleton.
            session.initTalkInfo();
            session.setIsTalkActive(false);
        }
    }

    @Test
    public void notificationClickReportsTheReadAndOpensTheLink() throws Exception {
        receive("m-63", 63, "a", "b", "c", "d", "https://example.org/event");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Drops activities started while the message was received, so the next one read is the
        // browser.
        shadowOf((Application) ctx).clearNextStartedActivities();

        // Sending the content intent does what a tap on the notification would do.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The read report service and the browser launch both follow from the one click.
        Intent read = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(PushMsgReadService.class.getName(), read.getComponent().getClassName());
        assertEquals("m-63", read.getStringExtra("msgId"));
        Intent browser = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The last push_info field is the link that is opened.
        assertEquals("https://example.org/event", browser.getDataString());
    }
}
