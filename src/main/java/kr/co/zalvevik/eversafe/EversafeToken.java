/*
 * Parses a semicolon-separated token string into a value, a time-to-live and a level, and runs an
 * Android AsyncTask that turns the library's session, mode and state into a status and an encoded
 * certificate payload. The phases run in this order. onPreExecute may wake the library and seeds
 * the encoder with the registration code, device id and token type. doInBackground polls
 * getCurrentStatus every termMillis until a status appears or the timeout passes, then may wait
 * for diagnosis. onPostExecute adds the entities for that status and hands bytes, Base64 text and
 * a status code to onAction, which the encrypting subclass turns into an EncryptionContext.
 */
package kr.co.zalvevik.eversafe;

import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.TokenType;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder.EntityFactory;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber.EversafeState;

import org.json.JSONObject;

public final class EversafeToken {
    private static final String TAG = "EversafeToken";
    /**
     * Timeout in milliseconds (20 s); setTimeout keeps any caller value between MIN_TIMEOUT and
     * MAX_TIMEOUT.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * Lifetime in seconds; hasExpired multiplies it by 1000 to compare with elapsed milliseconds.
     */
    private static final int DEFAULT_TTL = 60;
    private static final int MAX_TIMEOUT = 300000;
    private static final int MIN_TIMEOUT = 5000;
    public static final int SUCCESS_TOKEN = 0;
    public static final int TERMINATED_TOKEN = 1;
    public static final int EMERGENCY_TOKEN = 2;
    public static final int TIMEOUT_TOKEN = 3;
    public static final int ERROR_TOKEN = 4;
    public static final int BASIC_TOKEN = 5;
    public static final int EMERGENCY_TIMEOUT_TOKEN = 6;
    public static final int BYPASS_TOKEN = 16;
    public static final int UNSPECIFIED_TOKEN = -1;
    private String value = null;
    private int ttl = DEFAULT_TTL;
    private int level = 0;
    /**
     * Fixed at construction, so the ttl always counts from when the token object was created, even
     * if setToken runs again later.
     */
    private final long changedAtTimeMillies;

    EversafeToken(String nonce) {
        this.changedAtTimeMillies = System.currentTimeMillis();
        this.setToken(nonce);
    }

    /**
     * Yields the value only when the level is exactly 2 and the ttl has not elapsed; any other
     * case gives null, which getCurrentStatus treats as no usable token yet.
     */
    private String getValidToken() {
        return this.level != 2 ? null : (this.hasExpired() ? null : this.value);
    }

    int getLevel() {
        return this.level;
    }

    String getToken() {
        return this.value;
    }

    boolean hasExpired() {
        // Example: with ttl 60 the token counts as expired once 60000 ms have passed since
        // construction.
        return System.currentTimeMillis() - this.changedAtTimeMillies >= this.ttl * 1000;
    }

    /**
     * The first field is the token value and the later fields are key=value pairs, of which only
     * ttl and lv are read. A field that does not split into exactly two parts is skipped. For
     * example, "abc;ttl=30;lv=2;x=1" gives value abc, ttl 30 and level 2. An empty string makes
     * nextToken throw, leaving the value unchanged.
     */
    void setToken(String nonce) {
        StringTokenizer token = new StringTokenizer(nonce, ";");

        try {
            this.value = token.nextToken();

            while(token.hasMoreTokens()) {
                String[] pair = token.nextToken().split("=");
                if (pair.length == 2) {
                    String key = pair[0];
                    String value = pair[1];
                    if ("ttl".equals(key)) {
                        this.ttl = Integer.parseInt(value);
                    } else if ("lv".equals(key)) {
                        this.level = Integer.parseInt(value);
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric ttl or lv stops parsing here, keeping any fields already read, and the
            // defaults are then restored.
            if (this.ttl <= 0) {
                this.ttl = DEFAULT_TTL;
            }

            if (this.level <= 0) {
                this.level = 0;
            }
        } finally {
            // Runs on every path, so a ttl of zero or below (e.g. "ttl=0") becomes 60 and a
            // negative level becomes 0.
            if (this.ttl <= 0) {
                this.ttl = DEFAULT_TTL;
            }

            if (this.level <= 0) {
                this.level = 0;
            }

        }

    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "token:(token=%s,level=%d,ttl=%d)", new Object[]{this.value, Integer.valueOf(this.level), Integer.valueOf(this.ttl)});
    }

    /**
     * Variant that ignores the serialized payload and builds an EncryptionContext from the task's
     * encoder and status for the configured action.
     */
    static final class EncryptGetVerificationTokenTask extends EversafeHelper.GetVerificationTokenTask {
        protected EncryptionContextAction action;

        /**
         * Returns the task for chaining; the action must be set before the task completes, because
         * onAction dereferences it.
         */
        AbstractGetVerificationTokenTask setFunc(EncryptionContextAction action) {
            this.action = action;
            return this;
        }

        @Override
        public void onAction(byte[] encCertInfo, String strCertInfo, int status) {
            EncryptionContext ec = null;
            EncryptionContext.Result ecStatus = null;
            EversafeCertInfo.Status e2eStatus = null;
            ec = new EncryptionContext(this.eversafeContext);
            if(status == EversafeCertInfo.Status.SUCCESS.code) {
                if(!this.eversafeContext.isBypass()) {
                    ecStatus = EncryptionContext.Result.e_success;
                    e2eStatus = EversafeCertInfo.Status.SUCCESS;
                } else {
                    ecStatus = EncryptionContext.Result.e_bypass;
                    e2eStatus = EversafeCertInfo.Status.BYPASS;
                }
            } else if(status == EversafeCertInfo.Status.EMERGENCY.code) {
                ecStatus = EncryptionContext.Result.e_emgergency;
                e2eStatus = EversafeCertInfo.Status.EMERGENCY;
            } else if(status == EversafeCertInfo.Status.TIMEOVER.code) {
                ecStatus = EncryptionContext.Result.e_timeout;
                e2eStatus = EversafeCertInfo.Status.TIMEOVER;
            } else if(status == EversafeCertInfo.Status.TERMINATED.code) {
                ecStatus = EncryptionContext.Result.e_terminated;
                e2eStatus = EversafeCertInfo.Status.TERMINATED;
            } else {
                if(status != EversafeCertInfo.Status.BYPASS.code) {
                    this.action.doAction(null);
                    return;
                }

                ecStatus = EncryptionContext.Result.e_bypass;
                e2eStatus = EversafeCertInfo.Status.BYPASS;
            }

            // A failure while filling the context is only logged, so the action still receives the
            // context with its result already set.
            try {
                ec.result = ecStatus;
                ec.setEncryptionContext(this.eversafeCertInfo);
                ec.setE2eStatus(e2eStatus);
            } catch (Exception e) {
                EversafeLog.w(e, TAG, e.getLocalizedMessage());
            }

            this.action.doAction(ec);
        }
    }

    /**
     * Base task whose progress is published as Integer percentages and whose result is a
     * certificate status. Subclasses supply onAction to receive the outcome.
     */
    public abstract static class AbstractGetVerificationTokenTask extends AsyncTask<Void, Integer, EversafeCertInfo.Status> implements EversafeToken.GetVerificationTokenTaskCallback {
        protected EversafeContext eversafeContext = null;
        protected EversafeCertInfoEncoder eversafeCertInfo = null;
        private int timeout = DEFAULT_TIMEOUT;
        private int level = 2;
        /**
         * Polling interval in milliseconds; the diagnosis waits run 5000 / termMillis ticks, which
         * is 50 at 100 ms.
         */
        private long termMillis = 100L;
        protected String sessionId = null;
        protected String token = null;
        protected EversafeNetworkManager eversafeNetworkManager = new EversafeNetworkManager();

        /**
         * Defers work until the encoder reports completion. If the context then holds a
         * THREAT_ERROR with a threat list, that list is appended. Any Throwable is swallowed so
         * the snapshot never disturbs completion.
         */
        private void errorTokenSnapshot(final EversafeCertInfoEncoder eversafeCertInfo) {
            if (eversafeCertInfo == null) {
                return;
            }

            eversafeCertInfo.setOnCompleteCallbackListener(new EversafeCertInfoEncoder.OnCompleteCallbackListener() {
                @Override
                public void onCompleted() {
                    try {
                        EversafeError error = AbstractGetVerificationTokenTask.this.eversafeContext.getError();
                        if (error.isError() && error.getErrorType() == EversafeError.Type.THREAT_ERROR && error.getThreats() != null) {
                            eversafeCertInfo.put(error.getThreats());
                        }
                    } catch (Throwable ignored) {
                    }

                }
            });
        }

        /**
         * Maps the TelephonyManager network type constant to a readable label. Types with no case
         * here fall to "UNKNOWN", while type 0 gives "Unknown".
         */
        private String getCurrentNetworkType() {
            TelephonyManager telephonyManager = (TelephonyManager)this.eversafeContext.getApplicationContext().getSystemService("phone");
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case 0:
                    return "Unknown";
                case 1:
                    return "GPRS";
                case 2:
                    return "EDGE";
                case 3:
                    return "UMTS";
                case 4:
                    return "CDMA";
                case 5:
                    return "EVDO rev. 0";
                case 6:
                    return "EVDO rev. A";
                case 7:
                    return "1xRTT";
                case 8:
                    return "HSDPA";
                case 9:
                    return "HSUPA";
                case 10:
                    return "HSPA";
                case 11:
                    return "iDen";
                case 12:
                    return "EVDO rev. B";
                case 13:
                    return "LTE";
                case 14:
                    return "eHRPD";
                case 15:
                    return "HSPA+";
                case 20:
                    return "NR";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Also stores sessionId and token as a side effect, and putEntities later uses them for
         * SUCCESS. The checks run in order: a session id plus a valid token gives SUCCESS; an
         * error or terminated state gives TERMINATED; then emergency modes, cancellation, bypass
         * and the basic rules are tried. A null result tells doInBackground to keep polling.
         */
        private EversafeCertInfo.Status getCurrentStatus() {
            EversafeSession session = this.eversafeContext.getEversafeSession();
            this.sessionId = session.getSessionId();
            if (session.getEversafeToken() != null) {
                this.token = session.getEversafeToken().getValidToken();
                EversafeLog.i(EversafeToken.TAG, session.getEversafeToken().toString());
            }

            if (this.sessionId != null && this.token != null) {
                return EversafeCertInfo.Status.SUCCESS;
            } else if (!this.eversafeContext.isError() && this.eversafeContext.getCurrentState() != EversafeState.e_TERMINATED) {
                if (this.eversafeContext.getCurrentMode() == EversafeContext.Mode.EMERGENCY_MODE) {
                    return EversafeCertInfo.Status.EMERGENCY;
                } else {
                    if (this.eversafeContext.getCurrentMode() == EversafeContext.Mode.TIMEOUT_EMERGENCY_MODE) {
                        // In timeout-emergency mode, emergency is chosen only while the device has
                        // no network; otherwise the later checks decide.
                        if (!EversafeNetworkManager.isNetworkConnected(this.eversafeContext.getApplicationContext())) {
                            return EversafeCertInfo.Status.EMERGENCY;
                        }
                    }

                    if (this.isCancelled()) {
                        return EversafeCertInfo.Status.UNSPECIFIED;
                    }

                    if (this.eversafeContext.getCurrentState() == EversafeState.e_BYPASS) {
                        return EversafeCertInfo.Status.BYPASS;
                    } else {
                        // In LITE mode a context that is not basic is immediately BASIC, while a
                        // basic context becomes BASIC only once diagnosis has finished.
                        if (EversafeLibrary.mode == EversafeLibrary.Mode.LITE || this.eversafeContext.isBasic()) {
                            if (!this.eversafeContext.isBasic()) {
                                return EversafeCertInfo.Status.BASIC;
                            }

                            if (this.eversafeContext.isDiagnosed()) {
                                EversafeLog.d(EversafeToken.TAG, "getCurrentStatus isDiagnosed");
                                return EversafeCertInfo.Status.BASIC;
                            }
                        }

                        return null;
                    }
                }
            } else {
                return EversafeCertInfo.Status.TERMINATED;
            }
        }

        /**
         * Checks run once before polling: an error or terminated state gives TERMINATED; a READY
         * state or a missing registration code gives ERROR; the basic and bypass rules match
         * getCurrentStatus. Null lets polling start.
         */
        private EversafeCertInfo.Status getPreCheckStatus() {
            if (!this.eversafeContext.isError() && this.eversafeContext.getCurrentState() != EversafeState.e_TERMINATED) {
                if (this.eversafeContext.getCurrentState() != EversafeState.e_READY && this.eversafeContext.getRegistrationCode() != null) {
                    if (EversafeLibrary.mode == EversafeLibrary.Mode.LITE || this.eversafeContext.isBasic()) {
                        if (!this.eversafeContext.isBasic()) {
                            return EversafeCertInfo.Status.BASIC;
                        }

                        if (this.eversafeContext.isDiagnosed()) {
                            EversafeLog.d(EversafeToken.TAG, "getPreCheckStatus isDiagnosed");
                            return EversafeCertInfo.Status.BASIC;
                        }
                    }

                    if (this.eversafeContext.getCurrentState() == EversafeState.e_BYPASS) {
                        return EversafeCertInfo.Status.BYPASS;
                    }
                } else {
                    return EversafeCertInfo.Status.ERROR;
                }

                return null;
            } else {
                return EversafeCertInfo.Status.TERMINATED;
            }
        }

        /**
         * Base64 flags 10 combine NO_WRAP (2) and URL_SAFE (8). Without a registration code the
         * encoder stays empty.
         */
        private void initEversafeCertInfo() {
            this.eversafeCertInfo = new EversafeCertInfoEncoder();
            if (this.eversafeContext.getRegistrationCode() == null) {
                return;
            } else {
                this.eversafeCertInfo.put(EntityFactory.createRegistrationCodeEntity(Base64.encode(this.eversafeContext.getRegistrationCode().getCode(), 10))).put(EntityFactory.createDeviceIdEntity(Settings.Secure.getString(this.eversafeContext.getApplicationContext().getContentResolver(), "android_id"))).put(TokenType.SECURE_TOKEN);
            }
        }

        /**
         * Failures are only logged, so a basic, terminated, emergency or timeover payload is still
         * produced, possibly without the digest or session id.
         */
        private void putBasicEntities() {
            try {
                this.eversafeCertInfo.put(EntityFactory.createApkDigestEntity(EversafeUtils.getAPKPath(this.eversafeContext.getApplicationContext())));
                String deciedSessionId = this.eversafeContext.getEversafeSession().getDeciedSessionId();
                if (deciedSessionId != null) {
                    this.eversafeCertInfo.put(EntityFactory.createSessionIdEntity(deciedSessionId));
                }
            } catch (Exception e) {
                EversafeLog.e(EversafeToken.TAG, "create ApkDigest Entity failed ", e);
            }

        }

        /**
         * Reads every field from the context's bypass device info, with no local catch, so an
         * exception here propagates out of onPostExecute.
         */
        private void putBypassEntities() {
            EversafeLog.d(EversafeToken.TAG, "putBypassEntities");
            this.eversafeCertInfo.put(EntityFactory.bypassAndroidArchTypeEntity(this.eversafeContext.getBypassDeviceInfo().getArch()));
            this.eversafeCertInfo.put(EntityFactory.bypassPhoneNumber(this.eversafeContext.getBypassDeviceInfo().getPhoneNumber()));
            this.eversafeCertInfo.put(EntityFactory.bypassDeviceModel(this.eversafeContext.getBypassDeviceInfo().getDeviceModel()));
            this.eversafeCertInfo.put(EntityFactory.bypassOsVersion(this.eversafeContext.getBypassDeviceInfo().getAndVer()));
            this.eversafeCertInfo.put(EntityFactory.bypassLibVersion(this.eversafeContext.getBypassDeviceInfo().getLibVer()));
            this.eversafeCertInfo.put(EntityFactory.bypassNetworkType(this.getCurrentNetworkType()));
        }

        /**
         * ERROR adds nothing, not even the status. Other results add the status first, then the
         * entities for that status, then the module version (skipped for BYPASS), and always an
         * OTP.
         */
        private void putEntities(EversafeCertInfo.Status status) {
            if (status != EversafeCertInfo.Status.ERROR) {
                this.eversafeCertInfo.put(status);
                switch (status) {
                    case SUCCESS:
                        // Uses the session id and token captured by the last getCurrentStatus call
                        // in doInBackground.
                        this.eversafeCertInfo.put(EntityFactory.createSessionIdEntity(this.sessionId)).put(EntityFactory.createSessionTokenEntity(this.token));
                        break;
                    case BASIC:
                    case TERMINATED:
                    case EMERGENCY:
                    case TIMEOVER:
                        this.putBasicEntities();
                        break;
                    case BYPASS:
                        this.putBypassEntities();
                        break;
                    default:
                        break;
                }

                if (status != EversafeCertInfo.Status.BYPASS && this.eversafeContext.getModuleVersion() != null) {
                    this.eversafeCertInfo.put(EntityFactory.createDependentInfoEntity(this.eversafeContext.getModuleVersion()));
                }

                this.setOtpEntity();
            }
        }

        /**
         * One Date feeds both entities, so the OTP and its step number agree; e.g. 90000 ms gives
         * step 3. Failures are logged and the OTP is omitted.
         */
        private void setOtpEntity() {
            try {
                Date date = new Date();
                this.eversafeCertInfo.put(EntityFactory.createOtpEntity(EversafeUtils.create(date)));
                if (this.eversafeContext.getEversafeAdditionalMap().getOTPTime()) {
                    this.eversafeCertInfo.put(EntityFactory.createOtpTimeEntity(date.getTime() / 30000L));
                }
            } catch (Exception e) {
                EversafeLog.e(e, EversafeToken.TAG, "Faile Create Otp Entity");
            }

        }

        @Override
        protected EversafeCertInfo.Status doInBackground(Void... v) {
            // A missing context gives ERROR, and a bypass state returns before any precheck or
            // polling.
            if (this.eversafeContext == null) {
                return EversafeCertInfo.Status.ERROR;
            } else if (this.eversafeContext.getCurrentState() == EversafeState.e_BYPASS) {
                return EversafeCertInfo.Status.BYPASS;
            } else {
                EversafeCertInfo.Status status;

                try {
                    long cMillis = System.currentTimeMillis();
                    EversafeCertInfo.Status preCheckStatus = this.getPreCheckStatus();
                    if (preCheckStatus != null) {
                        return preCheckStatus;
                    }

                    // The status is checked before the elapsed time, so there is at least one
                    // check. With a 20000 ms timeout and 100 ms interval that is up to about 200
                    // checks.
                    while (true) {
                        status = this.getCurrentStatus();
                        if (status != null || System.currentTimeMillis() - cMillis >= this.timeout) {
                            break;
                        }
                        Thread.sleep(this.termMillis);
                        this.publishProgress(new Integer[]{(int)(System.currentTimeMillis() - (float)cMillis / this.timeout) * 100});
                    }
                } catch (Exception e) {
                    EversafeLog.e(e, EversafeToken.TAG, "get Token Error !");
                    return EversafeCertInfo.Status.TERMINATED;
                } finally {
                    this.publishProgress(new Integer[]{100});
                }

                // After a timeout with no status, a basic context waits up to 50 ticks for
                // diagnosis, sleeps one more tick once it is diagnosed, and checks once more. A
                // remaining null becomes TERMINATED if the context has an error, else TIMEOVER.
                if (status == null) {
                    if (this.eversafeContext.isBasic()) {
                        // wait up to 5 seconds for the diagnosis to finish
                        for(int i = 0; i < 5000L / this.termMillis; ++i) {
                            try {
                                if (!this.eversafeContext.isDiagnosed()) {
                                    Thread.sleep(this.termMillis);
                                    continue;
                                }

                                Thread.sleep(this.termMillis);
                                break;
                            } catch (Exception e) {
                                EversafeLog.e(e, EversafeToken.TAG, "get isBasic isDiagnosed Error !");
                                break;
                            }
                        }

                        status = this.getCurrentStatus();
                    }

                    if (status == null && this.eversafeContext.isError()) {
                        status = EversafeCertInfo.Status.TERMINATED;
                    } else if (status == null) {
                        status = EversafeCertInfo.Status.TIMEOVER;
                    }
                }

                // Emergency and timeover results also wait for diagnosis in the same way; if
                // checkDiagnoseByLast then reports true, the result becomes TERMINATED.
                if (status == EversafeCertInfo.Status.EMERGENCY || status == EversafeCertInfo.Status.TIMEOVER) {
                    for(int i = 0; i < 5000L / this.termMillis; ++i) {
                        try {
                            if (!this.eversafeContext.isDiagnosed()) {
                                Thread.sleep(this.termMillis);
                                continue;
                            }

                            Thread.sleep(this.termMillis);
                            break;
                        } catch (Exception e) {
                            EversafeLog.e(e, EversafeToken.TAG, "get EMERGENCY || TIMEOVER isDiagnosed Error !");
                            break;
                        }
                    }

                    if (this.eversafeContext.checkDiagnoseByLast()) {
                        status = EversafeCertInfo.Status.TERMINATED;
                    }
                }

                return status;
            }
        }

        @Override
        protected void onPostExecute(EversafeCertInfo.Status result) {
            JSONObject shareUserMeta = null;
            if(this.eversafeContext != null) {
                if(this.eversafeContext.getCurrentState() != EversafeState.e_BYPASS && this.eversafeContext.getCurrentState() != EversafeState.e_INITIALING) {
                    this.eversafeContext.setUserMetaData("end_request_time", null);
                    shareUserMeta = this.eversafeContext.getSharedData("UserMeta");
                }
            } else {
                EversafeLog.w(EversafeToken.TAG, "eversafeContext null");
            }

            // A null result falls back the same way as in doInBackground, by the context's error
            // flag.
            if(result == null) {
                if(this.eversafeContext.isError()) {
                    result = EversafeCertInfo.Status.TERMINATED;
                } else {
                    result = EversafeCertInfo.Status.TIMEOVER;
                }
            }

            this.putEntities(result);
            if(result == EversafeCertInfo.Status.ERROR) {
                this.onAction(null, null, result.code);
            } else {
                // Shared user metadata is attached together with the result only when the context
                // asks for token info and the result is not BYPASS.
                if(this.eversafeContext != null && result != EversafeCertInfo.Status.BYPASS && this.eversafeContext.isAddTokenInfo() && shareUserMeta != null) {
                    this.eversafeCertInfo.put(shareUserMeta, result);
                }

                // Only TERMINATED, EMERGENCY, TIMEOVER and UNSPECIFIED results reach this check
                // and get the threat snapshot listener.
                if(result != EversafeCertInfo.Status.SUCCESS && result != EversafeCertInfo.Status.BASIC && result != EversafeCertInfo.Status.ERROR && result != EversafeCertInfo.Status.BYPASS) {
                    this.errorTokenSnapshot(this.eversafeCertInfo);
                }

                // SUCCESS, BYPASS and BASIC are all reported with the SUCCESS code and a payload;
                // UNSPECIFIED reports nothing; every other status reports its own code and
                // payload.
                switch (result) {
                    case SUCCESS:
                    case BYPASS:
                    case BASIC:
                        this.onAction(this.eversafeCertInfo.toByteArray(), this.eversafeCertInfo.toBase64String(), EversafeCertInfo.Status.SUCCESS.code);
                        break;
                    case ERROR:
                        this.onAction(null, null, result.code);
                        break;
                    case UNSPECIFIED:
                        break;
                    default:
                        this.onAction(this.eversafeCertInfo.toByteArray(), this.eversafeCertInfo.toBase64String(), result.code);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            if(this.eversafeContext != null) {
                if(this.eversafeContext.getCurrentState() == EversafeState.e_READY) {
                    return;
                }

                if(this.eversafeContext.getCurrentState() != EversafeState.e_BYPASS && this.eversafeContext.getCurrentState() != EversafeState.e_INITIALING) {
                    this.eversafeContext.setUserMetaData("start_request_time", null);
                    this.eversafeContext.wakeupEversafe();
                }

                this.initEversafeCertInfo();
            }
        }

        final void setEversafeContext(EversafeContext eversafeContext) {
            EversafeLog.i(TAG, "put Eversafe Context " + eversafeContext);
            this.eversafeContext = eversafeContext;
        }

        /**
         * Example: 1000 becomes 5000 and 600000 becomes 300000. Returns the task so calls can be
         * chained before execute.
         */
        public EversafeToken.AbstractGetVerificationTokenTask setTimeout(int timeout) {
            if (timeout < MIN_TIMEOUT) {
                timeout = MIN_TIMEOUT;
            }

            if (timeout > MAX_TIMEOUT) {
                timeout = MAX_TIMEOUT;
            }

            this.timeout = timeout;
            EversafeLog.i(EversafeToken.TAG, "get token timeout : " + timeout);
            return this;
        }

        @Deprecated
        public EversafeToken.AbstractGetVerificationTokenTask withLevel(int level) {
            this.level = level;
            EversafeLog.i(EversafeToken.TAG, "get token level : " + level);
            return this;
        }

    }

    /**
     * Receives the encoded payload as bytes and Base64 text with a status code; both payload
     * arguments are null for error results.
     */
    interface GetVerificationTokenTaskCallback {
        void onAction(byte[] encCertInfo, String strCertInfo, int status);
    }

}
