/*
 * Holds the state of the protection module for one process and drives its start-up, running and
 * shutdown. initialize() resets status, builds the config, creates the message converter and
 * subscriber, then starts the native freeze step. In LITE mode it starts asyncInit directly;
 * otherwise it first downloads a bypass policy, whose callback runs bypassCheck to either start
 * asyncInit or enter bypass state. When the freeze succeeds, asyncInit marks the context
 * initialized, writes shared metadata and calls start(); an InitTimer reports an error if that has
 * not happened within the timeout. Handler messages come back through changeStatus, sessionError
 * and threatsFound. The lifecycle methods initialize, start, stop, destroy, launch and relaunch
 * share state such as currentState, currentMode, isInitialized and isRunning, and they synchronize
 * on this instance.
 */
package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kr.co.zalvevik.eversafe.bypass.BypassBundle;
import kr.co.zalvevik.eversafe.bypass.BypassChecker;
import kr.co.zalvevik.eversafe.bypass.BypassDeviceInfo;
import kr.co.zalvevik.eversafe.bypass.BypassPolicyDownloader;
import kr.co.zalvevik.eversafe.config.EversafeAdditionalMap;
import kr.co.zalvevik.eversafe.diagonose.DiagnoseCache;
import kr.co.zalvevik.eversafe.diagonose.DiagnoseResult;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.messages.DefaultMessage;
import kr.co.zalvevik.eversafe.messages.MessageConverter;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;
import kr.co.zalvevik.eversafe.subscriber.impl.DefaultEversafeSubscriberImpl;
import kr.co.zalvevik.eversafe.ui.EversafeNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이버세이프의 모든 데이터를 가지고 있는 클래스
 */
public final class EversafeContext {

    public static final String CharEncode = "UTF8";

    final static private String TAG = "EversafeContext";

    /**
     * Starts at e_READY. initialize() only does the full setup from e_READY or e_TERMINATED, or
     * while isInitialized is false. The field is volatile because asyncInit writes it on the main
     * thread while other threads read it.
     */
    private volatile EversafeSubscriber.EversafeState currentState = EversafeSubscriber.EversafeState.e_READY;
    /**
     * Captured in the non-LITE branch of initialize() before the policy download, and later read
     * by bypassCheck when the download callback fires.
     */
    private volatile BypassDeviceInfo mDeviceInfo = null;

    /**
     * Tracks how the module is running. start() and wakeupEversafe() move either emergency mode to
     * TRY_WAKEUP_MODE, and relaunch() resets the mode to NORMAL_MODE.
     */
    enum Mode {
        EMERGENCY_MODE(0),
        TIMEOUT_EMERGENCY_MODE(1),
        NORMAL_MODE(2),
        TRY_WAKEUP_MODE(3);

        public final int code;

        Mode(int code) {
            this.code = code;
        }

    }

    /**
     * Milliseconds that InitTimer waits for initialization. It polls every 100 ms, so it checks
     * about 50 times before giving up.
     */
    private static final int Initialize_Timeout = 5000;

    /**
     * The single Eversafe instance that this class delegates to for freeze, register/unregister,
     * launch, encryption and the shared-data store.
     */
    private final Eversafe eversafe = new Eversafe();

    /**
     * 어플리케이션 컨텍스트
     */
    private volatile Context applicationContext = null;

    /**
     * 초기화 유무
     */
    private volatile boolean isInitialized = false;

    /**
     * 실행 유무
     */
    private volatile boolean isRunning = false;

    /**
     * 등록 코드
     */
    private volatile RegistrationCode registrationCode = null;

    /**
     * 어플리케이션 인스턴스
     */
    private volatile Application application = null;

    /**
     * 모듈 설치 유무
     */
    private boolean basic;

    /**
     * 위변조 유무
     */
    private boolean diagnosed;


    /**
     * 변조 유무
     */
    private boolean bypass;

    /**
     * 메시지 변환기
     */
    private MessageConverter messageConverter = null;

    /**
     * 이버세이프 상태 구독자
     */
    private volatile EversafeSubscriber subscriber = null;

    /**
     * Built by initConfig and null before the first initialize(), so start, stop, isAddTokenInfo
     * and the notification helpers rely on initialize having run.
     */
    private EversafeAdditionalMap eversafeAdditionalMap = null;

    /**
     * 인식자
     */
    private String appId;

    /**
     * 사용자 버전명
     */
    private volatile String versionName = null;

    /**
     * 사용자 버전 코드
     */
    private volatile String versionCode = null;

    /**
     * 백그라운드 유지 시간
     */
    private int maintenanceSec;

    /**
     * Error state shared by the whole context. This class sets type 82 for init and session
     * failures and type 84 for threats, and isError() blocks start, launch, relaunch and stops
     * InitTimer from waiting.
     */
    private EversafeError eversafeError = new EversafeError();

    /**
     * addDiagnoseResult pushes results here, and checkDiagnoseByLast reads the entry returned by
     * getFirst.
     */
    private DiagnoseCache diagnoseCache = new DiagnoseCache();



    /**
     * Cleared by initStatus, destroy, relaunch, sessionError, threatsFound and a change to
     * e_TERMINATED.
     */
    private EversafeSession eversafeSession = new EversafeSession();


    private volatile Mode currentMode = Mode.NORMAL_MODE;

    /**
     * Set to true by exchangeKey when it receives a null context, and reset to false by
     * initStatus.
     */
    private boolean forceE2e;

    private String moduleVersion;

    /**
     * Null until exchangeKey supplies a value, and reset to null by initCryptoContext.
     */
    private String latestCryptoContext = null;

    private EversafeNotification eversafeNotification = null;

    /**
     * Recorded by systemExit so that killMySelf acts only for that same activity.
     */
    private Activity exitActivity = null;

    /**
     * Set to true by the delayed runnable in systemExit. Nothing in this class sets it back to
     * false.
     */
    private boolean systemExited;

    /**
     * Fixed pool used to run asyncInit and the policy downloader. Each submit site recreates it
     * when it is null.
     */
    private ExecutorService threadPool = null;

    /**
     * Number of threads used for every pool this class creates.
     */
    private int threadPoolNum = 6;

    /**
     * Callback from the policy downloader. Whatever the download result, it only logs the result
     * and then runs bypassCheck, which makes the actual decision.
     */
    BypassPolicyDownloader.BypassPolicyDownloaderResponse mResponse = new BypassPolicyDownloader.BypassPolicyDownloaderResponse() {
        @Override
        public void processFinish(BypassBundle bundle) {
            EversafeLog.d(TAG, "BypassPolicyDownloader: "+ bundle.getDownloadResult());

            bypassCheck();
        }


    };

    /**
     * Handler bound to this context. It carries delayed kill/exit runnables and the 82/84 messages
     * posted by InitTimer and checkDiagnoseByLast.
     */
    private final EversafeHandler eversafeHandler;

    /**
     * When BypassChecker returns false, this runs the same freeze start-up as LITE mode. Otherwise
     * it switches to e_BYPASS, notifies the subscriber and sets the bypass flag. isInitialized is
     * not set in the bypass branch, so start() and stop() return early afterwards.
     */
    private void bypassCheck(){
        try {
            BypassChecker bypassChecker = new BypassChecker();
            if(bypassChecker.BypassCheck(applicationContext, this.mDeviceInfo) == false){
                EversafeLog.d(TAG, "EVERSAFE MODE!");
                // Makes up to 3 attempts to submit asyncInit. A successful submit breaks out of
                // the loop. A RejectedExecutionException or other Exception falls through to a 500
                // ms sleep and the next attempt, while a non-Exception Throwable stops retrying at
                // once. For example, two rejections followed by a success spend 1000 ms sleeping.
                for (int i = 0; i < 3; ++i) {
                    try {
                        try {
                            if (getThreadPool() == null) {
                                EversafeLog.w(TAG, "threadPool null");
                                setThreadPool(threadPoolNum);
                            }
                            new asyncInit().executeOnExecutor(getThreadPool(), eversafe);

                            break;
                        } catch (RejectedExecutionException e) {
                            EversafeLog.d(TAG, "asyncInit eRejectedExecutionException : " + e);
                        } catch (Exception e) {
                            EversafeLog.d(TAG, "asyncInit exception: " + e);
                        }
                    } catch (Throwable e) {
                        break;
                    }
                    // 실패 시 잠시 대기 후 재시도
                    EversafeLog.d(TAG, "asyncInit excute exception i:" + String.valueOf(i));
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        EversafeLog.d(TAG, "Thread.sleep e:" + e);
                    }
                }

                // Starts even when all three submits failed. If nothing completes within 5000 ms,
                // the timer posts error 82.
                Thread thread = new Thread(new InitTimer());
                //각각의 initialize 마다 thread 생성
                thread.start();
            }else{
                currentState = EversafeSubscriber.EversafeState.e_BYPASS;
                // The subscriber is notified before the bypass flag is set, so a subscriber that
                // reads isBypass() during this callback still sees the old value.
                subscriber.onEversafeStateChanged(currentState);
                setBypass(true);
                EversafeLog.d(TAG, "BYPASS MODE!");
            }
        } catch (Exception e) {
            Log.w(TAG, "Eversafe Initialize check Error", e);
        }
    }
    /**
     * Loads the application context first, because the handler and later initialize() depend on
     * it. Exceptions from the reflective lookup propagate to whoever constructs this object.
     */
    EversafeContext() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // set context
        loadApplicationContext();

        // create main handler
        eversafeHandler = new EversafeHandler(this);

        // Creates the thread pool eagerly so that the first initialize() normally finds one ready.
        if (getThreadPool() == null) {
            EversafeLog.d(TAG, "threadPool null, so setThreadPool");
            setThreadPool(threadPoolNum);
        }
    }

    /**
     * 어플리케이션 컨텍스트 얻기(패키지 객체용)
     *
     * @return 어플리케이션 컨텍스트
     */
    protected Context getApplicationContext() {
        return applicationContext;
    }

    public BypassDeviceInfo getBypassDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * 암호화 컨텍스트 얻기(패키지 객체용)
     *
     * @return 암호화 컨텍스트
     */
    final String getCryptoContext() {
        return latestCryptoContext;
    }

    /**
     * 현재 모드 얻기
     *
     * @return 현재 모드
     */
    final Mode getCurrentMode() {
        return currentMode;
    }

    /**
     * 이버세이프 상태 얻기
     *
     * @return 이버세이프 상태
     */
    final EversafeSubscriber.EversafeState getCurrentState() {
        return currentState;
    }

    /**
     * 에러 얻기
     *
     * @return
     */
    EversafeError getError() {
        return eversafeError;
    }

    EversafeAdditionalMap getEversafeAdditionalMap() {
        return eversafeAdditionalMap;
    }
    /**
     * Session 정보 얻기
     * @return Session 정보
     */
    protected final EversafeSession getEversafeSession() {
        return eversafeSession;
    }


    int getMaintenanceSec() {
        return maintenanceSec;
    }

    /**
     * 메시지 컨버터 얻기
     *
     * @return 메시지 컨버터
     */
    final MessageConverter getMessageConverter() {
        return messageConverter;
    }

    /**
     * 모듈 버전 얻기
     *
     * @return 모듈 버전
     */
    final String getModuleVersion() {
        return moduleVersion;
    }

    /**
     * 등록 코드 얻기
     *
     * @return 등록 코드
     */
    RegistrationCode getRegistrationCode() {
        return registrationCode;
    }

    /**
     * Parses the stored string under key as a JSON object. It returns null both when nothing is
     * stored and when the text is not a valid object; for example, a stored value of abc is logged
     * and gives null.
     */
    public JSONObject getSharedData(String key) {
        JSONObject json = null;
        String data = eversafe.getSharedData(key);


        if (data == null) {
            return null;
        }

        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            EversafeLog.e(TAG, "getSharedData : " + e.toString());
        }

        return json;
    }

    public String getSharedDataString(String key) {
        return eversafe.getSharedData(key);
    }


    protected final ExecutorService getThreadPool() {return threadPool;}


    /**
     * 암호화 컨텍스트 초기화
     */
    final void initCryptoContext() {
        // Only drops the current context. forceE2e keeps whatever value exchangeKey last set.
        latestCryptoContext = null;
    }

    /**
     * Don't call
     *
     * @param url
     * @param appId
     */
    final void initialize(String url, String appId, Map<String, Object> config) {
        // Runs the full setup when the state is READY or TERMINATED, or when the module is not yet
        // initialized. A call that arrives while a previous one is still in e_INITIALING returns
        // early. In the else branch the module is already initialized, so the subscriber is simply
        // told e_INITIALIZED again, unless the state is still e_INITIALING.
        try {
            synchronized (this) {
                Log.d(TAG, "Context initialize currentState : " + currentState);
                if ((currentState == EversafeSubscriber.EversafeState.e_READY || currentState == EversafeSubscriber.EversafeState.e_TERMINATED) || isInitialized == false) {
                    if (currentState == EversafeSubscriber.EversafeState.e_INITIALING) {
                        EversafeLog.w(TAG, "initializing...");
                        return;
                    }

                    currentState = EversafeSubscriber.EversafeState.e_INITIALING;

                    // The order matters: initStatus clears the flags, session and error;
                    // initConfig then builds the additional map; and initComponents reads that map
                    // for the language and the exit-app setting.
                    initStatus();

                    initConfig(url, appId, config);

                    initComponents();

                    // LITE mode skips the policy download and submits the freeze task directly,
                    // using the same three-attempt retry as bypassCheck, and then starts the init
                    // timeout.
                    if (EversafeLibrary.mode == EversafeLibrary.Mode.LITE) {
                        for (int i = 0; i < 3; ++i) {
                            try {
                                try {
                                    if (getThreadPool() == null) {
                                        EversafeLog.w(TAG, "threadPool null");
                                        setThreadPool(threadPoolNum);
                                    }
                                    new asyncInit().executeOnExecutor(getThreadPool(), eversafe);

                                    break;
                                } catch (RejectedExecutionException e) {
                                    EversafeLog.d(TAG, "asyncInit eRejectedExecutionException : " + e);
                                } catch (Exception e) {
                                    EversafeLog.d(TAG, "asyncInit exception: " + e);
                                }
                            } catch (Throwable e) {
                                break;
                            }
                            EversafeLog.d(TAG, "asyncInit excute exception i:" + String.valueOf(i));
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                EversafeLog.d(TAG, "Thread.sleep e:" + e);
                            }
                        }

                        Thread thread = new Thread(new InitTimer());
                        //각각의 initialize 마다 thread 생성
                        thread.start();
                    }else{
                        // Non-LITE mode gathers device info and hands url, appId and config to the
                        // policy downloader. When the download completes, mResponse runs
                        // bypassCheck, which starts the freeze task and the init timer, so this
                        // branch starts no timer of its own.
                        mDeviceInfo = new BypassDeviceInfo(this.applicationContext);
                        BypassPolicyDownloader bypassPolicyDownloader = new BypassPolicyDownloader(this.applicationContext, url, appId, config, 2000, mResponse);

                        // Retries the downloader submission up to 3 times, with 500 ms between
                        // failures, using the same exception rules as the asyncInit loop.
                        for (int i = 0; i < 3; ++i) {
                            try {
                                try {
                                    if (getThreadPool() == null) {
                                        EversafeLog.w(TAG, "threadPool null");
                                        setThreadPool(threadPoolNum);
                                    }
                                    bypassPolicyDownloader.executeOnExecutor(getThreadPool());

                                    break;
                                } catch (RejectedExecutionException e) {
                                    EversafeLog.d(TAG, "asyncInit eRejectedExecutionException : " + e);
                                } catch (Exception e) {
                                    EversafeLog.d(TAG, "asyncInit exception: " + e);
                                }
                            } catch (Throwable e) {
                                break;
                            }
                            EversafeLog.d(TAG, "asyncInit excute exception i:" + String.valueOf(i));
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                EversafeLog.d(TAG, "Thread.sleep e:" + e);
                            }
                        }

                    }
                } else {
                    // Only reached when isInitialized is true and the state is neither READY nor
                    // TERMINATED, so the subscriber is told again that the module is initialized.
                    if (currentState != EversafeSubscriber.EversafeState.e_INITIALING) {
                        subscriber.onEversafeStateChanged(EversafeSubscriber.EversafeState.e_INITIALIZED);
                    }
                    EversafeLog.w(TAG, "initialize() is already called");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Eversafe Initialize Error", e);
        }
    }

    boolean isAddTokenInfo() {
        return eversafeAdditionalMap.getAddTokenInfo();
    }

    /**
     * 설치 유무 얻기
     *
     * @return 설치 유무
     */
    final boolean isBasic() {
        return basic;
    }

    final boolean isBypass() {
        return bypass;
    }

    /**
     * 위변조 유무 얻기
     *
     * @return 위변조 유무
     */
    final boolean isDiagnosed() {
        return diagnosed;
    }

    boolean isError() {
        return eversafeError.isError();
    }

    /**
     * 강제 E2E 유무 얻기
     *
     * @return 강제 E2E 유무
     */
    final boolean isForceE2e() {
        return forceE2e;
    }

    /**
     * 런칭 유무 얻기(패키지 객체용)
     *
     * @return 런칭 유무
     */
    final boolean isLaunching() {
        // True only while the launch flag equals 1. initConfig sets it from autoLaunch, and
        // launch() also sets it.
        return eversafe.isLaunchMode == 1;
    }

    public boolean isSystemExited() {
        return systemExited;
    }

    /**
     * Asks ActivityManager to kill the background processes of this app's package.
     */
    private void killBackgroundProcesses(Activity activity) {
        ActivityManager mngr = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        mngr.killBackgroundProcesses(activity.getPackageName());
    }

    /**
     * Does nothing unless systemExit has recorded an exit activity and the caller passes that same
     * activity. It then kills background processes and, 400 ms later, hands over to KillChecker,
     * which ends the process.
     */
    void killMySelf(Activity activity) {
        EversafeLog.i(TAG, "system exitActivity ");
        if (exitActivity == null) {
            EversafeLog.w(TAG, "system exitActivity is null");
            return;
        }
        if (activity != exitActivity) {
            return;
        }
        killBackgroundProcesses(activity);

        eversafeHandler.postDelayed(new KillChecker(activity), 400);
    }

    private void closeEversafeNotification() {
        // Closes the bar only when the notification feature is on and showNotificationBar has
        // created a notification.
        if (eversafeAdditionalMap.isEsNoti() && eversafeNotification != null) {
            eversafeNotification.closeNotificationBar();
        }
    }

    /**
     * 시작(패키지 객체용)
     */
    final void start() {
        // Returns without action if the module is not initialized, is already running with
        // autoStart enabled, or is in error. With autoStart disabled, a repeat call registers
        // again. An emergency mode becomes TRY_WAKEUP_MODE before registering, and "STR" is
        // written to UserMeta request_api ahead of the register call.
        synchronized (this) {
            if (!isInitialized) {
                return;
            }
            if (isRunning && eversafeAdditionalMap.getAutoStart()) {
                return;
            }

            if (eversafeError.isError()) {
                return;
            }

            if (currentMode == Mode.EMERGENCY_MODE || currentMode == Mode.TIMEOUT_EMERGENCY_MODE) {
                currentMode = Mode.TRY_WAKEUP_MODE;
            }

            setUserMetaData("request_api", "STR");
            eversafe.register(eversafeHandler);
            isRunning = true;
        }
    }

    /**
     * 정지(패키지 객체용)
     */
    final void stop() {
        // Mirrors start(). It records "STO" and unregisters using the background maintenance time,
        // whereas destroy() passes -1.
        synchronized (this) {
            if (!isInitialized) {
                return;
            }
            if (!isRunning && eversafeAdditionalMap.getAutoStart()) {
                return;
            }

            setUserMetaData("request_api", "STO");

            eversafe.unregister(maintenanceSec);
            isRunning = false;
        }
    }

    /**
     * 종료
     * <p/>
     * 앱을 백그라운드로 보내고 홈 화면을 띄운다.
     */
    protected void systemExit(Activity activity) {
        systemExit(activity, 100);
    }

    /**
     * Tears the module down immediately, then after delay milliseconds (100 by default) marks the
     * system as exited, moves the task to the back and opens the home screen. NO_HISTORY and
     * CLEAR_TOP are set on the home intent.
     */
    protected void systemExit(final Activity activity, int delay) {
        exitActivity = activity;
        destroy();
        eversafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                systemExited = true;

                activity.moveTaskToBack(true);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }, delay);
    }


    /**
     * 진단을 추가
     *
     * @param result 진단 결과
     */
    final void addDiagnoseResult(DiagnoseResult result) {
        diagnoseCache.push(result);
    }

    /**
     * 상태 변경
     *
     * @param message
     */
    final void changeStatus(int message) {
        // Maps a handler message code to a state. A code with no state is ignored and the
        // subscriber is not told.
        EversafeSubscriber.EversafeState state = EversafeHandler.stateByMessage(message);

        if (state == null) {
            return;
        }
        currentState = state;

        // e_TERMINATED clears the session, resets basic, closes the notification and destroys the
        // module. The launched and initialized states only reset basic, and e_BYPASS sets the
        // bypass flag. All of this runs before the subscriber hears about the change.
        switch (state) {
            case e_TERMINATED:
                eversafeSession.clear();
                setBasic(false);
                closeEversafeNotification();
                destroy();
                break;

            case e_LAUNCHED:
            case e_INITIALIZED:
                setBasic(false);
                break;
            case e_BYPASS:
                setBypass(true);
                break;

        }

        subscriber.onEversafeStateChanged(state);
    }

    /**
     * 마지막 진단을 수행한다
     *
     * @return 수행 성공은 true, 아니면 false
     */
    final boolean checkDiagnoseByLast() {
        // Takes the entry returned by diagnoseCache.getFirst and turns its scan result into a
        // threat string using the current policy. Only a non-empty string causes message 84 to be
        // posted to the handler and true to be returned; an empty cache or an empty threat string
        // returns false.
        DiagnoseResult last = diagnoseCache.getFirst();

        if (last == null) {
            return false;
        }

        String threats = EversafeThreat.createThreats(last.getScanResult(), EversafeUtils.getPolicy(this));

        if (threats != null && !threats.isEmpty()) {
            EversafeLog.i(TAG, "force diagnosis Threat ! :  " + threats);

            Message m = eversafeHandler.obtainMessage(84, threats);
            eversafeHandler.sendMessage(m);

            return true;
        }

        return false;
    }

    /**
     * 복호화
     *
     * @param data          데이터
     * @param cryptoContext 암호화 컨텍스트
     * @return 복호화된 데이터 데이터
     */
    final byte[] decrypt(byte[] data, String cryptoContext) {
        // Any exception from the native call is swallowed and null is returned, so callers must
        // treat null as a failed decryption.
        try {
            return eversafe.decrypt(cryptoContext, data);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 해제
     */
    final void destroy() {
        // Acts when the module is initialized or the helper reports it Active. It unregisters with
        // -1 and clears the running and initialized flags and the session. When neither condition
        // holds, a repeat call does nothing.
        synchronized (this) {
            if (isInitialized || EversafeHelper.EversafeStatus.value(this) == EversafeHelper.EversafeStatus.Active) {
                EversafeLog.d(TAG, "destroy");
                eversafe.unregister(-1);
                isRunning = false;
                isInitialized = false;

                eversafeSession.clear();
            }
        }
    }

    /**
     * 암호화
     *
     * @param data          데이터
     * @param cryptoContext 암호화 컨텍스트
     * @return 암호화된 데이터
     */
    final byte[] encrypt(byte[] data, String cryptoContext) {
        // Like decrypt, this returns null for any exception thrown while encrypting.
        try {
            return eversafe.encrypt(cryptoContext, data);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 암호화 컨텍스트 교환
     *
     * @param newCryptoContext 새 암호화 컨텍스트
     */
    final void exchangeKey(String newCryptoContext) {
        // A null context forces end-to-end mode and a non-null one clears it. For example,
        // exchangeKey(null) sets forceE2e to true and latestCryptoContext to null.
        if (newCryptoContext == null) {
            forceE2e = true;
        } else {
            forceE2e = false;
        }
        EversafeLog.i(TAG, "isForceE2e" + forceE2e);
        this.latestCryptoContext = newCryptoContext;
    }

    /**
     * 런칭
     */
    final void launch() {
        // Not available in LITE mode. It also requires no error, an Active status and an existing
        // registration code. The launch flag is set to 1 before the native launch so that
        // isLaunching() reports true from that point on.
        if (EversafeLibrary.mode == EversafeLibrary.Mode.LITE) {
            EversafeLog.d(TAG, "Not Supported Method : launch");
            return;
        }
        if (eversafeError.isError() || EversafeHelper.EversafeStatus.value(this) != EversafeHelper.EversafeStatus.Active) {
            return;
        }

        synchronized (this) {
            if (registrationCode == null) {
                return;
            }

            setUserMetaData("request_mode", "LAH");

            eversafe.isLaunchMode = 1;
            eversafe.launch();
        }
    }

    /**
     * 어플리케이션 컨텍스트 얻기
     *
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    final void loadApplicationContext() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // AppGlobals.getInitialApplication is static, so it is invoked reflectively with a null
        // receiver. Its result is cast to Application and supplies the application context.
        Object appGlobal = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        this.application = (Application) appGlobal;
        applicationContext = application.getApplicationContext();
    }

    /**
     * 옵션 설정(패키지 객체용)
     *
     * @param context 대상 객체
     */
    protected final void option(Object context) {
        eversafe.option(context);
    }

    /**
     * 재시작
     */
    final void relaunch() {
        // Not available in LITE mode. The session is cleared and the mode reset to NORMAL_MODE
        // even when an error is set; only the native relaunch is skipped in that case.
        if (EversafeLibrary.mode == EversafeLibrary.Mode.LITE) {
            EversafeLog.d(TAG, "Not Supported Method : stop");
            return;
        }
        synchronized (this) {
            eversafeSession.clear();

            currentMode = Mode.NORMAL_MODE;

            if (isError()) {
                return;
            }

            eversafe.relaunch();
        }
    }

    /**
     * Records session error type 82, tears the module down and stores the raw message as the error
     * details. A DefaultEversafeSubscriberImpl receives only the converted message, while any
     * other subscriber also receives the error code's detail.
     */
    final void sessionError(String message) {
        eversafeSession.clear();
        eversafeError.setErrorType(82);
        destroy();

        String msg = messageConverter.convertSessionErrorMessage(message);

        eversafeError.setDetails(message);

        if (subscriber instanceof DefaultEversafeSubscriberImpl) {
            subscriber.onEversafeError(msg);
        } else {
            subscriber.onEversafeError(eversafeError.getCode().getDetail(), msg);
        }
    }

    final void sessionWarn(String message) {
        subscriber.onEversafeWarning(message);
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }



    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    final void setDeciedSessionId(String sessionId) {
        eversafeSession.setDeciedSessionId(sessionId);
    }

    public void setDiagnosed(boolean diagnosed) {
        this.diagnosed = diagnosed;
    }

    /**
     * 이베세이프 구독자 설정
     *
     * @param subscriber 새로운 구독자
     */
    final void setEversafeSubscriber(EversafeSubscriber subscriber) {
        // A null argument is ignored, so the current subscriber stays in place.
        if (subscriber != null) {
            this.subscriber = subscriber;
            EversafeLog.i(TAG, "exchange eversafeSubscriber");
        }
    }

    final void setMaintenanceSec(int sec) {
        // Enforces a floor of 600 seconds: 300 becomes 600 and 900 stays 900. initConfig assigns
        // the configured value directly, without this floor.
        if (sec < 600) {
            maintenanceSec = 600;
        } else {
            maintenanceSec = sec;
        }
    }

    /**
     * 모드 설정
     *
     * @param mode 새로운 모드
     */
    final void setMode(Mode mode) {
        EversafeLog.i(TAG, "change Mode : " + mode);
        currentMode = mode;
    }

    void setModuleVersion(String moduleVersion) {
        // A null or empty version keeps the previously stored one.
        if (moduleVersion == null || moduleVersion.isEmpty()) {
            return;
        }

        this.moduleVersion = moduleVersion;
    }

    final void setSessionInfo(String sessionInfo) {
        // A new token is accepted only when its level is above 1 or its token is null. For
        // example, a level-1 token with a non-null value is ignored. On acceptance, the session id
        // may rotate, with the subscriber told of the new id, and then the token is stored and its
        // value reported.
        if (sessionInfo != null && !sessionInfo.isEmpty()) {
            EversafeLog.i(TAG, "set Session Info : " + sessionInfo);

            EversafeToken newToken = new EversafeToken(sessionInfo);

            // Check new token
            if (newToken.getLevel() > 1 || newToken.getToken() == null) {

                if (eversafeSession.changeSessionId()) {
                    subscriber.onEversafeSessionIdChanged(eversafeSession.getSessionId());
                }

                eversafeSession.setEversafeToken(newToken);
                subscriber.onEversafeSessionTokenChanged(newToken.getToken());
            }
        }
    }



    /**
     * Replaces the current pool reference. If creation fails, the error is logged and threadPool
     * keeps its previous value.
     */
    protected final void setThreadPool(int threadPoolNum) {
        EversafeLog.d(TAG, "setThreadPool: " + String.valueOf(threadPoolNum));
        try {
            threadPool = Executors.newFixedThreadPool(threadPoolNum);
        } catch(Exception e) {
            EversafeLog.e(TAG, "setThreadPool e: " + e);
        }
    }

    /**
     * Reads the existing UserMeta object so that keys accumulate across calls. The time keys
     * ignore value and store whole seconds since the epoch, so 12345678 ms becomes 12345. Unknown
     * keys change nothing, but the object is still written back.
     */
    void setUserMetaData(String meta, String value) {
        JSONObject json = getSharedData("UserMeta");

        try {
            if (json == null) {
                json = new JSONObject();
            }

            switch (meta) {
                case "init_time":
                case "start_request_time":
                case "end_request_time":
                    // 현재 시간을 Timestamp
                    long time = (new Timestamp(System.currentTimeMillis())).getTime() / 1000;
                    json.put(meta, time);
                    break;
                case "error":
                case "request_mode":
                case "request_api":
                    json.put(meta, value);
                    break;
                default:
                    break;
            }

            eversafe.setSharedData("UserMeta", json.toString());
        } catch (JSONException e) {
            EversafeLog.e(TAG, "setUserMetaData : " + e.toString());
        }
    }

    /**
     * 서비스 동작중임을 표시하는 토스트메세지를 표시한다.
     */
    protected void showEversafe(Activity activity) {
        // Inflates the es_toast layout, fills its text with the localized service message and
        // shows it as a long toast on the application context.
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.es_toast, (ViewGroup) activity.findViewById(R.id.es_toast_layout));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(messageConverter.getResourceStringReflectMecro(DefaultMessage.ES_TOAST));

        Toast toast = new Toast(this.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * 초기화
     */
    private void initComponents() {
        //resource initialize
        messageConverter = new MessageConverter(applicationContext, eversafeAdditionalMap.getLocalLang());

        // A default subscriber is created only when none was set earlier through
        // setEversafeSubscriber.
        if (subscriber == null) {
            subscriber = new DefaultEversafeSubscriberImpl(applicationContext, eversafeAdditionalMap.getExitApp());
        }

        // A new lifecycle callback object is registered on the application each time initialize
        // reaches this step.
        application.registerActivityLifecycleCallbacks(new EversafeLifecycleCallbacks(this));
    }

    /**
     * 이버세이프 초기화
     *
     * @param url
     * @param appId
     * @throws PackageManager.NameNotFoundException
     */
    private void initConfig(String url, String appId, Map<String, Object> additionalMap) throws PackageManager.NameNotFoundException {
        // Without a config map, the defaults of EversafeAdditionalMap are used.
        if (additionalMap != null) {
            eversafeAdditionalMap = new EversafeAdditionalMap(additionalMap);
        } else {
            eversafeAdditionalMap = new EversafeAdditionalMap();
        }

        eversafe.connectTimeout = eversafeAdditionalMap.getConnectTimeout();
        eversafe.readTimeout = eversafeAdditionalMap.getReadTimeout();

        versionName = eversafeAdditionalMap.getVersionName();
        versionCode = eversafeAdditionalMap.getVersionCode();

        maintenanceSec = eversafeAdditionalMap.getBackgroundMaintenanceSec();

        // The launch flag is 1 when autoLaunch is on. The local-mode flag is the inverse of
        // autoStart: 1 when autoStart is off.
        eversafe.isLaunchMode = eversafeAdditionalMap.getAutoLaunch() ? 1 : 0;
        eversafe.isLocalMode = eversafeAdditionalMap.getAutoStart() ? 0 : 1;

        // The registration code is always built from the configured version name and code and the
        // appId.
        registrationCode = new RegistrationCode(applicationContext, versionName, versionCode, appId);
        if (EversafeLibrary.mode == EversafeLibrary.Mode.STANDARD) {
            // In STANDARD mode the base URL is the given url, a slash, and the registration code
            // in URL-safe Base64 without line breaks.
            String baseUrl = url + "/" + Base64.encodeToString(registrationCode.getCode(), Base64.NO_WRAP | Base64.URL_SAFE);
            eversafe.baseUrl = baseUrl;
        }
    }

    /**
     * 이버세이프 상태 초기화
     */
    private void initStatus() {
        // Resets the per-run flags, session and error so that a re-initialize after termination
        // starts clean.
        basic = false;
        diagnosed = false;
        bypass = false;
        forceE2e = false;

        eversafeSession.clear();

        eversafeError.clear();
    }

    /**
     * 노티피케이션 바 표시
     */
    private void showNotificationBar() {
        // 기능 사용 유무 판단
        if (eversafeAdditionalMap.isEsNoti()) {
            // 기능 있음

            eversafeNotification = new EversafeNotification(applicationContext, messageConverter);

            // A JVM shutdown hook closes the notification bar when the process exits.
            eversafeNotification.showNotificationBar();

            // 프로세스 종료 시 노티 제거
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    eversafeNotification.closeNotificationBar();
                }
            }));
        }
    }

    /**
     * 메타데이터 설정
     */
    private void setMetaData() {
        // The version fields are written only when they were configured. Each boolean option is
        // stored as the string "true" or "false" under its own shared-data key.
        if (versionName != null) {
            eversafe.setSharedData("versionName", versionName);
        }

        if (versionCode != null) {
            eversafe.setSharedData("versionCode", versionCode);
        }

        eversafe.setSharedData("phoneNum", Boolean.toString(eversafeAdditionalMap.getPhoneNum()));

        setUserMetaData("init_time", null);
        // UserMeta request_mode starts as "LAH" when autoLaunch is on, and as "APP" otherwise.
        setUserMetaData("request_mode", eversafeAdditionalMap.getAutoLaunch() ? "LAH" : "APP");

        eversafe.setSharedData("blkdg", Boolean.toString(eversafeAdditionalMap.getBlkdg()));
        eversafe.setSharedData("modulePath", Boolean.toString(eversafeAdditionalMap.getModulePath()));
        eversafe.setSharedData("debug", Boolean.toString(eversafeAdditionalMap.getDebug()));
        eversafe.setSharedData("osForgery", Boolean.toString(eversafeAdditionalMap.getOSForgery()));
        eversafe.setSharedData("adb", Boolean.toString(eversafeAdditionalMap.getADB()));
        eversafe.setSharedData("proxy", Boolean.toString(eversafeAdditionalMap.getProxy()));
        eversafe.setSharedData("emulate", Boolean.toString(eversafeAdditionalMap.isEmulate()));
        eversafe.setSharedData("paused", Boolean.toString(eversafeAdditionalMap.isPaused()));
        eversafe.setSharedData("REMOTE_INST", Boolean.toString(eversafeAdditionalMap.isRemoteInst()));
        eversafe.setSharedData("REMOTE_RUN", Boolean.toString(eversafeAdditionalMap.isRemoteRun()));
    }

    /**
     * Records threat error type 84 and tears the module down before building the threat list that
     * the subscriber receives and the error keeps.
     */
    final void threatsFound(String tids) {

        eversafeSession.clear();
        eversafeError.setErrorType(84);
        destroy();

        ArrayList<EversafeThreat> threats = new ArrayList<EversafeThreat>();

        // A null tids value yields one "unknown" threat with the localized message. An empty JSON
        // array yields one "unknown" threat with a fixed English message. If parsing fails
        // part-way, the threats already added are kept and message conversion is skipped.
        if (tids == null) {
            String msg = messageConverter.getResourceString(DefaultMessage.ES_UNKOWN);
            EversafeThreat threat = new EversafeThreat("unknown", msg);
            threats.add(threat);
        } else {
            try {
                JSONArray array = new JSONArray(tids);

                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); ++i) {
                        threats.add(new EversafeThreat(array.getJSONObject(i)));
                    }
                } else {
                    threats.add(new EversafeThreat("unknown", "Unknown Threat Found."));
                }

                messageConverter.convertThreatsMessage(threats);
            } catch (JSONException e) {

            }
        }

        subscriber.onEversafeThreatFound(threats);

        eversafeError.setThreats(threats);
    }

    /**
     * Calls wakeupEversafe only when the network is reported as disabled.
     */
    final void wakeUpEversafeByNetworkState() {
        if (!EversafeNetworkManager.isNetworkEnabled(this.getApplicationContext())) {
            EversafeLog.i(TAG, "isNeworkEnabled : false");

            wakeupEversafe();
        }
    }

    void wakeupEversafe() {
        // An emergency mode moves to TRY_WAKEUP_MODE with a wake-up try count of 2. Otherwise an
        // expired session token sets a count of 1. In every other case nothing changes.
        if (currentMode == Mode.EMERGENCY_MODE || currentMode == Mode.TIMEOUT_EMERGENCY_MODE) {
            EversafeLog.i(TAG, "checkAndSetWakeupTrycnt");
            currentMode = Mode.TRY_WAKEUP_MODE;

            eversafe.setWakeupTryCount(2);
        } else if (getEversafeSession().getEversafeToken() != null && getEversafeSession().getEversafeToken().getToken() != null &&
                getEversafeSession().getEversafeToken().hasExpired()) {
            // 만료된 토큰이 있으면 웨이크업 시도
            eversafe.setWakeupTryCount(1);
        }
    }

    // init을 위한 timeout check thread class
    class InitTimer implements Runnable {
        /**
         * Treats an error as "done" as well, so that a failure already reported by breakInit does
         * not also trigger the timeout message.
         */
        boolean isInitialized() {
            return isInitialized || isError();
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            // Polls every 100 ms until the module is initialized, an error is set, or 5000 ms have
            // passed since the timer started.
            while (isInitialized() == false && (System.currentTimeMillis() - time) < Initialize_Timeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            if (isInitialized()) {
                return;
            }

            // Reaching this point means neither success nor an error arrived in time, so init
            // error 82 is posted through the handler.
            Message m = eversafeHandler.obtainMessage(82, "#01-902 Failed initialize module, Please run the app again.");
            eversafeHandler.sendMessage(m);
        }
    }

    class KillChecker implements Runnable {
        Activity activity;

        public KillChecker(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Makes exactly 3 kill attempts, 400 ms apart (about 1.2 s in total), and then exits
            // the process with status 0 regardless of the outcome.
            int tryCount = 0;
            final int maxRetry = 3;
            while (tryCount < maxRetry) {
                EversafeLog.i(EversafeContext.TAG, "not yet exit");
                ++tryCount;
                killBackgroundProcesses(activity);

                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            EversafeLog.i(EversafeContext.TAG, "System exit!!");
            System.exit(0);
        }
    }

    private class asyncInit extends AsyncTask<Eversafe, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Eversafe... eversafe) {
            // Guards against a null varargs array. Otherwise the first argument performs the
            // native freeze with the application context.
            if (eversafe == null) {
                return false;
            }

            return eversafe[0].freeze(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // As an AsyncTask callback, this runs on the main thread, so the state changes below
            // happen on that thread.
            EversafeLog.w(TAG, "init freeze result : " + result);
            isInitialized = result;
            // On failure the state returns to e_READY, so a later initialize() can run the full
            // setup again, and breakInit reports the module error.
            if (isInitialized == false) {
                currentState = EversafeSubscriber.EversafeState.e_READY;
                breakInit();
                return;
            }

            // On success the state becomes e_INITIALIZED, and the notification and metadata are
            // set up before start() registers with the handler.
            currentState = EversafeSubscriber.EversafeState.e_INITIALIZED;
            showNotificationBar();

            setMetaData();

            start();
        }
    }

    /**
     * Clears the basic and diagnosed flags and records error type 82 with the localized
     * module-error text as its details. With no subscriber, a default one is created and given
     * only the message; an existing subscriber receives the "INTERNAL" code as well.
     */
    private void breakInit() {
        setBasic(false);
        setDiagnosed(false);

        eversafeError.setErrorType(82);
        String internalError = messageConverter.getResourceString(DefaultMessage.ES_MODULE_ERROR);

        if (subscriber == null) {
            subscriber = new DefaultEversafeSubscriberImpl(applicationContext, eversafeAdditionalMap.getExitApp());
           subscriber.onEversafeError(internalError);
        } else {
            subscriber.onEversafeError("INTERNAL", internalError);
        }

        eversafeError.setDetails(internalError);
        closeEversafeNotification();
    }


}
