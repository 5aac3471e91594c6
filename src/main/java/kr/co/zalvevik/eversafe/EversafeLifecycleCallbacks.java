/*
 * Receives activity and component callbacks for an EversafeContext. With the auto-start option on,
 * each resume starts the context and each pause stops it. Once the context reports a system exit,
 * a destroyed activity, or a stopped one that is not finishing, triggers killMySelf. The other
 * callbacks do nothing.
 */
package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import kr.co.zalvevik.eversafe.log.EversafeLog;

final class EversafeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = EversafeLifecycleCallbacks.class.getSimpleName();
    private EversafeContext eversafeContext;

    EversafeLifecycleCallbacks(EversafeContext context) {
        eversafeContext = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        EversafeLog.i(TAG, "onActivityDestroyed");
        if(eversafeContext.isSystemExited()) {
            eversafeContext.killMySelf(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Runs on every pause, so switching activities stops the context and the next resume
        // starts it again.
        if (eversafeContext.getEversafeAdditionalMap().getAutoStart()) {
            eversafeContext.stop();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (eversafeContext.getEversafeAdditionalMap().getAutoStart()) {
            eversafeContext.start();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Stops matter only after a system exit; a finishing activity is left alone because its
     * onActivityDestroyed follows and calls killMySelf there.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        EversafeLog.i(TAG, "onActivityStopped");
        if(!eversafeContext.isSystemExited()) {
            return;
        }

        if(activity.isFinishing()) {
            EversafeLog.i(TAG, "auto finishing");
        } else {
            eversafeContext.killMySelf(activity);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }
}
