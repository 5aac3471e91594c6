/*
 * Android Handler that turns messages carrying EventMessageType IDs into calls on EversafeContext.
 * State IDs 0–5 and 9 go to changeStatus, 10–12 set the Mode and 13 turns on basic mode. Version,
 * session and key-exchange messages pass their String payload on, and diagnosis messages pass
 * their arg pair. stateByMessage maps the same state IDs to EversafeState. IDs with no case are
 * logged and dropped. Built with the default Handler constructor, it handles messages on the
 * Looper of the thread that created it.
 */
package kr.co.zalvevik.eversafe;

import android.os.Handler;
import android.os.Message;

import kr.co.zalvevik.eversafe.diagonose.DiagnoseResult;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

final class EversafeHandler extends Handler {
    private static final String TAG = EversafeHandler.class.getSimpleName();

    private EversafeContext eversafeContext;

    /* Handler message ID */
    static final class EventMessageType {
        static final int MESSAGE_STATE_INITIALIZED = 0;
        static final int MESSAGE_STATE_AUTHORIZED = 1;
        static final int MESSAGE_STATE_DOWNLOADING = 2;
        static final int MESSAGE_STATE_DOWNLOADED = 3;
        static final int MESSAGE_STATE_LAUNCHING = 4;
        static final int MESSAGE_STATE_LAUNCHED = 5;
        static final int MESSAGE_STATE_TERMINATED = 9;
        static final int MESSAGE_STATE_NORMAL = 10;
        static final int MESSAGE_STATE_EMERGECY = 11;
        static final int MESSAGE_STATE_TIMEOUT_EMERGECY = 12;
        static final int MESSAGE_STATE_BASIC = 13;
        static final int MESSAGE_STATE_VERSION = 14;
        static final int MESSAGE_SESSION_DECIDED = 80;
        static final int MESSAGE_SESSION_OK = 81;
        static final int MESSAGE_SESSION_ERROR = 82;
        static final int MESSAGE_SESSION_WARNING = 83;
        static final int MESSAGE_THREATS_FOUND = 84;
        static final int MESSAGE_KEY_EXCHANGE = 85;
        static final int MESSAGE_DIAGNOSIS_RESULT = 86;
        static final int MESSAGE_SYSTEM_EXIT = 100;
    }

    EversafeHandler(EversafeContext context) {
        this.eversafeContext = context;
    }

    /**
     * Returns null for any ID other than the seven state IDs; for example 10 (NORMAL) gives null.
     */
    static EversafeSubscriber.EversafeState stateByMessage(int message) {
        EversafeSubscriber.EversafeState resultState = null;

        switch (message) {
            case EventMessageType.MESSAGE_STATE_INITIALIZED:
                resultState = EversafeSubscriber.EversafeState.e_INITIALIZED;
                break;
            case EventMessageType.MESSAGE_STATE_AUTHORIZED:
                resultState = EversafeSubscriber.EversafeState.e_AUTHORIZED;
                break;
            case EventMessageType.MESSAGE_STATE_DOWNLOADING:
                resultState = EversafeSubscriber.EversafeState.e_DOWNLOADING;
                break;
            case EventMessageType.MESSAGE_STATE_DOWNLOADED:
                resultState = EversafeSubscriber.EversafeState.e_DOWNLOADED;
                break;
            case EventMessageType.MESSAGE_STATE_LAUNCHING:
                resultState = EversafeSubscriber.EversafeState.e_LAUNCHING;
                break;
            case EventMessageType.MESSAGE_STATE_LAUNCHED:
                resultState = EversafeSubscriber.EversafeState.e_LAUNCHED;
                break;
            case EventMessageType.MESSAGE_STATE_TERMINATED:
                resultState = EversafeSubscriber.EversafeState.e_TERMINATED;
                break;
        }
        return resultState;
    }

    /**
     * The version, session and key messages expect a String in obj, and any other type fails the
     * cast; diagnosis messages instead carry their data in arg1 and arg2.
     */
    @Override
    public void handleMessage(Message message) {

        EversafeLog.i(TAG, "handleMessage : " + message);

        switch (message.what) {
            case EventMessageType.MESSAGE_STATE_INITIALIZED:
            case EventMessageType.MESSAGE_STATE_AUTHORIZED:
            case EventMessageType.MESSAGE_STATE_DOWNLOADING:
            case EventMessageType.MESSAGE_STATE_DOWNLOADED:
            case EventMessageType.MESSAGE_STATE_LAUNCHING:
            case EventMessageType.MESSAGE_STATE_LAUNCHED:
                // changeStatus gets the raw message ID, not an EversafeState.
                this.eversafeContext.changeStatus(message.what);
                break;
            case EventMessageType.MESSAGE_STATE_TERMINATED:
                this.eversafeContext.changeStatus(message.what);
                break;
            case EventMessageType.MESSAGE_STATE_NORMAL:
                this.eversafeContext.setMode(EversafeContext.Mode.NORMAL_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_EMERGECY:
                this.eversafeContext.setMode(EversafeContext.Mode.EMERGENCY_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_TIMEOUT_EMERGECY:
                this.eversafeContext.setMode(EversafeContext.Mode.TIMEOUT_EMERGENCY_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_BASIC:
                this.eversafeContext.setBasic(true);
                break;
            case EventMessageType.MESSAGE_STATE_VERSION:
                final String version = (String) message.obj;
                this.eversafeContext.setModuleVersion(version);
                break;
            case EventMessageType.MESSAGE_SESSION_OK:
                this.eversafeContext.setSessionInfo((String) message.obj);
                break;
            // Passes the payload to sessionWarn, then also logs the ID at warning level.
            case EventMessageType.MESSAGE_SESSION_WARNING:
                this.eversafeContext.sessionWarn((String) message.obj);
                EversafeLog.w(TAG, "Not supported Event : " + message.what);
                break;
            case EventMessageType.MESSAGE_SESSION_DECIDED:
                this.eversafeContext.setDeciedSessionId((String) message.obj);
                break;
            case EventMessageType.MESSAGE_SESSION_ERROR:
                this.eversafeContext.sessionError((String) message.obj);
                break;
            case EventMessageType.MESSAGE_THREATS_FOUND:
                this.eversafeContext.threatsFound((String) message.obj);
                break;
            case EventMessageType.MESSAGE_KEY_EXCHANGE:
                this.eversafeContext.exchangeKey((String) message.obj);
                break;
            // Each diagnosis message appends one result built from arg1 and arg2, and only then
            // sets the diagnosed flag.
            case EventMessageType.MESSAGE_DIAGNOSIS_RESULT:
                DiagnoseResult diagnoseResult = DiagnoseResult.of(message.arg1, message.arg2);
                this.eversafeContext.addDiagnoseResult(diagnoseResult);
                this.eversafeContext.setDiagnosed(true);
                break;
            default:
                EversafeLog.w(TAG, "Not supported Event : " + message.what);
                break;
        }
    }
}
