/*
 * Fallback subscriber that logs state, session and warning events and brings errors and threats to
 * the user. Errors and threats share one path, alert(), which picks the full-screen dashboard or a
 * long toast by the exitApp flag given at construction; warnings are always a short toast.
 */
package kr.co.zalvevik.eversafe.subscriber.impl;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

/**
 * The subscriber used when the app sets none. Threats and errors open the dashboard, whose button
 * ends the app, when exitApp is set; otherwise they are shown as a toast.
 */
public class DefaultEversafeSubscriberImpl implements EversafeSubscriber {
    private static final String TAG = DefaultEversafeSubscriberImpl.class.getSimpleName();

    private final Context context;
    private final boolean exitApp;

    public DefaultEversafeSubscriberImpl(Context context, boolean exitApp) {
        this.context = context;
        this.exitApp = exitApp;
    }

    private void alert(String message) {
        if (exitApp) {
            Intent intent = new Intent(context, EversafeDashboardActivity.class);
            // Errors and threats are both sent with type "osThreat".
            intent.putExtra("type", "osThreat");
            intent.putExtra("message", message);
            // The context may be the application rather than an Activity, and starting an activity
            // from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEversafeStateChanged(EversafeState state) {
        EversafeLog.i(TAG, "state : " + state);
    }

    @Override
    public void onEversafeError(String message) {
        EversafeLog.w(TAG, "error : " + message);
        alert(message);
    }

    @Override
    public void onEversafeError(String code, String message) {
        // The code is dropped; only the message reaches the user.
        onEversafeError(message);
    }

    @Override
    public void onEversafeWarning(String message) {
        EversafeLog.w(TAG, "warning : " + message);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEversafeThreatFound(ArrayList<EversafeThreat> threats) {
        StringBuilder message = new StringBuilder();
        for (EversafeThreat threat : threats) {
            // Descriptions are joined by newlines, so two threats A and B give "A\nB"; an empty
            // list still calls alert, with no text.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(threat.getLocalizedDescription());
        }
        EversafeLog.w(TAG, "threats : " + threats);
        alert(message.toString());
    }

    @Override
    public void onEversafeSessionIdChanged(String sessionId) {
        EversafeLog.i(TAG, "session id : " + sessionId);
    }

    @Override
    public void onEversafeSessionTokenChanged(String sessionToken) {
        // Only the fact of a change is logged; the token itself is kept out of the log.
        EversafeLog.i(TAG, "session token changed");
    }
}
