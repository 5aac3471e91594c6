/*
 * Posts and removes one ongoing notification under a fixed id, so closeNotificationBar removes
 * exactly what showNotificationBar posted, and showing it again replaces it rather than stacking a
 * second one. The text comes from MessageConverter's ES_TOAST and the title from the app's label.
 */
package kr.co.zalvevik.eversafe.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import kr.co.zalvevik.eversafe.R;
import kr.co.zalvevik.eversafe.messages.DefaultMessage;
import kr.co.zalvevik.eversafe.messages.MessageConverter;

/**
 * The ongoing notification that tells the user that Eversafe protects the app.
 */
public class EversafeNotification {
    private static final String CHANNEL_ID = "eversafe";
    private static final int NOTIFICATION_ID = 0x0E5;

    private final Context context;
    private final MessageConverter messageConverter;

    public EversafeNotification(Context context, MessageConverter messageConverter) {
        this.context = context;
        this.messageConverter = messageConverter;
    }

    public void showNotificationBar() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8.0 and later require a channel; creating it on every show is allowed, since
        // recreating an existing channel leaves its importance as it was, and low importance keeps
        // it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Eversafe", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.es_icon_y_y)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(messageConverter.getResourceString(DefaultMessage.ES_TOAST))
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void closeNotificationBar() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
