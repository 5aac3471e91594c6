/*
 * Turns incoming push intents into stored messages, app broadcasts, status-bar notifications and
 * optional popups. onReceive first copies fields from an MQTT JSON payload into the intent extras.
 * It then sends FCM and MQTT deliveries to onPushMessage and all other actions to onEtcMessages.
 * onPushMessage fetches the image for image pushes and then calls onMessage. onMessage drops
 * incomplete or already-stored messages, records new ones in TMSDB, may wake the screen, and then
 * calls the notification and popup paths. Those paths read settings from properties and DB keys,
 * and they share the static notification-id counter and the mPushImage bitmap.
 */
package com.tms.sdk.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tms.sdk.ITMSConsts;
import com.tms.sdk.TMS;
import com.tms.sdk.api.QueueManager;
import com.tms.sdk.bean.Msg;
import com.tms.sdk.bean.PushMsg;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.PhoneState;
import com.tms.sdk.common.util.ProPertiesFileUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;
import com.tms.sdk.push.mqtt.RestartReceiver;
import com.tms.sdk.view.BitmapLruCache;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Push 메시지를 받는 BroadcastReceiver 클래스.
 * Push 메시지이면 Notification과 팝업을 보이고 Push 메시지가 아니면 onEtcMessages로 넘김
 *
 */
public class PushReceiver extends BroadcastReceiver implements ITMSConsts, PushReceiverImpl {

    /**
     * Compared against the processState value read by reflection in isOtherApp to pick the one
     * foreground process whose package is checked.
     */
    private static final int START_TASK_TO_FRONT = 2;
    private static final String USE = "Y";

    /**
     * Static, so every receiver instance draws from one sequence. It starts at 2 so the first
     * handed-out id never collides with the summary id 1.
     */
    private static int sNotificationId = 2;
    /**
     * Id 1 has two uses. It is the group summary on N–O when grouping is on, and it is the single
     * shared slot every notification uses on older versions or with grouping off, so each new
     * notification replaces the previous one there.
     */
    private static final int NOTIFICATION_GROUP_SUMMARY_ID = 1;
    private static final String NOTIFICATION_GROUP = "com.tms.sdk.notification_type";
    /**
     * How long, in milliseconds, the screen wake lock is held before finishRunnable releases it.
     */
    private static final int DEFAULT_SHOWING_TIME = 30 * 1000;

    private final Handler mFinishHandler = new Handler();
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private TMS tmsInstance = null;
    private Bitmap mPushImage;

    /**
     * Posted on mFinishHandler after the wake lock is acquired. The isHeld check keeps a second
     * release from throwing when the lock was already released or never taken.
     */
    private final Runnable finishRunnable = new Runnable() {
        public void run() {
            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
            }
        }
    };

    /**
     * Core handling for one push. Steps run in a fixed order: validate, dedupe and store,
     * broadcast to the app, optionally wake the screen, call the onReceiveMessages hook, then show
     * the notification and popup. isImagePush tells showNotification whether mPushImage was filled
     * by onPushMessage.
     */
    private synchronized void onMessage(final Context context, Intent intent, final boolean isImagePush) {
        Bundle bundle = intent.getExtras();

        PushMsg pmsg = new PushMsg(bundle);
        CLog.i(pmsg + "");
        // All four fields are required. A message lacking any of them is not stored or shown.
        if (StringUtil.isEmpty(pmsg.msgId) || StringUtil.isEmpty(pmsg.notiTitle) || StringUtil.isEmpty(pmsg.notiMsg) || StringUtil.isEmpty(pmsg.msgType)) {
            CLog.i("msgId or notiTitle or notiMsg or msgType is null");
            // When MQTT is in use, an incomplete message triggers a forced restart broadcast to
            // RestartReceiver before returning.
            if ("Y".equals(TMSUtil.getMQTTFlag(context))) {
                Intent i = new Intent(context, RestartReceiver.class);
                i.setAction("MQTT.FORCE_START");
                context.sendBroadcast(i);
            }
            return;
        }

        // The msgId lookup makes redelivery of the same message a no-op. The row is inserted
        // before anything is shown, so a second arrival with that id returns at the "already
        // exist" check.
        TMSDB db = TMSDB.getInstance(context);
        Msg msg = db.selectMsgWhereMsgId(pmsg.msgId);
        if (null != msg && msg.msgId.equals(pmsg.msgId)) {
            CLog.i("already exist msg");
            return;
        } else {
            // A new message is stored unread and not deleted, with fixed group code and expiry
            // values. pushType and pushInfo are kept in map1 and map2.
            Msg insertMsg = new Msg();
            insertMsg.readYn = "N";
            insertMsg.delYn = "N";
            insertMsg.msgGrpCd = "999999";
            insertMsg.expireDate = "0";
            insertMsg.msgId = pmsg.msgId;
            insertMsg.map1 = pmsg.pushType;
            insertMsg.map2 = pmsg.pushInfo;
            db.insertMsg(insertMsg);
        }

        Intent tmsIntent = null;
        // If the properties name a receiver class and it loads, the broadcast goes explicitly to
        // that class. Otherwise, or when Class.forName fails, an implicit broadcast with the same
        // action is limited to this app's package by setPackage.
        String cls = ProPertiesFileUtil.getString(context, "push_receiver_class");
        CLog.d("class name " + cls);
        if (cls != null) {
            try {
                Class<?> clazz = Class.forName(cls);
                tmsIntent = new Intent(context, clazz).putExtras(bundle);
                tmsIntent.setAction("com.tms.sdk.push");
            } catch (ClassNotFoundException e) {
                CLog.e(e.getMessage());
            }

        }
        if (tmsIntent == null) {
            tmsIntent = new Intent("com.tms.sdk.push").putExtras(bundle);
            tmsIntent.setPackage(context.getPackageName());
        }

        if (tmsIntent != null)
            context.sendBroadcast(tmsIntent);

        CLog.i("NOTI FLAG : " + DataKeyUtil.getDBKey(context, "noti_flag"));

        // The screen is woken only when the screen_wakeup_flag property is "Y" and the screen is
        // currently off. The lock is then released after DEFAULT_SHOWING_TIME by finishRunnable.
        if (USE.equals(ProPertiesFileUtil.getString(context, "screen_wakeup_flag"))) {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

            if (!pm.isScreenOn()) {
                wl.acquire();
                mFinishHandler.postDelayed(finishRunnable, DEFAULT_SHOWING_TIME);
            }
        }
        CLog.i("version code :" + android.os.Build.VERSION.SDK_INT);
        // Each hook runs in its own try. A failing hook cannot stop the steps after it, and a
        // failing visibility check falls back to showing.
        try {
            onReceiveMessages(context, pmsg);
        } catch (Exception e) {
            CLog.e("onReceiveMessages : " + e.getMessage());
        }
        boolean isShowNoti = true;
        try {
            isShowNoti = isShowNotification(context, bundle);
        } catch (Exception e) {
            CLog.e("isShowNotificaiton :" + e.getMessage());
            isShowNoti = true;
        }
        boolean isShowPop = true;
        try {
            isShowPop = isShowPopup(context, bundle);
        } catch (Exception e) {
            CLog.e("isShowPopup :" + e.getMessage());
            isShowPop = true;
        }

        // Notification and popup are decided independently, so a message can show both, either, or
        // neither.
        if (isShowNoti) {
            showNotification(context, bundle, isImagePush);
        }
        if (isShowPop) {
            showPopup(context, bundle);
        }
    }

    /**
     * For image pushes the Volley cache is cleared and the image is fetched asynchronously.
     * onMessage then runs from the listener instead of here, and the early return stops it from
     * also running on this path. If setting up the request throws, the catch falls through to a
     * text-style onMessage.
     */
    private synchronized void onPushMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (isImagePush(bundle)) {
            try {
                RequestQueue volleyQueue = QueueManager.getInstance().getRequestQueue();
                volleyQueue.getCache().clear();
                ImageLoader imageLoader = new ImageLoader(volleyQueue, new BitmapLruCache());
                String imageUrl = intent.getStringExtra("notiImg");
                // Volley's ImageLoader may call onResponse right away with a null bitmap when the
                // image is not cached yet. The null checks skip that call and wait for the later
                // one that carries the bitmap.
                imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed download still delivers the message, as a text-style
                        // notification.
                        CLog.e("onErrorResponse:" + error.getMessage());
                        onMessage(context, intent, false);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response == null) {
                            CLog.e("response is null");
                            return;
                        }

                        if (response.getBitmap() == null) {
                            CLog.e("bitmap is null");
                            return;
                        }
                        // Stored in a field because showNotificationImageStyle reads it later
                        // instead of taking it as a parameter.
                        mPushImage = response.getBitmap();
                        CLog.i("imageWidth:" + mPushImage.getWidth());
                        onMessage(context, intent, true);
                    }
                });
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onMessage(context, intent, false);
    }

    /**
     * Copies known keys from the MQTT payload JSON into top-level intent extras, so PushMsg and
     * the later steps read MQTT and FCM deliveries the same way. Only keys present in the JSON are
     * written. If parsing fails, for example when the extra is absent on an FCM intent, the catch
     * leaves the intent unchanged.
     */
    private synchronized void setPushInfo(Intent intent) {
        try {
            String json = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
            JSONObject data = new JSONObject(json);
            if (data.has("i")) intent.putExtra("i", data.getString("i"));
            if (data.has("notiTitle"))
                intent.putExtra("notiTitle", data.getString("notiTitle"));
            if (data.has("t")) intent.putExtra("t", data.getString("t"));
            if (data.has("notiMsg")) intent.putExtra("notiMsg", data.getString("notiMsg"));
            if (data.has("message")) intent.putExtra("message", data.getString("message"));
            if (data.has("sound")) intent.putExtra("sound", data.getString("sound"));
            if (data.has("notiImg")) intent.putExtra("notiImg", data.getString("notiImg"));
            if (data.has("d")) intent.putExtra("d", data.getString("d"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the BigPicture builder when an image bitmap was fetched, otherwise the text builder.
     */
    private synchronized void showNotification(Context context, Bundle bundle, boolean isImagePush) {
        CLog.i("showNotification");

        CLog.i("Push Image State ->" + isImagePush);
        if (isImagePush) {
            showNotificationImageStyle(context, bundle);
        } else {
            showNotificationTextStyle(context, bundle);
        }
    }

    /**
     * Run before the new grouped notification is posted. It counts active notifications other than
     * the summary itself. Example: three active entries including the summary give a count of 2,
     * so the summary is (re)posted. One non-summary entry cancels the summary instead.
     */
    @TargetApi(23)
    private void updateNotificationSummary(Context context, NotificationManager notificationManager) {
        int activeNotificationCnt = 0;
        StatusBarNotification[] statusBarNotilist = notificationManager.getActiveNotifications();

        activeNotificationCnt = statusBarNotilist.length;
        for (StatusBarNotification statusBarNoti : statusBarNotilist) {
            if (statusBarNoti.getId() == NOTIFICATION_GROUP_SUMMARY_ID) {
                activeNotificationCnt -= 1;
                break;
            }
        }

        if (activeNotificationCnt > 1) {
            NotificationCompat.Builder summaryBuilder;

            // The summary joins NOTIFICATION_GROUP as its group summary, so the system bundles the
            // other members under it.
            summaryBuilder = new NotificationCompat.Builder(context).setStyle(new NotificationCompat.BigTextStyle())
                    .setGroup(NOTIFICATION_GROUP).setGroupSummary(true).setAutoCancel(true);

            int smallIcon = 0;
            smallIcon = TMSUtil.getIconId(context);
            if (smallIcon > 0) {
                summaryBuilder.setSmallIcon(smallIcon);
            }

            notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, summaryBuilder.build());
        } else {
            notificationManager.cancel(NOTIFICATION_GROUP_SUMMARY_ID);
        }
    }

    /**
     * Builds a BigPictureStyle notification from mPushImage. Channel, badge count, sound and
     * posting rules match the text builder. The collapsed text can be replaced by the
     * getBigNotiContextMsg value, while the expanded summary keeps the original message.
     */
    @SuppressLint("NewApi")
    private synchronized void showNotificationImageStyle(Context context, Bundle bundle) {
        CLog.i("showNotificationImageStyle");

        PushMsg pmsg = new PushMsg(bundle);
        // Drawn before the PendingIntent is built, so the same id serves as the notification id
        // and the PendingIntent request code.
        int nid = getNewNotificationId();
        String newNotiMsg = pmsg.notiMsg;

        if (!StringUtil.isEmpty(TMSUtil.getBigNotiContextMsg(context)))
            newNotiMsg = TMSUtil.getBigNotiContextMsg(context);

        Notification.Builder builder;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The stored channel id defaults to "0". createNotiChannel may return a different id when
        // it has to rebuild the channel.
        String nchnlId = DataKeyUtil.getDBKey(context, "noti_channel_id");
        if (StringUtil.isEmpty(nchnlId)) {
            nchnlId = "0";
        }
        // Channels exist only above API 25. The number is reset here and then overwritten by the
        // unread count when counting is enabled.
        if (android.os.Build.VERSION.SDK_INT > 25) {
            String channelId = createNotiChannel(context, notificationManager, nchnlId);
            builder = new Notification.Builder(context, channelId);
            builder.setNumber(0);
        } else {
            builder = new Notification.Builder(context);
        }

        // Counting is on unless the property is set to something other than "Y", because the
        // default passed in is "Y".
        String isShowCountString = ProPertiesFileUtil.getString(context, "disp_noti_count_flag", "Y");
        if (USE.equals(isShowCountString)) {
            TMSDB db = TMSDB.getInstance(context);
            builder.setNumber(db.selectNewMsgCnt());
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int dm = am.getRingerMode();
        AudioManager oAmin = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int notiVol = oAmin.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        final int bellvol = oAmin.getStreamVolume(AudioManager.STREAM_RING);
        CLog.i("noti => " + notiVol);
        // Only normal ringer mode changes sound. Silent and vibrate modes leave the builder
        // without a sound.
        switch (dm) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // A missing ring_flag counts as enabled. A notification volume of 0 skips sound
                // entirely.
                if ("Y".equals(DataKeyUtil.getDBKey(context, "ring_flag")) || StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "ring_flag"))) {
                    if (notiVol == 0) break;
                    try {
                        // Raises the ring stream to the notification volume for the sound, then
                        // restores it. Example: notification volume 5 and ring volume 2 set the
                        // ring stream to 5, and the timer puts it back to 2 after 3000 ms. Flag 0
                        // changes volume without showing volume UI.
                        oAmin.setStreamVolume(AudioManager.STREAM_RING, notiVol == 0 ? 1 : notiVol, 0);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                oAmin.setStreamVolume(AudioManager.STREAM_RING, bellvol, 0);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(timerTask, 3000);
                        int pathId = TMSUtil.getNotiSound(context);
                        CLog.d("notiSound : " + pathId);
                        // A positive resource id from TMSUtil becomes an android.resource URI in
                        // this package. Otherwise the system default notification sound is used.
                        Uri path = pathId > 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + pathId) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        builder.setSound(path);
                    } catch (Exception e) {
                        CLog.e(e.getMessage());
                    }
                } else {
                    CLog.d("ring flag N");
                }
                break;
        }

        // The tap action is a broadcast PendingIntent keyed by nid, built in makePendingIntent.
        builder.setContentIntent(makePendingIntent(context, bundle, nid));
        builder.setAutoCancel(true);
        builder.setContentText(newNotiMsg);
        builder.setContentTitle(pmsg.notiTitle);
        builder.setTicker(pmsg.notiMsg);
        builder.setLights(0xff00ff00, 1000, 2000);
        builder.setPriority(Notification.PRIORITY_MAX);
        int smallIcon = 0;
        int largeIcon = 0;
        // From API 21 a separate small and large icon and an optional accent color are used. Below
        // that, the large-icon resource is used as the small icon and no large icon is set. Ids of
        // 0 or less leave the builder unset.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            smallIcon = TMSUtil.getIconId(context);
            largeIcon = TMSUtil.getLargeIconId(context);
            if (!StringUtil.isEmpty(TMSUtil.getNotiBackColor(context)))
                builder.setColor(Color.parseColor(TMSUtil.getNotiBackColor(context)));
        } else {
            smallIcon = TMSUtil.getLargeIconId(context);
        }

        CLog.i("small icon :" + smallIcon);
        if (smallIcon > 0) {
            builder.setSmallIcon(smallIcon);
        }

        CLog.i("large icon :" + largeIcon);
        if (largeIcon > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        // As with ring_flag, an empty vibe_flag counts as enabled.
        if ("Y".equals(DataKeyUtil.getDBKey(context, "vibe_flag")) || StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "vibe_flag"))) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        if (mPushImage == null) {
            CLog.e("mPushImage is null");
        }

        // Uses mPushImage as the expanded picture even when it is null. That case is only logged
        // above.
        builder.setStyle(new Notification.BigPictureStyle(builder).bigPicture(mPushImage)
                .setBigContentTitle(pmsg.notiTitle).setSummaryText(pmsg.notiMsg));

        // O and later always post under the fresh nid. N–O groups under NOTIFICATION_GROUP only
        // when noti_group_flag is "Y". Every other case reuses id 1, replacing any earlier
        // notification there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(nid, builder.build());
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && USE.equals(ProPertiesFileUtil.getString(context, "noti_group_flag"))) {
            builder.setGroup(NOTIFICATION_GROUP);

            updateNotificationSummary(context, notificationManager);

            notificationManager.notify(nid, builder.build());
        } else {
            notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, builder.build());
        }
    }

    /**
     * Text counterpart of showNotificationImageStyle built with NotificationCompat. The channel,
     * count, sound, icon, vibration and posting rules are the same. BigTextStyle is applied only
     * when the big_text_mode property is "Y".
     */
    @SuppressLint("InlinedApi")
    private synchronized void showNotificationTextStyle(Context context, Bundle bundle) {
        CLog.i("showNotificationTextStyle");

        PushMsg pmsg = new PushMsg(bundle);
        int nid = getNewNotificationId();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        String nChnlId = DataKeyUtil.getDBKey(context, "noti_channel_id");
        if (StringUtil.isEmpty(nChnlId)) {
            nChnlId = "0";
        }

        // Same channel resolution as the image path, using the stored noti_channel_id or "0".
        if (android.os.Build.VERSION.SDK_INT > 25) {
            String channelId = createNotiChannel(context, notificationManager, nChnlId);
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setNumber(0);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        String isShowCountString = ProPertiesFileUtil.getString(context, "disp_noti_count_flag", "Y");
        if (USE.equals(isShowCountString)) {
            TMSDB db = TMSDB.getInstance(context);
            builder.setNumber(db.selectNewMsgCnt());
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int dm = am.getRingerMode();
        AudioManager oAmin = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int notiVol = oAmin.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        final int bellvol = oAmin.getStreamVolume(AudioManager.STREAM_RING);
        CLog.i("noti => " + notiVol);

        switch (dm) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // Same sound rule as the image path: normal ringer mode, ring_flag "Y" or missing,
                // and a nonzero notification volume. The ring stream is raised and restored after
                // 3000 ms.
                if ("Y".equals(DataKeyUtil.getDBKey(context, "ring_flag")) || StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "ring_flag"))) {
                    if (notiVol == 0) break;
                    try {
                        oAmin.setStreamVolume(AudioManager.STREAM_RING, notiVol == 0 ? 1 : notiVol, 0);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                oAmin.setStreamVolume(AudioManager.STREAM_RING, bellvol, 0);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(timerTask, 3000);
                        int pathId = TMSUtil.getNotiSound(context);
                        CLog.d("notiSound : " + pathId);
                        Uri path = pathId > 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + pathId) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        builder.setSound(path);
                    } catch (Exception e) {
                        CLog.e(e.getMessage());
                    }
                } else {
                    CLog.d("ring flag N");
                }
                break;
        }

        builder.setContentIntent(makePendingIntent(context, bundle, nid));
        builder.setAutoCancel(true);
        builder.setContentText(pmsg.notiMsg);
        builder.setContentTitle(pmsg.notiTitle);
        builder.setTicker(pmsg.notiMsg);
        builder.setLights(0x00000001, 1000, 2000);
        builder.setPriority(Notification.PRIORITY_MAX);
        int smallIcon = 0;
        int largeIcon = 0;
        // Same icon rule as the image path, checked against the LOLLIPOP constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = TMSUtil.getIconId(context);
            largeIcon = TMSUtil.getLargeIconId(context);
            if (!StringUtil.isEmpty(TMSUtil.getNotiBackColor(context)))
                builder.setColor(Color.parseColor(TMSUtil.getNotiBackColor(context)));
        } else {
            smallIcon = TMSUtil.getLargeIconId(context);
        }

        CLog.i("small icon :" + smallIcon);
        if (smallIcon > 0) {
            builder.setSmallIcon(smallIcon);
        }

        CLog.i("large icon :" + largeIcon);
        if (largeIcon > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        if ("Y".equals(DataKeyUtil.getDBKey(context, "vibe_flag")) || StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "vibe_flag"))) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        CLog.i("BIG_TEXT MODE : " + ProPertiesFileUtil.getString(context, "big_text_mode"));
        // Without this style the message shows in the notification's collapsed form only.
        if (USE.equals(ProPertiesFileUtil.getString(context, "big_text_mode"))) {
            builder.setStyle(new NotificationCompat.BigTextStyle(builder).setBigContentTitle(pmsg.notiTitle).bigText(pmsg.notiMsg));
        }

        // Same id choice as the image path. Below N, or without grouping, every text notification
        // shares id 1.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(nid, builder.build());
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && USE.equals(ProPertiesFileUtil.getString(context, "noti_group_flag"))) {
            builder.setGroup(NOTIFICATION_GROUP);
            updateNotificationSummary(context, notificationManager);

            notificationManager.notify(nid, builder.build());
        } else {
            notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, builder.build());
        }
    }


    /**
     * Shows a toast or launches a popup activity. Any exception inside is caught, so popup
     * failures never reach onMessage.
     */
    private synchronized void showPopup(Context context, Bundle bundle) {
        CLog.i("showPopup");

        try {
            PushMsg pmsg = new PushMsg(bundle);
            // A toast is used only when TMSUtil.getNotiOrPopup is true and the message type is
            // "T". Every other combination goes to the activity path.
            if(TMSUtil.getNotiOrPopup(context) && pmsg.msgType.equals("T") ){
                Toast.makeText(context, pmsg.notiMsg, Toast.LENGTH_SHORT).show();
            }else{
                // No popup is shown when the property naming the activity is empty. An unloadable
                // class name falls back to PushPopupActivity.
                String popup = ProPertiesFileUtil.getString(context, "push_popup_activity");
                if (StringUtil.isEmpty(popup)) {
                    return;
                }
                Class<?> clazz;
                try {
                    clazz = Class.forName(popup);
                } catch (ClassNotFoundException e) {
                    CLog.e(e.getMessage());
                    clazz = PushPopupActivity.class;
                }

                CLog.i("pushPopupActivity :" + popup);
                Intent toAct = new Intent(context, clazz);
                // NEW_TASK is required because the launch comes from a receiver context with no
                // activity. NO_HISTORY keeps the popup out of the back stack.
                toAct.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                toAct.putExtras(bundle);
                // When getPopupActivity is true, the popup launches only if isOtherApp approves
                // the current foreground app. Otherwise it always launches.
                if (TMSUtil.getPopupActivity(context)) {
                    if (isOtherApp(context)) context.startActivity(toAct);
                } else {
                    context.startActivity(toAct);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the device is unlocked and the foreground package passes the allow
     * rule below. A locked screen always yields false.
     */
    @SuppressLint("DefaultLocale")
    private boolean isOtherApp(Context context) {
        String packageName = "";

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean isUnlocked;
        // API 28 and later use isKeyguardLocked. Earlier versions use
        // inKeyguardRestrictedInputMode.
        if (Build.VERSION.SDK_INT >= 28) {
            isUnlocked = !myKM.isKeyguardLocked();
        } else {
            isUnlocked = !myKM.inKeyguardRestrictedInputMode();
        }
        if(isUnlocked) {
            CLog.d("screen is unlocked");

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Above API 20, the foreground package is taken from the first foreground-importance
            // process whose reflected processState equals START_TASK_TO_FRONT. If none matches,
            // packageName stays empty and no rule below can match it.
            if (Build.VERSION.SDK_INT > 20) {
                List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
                ActivityManager.RunningAppProcessInfo currentInfo = null;
                Field field = null;
                try {
                    field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                for (ActivityManager.RunningAppProcessInfo app : tasks) {
                    if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Integer state = null;
                        try {
                            state = field.getInt(app);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (state != null && state == START_TASK_TO_FRONT) {
                            currentInfo = app;
                            break;
                        }
                    }
                }
                packageName = currentInfo != null ? currentInfo.processName : "";
            } else {
                // On API 20 and below, the top activity of the first running task is used.
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(10);
                packageName = runningTaskInfo.get(0).topActivity.getPackageName();

            }

            CLog.e("TOP Activity : " + packageName);
            // With push_popup_showing_flag "Y", the popup is allowed over package names containing
            // "launcher" or "locker", a fixed list of package names, or this app. Otherwise it is
            // allowed only over this app.
            if (USE.equals(ProPertiesFileUtil.getString(context, "push_popup_showing_flag"))) {
                if (packageName.toLowerCase().indexOf("launcher") != -1
                        || packageName.toLowerCase().indexOf("locker") != -1
                        || packageName.equals("com.google.android.googlequicksearchbox")
                        || packageName.equals("com.cashslide")
                        || packageName.equals("com.kakao.home")
                        || packageName.equals(context.getPackageName())) {
                    return true;
                }
            } else {
                if (packageName.equals(context.getPackageName())) {
                    return true;
                }
            }
        } else {
            CLog.d("screen is locked");
        }
        return false;
    }

    /**
     * Returns the current counter and advances it, skipping the reserved summary id. Example:
     * counter 2 returns 2 and leaves 3. If the int ever wraps around and reaches 1, that value is
     * skipped and 2 is returned instead.
     */
    private int getNewNotificationId() {
        int no = sNotificationId++;
        if (no == NOTIFICATION_GROUP_SUMMARY_ID) {
            no = sNotificationId++;
        }
        return no;
    }

    /**
     * Returns the next id to be handed out, not the last one used.
     */
    public static int getNotificationId() {
        return sNotificationId;
    }

    /**
     * Both failure cases throw into the local catch, so this method returns false and never
     * throws. An image push needs PhoneState.isNotificationNewStyle and a notiImg containing
     * "http". A value such as "a.png" is treated as text.
     */
    private boolean isImagePush(Bundle bundle) {
        try {
            if (!PhoneState.isNotificationNewStyle()) {
                throw new Exception("wrong os version");
            }

            String imageUrl = bundle.getString("notiImg");
            CLog.i("notiImg:" + imageUrl);
            if (imageUrl == null || "".equals(imageUrl) || imageUrl.indexOf("http") == -1) {
                throw new Exception("no image type");
            }
        } catch (Exception e) {
            CLog.e("isImagePush:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns the channel id to post on. An existing channel is reused only if its badge, sound,
     * vibration and group state match the current settings. Because an app cannot change those
     * settings on a created channel, a mismatch deletes it and creates a new one under the next
     * numeric id.
     */
    @TargetApi(26)
    private String createNotiChannel(Context context, NotificationManager manager, String currentChannel) {
        String notiChannelId = currentChannel;
        NotificationChannel mChannel = manager.getNotificationChannel(notiChannelId);

        // Unlike the builders, a missing ring_flag or vibe_flag counts as disabled here, because
        // only an exact "Y" passes.
        boolean isShowBadge = USE.equals(ProPertiesFileUtil.getString(context, "noti_o_badge"));
        boolean isPlaySound = USE.equals(DataKeyUtil.getDBKey(context, "ring_flag"));
        boolean isEnableVibe = USE.equals(DataKeyUtil.getDBKey(context, "vibe_flag"));
        boolean isGroup = USE.equals(ProPertiesFileUtil.getString(context, "noti_group_flag"));

        int isSilent = 0;
        AudioManager oAmin = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int isAlarmVolume = oAmin.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        switch (oAmin.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
        }

        // A notification stream volume of 0 marks the channel as silent, so it is created without
        // sound even when ring_flag is "Y".
        if (isAlarmVolume == 0) isSilent = 1;

        CLog.d("AppSetting isShowBadge " + ProPertiesFileUtil.getString(context, "noti_o_badge")
                + " isPlaySound " + DataKeyUtil.getDBKey(context, "ring_flag")
                + " isEnableVibe " + DataKeyUtil.getDBKey(context, "vibe_flag")
                + " isGroup " + ProPertiesFileUtil.getString(context, "noti_group_flag")
                + " isAlarmVolume " + isAlarmVolume);

        Uri path;
        if (mChannel == null) {
            CLog.d("notification initialized");
            // First creation uses the stored id with high importance and public lock-screen
            // visibility.
            mChannel = new NotificationChannel(notiChannelId, TMSUtil.getApplicationName(context), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(isShowBadge);
            mChannel.enableVibration(isEnableVibe);
            mChannel.setLightColor(1);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (isEnableVibe) {
                mChannel.setVibrationPattern(new long[]{1000, 1000});
            }
            // A custom raw sound is used when TMSUtil gives a positive id. Otherwise the thrown
            // exception routes to the default notification sound.
            if (isPlaySound && isSilent == 0) {
                try {
                    int pathId = TMSUtil.getNotiSound(context);
                    if (pathId > 0) {
                        path = Uri.parse("android.resource://" + context.getPackageName() + "/" + pathId);
                        CLog.d("notiSound " + pathId + " uri " + path.toString());
                    } else {
                        throw new Exception("default ringtone is set");
                    }
                } catch (Exception e) {
                    path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    CLog.e(e.getMessage());
                }
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                mChannel.setSound(path, audioAttributes);
                CLog.d("setChannelSound ring with initialize notichannel");
            } else {
                mChannel.setSound(null, null);
                CLog.d("setChannelSound muted with initialize notichannel");
            }
            manager.createNotificationChannel(mChannel);
            if (isGroup) {
                manager.createNotificationChannelGroup(new NotificationChannelGroup(notiChannelId, NOTIFICATION_GROUP));
                mChannel.setGroup(notiChannelId);
            }
            return notiChannelId;
        } else {
            CLog.d("notification is exist");
            // The current channel state compared below. Group existence is any channel group at
            // all, not a group tied to this channel.
            boolean loadBadge = mChannel.canShowBadge();
            boolean loadSound = mChannel.getSound() != null ? true : false;
            boolean loadVibrate = mChannel.shouldVibrate();
            boolean isExistGroup = manager.getNotificationChannelGroups().size() > 0 ? true : false;
            if (loadSound) {
                int pathId = TMSUtil.getNotiSound(context);
                if (pathId > 0) {
                    path = Uri.parse("android.resource://" + context.getPackageName() + "/" + pathId);
                } else {
                    path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                CLog.d("channel : " + mChannel.getSound().toString() + " set : " + path.toString());
                if (mChannel.getSound().toString().equals(path.toString())) {

                } else {

                }
            }

            CLog.d("ChannelSetting isShowBadge " + (loadBadge ? "Y" : "N") + " isPlaySound " + (loadSound ? "Y" : "N") + " isEnableVibe " + (loadVibrate ? "Y" : "N") + " isGroupOnChannel " + (isExistGroup ? "Y" : "N"));

            // Expected sound is on only when ring_flag is "Y" and the volume is nonzero. Example:
            // ring_flag "Y" with volume 0 expects no sound, so an existing channel that has sound
            // fails the match and is rebuilt muted.
            if (isShowBadge == loadBadge
                    && (isPlaySound && isSilent == 0) == loadSound
                    && isEnableVibe == loadVibrate
                    && isGroup == isExistGroup) {
                return notiChannelId;
            } else {
                CLog.d("notification setting is not matched");
                manager.deleteNotificationChannel(notiChannelId);
                if(isExistGroup) {
                    manager.deleteNotificationChannelGroup(notiChannelId);
                    manager.deleteNotificationChannelGroup(NOTIFICATION_GROUP);
                }
                String newchannelString;
                // A stored id that is not a number parses to nothing, leaving 0. Example: "0"
                // becomes "1" and "3" becomes "4", while a non-numeric id becomes "1".
                int newchannelInt = 0;
                try {
                    newchannelInt = Integer.parseInt(notiChannelId);
                } catch (Exception e) {
                    CLog.d("currentChannel parsing " + e.getMessage());
                }
                newchannelInt += 1;
                newchannelString = "" + newchannelInt;
                CLog.d("newchannelString : " + newchannelString);
                mChannel = new NotificationChannel(newchannelString, TMSUtil.getApplicationName(context), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setShowBadge(isShowBadge);
                mChannel.enableVibration(isEnableVibe);
                mChannel.setLightColor(1);
                mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (isEnableVibe) {
                    mChannel.setVibrationPattern(new long[]{1000, 1000});
                }
                if (isPlaySound && isSilent == 0) {
                    try {
                        int pathId = TMSUtil.getNotiSound(context);
                        if (pathId > 0) {
                            path = Uri.parse("android.resource://" + context.getPackageName() + "/" + pathId);
                            CLog.d("notiSound " + pathId + " uri " + path.toString());
                        } else {
                            throw new Exception("default ringtone is set");
                        }
                    } catch (Exception e) {
                        path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        CLog.e(e.getMessage());
                    }
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    mChannel.setSound(path, audioAttributes);
                    CLog.d("setChannelSound ring with initialize notichannel");
                } else {
                    mChannel.setSound(null, null);
                    CLog.d("setChannelSound muted with initialize notichannel");
                }
                manager.createNotificationChannel(mChannel);
                if (isGroup) {
                    manager.createNotificationChannelGroup(new NotificationChannelGroup(NOTIFICATION_GROUP, NOTIFICATION_GROUP));
                    mChannel.setGroup(newchannelString);
                }
                // Persisting the new id makes later calls look up the rebuilt channel instead of
                // recreating it.
                DataKeyUtil.setDBKey(context, "noti_channel_id", newchannelString);
                return newchannelString;
            }
        }
    }

    /**
     * Builds the tap broadcast for a notification. The action comes from the noti_receiver
     * property with a fixed default. It targets the noti_receiver_class when that class loads,
     * otherwise it is an implicit intent limited to this package. Using nid as the request code
     * keeps each notification's PendingIntent separate, while FLAG_UPDATE_CURRENT refreshes the
     * extras if an id repeats.
     */
    private PendingIntent makePendingIntent(Context context, Bundle bundle, int nid) {
        String action = ProPertiesFileUtil.getString(context, "noti_receiver");
        if (action == null) {
            action = "com.pms.sdk.notification";
        }
        Intent innerIntent = null;
        String cls = ProPertiesFileUtil.getString(context, "noti_receiver_class");
        CLog.d("class name " + cls);
        if (cls != null) {
            try {
                Class<?> clazz = Class.forName(cls);
                innerIntent = new Intent(context, clazz).putExtras(bundle);
                innerIntent.setAction(action);
            } catch (ClassNotFoundException e) {
                CLog.e(e.getMessage());
            }
        }
        if (innerIntent == null) {
            CLog.d("innerIntent == null");
            innerIntent = new Intent(action).putExtras(bundle);
            innerIntent.setPackage(context.getPackageName());
        }
        return PendingIntent.getBroadcast(context, nid, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Receives every intent whose action is neither FCM receive nor MQTT message. Here it only
     * logs.
     */
    @Override
    public void onEtcMessages(Context context, Intent intent) {
        CLog.d("onEtcMessages");

    }

    /**
     * Reads the TMS instance once and caches it. Notifications show when the noti flag is "Y" or
     * empty.
     */
    @Override
    public boolean isShowNotification(Context context, Bundle bundle) {
        boolean isShownotificaiton = false;
        if(tmsInstance == null)
            tmsInstance = TMS.getInstance(context);

        if (USE.equals(tmsInstance.getNotiFlag()) || tmsInstance.getNotiFlag().isEmpty()) {
            isShownotificaiton = true;
        }

        CLog.d("isShowNotification :" + isShownotificaiton);
        return isShownotificaiton;
    }

    /**
     * Same noti-flag rule as isShowNotification, plus TMS.isPopupNoti must be true.
     */
    @Override
    public boolean isShowPopup(Context context, Bundle bundle) {
        boolean isShowPopnoti = false;
        if(tmsInstance == null)
            tmsInstance = TMS.getInstance(context);

        if ((USE.equals(tmsInstance.getNotiFlag()) || tmsInstance.getNotiFlag().isEmpty())
                && tmsInstance.isPopupNoti()) {
            isShowPopnoti = true;
        }
        CLog.d("isShowPopup :" + isShowPopnoti);
        return isShowPopnoti;
    }

    /**
     * Hook called from onMessage after storage and the app broadcast. Here it only logs.
     */
    @Override
    public void onReceiveMessages(Context context, PushMsg msg) {
        CLog.d("onReceiveMessages : " + msg.toString());
    }

    /**
     * Entry point for every broadcast this receiver gets. It is synchronized with the other
     * instance methods, so shared fields such as mPushImage and the wake lock are not touched by
     * two of them at once on this instance.
     */
    @Override
    public synchronized void onReceive(final Context context, final Intent intent) {
        CLog.i("onReceive() -> " + intent.toString());
        // Runs before the action check, so MQTT payload fields are already extras when
        // onPushMessage reads them.
        setPushInfo(intent);

        // For FCM intents that carry a message_id, GetFCMInstanceID.upStreamMsg is called first.
        // FCM and MQTT deliveries then both fall through to onPushMessage.
        if (intent.getAction().equals("com.google.android.fcm.intent.RECEIVE")) {
            if (intent.hasExtra("message_id")) {
                String message_id = intent.getStringExtra("message_id");
                GetFCMInstanceID.upStreamMsg(context, message_id, intent);
            }
        } else if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")) {
        } else {
            // Other actions go to onEtcMessages and return without push handling. A failure in
            // that hook is only logged.
            try {
                onEtcMessages(context, intent);
            } catch (Exception e) {
                CLog.e("onEtcMessages :" + e.getMessage());
            }
            return;
        }

        // Only FCM and MQTT intents reach this line.
        onPushMessage(context, intent);
    }
}
