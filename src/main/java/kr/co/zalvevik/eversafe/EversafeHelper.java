/*
 * Public facade: a process-wide singleton whose constructor builds the one static EversafeContext
 * that most methods check and then call. If building the context throws, it stays null, and
 * checked methods return null or do nothing. getEncryptionContext looks at the current state and
 * either starts an asynchronous token task or calls back with null at once. EversafeStatus reduces
 * the subscriber's many states to five.
 */
package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.messages.MessageConverter;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

public final class EversafeHelper {

    private static final String TAG = EversafeHelper.class.getSimpleName();

    public enum EversafeStatus {
        Before_Active,
        Initialing,
        Active,
        Error,
        Finished;

        /**
         * e_READY becomes Before_Active, e_INITIALING becomes Initialing, e_TERMINATED becomes
         * Error or Finished according to isError, and any other state (such as e_LAUNCHED or
         * e_BYPASS) becomes Active.
         */
        static EversafeStatus value(EversafeContext context) {
            EversafeSubscriber.EversafeState state = context.getCurrentState();
            EversafeStatus status;
            switch (state) {
                case e_READY:
                    status = Before_Active;
                    break;
                case e_INITIALING:
                    status = Initialing;
                    break;
                case e_TERMINATED:
                    status = context.isError() ? Error : Finished;
                    break;
                default:
                    status = Active;
                    break;
            }
            return status;
        }
    }

    /**
     * Both are static: the context is built once, with the first instance, and since instance is
     * then non-null a failed build is never tried again.
     */
    private static EversafeHelper instance = null;
    private static EversafeContext eversafeContext = null;

    private EversafeHelper() {
        try {
            eversafeContext = new EversafeContext();
        } catch (Exception e) {
            eversafeContext = null;
            EversafeLog.w(e, TAG, "Failed Create EversafeContext");
        }
    }

    private boolean checkEversafeContext() {
        if (eversafeContext == null) {
            EversafeLog.w(TAG, "not initialize EversafeContext");
            return false;
        }
        return true;
    }

    private static EversafeContext getEversafeContext() {
        if (eversafeContext == null) {
            EversafeLog.d(TAG, "getEversafeContext null");
        }
        return eversafeContext;
    }

    public static EversafeHelper getInstance() {
        // Locking on the class lets concurrent first callers create only one instance.
        synchronized (EversafeHelper.class) {
            if (instance == null) {
                instance = new EversafeHelper();
            }
        }
        return instance;
    }

    private boolean unCheckEversafeContext() {
        return !checkEversafeContext();
    }

    /**
     * Subclasses get the helper's context set in onPreExecute before the base preparation runs; it
     * is null if the context was never built.
     */
    public abstract static class GetVerificationTokenTask extends EversafeToken.AbstractGetVerificationTokenTask {
        @Override
        protected void onPreExecute() {
            setEversafeContext(EversafeHelper.getEversafeContext());
            super.onPreExecute();
        }
    }

    public void destroy() {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.destroy();
    }

    public Context getApplicationContext() {
        if (unCheckEversafeContext()) {
            return null;
        }
        return eversafeContext.getApplicationContext();
    }

    /**
     * <strong>Note.</strong><br/>
     * <p>
     * It is the duration of the maintenance work cycle.
     * </p>
     *
     * @return Maintenance worker cycle(second)
     */
    @Deprecated
    public int getBackgroundMaintenanceSec() {
        return unCheckEversafeContext() ? 0 : eversafeContext.getMaintenanceSec();
    }

    /**
     * 간단한 암호체계가 사용되도 좋은 정보를 가져온다.
     *
     * @param timeout
     * @param func
     */
    public void getEncryptionContext(int timeout, EncryptionContextAction func) {
        // With no context the callback runs at once, on the calling thread, with null.
        if (unCheckEversafeContext()) {
            EversafeLog.d(TAG, "check EversafeContext is false");
            func.doAction(null);
            return;
        }

        // Bypass is set on the context before the task starts, so encrypt and decrypt on the
        // resulting EncryptionContext return their input unchanged.
        if (eversafeContext.getCurrentState() == EversafeSubscriber.EversafeState.e_BYPASS) {
            eversafeContext.setBypass(true);
            new EversafeToken.EncryptGetVerificationTokenTask().setFunc(func).setTimeout(timeout).execute();
        } else if (eversafeContext.isLaunching() || eversafeContext.isBasic()) {
            if (getStatus() == EversafeStatus.Active) {
                new EversafeToken.EncryptGetVerificationTokenTask().setFunc(func).setTimeout(timeout).execute();
            } else {
                func.doAction(null);
            }
        } else {
            func.doAction(null);
        }
    }

    /**
     * Unlike most methods here, this and option do not check the context, so they need it to have
     * been built.
     */
    public MessageConverter getMessageConverter() {
        return eversafeContext.getMessageConverter();
    }

    public EversafeStatus getStatus() {
        if (unCheckEversafeContext()) {
            return null;
        }
        return EversafeStatus.value(eversafeContext);
    }

    /**
     * Returns this for chaining, or null when there is no context, so calls chained on the result
     * need the context to exist.
     */
    public final EversafeHelper initialize(String site, String key, Map<String, Object> options) {
        if (unCheckEversafeContext()) {
            return null;
        }
        eversafeContext.initialize(site, key, options);
        return this;
    }

    public void launch() {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.launch();
    }

    public void option(Object options) {
        eversafeContext.option(options);
    }

    /**
     * <p>
     * 재기동 호출에 사용한다.
     * </p>
     */
    public void relaunch() {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.relaunch();
    }

    /**
     * <strong>Note.</strong><br/>
     * <p>
     * It is the duration of the maintenance work cycle.
     * </p>
     *
     * @param tickSec Maintenance worker cycle(second)
     */
    @Deprecated
    public EversafeHelper setBackgroundMaintenanceSec(int tickSec) {
        if (unCheckEversafeContext()) {
            return null;
        }
        eversafeContext.setMaintenanceSec(tickSec);
        return this;
    }

    public void setSubscriber(EversafeSubscriber subscriber) {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.setEversafeSubscriber(subscriber);
    }

    public void showEversafe(Activity activity) {
        if (unCheckEversafeContext()) {
            return;
        }
        // Also needs the context to have a message converter; without one it only logs.
        if (eversafeContext.getMessageConverter() == null) {
            EversafeLog.w(TAG, "not initialize EversafeContext");
            return;
        }
        eversafeContext.showEversafe(activity);
    }

    public void start() {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.start();
    }

    public void stop() {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.stop();
    }

    public void systemExit(final Activity activity) {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.systemExit(activity);
    }

    public void systemExit(final Activity activity, int delay) {
        if (unCheckEversafeContext()) {
            return;
        }
        eversafeContext.systemExit(activity, delay);
    }
}
