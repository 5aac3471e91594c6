/*
 * Checks how incoming pushes are handled. An FCM message goes to FCMPushService.onMessageReceived,
 * or an MQTT message is broadcast to PushReceiver, and the test then looks it up in TMSDB by its
 * "i" id. Its effects are read from Robolectric shadows: broadcasts with action
 * "com.tms.sdk.push", posted notifications and started activities. payload() builds the fields,
 * with "d" holding push_info encrypted under the first 16 characters of the push token that
 * TmsTestBase obtained. Idling the main looper after each delivery lets posted work finish before
 * the asserts run.
 */
package com.tms.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.TMS;
import com.tms.sdk.TmsTestBase;
import com.tms.sdk.common.security.SA2Enc;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;
import com.tms.sdk.push.mqtt.MQTTService;
import com.tms.sdk.push.mqtt.RestartReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest extends TmsTestBase {

    private JSONObject payload(String msgId) throws Exception {
        // substring(0, 16) needs a token of at least 16 characters; a shorter one throws.
        String key = TMSUtil.getGCMToken(ctx).substring(0, 16);
        JSONObject d = new JSONObject().put("push_type", "57").put("push_info", SA2Enc.encode("1;01;x;y;https://example.org", key));
        // "d" is stored as a JSON string, not a nested object, so it can be copied into the Bundle
        // with putString like the other fields.
        return new JSONObject().put("i", msgId).put("notiTitle", "Notice").put("notiMsg", "Hello").put("t", "T")
                .put("d", d.toString());
    }

    private int notifications() {
        // Counts the notifications currently posted, as the shadow NotificationManager records
        // them.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private Intent pushBroadcast() {
        List<Intent> sent = shadowOf((Application) ctx).getBroadcastIntents();
        for (Intent i : sent) {
            if ("com.tms.sdk.push".equals(i.getAction())) return i;
        }
        // Returns null when no such broadcast was sent. The caller reads an extra from the result
        // directly, so a missing broadcast shows up as a NullPointerException.
        return null;
    }

    @Test
    public void fcmPushIsStoredOnceNotifiedAndShown() throws Exception {
        // The popup is switched on so that the activity start can be checked below.
        TMS.getInstance(ctx).setPopupNoti(true);
        Bundle b = new Bundle();
        // The sender is the project id; the third test shows that a message from "999" is not
        // stored.
        b.putString("from", TMSUtil.getGCMProjectId(ctx));
        b.putString("google.message_id", "g-1");
        JSONObject p = payload("m-1");
        for (String k : new String[] {"i", "notiTitle", "notiMsg", "t", "d"}) b.putString(k, p.getString(k));
        FCMPushService fcm = Robolectric.buildService(FCMPushService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(TMSDB.getInstance(ctx).selectMsgWhereMsgId("m-1"));
        Intent toApp = pushBroadcast();
        assertEquals("m-1", toApp.getStringExtra("i"));
        assertEquals(1, notifications());
        // getNextStartedActivity removes the activity it returns, so the assertNull below sees
        // only what the repeated delivery starts.
        Intent popup = shadowOf((Application) ctx).getNextStartedActivity();
        // tms.properties names the app's popup
        assertEquals("com.cyritro.pot.smart.ui.PushPopup", popup.getComponent().getClassName());
        assertEquals("Hello", popup.getStringExtra("notiMsg"));

        // the same message again is dropped
        fcm.onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at one: the message with the same ids is not posted again.
        assertEquals(1, notifications());
        assertNull(shadowOf((Application) ctx).getNextStartedActivity());
    }

    /** A push whose payload has no data ("d") is stored and notified. */
    @Test
    public void fcmPushWithoutDataIsStoredAndNotified() throws Exception {
        Bundle b = new Bundle();
        b.putString("from", TMSUtil.getGCMProjectId(ctx));
        b.putString("google.message_id", "g-4");
        JSONObject p = payload("m-4");
        // Uses the same keys as the first test, minus "d".
        for (String k : new String[] {"i", "notiTitle", "notiMsg", "t"}) b.putString(k, p.getString(k));
        Robolectric.buildService(FCMPushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(TMSDB.getInstance(ctx).selectMsgWhereMsgId("m-4"));
        assertEquals(1, notifications());
    }

    @Test
    public void fcmPushFromAnotherSenderOrWithNotificationsOffIsNotShown() throws Exception {
        Bundle b = new Bundle();
        b.putString("from", "999");
        b.putString("i", "m-2");
        Robolectric.buildService(FCMPushService.class).create().get().onMessageReceived(new RemoteMessage(b));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TMSDB.getInstance(ctx).selectMsgWhereMsgId("m-2"));

        // With noti_flag set to N, the message is still stored but no notification is posted.
        DataKeyUtil.setDBKey(ctx, "noti_flag", "N");
        // The whole JSON payload travels as one string extra of an explicit broadcast to
        // PushReceiver.
        Intent i = new Intent(ctx, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", payload("m-3").toString());
        ctx.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TMSDB.getInstance(ctx).selectMsgWhereMsgId("m-3"));
        assertEquals(0, notifications());
    }

    /** The server holds no licence and names no private broker: registration stops MQTT, and a boot does not start it. */
    @Test
    public void mqttStaysStoppedAfterRegistration() throws Exception {
        assertEquals("000", register());
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded service stop must be MQTTService's.
        assertEquals(MQTTService.class.getName(), shadowOf((Application) ctx).getNextStoppedService().getComponent().getClassName());
        ctx.sendBroadcast(new Intent(ctx, RestartReceiver.class).setAction(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The started-service queue must be empty here, so neither registration nor the boot
        // broadcast started a service.
        assertNull(shadowOf((Application) ctx).getNextStartedService());
    }
}
