/*
 * Bound to the main looper, so handleMessage and the callback run on the main thread whatever
 * thread built the handler; messages that arrive before setCallback are dropped, and a message
 * without the RESULT key passes null.
 */
package kr.or.ixrirel.bankey.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the integrated app's replies on the main thread and hands their text
 * (AppToAppDefine.RESULT) to the callback.
 */
public class AppToApphandler extends Handler {
    private AppToAppDefine.AppToAppCallback callback;

    public AppToApphandler(Context context) {
        super(Looper.getMainLooper());
    }

    public void setCallback(AppToAppDefine.AppToAppCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.onComplete(msg.getData().getString(AppToAppDefine.RESULT));
        }
    }
}
