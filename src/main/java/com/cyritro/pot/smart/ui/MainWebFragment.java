/*
 * Bridges pages in its web view to native features. A page navigates to a custom scheme
 * (iwebaction:, iwebkey:, iwebkey2:, iwebkey3: or sms:), handleUrl strips the prefix, and the
 * URL-decoded JSON is routed to a handler by action type and numeric code. Handlers answer by
 * building a call of the form callback('json') for callJavascript. They do this at once, or later
 * from onActivityResult by request code or from a listener. Deferred answers depend on shared
 * fields such as callbackFunc, callbackJsFunc and actionJson, so a newer flow that writes one of
 * them redirects an older flow's answer. Back navigation uses the base class page-history stack.
 */
package com.cyritro.pot.smart.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.facebook.Session;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.banksign.BankSignServiceManager;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.permission.PermissionUtil;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.sns.SnsFacebook;
import com.cyritro.pot.smart.common.sns.SnsTwitter;
import com.cyritro.pot.smart.common.sns.SnsWibeeTalk;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.StringUtils;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.BottomToolBar;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.common.widget.QuickMenuCustom;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.bio.BioAuthActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.cert.CertManager;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.setting.SettingSimpleLoginActivity;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.cyritro.smart.common.permission.PermissionData;
import com.cyritro.smart.common.permission.PermissionManager;
import com.cyritro.smart.common.util.Base64;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.E2EUtil;
import com.cyritro.smart.common.util.SystemUtil;
import com.cyritro.smart.common.widget.WRWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.SASRunCompletedListener;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.crypt.SeedWFIS;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the bottom bar, quick menu and error page, as the listener
 * for E2E encryption results, and as the listener for finished scraping runs. onAttach rejects any
 * activity other than MainActivity, so mainActivity can be used unchecked once the fragment is
 * attached.
 */
public class MainWebFragment extends BaseWebFragment implements View.OnClickListener, E2EUtil.E2EEncryptionListener, SASRunCompletedListener {
    /**
     * The what values used by progressHandler. ProgressTask sends MSG_PROGRESS_TICK repeatedly
     * while the bar advances, and MSG_CALLBACK_DONE once the closing delay has passed.
     * ProgressHandler ignores any other value.
     */
    private static final int MSG_CALLBACK_DONE = 2222;
    private static final int MSG_PROGRESS_TICK = 1111;
    /**
     * Error layout that handleReceivedError swaps in for contentView. While it is visible, a back
     * press in isSecureScreen goes home instead of walking the history.
     */
    private View errorPageView;
    /**
     * Receives every BioAuthHelper result, whether the helper was made in handleBioAuth or in the
     * 3000, 3001 and 3005 checks. It always hides the loading and iris overlays. It answers the
     * function saved in callbackJsFunc with one quoted JSON string, so callbackJsFunc must be set
     * before an operation starts.
     */
    private BioAuthHelper.BioResultListener bioAuthListener = new BioAuthHelper.BioResultListener() {
        @Override
        public void onBioResult(String authenticator, int operation, int errorCode, String result, AuthenticateResult authenticateResult) {
            MainWebFragment.this.hideLoading();
            MainWebFragment.this.irisPreview.showIrisView(false);
            JSONObject jSONObject = new JSONObject();
            // A non-zero errorCode wins over any result object. The message is looked up for this
            // authenticator and code, and a JSON failure while filling it still sends whatever was
            // already put.
            if (errorCode != 0) {
                try {
                    jSONObject.put("ERROR_CODE", errorCode);
                    jSONObject.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(authenticator, Integer.valueOf(errorCode)));
                } catch (JSONException unused) {
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + jSONObject.toString() + "')");
            } else if (authenticateResult != null) {
                // On success, the service ids and token come from the result, while the device id,
                // service id and the signature digest of this app's package are computed locally.
                // ERROR_CODE is the string 0000 here but the integer code in the failure branch.
                try {
                    jSONObject.put("DEVICE_ID", DeviceUtil.getDeviceId(MainWebFragment.this.context));
                    jSONObject.put("SVC_USER_ID", authenticateResult.getSvcUserId());
                    jSONObject.put("SVC_EVENT_ID", authenticateResult.getSvcEventId());
                    jSONObject.put("SVC_AUTH_TYPE", authenticateResult.getSvcAuthType());
                    jSONObject.put("SVC_AUTH_TOKEN", authenticateResult.getSvcAuthToken());
                    jSONObject.put("SVC_APP_ID", BioConfig.getServiceId());
                    jSONObject.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(MainWebFragment.this.context, MainWebFragment.this.context.getPackageName()));
                    jSONObject.put("ERROR_CODE", "0000");
                    jSONObject.put("ERROR_MSG", "정상");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + jSONObject.toString() + "')");
            } else {
                // A code of 0 with no result object is reported as the fixed 9999 failure.
                try {
                    jSONObject.put("ERROR_CODE", "9999");
                    jSONObject.put("ERROR_MSG", "처리중 오류가 발생하였습니다.(RS-1)");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + jSONObject.toString() + "')");
            }
        }
    };
    /**
     * Page function for answers that arrive later: certificate results, the progress done message,
     * the personal image picker, open-callback back presses and scraping results. Each flow
     * overwrites it when it starts, and the password pads reset it to an empty string.
     */
    private String callbackFunc;
    /**
     * Set by handleVoiceSearch and used only when speech recognition returns under request code
     * 103. While it is null, recognized text is dropped.
     */
    private String voiceCallbackFunc;
    /**
     * Target function for the biometric answers from bioAuthListener and kicaAuthListener.
     * handleBioAuth sets it and onCreateView resets it to null.
     */
    private String callbackJsFunc = null;
    /**
     * Finishes the CertManager requests sent by handleCertResult. Only result types 0, 1 and 2
     * produce an answer; for other types the page receives nothing. The answer is two quoted
     * arguments to callbackFunc: '0', '' on success, or the CertManager error code and message.
     */
    CertManager.CertCallback certListener = new CertManager.CertCallback() {
        @Override
        public void onResult(int resultType, int errCode, String errMsg) {
            if (resultType == 0 || resultType == 1 || resultType == 2) {
                String result;
                if (errCode == 0) {
                    result = "'0', ''";
                } else {
                    try {
                        CertManager instance = CertManager.getInstance(MainWebFragment.this.mainActivity);
                        int errorCode = instance.getErrorCode();
                        // The message is URL-encoded with spaces turned into %20, so quotes and
                        // other special characters are percent-encoded and cannot end the
                        // JavaScript string. For example, code 12 with the message a b yields
                        // callback('12', 'a%20b'). If UTF-8 encoding fails, the answer is '-99',
                        // ''.
                        String replace = URLEncoder.encode(instance.getErrorMessage(), "UTF-8").replace("+", "%20");
                        result = "'" + Integer.toString(errorCode) + "', '" + replace + "'";
                        Logger.d(MainWebFragment.this.simpleName, "CERT PROCESS Fail (" + resultType + ") : " + errorCode + "," + replace);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        result = "'-99', ''";
                    }
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "(" + result + ")");
            }
        }
    };
    /**
     * Attached to the rejection dialogs of validateTransKeyCert when the action code is not 1020.
     * OK reopens the two-field new-password pad for the same saved actionJson, so the user can
     * enter the password again.
     */
    CommonAlertDialog.Callback certPasswordCallback = new CommonAlertDialog.Callback() {
        @Override
        public void onClick(int button) {
            if (button == CommonAlertDialog.BUTTON_OK) {
                MainWebFragment.this.openNewCertPasswordPad(MainWebFragment.this.actionJson);
            }
        }
    };
    /**
     * JSON text of the last certificate or bank-sign action. dispatchCertAction and
     * dispatchBankSignAction write it before any pad or task starts. The pad result, the retry
     * dialogs and the biometric certificate listeners read ACTION_CODE, ACTION_PARAM and
     * ACTION_CALLBACK_FUNC back from it.
     */
    private String actionJson;
    /**
     * Cipher text of the first password field, captured during validation and consumed by
     * handleCertResult. It holds the new password when issuing and the current password when
     * changing a password. It is nulled right after the request is sent.
     */
    private String firstCipherData;
    /**
     * Titles that put the top bar into its dropdown style with the basket badge. setupDropdown
     * fills it from six link entries, and handleReceivedTitle checks it.
     */
    private Set<String> dropdownTitles;
    private WRWebView webView;
    /**
     * Retry path for the three-field change-password pad when the action code is not 1020. OK
     * reopens openChangePasswordPad with the saved actionJson.
     */
    CommonAlertDialog.Callback passwordCallback = new CommonAlertDialog.Callback() {
        @Override
        public void onClick(int button) {
            if (button == CommonAlertDialog.BUTTON_OK) {
                MainWebFragment.this.openChangePasswordPad(MainWebFragment.this.actionJson);
            }
        }
    };
    /**
     * Parent activity captured in onAttach. Most UI work (loading, progress, navigation,
     * broadcasts) is delegated to it.
     */
    private MainActivity mainActivity;
    private View contentView;
    private QuickMenuCustom quickMenu;
    private BottomToolBar bottomToolBar;
    private View bottomView;
    /**
     * Last state applied by setBottomBarShown. Comparing against it means the toolbar animation
     * runs only when the state actually flips, not on every scroll event.
     */
    private boolean bottomBarShown = true;
    /**
     * Latest vertical scroll offset from the web view listener. onClick uses it to tell whether
     * its own scroll-to-top will produce a scroll event.
     */
    private int scrollY = 0;
    private View gotopButton;
    private TopNavigationBar topNavigationBar;
    /**
     * Function that receives the result of handleEncryptE2E; read in onEncryptionCompleted.
     */
    private String encryptCallbackFunc = null;
    /**
     * Set by handleSetCallbackOpen when IS_OPEN is Y. A back press then calls callbackFunc with no
     * arguments instead of navigating.
     */
    private boolean hasOpenCallback;
    /**
     * Set by action 1801; while it is true, a back press goes home. handlePageStarted clears it
     * whenever a page outside HOME_URL starts loading, so it lasts only until the next load.
     */
    private boolean goHomeFlag;
    /**
     * URL last requested through loadUrl, loadUrlWithParams or postUrl. handlePageStarted resets
     * it to null, and onResume re-routes after a login only while it is null.
     */
    private String currentUrl;
    /**
     * True after a login action that named LOGIN_TARGET_PAGE, so that onResume returns to the top
     * of the history. It is cleared when a page outside HOME_URL starts loading.
     */
    private boolean loginTargetPending;
    /**
     * Listens for the web-contents clear and SMS auth number broadcasts. It is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver contentsReceiver;
    /**
     * Scraping engine obtained in initSas. It runs jobs from runSasTask and reports back through
     * onSASRunCompleted.
     */
    private SASManager sasManager;
    /**
     * True after initSas succeeds. It becomes false again after any setup exception and in each
     * new onCreateView, so the next scraping action repeats the setup.
     */
    private boolean sasInitialized;
    /**
     * Handler created in onCreateView that receives the timer messages. It must exist before
     * startProgressTimer runs.
     */
    private Handler progressHandler;
    /**
     * Mode of the current progress timer: true advances the bar, false waits to close it. The tick
     * runnable checks this flag, so a tick that was already queued when the mode switched to
     * closing does nothing.
     */
    private boolean progressRunning;
    /**
     * The single active progress timer. startProgressTimer cancels the previous one before
     * scheduling, and stopProgressTimer cancels and nulls it.
     */
    private Timer progressTimer;
    /**
     * Number of ticks since the timer started, from 0 up to 19. Multiplied by 5 it gives the
     * percent shown.
     */
    private int progressCount;
    /**
     * Basket size at or above which handleUpdateShoppingBasket refuses additions with ERROR_CODE
     * 0002.
     */
    private final int MAX_BASKET_ITEMS = 20;
    private final int PROGRESS_STEP = 5;
    private final int DEFAULT_STEP = 4;
    private final int FIRST_STEP = 1;
    /**
     * The whole scraping action as JSON text, stored before a job runs. onSASRunCompleted reparses
     * it to chain the real job after a login job and to return the engine Output inside its
     * paramInfo. resetScrapState empties it.
     */
    private String pendingSasJson;
    /**
     * Cipher text of the new password in a three-field password change. It is nulled after
     * handleCertResult sends the renewal.
     */
    private String secondCipherData;
    /**
     * Helper for the most recent biometric request. It is replaced on each request and used by the
     * iris cancel button.
     */
    private BioAuthHelper bioAuthManager = null;
    /**
     * Certificate manager for authenticators other than Fingerprint_KICA. It is created on first
     * use and reused afterwards.
     */
    private CertificateManager bioLoginHelper = null;
    /**
     * Service user id and DN read from ACTION_PARAM for biometric operations 2 and 3. An empty
     * svcUserId blocks those operations in handleBioAuth.
     */
    private String svcUserId = null;
    private String userDn = null;
    /**
     * Helper for the Fingerprint_KICA authenticator. It is created per request in handleBioAuth
     * and in action 3005, and lazily for certificate operations.
     */
    private KicaAuthHelper kicaFingerprintAuth = null;
    /**
     * Finishes the CertificateManager tasks from handleCertOperation with two quoted arguments to
     * the action's callback. It sends '0', '' on success, otherwise the code followed by its
     * ErrorCode text, e.g. result 5 gives callback('5', text).
     */
    CertificateManager.CertificateCallback2 bioResultListener = new CertificateManager.CertificateCallback2() {
        @Override
        public void onResult(int requestType, int resultCode, String message, String userData) {
            String result;
            MainWebFragment.this.hideLoading();
            try {
                // The callback name is re-read from actionJson so the answer reaches the action
                // that started the task, even if another flow has reassigned callbackFunc since.
                // If parsing fails, the current callbackFunc is used.
                MainWebFragment.this.callbackFunc = new JSONObject(MainWebFragment.this.actionJson).get("ACTION_CALLBACK_FUNC").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (resultCode == 0) {
                result = "'0', ''";
            } else {
                result = "'" + resultCode + "', '" + ErrorCode.stringValueOf(Integer.valueOf(resultCode)) + "'";
            }
            MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "(" + result + ")");
        }
    };
    /**
     * Request code for the permission choice screen started by handlePageWithPermission.
     * onActivityResult opens the page from the JSON that this screen returns.
     */
    private final int REQUEST_PERMISSION_CHOICE = 3173;
    private final int REQUEST_PERMISSION_SECOND = 3174;
    /**
     * Step results of the Fingerprint_KICA flow started in handleBioAuth. The answer has the same
     * keys as bioAuthListener's, but the event id, app id and certificate hash are empty and the
     * device id comes from SystemUtil.
     */
    private KicaAuthHelper.StepCallback kicaAuthListener = new KicaAuthHelper.StepCallback() {
        @Override
        public void onStepResult(int operationType, BioAgentResult bioAgentResult) {
            MainWebFragment.this.hideLoading();
            KICAFIDOResult fidoResult = bioAgentResult.getFidoResult();
            JSONObject result = new JSONObject();
            // The FIDO error code is checked first; a non-zero code sends that code and its
            // description.
            if (fidoResult.getErrorCode() != 0) {
                try {
                    result.put("ERROR_CODE", fidoResult.getErrorCode());
                    result.put("ERROR_MSG", fidoResult.getDescription());
                } catch (JSONException unused) {
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + result.toString() + "')");
            } else if (bioAgentResult != null) {
                try {
                    result.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(MainWebFragment.this.context));
                    result.put("SVC_USER_ID", bioAgentResult.getSvcUserId());
                    result.put("SVC_EVENT_ID", "");
                    result.put("SVC_AUTH_TYPE", bioAgentResult.getSvcAuthType());
                    result.put("SVC_AUTH_TOKEN", bioAgentResult.getSvcAuthToken());
                    result.put("SVC_APP_ID", "");
                    result.put("SVC_APP_CERT_HASH", "");
                    result.put("ERROR_CODE", "0000");
                    result.put("ERROR_MSG", "정상");
                    // Start type 4 is what handleBioAuth uses for operation 3. After it succeeds,
                    // the local Fingerprint_KICA login-use preference is set to N.
                    if (operationType == 4) {
                        WooriPrefs.putBIOKICAFingerprintLoginUse(MainWebFragment.this.context, "N");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + result.toString() + "')");
            } else {
                try {
                    result.put("ERROR_CODE", "9999");
                    result.put("ERROR_MSG", "처리중 오류가 발생하였습니다.(RS-1)");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                MainWebFragment.this.callJavascript(MainWebFragment.this.callbackJsFunc + "('" + result.toString() + "')");
            }
        }
    };
    /**
     * Completes the Fingerprint_KICA certificate operations from handleCertOperation. Like
     * bioResultListener, it restores the callback name from actionJson and sends '0', '' when the
     * FIDO error code is 0, otherwise the code and its description.
     */
    private KicaAuthHelper.ResultCallback kicaAuthCallback = new KicaAuthHelper.ResultCallback() {
        @Override
        public void onResult(BioAgentResult bioAgentResult) {
            MainWebFragment.this.hideLoading();
            KICAFIDOResult fidoResult = bioAgentResult.getFidoResult();
            try {
                MainWebFragment.this.callbackFunc = new JSONObject(MainWebFragment.this.actionJson).get("ACTION_CALLBACK_FUNC").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "(" + (fidoResult.getErrorCode() == 0 ? "'0', ''" : "'" + fidoResult.getErrorCode() + "', '" + fidoResult.getDescription() + "'") + ")");
        }
    };
    /**
     * Retry path used instead of certPasswordCallback when the action code is 1020. OK reopens the
     * Alt variant of the two-field pad.
     */
    CommonAlertDialog.Callback certPasswordCallbackAlt = new CommonAlertDialog.Callback() {
        @Override
        public void onClick(int button) {
            if (button == CommonAlertDialog.BUTTON_OK) {
                MainWebFragment.this.openNewCertPasswordPadAlt(MainWebFragment.this.actionJson);
            }
        }
    };
    /**
     * Retry path used instead of passwordCallback when the action code is 1020. OK reopens
     * openChangePasswordPadAlt.
     */
    CommonAlertDialog.Callback passwordCallbackAlt = new CommonAlertDialog.Callback() {
        @Override
        public void onClick(int button) {
            if (button == CommonAlertDialog.BUTTON_OK) {
                MainWebFragment.this.openChangePasswordPadAlt(MainWebFragment.this.actionJson);
            }
        }
    };
    /**
     * Camera preview container shown during iris operations. Every biometric result or start
     * failure hides it again.
     */
    private IrisPreview irisPreview;

    /**
     * Receives messages from the Timer thread and posts the resulting view changes to the UI
     * thread through the activity, because the timer thread must not touch views.
     */
    private class ProgressHandler extends Handler {
        private ProgressHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity;
            Runnable runnable;
            int what = message.what;
            if (what == MSG_PROGRESS_TICK) {
                activity = MainWebFragment.this.mainActivity;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each tick adds one to progressCount and shows five percent per count.
                        // Reaching 20 puts the count back to 19 and stops the timer, and the
                        // percent is clamped to 95, so the bar rests at 95 until the page asks to
                        // hide it. For example, after 7 ticks the bar shows 35 percent.
                        if (MainWebFragment.this.progressRunning) {
                            MainWebFragment.this.progressCount = MainWebFragment.this.progressCount + 1;
                            if (MainWebFragment.this.progressCount >= 20) {
                                MainWebFragment.this.progressCount = MainWebFragment.this.progressCount - 1;
                                MainWebFragment.this.stopProgressTimer();
                            }
                            int percent = MainWebFragment.this.progressCount * 5;
                            if (percent >= 100) {
                                percent = 95;
                            }
                            // The frame drawable is picked by adding progressCount to the id of
                            // loading_progress_00. This requires the frame resources to have
                            // consecutive ids in count order.
                            MainWebFragment.this.mainActivity.setLoadingProgress(percent, MainWebFragment.this.progressCount + R.drawable.loading_progress_00);
                        }
                    }
                };
            } else if (what == MSG_CALLBACK_DONE) {
                // On done, the timer is stopped, the progress is hidden and callbackFunc is called
                // with no arguments, then cleared to an empty string.
                activity = MainWebFragment.this.mainActivity;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        MainWebFragment.this.stopProgressTimer();
                        MainWebFragment.this.mainActivity.hideProgress();
                        MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "()");
                        MainWebFragment.this.callbackFunc = "";
                    }
                };
            } else {
                return;
            }
            // Every other message code has already returned, so only the two known codes reach the
            // UI thread.
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Timer task that only posts a message to progressHandler: ticks when progressTick is true,
     * the done message when it is false. A failure while posting is logged and the timer keeps
     * running.
     */
    private class ProgressTask extends TimerTask {
        boolean progressTick;

        ProgressTask(boolean progressTick) {
            this.progressTick = progressTick;
        }

        @Override
        public void run() {
            try {
                if (this.progressTick) {
                    MainWebFragment.this.progressHandler.sendEmptyMessage(MSG_PROGRESS_TICK);
                } else {
                    MainWebFragment.this.progressHandler.sendEmptyMessage(MSG_CALLBACK_DONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads PAGE_URL and IS_ERROR only when logged in. A missing key throws JSONException, which
     * handleWebAction turns into the generic error dialog.
     */
    private void handleCheckLoginPage(JSONObject action) throws JSONException {
        if (SessionManager.getInstance().isLogin()) {
            JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
            actionParam.getString("PAGE_URL");
            "Y".equals(actionParam.getString("IS_ERROR"));
        }
    }

    private void handlePlayAudio(JSONObject action) throws JSONException {
        String audioUrl = action.getString("ACTION_URL");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(audioUrl), "audio/*");
        this.context.startActivity(intent);
    }

    /**
     * Attaches REQ_PARAM to the top history entry, so going back to that page later reloads it
     * through loadUrlWithParams with these parameters. With an empty stack the value is dropped.
     */
    private void handleSetRequestParam(JSONObject action) throws JSONException {
        String reqParam = action.getJSONObject("ACTION_PARAM").getString("REQ_PARAM");
        if (!this.pageStack.empty()) {
            PageInfo topPage = this.pageStack.peek();
            if (topPage != null) {
                topPage.mReqParam = reqParam;
            }
        }
    }

    /**
     * Answers with the phone number from SystemUtil, inserted between single quotes as it is. The
     * device id and push token handlers below use the same pattern.
     */
    private void handleGetPhoneNumber(JSONObject action) throws JSONException {
        String phoneNumber = SystemUtil.getPhoneNumber(this.context);
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + phoneNumber + "')");
    }

    /**
     * Answers with the id that SystemUtil derives from the Android id and the device id; the
     * Fingerprint_KICA answers use the same source.
     */
    private void handleGetDeviceId(JSONObject action) throws JSONException {
        String deviceId = SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this.context);
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + deviceId + "')");
    }

    private void handleGetPushToken(JSONObject action) throws JSONException {
        String pushToken = Util.getPushToken(this.context);
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + pushToken + "')");
    }

    /**
     * Adds or removes basket items, which are stored as one JSON array string in preferences; each
     * item holds PRD_DIS_CD, PRD_CD and PAGE_DIS_CD. Items match when both PRD_DIS_CD and PRD_CD
     * are equal. On success the top bar badge is refreshed and the page gets ERROR_CODE 0000. A
     * duplicate gets 0001 and a full basket gets 0002, and in both cases nothing is saved.
     */
    private void handleUpdateShoppingBasket(JSONObject action) throws JSONException {
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        JSONObject result = new JSONObject();
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        int type = actionParam.getInt("TYPE");
        String shoppingBasket = WooriPrefs.getShoppingBasket(this.context);
        // An empty stored string stands for an empty basket, because parsing it would throw.
        JSONArray basket = shoppingBasket.length() == 0 ? new JSONArray() : new JSONArray(shoppingBasket);
        int length = basket.length();
        JSONArray records = actionParam.getJSONArray("REC");
        JSONArray newBasket = new JSONArray();
        int basketCount;
        // TYPE 1 adds the REC entries; any other TYPE removes them.
        if (type == 1) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String prdDisCd = record.getString("PRD_DIS_CD");
                String prdCd = record.getString("PRD_CD");
                String pageDisCd = record.getString("PAGE_DIS_CD");
                // Each REC entry is compared with the stored items. The first match stops the
                // whole request with 0001 before anything is saved.
                for (int j = 0; j < length; j++) {
                    JSONObject item = basket.getJSONObject(j);
                    if (item.get("PRD_DIS_CD").equals(prdDisCd) && item.get("PRD_CD").equals(prdCd)) {
                        result.put("ERROR_CODE", "0001");
                        result.put("ERROR_MSG", "장바구니에 동일한 ITEM 이 있습니다.");
                        callJavascript(callbackFunc + "('" + result.toString() + "')");
                        return;
                    }
                }
                // The limit compares the stored count with MAX_BASKET_ITEMS. A stored basket of 20
                // refuses any addition with 0002, and nothing from the request is saved.
                if (length >= MAX_BASKET_ITEMS) {
                    result.put("ERROR_CODE", "0002");
                    result.put("ERROR_MSG", "더 이상 추가할 수 없습니다.");
                    callJavascript(callbackFunc + "('" + result.toString() + "')");
                    return;
                }
                JSONObject newItem = new JSONObject();
                newItem.put("PRD_DIS_CD", prdDisCd);
                newItem.put("PRD_CD", prdCd);
                newItem.put("PAGE_DIS_CD", pageDisCd);
                newBasket.put(newItem);
            }
            // New items go ahead of the stored ones; for example, stored [A, B] plus REC [C] saves
            // [C, A, B].
            for (int i = 0; i < basket.length(); i++) {
                newBasket.put(basket.getJSONObject(i));
            }
            basketCount = newBasket.length();
            // An empty result is stored as an empty string, matching how the basket is read back.
            if (basketCount > 0) {
                WooriPrefs.putShoppingBasket(this.context, newBasket.toString());
            } else {
                WooriPrefs.putShoppingBasket(this.context, "");
            }
        } else {
            // Removal marks every stored item that matches a REC entry as DELETED in the parsed
            // copy, then copies the unmarked items into newBasket. PAGE_DIS_CD is read but plays
            // no part in matching.
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String prdDisCd = record.getString("PRD_DIS_CD");
                String prdCd = record.getString("PRD_CD");
                record.getString("PAGE_DIS_CD");
                for (int j = 0; j < length; j++) {
                    JSONObject item = basket.getJSONObject(j);
                    if (item.get("PRD_DIS_CD").equals(prdDisCd) && item.get("PRD_CD").equals(prdCd)) {
                        item.put("DELETED", "Y");
                    }
                }
            }
            for (int i = 0; i < length; i++) {
                JSONObject item = basket.getJSONObject(i);
                if (!item.optString("DELETED").equals("Y")) {
                    newBasket.put(item);
                }
            }
            // The basket is saved only when something was removed, so removing an absent item
            // leaves preferences untouched. For example, stored [A, B, C] minus B saves [A, C] and
            // reports a count of 2.
            if (length > newBasket.length()) {
                WooriPrefs.putShoppingBasket(this.context, newBasket.toString());
            }
            basketCount = newBasket.length();
        }
        // The badge count is refreshed only while the top bar exists.
        TopNavigationBar navigationBar = this.topNavigationBar;
        if (navigationBar != null) {
            navigationBar.setBasketCount(basketCount);
        }
        result.put("ERROR_CODE", "0000");
        result.put("ERROR_MSG", "");
        callJavascript(callbackFunc + "('" + result.toString() + "')");
    }

    /**
     * Answers with the stored basket array, or [] when none is stored.
     */
    private void handleGetShoppingBasket(JSONObject action) throws JSONException {
        String shoppingBasket = WooriPrefs.getShoppingBasket(this.context);
        JSONArray basket = shoppingBasket.length() == 0 ? new JSONArray() : new JSONArray(shoppingBasket);
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + basket.toString() + "')");
    }

    /**
     * Answers with the count as a quoted string, which is 0 when the stored basket is empty or
     * cannot be parsed.
     */
    private void handleGetBasketCount(JSONObject action) throws JSONException {
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + getBasketCount() + "')");
    }

    /**
     * Lets the page set or remove the personal image, kept as PI.JPG in the app's external files
     * directory. With no image saved, the picker opens at once. With one saved, a dialog offers
     * replace (positive, opens the picker), cancel (negative, does nothing) or delete (neutral).
     * callbackFunc is saved first because the picked image is answered later by loadImageFromUri;
     * a successful delete answers immediately with an empty IMAGE.
     */
    @SuppressLint({"InlinedApi"})
    private void handlePersonalImageDialog(JSONObject action) throws JSONException {
        this.callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        final File file = new File(this.context.getExternalFilesDir(null), "PI.JPG");
        if (file.exists()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    if (which != DialogInterface.BUTTON_NEUTRAL) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MainWebFragment.this.openImagePicker();
                        }
                    } else if (file.delete()) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("ERROR_CODE", "0000");
                            result.put("ERROR_MSG", "");
                            result.put("IMAGE", "");
                            MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "('" + result.toString() + "')");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            // The dialog is not cancelable, so it closes only through its three buttons, and each
            // close runs one branch of the listener.
            builder.setCancelable(false);
            builder.setTitle(R.string.personal_image_title);
            builder.setMessage(R.string.personal_image_alert_msg);
            builder.setPositiveButton(R.string.confirm, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.setNeutralButton(R.string.personal_image_delete, listener);
            builder.create().show();
            return;
        }
        openImagePicker();
    }

    /**
     * Reports 0000 only when the file existed and was deleted. A missing file is answered as
     * failure 9999 with the generic error message.
     */
    private void handleDeletePersonalImage(JSONObject action) throws JSONException {
        File file = new File(this.context.getExternalFilesDir(null), "PI.JPG");
        boolean deleted = file.exists() ? file.delete() : false;
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        JSONObject result = new JSONObject();
        String errorCode = deleted ? "0000" : "9999";
        String errorMsg = !deleted ? getString(R.string.alert_web_action_arror_msg) : "";
        result.put("ERROR_CODE", errorCode);
        result.put("ERROR_MSG", errorMsg);
        callJavascript(callbackFunc + "('" + result.toString() + "')");
    }

    /**
     * Answers with PI.JPG as a data URL of the form data:image/jpg;base64,..., or with an empty
     * string when no image is saved. The buffer is sized from the file length, and the stream is
     * closed before encoding.
     */
    private void handleReadPersonalImage(JSONObject action) throws IOException, JSONException {
        FileInputStream fileInputStream = null;
        try {
            File file = new File(this.context.getExternalFilesDir(null), "PI.JPG");
            String image = "";
            if (file.exists()) {
                fileInputStream = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                fileInputStream.read(bytes);
                fileInputStream.close();
                image = "data:image/jpg;base64," + Base64.encodeBytes(bytes);
            }
            callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + image + "')");
        } catch (Throwable throwable) {
            // On any failure the stream is closed and the error is rethrown to handleWebAction,
            // which shows its generic dialog.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw throwable;
        }
    }

    /**
     * Stores the CODE last shown by the foreign exchange page and confirms with 0000;
     * handleGetForeignExchangeRate returns it.
     */
    private void handleSetForeignExchangeRate(JSONObject action) throws JSONException {
        WooriPrefs.putLastShownForeignExchangeRate(this.context, action.getJSONObject("ACTION_PARAM").getString("CODE"));
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        JSONObject result = new JSONObject();
        result.put("ERROR_CODE", "0000");
        result.put("ERROR_MSG", "");
        callJavascript(callbackFunc + "('" + result.toString() + "')");
    }

    /**
     * Answers with the code stored by handleSetForeignExchangeRate.
     */
    private void handleGetForeignExchangeRate(JSONObject action) throws JSONException {
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + WooriPrefs.getLastShwonForeignExchangeRate(this.context) + "')");
    }

    /**
     * Saves an image of the whole page, not just the visible part, to the public Pictures
     * directory under FILE_NAME. It answers 0000, or 9999 with a failure message. Drawing happens
     * on the calling thread, while JPEG encoding and writing run on a background thread.
     */
    private void handleSaveScreenCapture(JSONObject action) throws JSONException {
        final String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        final String fileName = action.getJSONObject("ACTION_PARAM").getString("FILE_NAME");
        // Content height is in page pixels, so it is multiplied by the zoom scale. A 2000-pixel
        // page at scale 1.5 gives a bitmap 3000 pixels high and as wide as the view.
        float scale = this.webView.getScale();
        int contentHeight = (int) (this.webView.getContentHeight() * scale);
        // Scrolling to the top first makes the drawing start at the top of the page.
        this.webView.scrollTo(0, 0);
        final Bitmap bitmap = Bitmap.createBitmap(this.webView.getWidth(), contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.webView.draw(canvas);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voidArr) {
                FileOutputStream fileOutputStream = null;
                try {
                    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!picturesDir.exists()) {
                        picturesDir.mkdir();
                    }
                    File file = new File(picturesDir, fileName);
                    // A FILE_NAME such as ../x.jpg resolves outside the Pictures directory, so it
                    // is rejected with -1 and the page receives the failure answer.
                    if (!file.getCanonicalPath().startsWith(picturesDir.getCanonicalPath() + File.separator)) {
                        return -1;
                    }
                    file.createNewFile();
                    fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Runs on the UI thread with the background status: 0 gives ERROR_CODE 0000, and -1
            // gives 9999 with the save-failed message.
            @Override
            protected void onPostExecute(Integer status) {
                JSONObject result = new JSONObject();
                try {
                    if (status.intValue() == 0) {
                        MainWebFragment.this.getString(R.string.toast_file_saved);
                        result.put("ERROR_CODE", "0000");
                        result.put("ERROR_MSG", "");
                    } else {
                        String errorMsg = MainWebFragment.this.getString(R.string.toast_file_save_failed);
                        result.put("ERROR_CODE", "9999");
                        result.put("ERROR_MSG", errorMsg);
                    }
                    MainWebFragment.this.callJavascript(callbackFunc + "('" + result.toString() + "')");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Turns a picked image into the personal image and answers the callbackFunc saved by
     * handlePersonalImageDialog with ERROR_CODE, ERROR_MSG and IMAGE. The background step returns
     * the saved file path, or null on any failure. onPostExecute then reads the file back as a
     * data URL; null maps to 9999 with an empty IMAGE.
     */
    private void loadImageFromUri(final Uri uri) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voidArr) {
                if (uri != null) {
                    Bitmap bitmap = null;
                    // Above API 18, the full image is decoded through a read-only file descriptor
                    // from the content resolver. Older systems look up the media id and use a
                    // MediaStore thumbnail instead.
                    if (Build.VERSION.SDK_INT > 18) {
                        try {
                            ParcelFileDescriptor fileDescriptor = MainWebFragment.this.context.getContentResolver().openFileDescriptor(uri, "r");
                            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor());
                            fileDescriptor.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        // The id stays -1 when the query returns no row, and then no bitmap is
                        // produced.
                        ContentResolver contentResolver = MainWebFragment.this.context.getContentResolver();
                        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, null, null, null);
                        long id;
                        if (cursor != null && cursor.moveToFirst()) {
                            id = cursor.getLong(0);
                        } else {
                            id = -1L;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (id != -1L) {
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, 3, (BitmapFactory.Options) null);
                        }
                    }
                    // The bitmap is written as JPEG at quality 100 into PI.JPG, replacing any
                    // previous image.
                    if (bitmap != null) {
                        File file = new File(MainWebFragment.this.context.getExternalFilesDir(null), "PI.JPG");
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            return file.getAbsolutePath();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                MainWebFragment.this.showLoading();
            }

            // The error code depends only on whether a path came back. The file is then re-read
            // from disk, so the page gets the same bytes that were stored.
            @Override
            protected void onPostExecute(String path) {
                MainWebFragment.this.hideLoading();
                FileInputStream fileInputStream = null;
                try {
                    JSONObject result = new JSONObject();
                    String errorCode = TextUtils.isEmpty(path) ? "9999" : "0000";
                    String errorMsg = TextUtils.isEmpty(path) ? MainWebFragment.this.getString(R.string.alert_web_action_arror_msg) : "";
                    result.put("ERROR_CODE", errorCode);
                    result.put("ERROR_MSG", errorMsg);
                    String image = "";
                    if (path != null) {
                        File file = new File(path);
                        if (file.exists()) {
                            fileInputStream = new FileInputStream(file);
                            byte[] bytes = new byte[(int) file.length()];
                            fileInputStream.read(bytes);
                            fileInputStream.close();
                            image = "data:image/jpg;base64," + Base64.encodeBytes(bytes);
                        }
                    }
                    result.put("IMAGE", image);
                    MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "('" + result.toString() + "')");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Fetches the value scraping needs from the server with request STLON0085 and the session user
     * id, then always continues with runSasTask. The session scrap data is cleared first and set
     * to PS_NO only when the return code is 0000, so a failed fetch leaves it empty and the scrape
     * still runs.
     */
    private void requestScrapData(final JSONObject actionObject, final boolean withLogin) {
        JSONObject request = new JSONObject();
        try {
            request.put("USER_ID", SessionManager.getInstance().getUserId());
        } catch (JSONException e) {
            Logger.e(this.simpleName, e.getMessage(), e);
        }
        new NetworkRequest(this.mainActivity).requestJson("STLON0085", request, false, new JSONResponseHandler(this.mainActivity) {
            @Override
            public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject resData) {
                SessionManager.getInstance().setScrapData("");
                if ("0000".equals(returnCd)) {
                    String psNo = resData.optString("PS_NO");
                    SessionManager.getInstance().setScrapData(psNo);
                }
                MainWebFragment.this.runSasTask(actionObject, withLogin);
            }
        });
    }

    /**
     * Runs in one of two modes. With running true, ticks come every showTime times 50 ms, and a
     * showTime of 0 means 4. The default therefore ticks every 200 ms, and the 20th tick, about 4
     * s in, stops at 95 percent. With running false, the timer waits showTime seconds (0 means 1)
     * and then sends the done message. The timer repeats in both modes, so the done handler's
     * stopProgressTimer is what ends it.
     */
    private void startProgressTimer(boolean running, int showTime) {
        int interval;
        this.progressRunning = running;
        if (running) {
            if (showTime == 0) {
                showTime = 4;
            }
            interval = showTime * 50;
        } else {
            if (showTime == 0) {
                showTime = 1;
            }
            interval = showTime * 1000;
        }
        // Restarting resets the count and cancels any older timer, so at most one timer posts to
        // the handler.
        this.progressCount = 0;
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
        this.progressTimer = new Timer();
        Timer timer = this.progressTimer;
        ProgressTask progressTask = new ProgressTask(running);
        long period = interval;
        timer.schedule(progressTask, period, period);
    }

    /**
     * Validates the two-field new-password pad (seq 0 is the password, seq 1 the confirmation)
     * before handleCertResult requests a certificate. A field error code other than 1, which this
     * file treats as success, shows that field's message. The confirmation must match the
     * password, and CertManager.verifySignature must accept the password: codes 1 and 3 show the
     * input-length message, 2 and 4 the incorrect-format message, 5 the special-character message,
     * and any other code passes.
     */
    private boolean validateTransKeyCert(Intent intent, int actionCode) {
        ArrayList<TransKeyResult> results = intent.getParcelableArrayListExtra("extra_transkey_result_array");
        int errorCode = 1;
        String errorMessage = null;
        for (TransKeyResult result : results) {
            errorCode = result.mErrorCode;
            errorMessage = result.mErrorMessage;
            if (errorCode != 1) {
                break;
            }
        }
        boolean z = false;
        if (errorCode != 1) {
            CommonAlertDialog.showOkDialog(this.context, "비밀번호 입력 중 오류가 발생했습니다. " + errorMessage);
            return false;
        }
        CertManager certManager = CertManager.getInstance(this.mainActivity);
        String secureKey = intent.getStringExtra("extra_transkey_secure_key");
        TransKeyResult passwordResult = results.get(0);
        TransKeyResult confirmResult = results.get(1);
        // Captured before the checks below, so firstCipherData holds the last entered password
        // even when validation fails.
        this.firstCipherData = passwordResult.mCipherData;
        String cipherData = passwordResult.mCipherData;
        // Password and confirmation are compared as cipher text. Every rejection dialog reopens
        // the pad on OK, using the Alt callback for action 1020.
        if (!cipherData.equals(confirmResult.mCipherData)) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_incorrect_confirm_password, actionCode == 1020 ? this.certPasswordCallbackAlt : this.certPasswordCallback);
            return false;
        }
        // The secure key travels as a string and is converted to bytes for the check, the same
        // conversion that handleCertResult uses.
        int verifySignature = certManager.verifySignature(cipherData, Convert.toByteArray(secureKey));
        if (verifySignature == 1 || verifySignature == 3) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_input_length_error_msg, actionCode == 1020 ? this.certPasswordCallbackAlt : this.certPasswordCallback);
            return false;
        } else if (verifySignature == 2 || verifySignature == 4) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_incorrect_error_msg, actionCode == 1020 ? this.certPasswordCallbackAlt : this.certPasswordCallback);
            return false;
        } else if (verifySignature != 5) {
            return true;
        } else {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_special_character_exclude_error_msg, actionCode == 1020 ? this.certPasswordCallbackAlt : this.certPasswordCallback);
            return z;
        }
    }

    /**
     * Builds the answer for the iwebkey: keypad (request code 100) on top of the original request
     * JSON. ENC_KEY is set to the key that was used. ERROR_CODE is 0000 when every result reported
     * 1, otherwise the first other code. Each KEYPADS entry whose SEQ_NO matches a result gains
     * ENC_DATA and INPUT_LENGTH, and entries without a result stay as sent. The call goes to the
     * request's CALLBACK_FUNC, not to callbackFunc.
     */
    @SuppressLint({"UseSparseArrays"})
    private String buildTransKeyCallbackScript(Intent intent) throws JSONException {
        ArrayList<TransKeyResult> results = intent.getParcelableArrayListExtra("extra_transkey_result_array");
        String errorMessage = null;
        int errorCode = 1;
        for (TransKeyResult result : results) {
            errorCode = result.mErrorCode;
            errorMessage = result.mErrorMessage;
            if (errorCode != 1) {
                break;
            }
        }
        JSONObject response = new JSONObject(intent.getStringExtra("extra_transkey_request_json"));
        response.put("ENC_KEY", intent.getStringExtra("extra_transkey_secure_key"));
        // Success is the string 0000 while a failure is the numeric code, so the page sees
        // ERROR_CODE with two different JSON types.
        response.put("ERROR_CODE", errorCode == 1 ? "0000" : Integer.valueOf(errorCode));
        if (errorCode != 1) {
            response.put("ERROR_MSG", errorMessage);
        } else {
            response.put("ERROR_MSG", "");
        }
        // Results are keyed by mSeqNo so keypads match whatever the result order is; if two
        // results share a seq no, the later one wins.
        Map<Integer, TransKeyResult> resultsBySeqNo = new HashMap<>();
        for (TransKeyResult result : results) {
            resultsBySeqNo.put(result.mSeqNo, result);
        }
        JSONArray keypads = response.getJSONArray("KEYPADS");
        for (int i = 0; i < keypads.length(); i++) {
            JSONObject keypad = keypads.getJSONObject(i);
            TransKeyResult result = resultsBySeqNo.get(keypad.getInt("SEQ_NO"));
            if (result != null) {
                keypad.put("ENC_DATA", result.mCipherData);
                keypad.put("INPUT_LENGTH", Integer.toString(result.mInputLength));
            }
        }
        return response.getString("CALLBACK_FUNC") + "('" + response.toString() + "')";
    }

    /**
     * Builds the answer for the biometric signing screen (request code 108) from the original
     * request. It adds the signature, the certificate serial and the authentication service fields
     * returned by that screen. It runs only for RESULT_OK, so ERROR_CODE is always 0000, and
     * PLAIN_SIGN_DATA and SVR_CERT are blanked in the answer.
     */
    private String buildBioAuthCallbackScript(Intent intent) throws JSONException {
        String requestJson = intent.getStringExtra("extra_bio_request_json");
        JSONObject response = new JSONObject(requestJson);
        Logger.d(this.simpleName, "makeIWebKey3CallbackJavascript, responseJson= SIGN_DATA [" + intent.getStringExtra("extra_bio_cert_sign_result") + "]");
        Logger.d(this.simpleName, "makeIWebKey3CallbackJavascript, responseJson= CERT_SERIAL [" + intent.getStringExtra("extra_bio_cert_serial") + "]");
        Logger.d(this.simpleName, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_USER_ID [" + intent.getStringExtra("extra_spass_auth_svc_user_id") + "]");
        Logger.d(this.simpleName, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_AUTH_TYPE [" + intent.getStringExtra("extra_spass_auth_svc_auth_type") + "]");
        Logger.d(this.simpleName, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_APP_CERT_HASH [" + intent.getStringExtra("extra_spass_auth_svc_app_cert_hash") + "]");
        response.put("PLAIN_SIGN_DATA", "");
        response.put("SVR_CERT", "");
        response.put("SIGN_DATA", intent.getStringExtra("extra_bio_cert_sign_result"));
        response.put("CERT_SERIAL", intent.getStringExtra("extra_bio_cert_serial"));
        String authSvcUserId = intent.getStringExtra("extra_spass_auth_svc_user_id");
        String authSvcEventId = intent.getStringExtra("extra_spass_auth_svc_event_id");
        String authSvcAuthType = intent.getStringExtra("extra_spass_auth_svc_auth_type");
        String authSvcAuthToken = intent.getStringExtra("extra_spass_auth_svc_auth_token");
        String authSvcAppId = intent.getStringExtra("extra_spass_auth_svc_app_id");
        String authSvcAppCertHash = intent.getStringExtra("extra_spass_auth_svc_app_cert_hash");
        String authenticatorType = intent.getStringExtra("extra_bio_authenticator_type");
        String pinEncData = intent.getStringExtra("extra_bio_pin_enc_data");
        response.put("AUTH_SVC_USER_ID", authSvcUserId);
        response.put("AUTH_SVC_EVENT_ID", authSvcEventId);
        response.put("AUTH_SVC_AUTH_TYPE", authSvcAuthType);
        response.put("AUTH_SVC_AUTH_TOKEN", authSvcAuthToken);
        response.put("AUTH_SVC_APP_ID", authSvcAppId);
        response.put("AUTH_SVC_APP_CERT_HASH", authSvcAppCertHash);
        // The PIN cipher data is included only for the two fingerprint authenticators.
        if (authenticatorType.equals("Fingerprint") || authenticatorType.equals("Fingerprint_KICA")) {
            response.put("PIN_ENC_DATA", pinEncData);
        }
        response.put("ERROR_CODE", "0000");
        return response.getString("CALLBACK_FUNC") + "('" + response.toString() + "')";
    }

    /**
     * Starts a biometric operation for AUTHENTICATOR. Failures are answered at once, and successes
     * later through the listeners into callbackJsFunc. For Fingerprint_KICA, operations 1, 2 and 3
     * become KicaAuthHelper start types 2, 3 and 4. For other authenticators they become
     * BioAuthHelper operations 3, 5 and 7, or 4, 6 and 8 for Faceprint.
     */
    private void handleBioAuth(int operation, JSONObject action) throws JSONException {
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        String authenticator = actionParam.getString("AUTHENTICATOR");
        if (actionParam != null) {
            if (operation == 2 || operation == 3) {
                this.svcUserId = actionParam.getString("SVC_USER_ID");
                this.userDn = actionParam.getString("USER_DN");
            }
            // The callback is stored before validation, so any later listener answer goes to this
            // action's function.
            this.callbackJsFunc = callbackFunc;
        }
        // An empty AUTHENTICATOR is answered as 9999 without starting anything.
        if (authenticator == null || authenticator.isEmpty()) {
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", "9999");
            error.put("ERROR_MSG", "\uc0dd\uccb4\uc778\uc99d \uad6c\ubd84\ucf54\ub4dc\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
            callJavascript(callbackFunc + "('" + error.toString() + "')");
            return;
        }
        // Re-registration and release require the registered service user id.
        if ((operation == 2 || operation == 3) && (this.svcUserId == null || this.svcUserId.isEmpty())) {
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", "9999");
            error.put("ERROR_MSG", "\uc0dd\uccb4 \uc778\uc99d \ubc0f \ud574\uc9c0 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
            callJavascript(callbackFunc + "('" + error.toString() + "')");
            return;
        }
        // A new KicaAuthHelper is made for each request; a device without FIDO support gets 2010.
        if (authenticator.equals("Fingerprint_KICA")) {
            this.kicaFingerprintAuth = new KicaAuthHelper(this.context);
            if (this.kicaFingerprintAuth.isAvailableFido()) {
                try {
                    showLoading();
                    if (operation == 1) {
                        this.kicaFingerprintAuth.start(2, this.kicaAuthListener);
                        return;
                    }
                    if (operation == 2) {
                        this.kicaFingerprintAuth.start(3, this.kicaAuthListener);
                        return;
                    }
                    if (operation == 3) {
                        this.kicaFingerprintAuth.start(4, this.kicaAuthListener);
                    }
                    return;
                } catch (Exception e) {
                    hideLoading();
                    this.irisPreview.showIrisView(false);
                    e.printStackTrace();
                    return;
                }
            }
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", "2010");
            error.put("ERROR_MSG", "\uc0dd\uccb4\uc778\uc99d \uc11c\ube44\uc2a4 \uc9c0\uc6d0 \ub2e8\ub9d0\uae30\uac00 \uc544\ub2d9\ub2c8\ub2e4.");
            callJavascript(callbackFunc + "('" + error.toString() + "')");
            return;
        }
        try {
            this.bioAuthManager = new BioAuthHelper(this.context, authenticator, this.bioAuthListener);
            // The helper's own progress is turned off because this fragment shows its own loading
            // view, and only for operations 1 and 3.
            this.bioAuthManager.setShowProgress(false);
            if (this.bioAuthManager.checkAuthenticatorAvailable(authenticator)) {
                // For Iris, the preview must be made visible and handed to the helper before the
                // operation starts.
                if (authenticator.equals("Iris")) {
                    this.irisPreview.showIrisView(true);
                    this.bioAuthManager.setView(this.irisPreview.getIrisPreview());
                }
                try {
                    if (operation == 1) {
                        showLoading();
                        // Faceprint operation 1 is refused with 2018 when the device does not
                        // support it, after the loading view has been hidden again.
                        if (authenticator.equals("Faceprint")) {
                            if (DeviceUtil.isAuthenticatorSupported(this.context, "Faceprint")) {
                                this.bioAuthManager.startOperation(authenticator, 4);
                                return;
                            }
                            hideLoading();
                            JSONObject error = new JSONObject();
                            error.put("ERROR_CODE", 2018);
                            error.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(authenticator, Integer.valueOf(2018)));
                            callJavascript(callbackFunc + "('" + error.toString() + "')");
                            return;
                        }
                        this.bioAuthManager.startOperation(authenticator, 3);
                        return;
                    }
                    // Operation 2 starts without the loading view.
                    if (operation == 2) {
                        if (authenticator.equals("Faceprint")) {
                            this.bioAuthManager.startOperation(authenticator, 6);
                            return;
                        }
                        this.bioAuthManager.startOperation(authenticator, 5);
                        return;
                    }
                    if (operation == 3) {
                        showLoading();
                        if (authenticator.equals("Faceprint")) {
                            this.bioAuthManager.startOperation(authenticator, 8);
                            return;
                        }
                        this.bioAuthManager.startOperation(authenticator, 7);
                    }
                    return;
                } catch (Exception e) {
                    // A start failure hides the overlays and is only logged; the page receives no
                    // answer.
                    hideLoading();
                    this.irisPreview.showIrisView(false);
                    e.printStackTrace();
                    return;
                }
            }
            // Reached when the authenticator is not available on the device. It is answered with
            // 2010 and the message for that authenticator.
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", "2010");
            error.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(authenticator, Integer.valueOf(2010)));
            callJavascript(callbackFunc + "('" + error.toString() + "')");
        } catch (PassUnsupportedException e) {
            // PassUnsupportedException and SecurityException from creating the helper are both
            // answered as code 1 with the same message.
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", 1);
            error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(1)));
            callJavascript(callbackFunc + "('" + error.toString() + "')");
        } catch (SecurityException e) {
            JSONObject error = new JSONObject();
            error.put("ERROR_CODE", 1);
            error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(1)));
            callJavascript(callbackFunc + "('" + error.toString() + "')");
        }
    }

    /**
     * Runs biometric certificate operations 1 to 5 for actions 1022 to 1026. Operations 1 and 2
     * read REF_NUMBER and AUTH_CODE, 1 to 4 read CA_ADDRESS and CA_PORT, and USER_DN is always
     * read. Fingerprint_KICA goes through KicaAuthHelper and answers via kicaAuthCallback. Other
     * authenticators prepare a CertificateManager task and start it with bioResultListener.
     * Operation 5 removes certificates without answering, and unknown operations do nothing.
     */
    private void handleCertOperation(int operation, JSONObject action) throws JSONException {
        String authenticator;
        action.getString("ACTION_CALLBACK_FUNC");
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        // Values that an operation does not read stay empty. CA_PORT is parsed only on paths that
        // read it, so an empty port is never parsed.
        String certDn = "";
        String caAddress = certDn;
        String caPort = caAddress;
        String refNumber = caPort;
        String authCode = refNumber;
        if (actionParam != null) {
            if (operation == 1 || operation == 2) {
                refNumber = actionParam.getString("REF_NUMBER");
                authCode = actionParam.getString("AUTH_CODE");
            }
            if (operation == 1 || operation == 2 || operation == 3 || operation == 4) {
                caAddress = actionParam.getString("CA_ADDRESS");
                caPort = actionParam.getString("CA_PORT");
            }
            certDn = actionParam.getString("USER_DN");
            // AUTHENTICATOR is optional here, unlike in handleBioAuth, and defaults to Iris.
            try {
                authenticator = actionParam.getString("AUTHENTICATOR");
            } catch (JSONException unused) {
                authenticator = "Iris";
            }
        } else {
            authenticator = "";
        }
        if (authenticator.equals("Fingerprint_KICA")) {
            if (this.kicaFingerprintAuth == null) {
                this.kicaFingerprintAuth = new KicaAuthHelper(this.context);
            }
            if (operation == 1) {
                this.kicaFingerprintAuth.requestCertificate(this.kicaAuthCallback, refNumber, authCode, caAddress, Integer.parseInt(caPort));
            } else if (operation == 2) {
                this.kicaFingerprintAuth.reissueCertificate(this.kicaAuthCallback, refNumber, authCode, caAddress, Integer.parseInt(caPort));
            } else if (operation == 3) {
                this.kicaFingerprintAuth.renewCertificate(this.kicaAuthCallback, caAddress, Integer.parseInt(caPort));
            } else if (operation == 4) {
                this.kicaFingerprintAuth.revokeCertificate(this.kicaAuthCallback, caAddress, Integer.parseInt(caPort));
            } else if (operation == 5) {
                this.kicaFingerprintAuth.deleteCertificates();
            }
        } else {
            if (this.bioLoginHelper == null) {
                this.bioLoginHelper = new CertificateManager(this.context);
            }
            // Issue and reissue first delete every certificate stored by this manager, then
            // prepare the new request.
            if (operation == 1) {
                this.bioLoginHelper.deleteAllCertificates();
                this.bioLoginHelper.prepareIssue(refNumber, authCode, caAddress, Integer.parseInt(caPort));
            } else if (operation == 2) {
                this.bioLoginHelper.deleteAllCertificates();
                this.bioLoginHelper.prepareReissue(refNumber, authCode, caAddress, Integer.parseInt(caPort));
            } else if (operation == 3) {
                this.bioLoginHelper.prepareUpdate(certDn, caAddress, Integer.parseInt(caPort));
            } else if (operation == 4) {
                this.bioLoginHelper.prepareRevoke(certDn, caAddress, Integer.parseInt(caPort));
            } else {
                if (operation == 5) {
                    this.bioLoginHelper.removeCertificate(certDn);
                }
                return;
            }
            // startTask runs whichever request was prepared above; its result arrives in
            // bioResultListener.
            this.bioLoginHelper.startTask(this.bioResultListener);
        }
    }

    /**
     * Runs one scraping job. With withLogin it runs the login job 999, built by buildNhisLoginJson
     * from gubun; otherwise it runs job 101 with paramInfo as given. The result arrives in
     * onSASRunCompleted with the same id. Any exception clears the scrap state and hides the
     * progress view without answering the page.
     */
    private void runSasTask(JSONObject action, boolean withLogin) {
        try {
            JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
            String jsonRequest;
            int id;
            if (withLogin) {
                jsonRequest = buildNhisLoginJson(actionParam.getString("gubun"));
                id = 999;
            } else {
                jsonRequest = actionParam.getString("paramInfo");
                id = 101;
            }
            this.sasManager.run(id, jsonRequest);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SASException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        resetScrapState(true);
    }

    /**
     * Validates the three-field change-password pad: seq 0 is the current password, seq 1 the new
     * one, seq 2 the confirmation. The error and format rules are the same as in
     * validateTransKeyCert, but the comparison and verifySignature apply to the new password. Both
     * the current and new cipher texts are captured for the renewal request, and rejection dialogs
     * use the three-field retry callbacks (the Alt ones for action 1020).
     */
    private boolean validateTransKeyCertSign(Intent intent, int actionCode) {
        ArrayList<TransKeyResult> results = intent.getParcelableArrayListExtra("extra_transkey_result_array");
        int errorCode = 1;
        String errorMessage = null;
        for (TransKeyResult result : results) {
            errorCode = result.mErrorCode;
            errorMessage = result.mErrorMessage;
            if (errorCode != 1) {
                break;
            }
        }
        boolean z = false;
        if (errorCode != 1) {
            CommonAlertDialog.showOkDialog(this.context, "비밀번호 입력 중 오류가 발생했습니다. " + errorMessage);
            return false;
        }
        CertManager certManager = CertManager.getInstance(this.mainActivity);
        String secureKey = intent.getStringExtra("extra_transkey_secure_key");
        TransKeyResult currentResult = results.get(0);
        TransKeyResult newResult = results.get(1);
        TransKeyResult confirmResult = results.get(2);
        this.firstCipherData = currentResult.mCipherData;
        this.secondCipherData = newResult.mCipherData;
        String cipherData = newResult.mCipherData;
        if (!cipherData.equals(confirmResult.mCipherData)) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_incorrect_confirm_password, actionCode == 1020 ? this.passwordCallbackAlt : this.passwordCallback);
            return false;
        }
        int verifySignature = certManager.verifySignature(cipherData, Convert.toByteArray(secureKey));
        if (verifySignature == 1 || verifySignature == 3) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_input_length_error_msg, actionCode == 1020 ? this.passwordCallbackAlt : this.passwordCallback);
            return false;
        } else if (verifySignature == 2 || verifySignature == 4) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_incorrect_error_msg, actionCode == 1020 ? this.passwordCallbackAlt : this.passwordCallback);
            return false;
        } else if (verifySignature != 5) {
            return true;
        } else {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_formatted_special_character_exclude_error_msg, actionCode == 1020 ? this.passwordCallbackAlt : this.passwordCallback);
            return z;
        }
    }

    /**
     * Builds the answer for the iwebkey2: screens (request code 101) from the original request:
     * SIGN_DATA from the signing screen, VID_INFO from the IDN_DATA passed in, and blank
     * PLAIN_SIGN_DATA and SVR_CERT. It uses the same ERROR_CODE rule as
     * buildTransKeyCallbackScript, but sets ENC_KEY per keypad instead of once. The call goes to
     * the request's CALLBACK_FUNC.
     */
    @SuppressLint({"UseSparseArrays"})
    private String buildTransKeyCallbackScript2(Intent intent) throws JSONException {
        ArrayList<TransKeyResult> results = intent.getParcelableArrayListExtra("extra_transkey_result_array");
        String errorMessage = null;
        int errorCode = 1;
        for (TransKeyResult result : results) {
            errorCode = result.mErrorCode;
            errorMessage = result.mErrorMessage;
            if (errorCode != 1) {
                break;
            }
        }
        String secureKey = intent.getStringExtra("extra_transkey_secure_key");
        JSONObject response = new JSONObject(intent.getStringExtra("extra_transkey_request_json"));
        response.put("SIGN_DATA", intent.getStringExtra("extra_transkey_result_sign"));
        response.put("VID_INFO", intent.getStringExtra("vid_idn_data"));
        response.put("PLAIN_SIGN_DATA", "");
        response.put("SVR_CERT", "");
        response.put("ERROR_CODE", errorCode == 1 ? "0000" : Integer.valueOf(errorCode));
        if (errorCode != 1) {
            response.put("ERROR_MSG", errorMessage);
        } else {
            response.put("ERROR_MSG", "");
        }
        // Results are matched to keypads by seq no, as in buildTransKeyCallbackScript, so their
        // order does not matter.
        Map<Integer, TransKeyResult> resultsBySeqNo = new HashMap<>();
        for (TransKeyResult result : results) {
            resultsBySeqNo.put(result.mSeqNo, result);
        }
        JSONArray keypads = response.getJSONArray("KEYPADS");
        for (int i = 0; i < keypads.length(); i++) {
            JSONObject keypad = keypads.getJSONObject(i);
            TransKeyResult result = resultsBySeqNo.get(keypad.getInt("SEQ_NO"));
            if (result != null) {
                String inputLength;
                // Keypads other than C and C2 carry the secure key, the cipher text and the input
                // length; for example, a six-character entry gets INPUT_LENGTH 6.
                if (!keypad.get("SECU_TYPE").equals("C") && !keypad.get("SECU_TYPE").equals("C2")) {
                    keypad.put("ENC_KEY", secureKey);
                    keypad.put("ENC_DATA", result.mCipherData);
                    inputLength = Integer.toString(result.mInputLength);
                } else {
                    // Certificate keypads carry no keypad cipher data.
                    keypad.put("ENC_KEY", "");
                    keypad.put("ENC_DATA", "");
                    inputLength = "0";
                }
                keypad.put("INPUT_LENGTH", inputLength);
                // S and KC keypads carry extra values from their result: the smart OTP data and
                // the SSC transaction code.
                if (keypad.get("SECU_TYPE").equals("S")) {
                    keypad.put("SMART_OTP_AUTH_NO", result.mSmartOtpEncryptedData);
                }
                if (keypad.get("SECU_TYPE").equals("KC")) {
                    keypad.put("SSC_TRN_CD", result.mSSCTrnCd);
                }
            }
        }
        // The flag is added only when the signing screen reported Y for the IC certificate
        // signature.
        if (intent.getStringExtra("extra_ic_cert_sign_value_passed") != null
                && "Y".equals(intent.getStringExtra("extra_ic_cert_sign_value_passed"))) {
            response.put("IC_CERT_SIGN_USED", "Y");
        }
        return response.getString("CALLBACK_FUNC") + "('" + response.toString() + "')";
    }

    /**
     * Clears the scraping data in the session and the pending action. hideProgressView is posted
     * to the UI thread, so this method can be called from the scraping result listener as well as
     * from UI code.
     */
    private void resetScrapState(boolean hideProgressView) {
        SessionManager.getInstance().initScrapData();
        this.pendingSasJson = "";
        if (hideProgressView) {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainWebFragment.this.mainActivity.hideProgressView();
                }
            });
        }
    }

    /**
     * Continues a certificate password pad (request code 102) after RESULT_OK; the action saved in
     * actionJson picks the path. 1010 and 1011 send new-certificate request parameters and 1012
     * sends reissue parameters, all with the new password. 1020 and 1021 send renewal parameters
     * with the current and new passwords for the certificate found by SERIAL. A failed validation
     * returns early and leaves the retry dialog to continue, and results reach certListener.
     */
    private void handleCertResult(Intent intent) throws JSONException {
        CertManager certManager = CertManager.getInstance(this.mainActivity);
        // actionJson was saved by dispatchCertAction before the pad opened. The callback name is
        // restored from it because opening the pad cleared callbackFunc.
        JSONObject action = new JSONObject(this.actionJson);
        this.callbackFunc = action.get("ACTION_CALLBACK_FUNC").toString();
        int actionCode = WebActions.getIntActionCodeExceptType(action.getString("ACTION_CODE"));
        if (actionCode == 1010 || actionCode == 1011 || actionCode == 1012) {
            if (!validateTransKeyCert(intent, actionCode)) {
                return;
            }
            JSONObject actionParam = new JSONObject(action.get("ACTION_PARAM").toString());
            int type = Integer.parseInt(actionParam.get("TYPE").toString());
            String refCode = actionParam.get("REF_CODE").toString();
            String authCode = actionParam.get("AUTH_CODE").toString();
            String caAddress = actionParam.get("CA_ADDRESS").toString();
            int caPort = Integer.parseInt(actionParam.get("CA_PORT").toString());
            String secureKey = intent.getStringExtra("extra_transkey_secure_key");
            if (actionCode == 1010) {
                certManager.setRequestParams(caPort, caAddress, 101, refCode, authCode, type, this.firstCipherData, 0, "", "", Convert.toByteArray(secureKey));
            } else if (actionCode != 1011) {
                if (actionCode == 1012) {
                    certManager.setReissueParams(caPort, caAddress, 101, refCode, authCode, type, this.firstCipherData, Convert.toByteArray(secureKey));
                }
            } else {
                certManager.setRequestParams(caPort, caAddress, 101, refCode, authCode, type, this.firstCipherData, 0, "", "", Convert.toByteArray(secureKey));
            }
            certManager.requestCert(this.certListener);
            // The password cipher text is dropped right after the request, so a later request
            // cannot pick it up.
            this.firstCipherData = null;
        } else if (actionCode == 1020 || actionCode == 1021) {
            if (!validateTransKeyCertSign(intent, actionCode)) {
                return;
            }
            JSONObject actionParam = new JSONObject(action.get("ACTION_PARAM").toString());
            int type = Integer.parseInt(actionParam.get("TYPE").toString());
            String caAddress = actionParam.get("CA_ADDRESS").toString();
            int caPort = Integer.parseInt(actionParam.get("CA_PORT").toString());
            // The DN to renew is looked up from SERIAL, with the same constant 101 used by the
            // other CertManager calls in this file.
            String certDn = certManager.findCertDn(101, actionParam.get("SERIAL").toString());
            String secureKey = intent.getStringExtra("extra_transkey_secure_key");
            certManager.setRenewParams(caPort, caAddress, 101, certDn, type, this.firstCipherData, this.secondCipherData, 0, Convert.toByteArray(secureKey));
            certManager.requestCert(this.certListener);
            this.firstCipherData = null;
            this.secondCipherData = null;
        }
    }

    /**
     * Opens the custom secure keypad for an iwebkey: request and waits for request code 100. The
     * key is the request's ENC_KEY, else the session secure key, else a new random key, and it is
     * passed on so the answer can report it. Each KEYPADS entry becomes a TransKeyParam. Parse
     * failures are only logged, so the page receives no answer.
     */
    private void handleTransKeyRequest(String encodedRequest) {
        try {
            String requestJson = URLDecoder.decode(encodedRequest, "UTF-8");
            Logger.d(this.simpleName, "handleIWebKey, json=" + new JSONObject(requestJson).toString(2));
            JSONObject request = new JSONObject(requestJson);
            Intent intent = new Intent(this.context, CustomTransKeyActivity.class);
            intent.putExtra("extra_transkey_request_json", requestJson);
            intent.putExtra("extra_transkey_title", request.getString("TITLE"));
            String secureKey = request.optString("ENC_KEY");
            if (secureKey.length() == 0) {
                secureKey = SessionManager.getInstance().getSecureKey();
                if (secureKey == null || secureKey.length() == 0) {
                    secureKey = Convert.getRandomKey();
                }
            }
            intent.putExtra("extra_transkey_secure_key", secureKey);
            JSONArray keypads = request.getJSONArray("KEYPADS");
            ArrayList<TransKeyParam> keypadParams = new ArrayList<>();
            for (int i = 0; i < keypads.length(); i++) {
                JSONObject keypad = keypads.getJSONObject(i);
                TransKeyParam transKeyParam = new TransKeyParam();
                transKeyParam.mSeqNo = keypad.getInt("SEQ_NO");
                transKeyParam.mSecuType = keypad.getString("SECU_TYPE");
                // Types C and C2 get mTransKeyXecureEncrypted 1; every other type gets 0.
                if ("C".equals(transKeyParam.mSecuType) || "C2".equals(transKeyParam.mSecuType)) {
                    transKeyParam.mTransKeyXecureEncrypted = 1;
                } else {
                    transKeyParam.mTransKeyXecureEncrypted = 0;
                }
                transKeyParam.mInputId = keypad.optString("INPUT_ID");
                transKeyParam.mKeypadType = keypad.optInt("KEYPAD_TYPE");
                transKeyParam.mLabelName = keypad.getString("LABEL_NAME");
                transKeyParam.mLabelValue = keypad.optString("LABEL_VALUE");
                transKeyParam.mHint = keypad.optString("HINT");
                transKeyParam.mMinLength = keypad.optInt("MIN_LENGTH");
                // A MAX_LENGTH of 52 is raised to 56 and any other value is kept, so 12 stays 12;
                // a missing value gives 0.
                transKeyParam.mMaxLength = keypad.optInt("MAX_LENGTH") == 52 ? 56 : keypad.optInt("MAX_LENGTH");
                transKeyParam.mIsShowInputLength = false;
                if (keypad.optString("DISPLAY_INPUT_SIZE").equals("Y")) {
                    transKeyParam.mIsShowInputLength = true;
                }
                keypadParams.add(transKeyParam);
            }
            intent.putExtra("extra_transkey_param_array", keypadParams);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the screen for an iwebkey2: request and waits for request code 101. Without C or C2
     * keypads and without PLAIN_SIGN_DATA, the security card keypad is used; otherwise the
     * certificate list screen, in list type 3, signs PLAIN_SIGN_DATA. A PURPOSE key clears the
     * scraping data, and PURPOSE SCRAP also turns on scrap mode.
     */
    private void handleTransKeyRequest2(String encodedRequest) {
        Intent intent;
        String serialKey;
        try {
            String requestJson = URLDecoder.decode(encodedRequest, "UTF-8");
            Logger.d(this.simpleName, "handleIWebKey2, json=" + new JSONObject(requestJson).toString(2));
            JSONObject request = new JSONObject(requestJson);
            JSONArray keypads = request.getJSONArray("KEYPADS");
            ArrayList<TransKeyParam> keypadParams = new ArrayList<>();
            int bioCertLogin = 0;
            boolean hasCertKeypad = false;
            boolean hasC2Keypad = false;
            for (int i = 0; i < keypads.length(); i++) {
                JSONObject keypad = keypads.getJSONObject(i);
                TransKeyParam transKeyParam = new TransKeyParam();
                transKeyParam.mSeqNo = keypad.getInt("SEQ_NO");
                transKeyParam.mSecuType = keypad.getString("SECU_TYPE");
                transKeyParam.mRndNo = keypad.optInt("RND_NO");
                transKeyParam.mInputId = keypad.optString("INPUT_ID");
                transKeyParam.mKeypadType = keypad.optInt("KEYPAD_TYPE");
                transKeyParam.mLabelName = keypad.getString("LABEL_NAME");
                transKeyParam.mHint = keypad.optString("HINT");
                transKeyParam.mMinLength = keypad.optInt("MIN_LENGTH");
                transKeyParam.mMaxLength = keypad.optInt("MAX_LENGTH") == 52 ? 56 : keypad.optInt("MAX_LENGTH");
                keypadParams.add(transKeyParam);
                // mUseICCert is set only for certificate keypads, from USE_IC_CERT or as an empty
                // string.
                if (transKeyParam.mSecuType.equals("C") || transKeyParam.mSecuType.equals("C2")) {
                    if (transKeyParam.mSecuType.equals("C2")) {
                        hasC2Keypad = true;
                    }
                    transKeyParam.mUseICCert = keypad.optString("USE_IC_CERT", "");
                    hasCertKeypad = true;
                }
            }
            String plainSignData = request.optString("PLAIN_SIGN_DATA");
            if (!hasCertKeypad && (plainSignData == null || plainSignData.length() == 0)) {
                intent = new Intent(this.context, SecurityCardTransKeyActivity.class);
            } else {
                intent = new Intent(this.context, CertSimpleListScreen.class);
                intent.putExtra("extra_cert_list_type", 3);
                intent.putExtra("extra_data_for_cert_sign", plainSignData);
            }
            intent.putExtra("extra_transkey_param_array", keypadParams);
            intent.putExtra("server_cert", request.optString("SVR_CERT"));
            intent.putExtra("vid_idn_data", request.optString("IDN_DATA"));
            if (SessionManager.getInstance().getBIOCertLoginYn() != null && SessionManager.getInstance().getBIOCertLoginYn().equals("Y")) {
                bioCertLogin = 1;
            }
            // Unless biometric certificate login is Y, a serial to search for is passed: SERIAL_NO
            // when a C2 keypad is present, otherwise the session's certificate serial. Empty
            // values add nothing.
            if (bioCertLogin == 0) {
                if (hasC2Keypad) {
                    serialKey = request.optString("SERIAL_NO");
                    if (serialKey != null && serialKey.length() > 0) {
                        intent.putExtra("search_serial_key", serialKey);
                    }
                } else {
                    serialKey = SessionManager.getInstance().getCertSerialHex();
                    if (serialKey != null && serialKey.length() > 0) {
                        intent.putExtra("search_serial_key", serialKey);
                    }
                }
            }
            intent.putExtra("extra_transkey_request_json", requestJson);
            intent.putExtra("extra_transkey_title", request.optString("TITLE"));
            // The key follows the same order as in handleTransKeyRequest: the request's ENC_KEY,
            // then the session key, then a random one.
            String secureKey = request.optString("ENC_KEY");
            if (secureKey.length() == 0) {
                secureKey = SessionManager.getInstance().getSecureKey();
                if (secureKey == null || secureKey.length() == 0) {
                    secureKey = Convert.getRandomKey();
                }
            }
            intent.putExtra("extra_transkey_secure_key", secureKey);
            if (request.has("PURPOSE")) {
                SessionManager.getInstance().initScrapData();
                if ("SCRAP".equals(request.optString("PURPOSE"))) {
                    intent.putExtra("extra_use_scrap", true);
                }
            }
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles action type 0 by numeric code. Codes 1000, 1001, 1003, 1005, 1013, 1017 and 1030 are
     * accepted without effect, and unknown codes are ignored. The 3000 range covers biometrics:
     * readiness checks answered with IS_AVAILABLE, operations routed to handleBioAuth (with
     * AUTHENTICATOR forced for 3002, 3003 and 3009), and the 3004 and 3008 answers, which also
     * switch local login-use settings to N. Code 9999 finishes the app.
     */
    private void dispatchWebAction(JSONObject action) throws JSONException {
        int actionCode = WebActions.getIntActionCodeExceptType(action.getString("ACTION_CODE"));
        switch (actionCode) {
            case 1000:
            case 1001:
            case 1003:
            case 1005:
                break;
            case 1002:
                this.mainActivity.logout();
                break;
            case 1004:
                this.mainActivity.goHome();
                break;
            case 1006:
                handleLogin(action);
                break;
            case 1009:
                handlePageWithPermission(action);
                break;
            case 1010:
                handleSetCallbackOpen(action);
                break;
            case 1011:
                handleLoading(action);
                break;
            case 1012:
                handlePdfViewer(action);
                break;
            case 1013:
            case 1017:
                break;
            case 1014:
                handleGetAppInstallStatus(action);
                break;
            case 1015:
                handleVoiceSearch(action);
                break;
            case 1016:
                handleOpenExternalUrl(action);
                break;
            case 1018:
                handleSnsShare(action);
                break;
            case 1020:
                handleSessionUpdate(action);
                break;
            case 1022:
                handlePushPageHistory(action);
                break;
            case 1023:
                handlePopPageHistory(action);
                break;
            case 1024:
                handleMarketLink(action);
                break;
            case 1025:
                handleDial(action);
                break;
            case 1026:
                handleMenuSearch(action);
                break;
            case 1027:
                handleMenuOpen(action);
                break;
            case 1028:
                handleCheckLoginPage(action);
                break;
            case 1029:
                handlePlayAudio(action);
                break;
            case 1030:
                break;
            case 1034:
                handleSetRequestParam(action);
                break;
            case 1035:
                refreshSessionTime(action);
                break;
            case 1036: {
                // LOGIN_STATUS Y marks a login change, and an empty value marks none. The
                // navigation buttons are shown again and the personal view flag is cleared before
                // mainActivity.onResume is called directly.
                String loginStatus = action.getJSONObject("ACTION_PARAM").getString("LOGIN_STATUS");
                boolean loginStatusChange = loginStatus != null && !"".equals(loginStatus) ? "Y".equals(loginStatus) : false;
                SessionManager.getInstance().setLoginStatusChange(loginStatusChange);
                SessionManager.getInstance().setNaviButtonHidden("N");
                SessionManager.getInstance().setPersonalView(false);
                this.mainActivity.onResume();
                break;
            }
            case 1037: {
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                callJavascript(callbackFunc + "()");
                break;
            }
            case 1046:
                handleScrapCert(action);
                break;
            case 1072:
                launchAppOrMarket(action);
                break;
            case 1801:
                handleSetGoHome(action);
                break;
            case 2000:
                handleSetSimpleLogin(action);
                break;
            case 2001:
                handleGetPinStatus(action);
                break;
            case 2002:
                openSimpleLoginSetting();
                break;
            // Reports whether the iris authenticator is ready. If the helper cannot be created,
            // the answer is IS_AVAILABLE false with code 1, or 2010 for a SecurityException.
            case 3000: {
                JSONObject result = new JSONObject();
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                try {
                    this.bioAuthManager = new BioAuthHelper(this.context, "Iris", this.bioAuthListener);
                } catch (PassUnsupportedException e) {
                    result = new JSONObject();
                    result.put("IS_AVAILABLE", false);
                    result.put("ERROR_CODE", 1);
                    result.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(1)));
                    callJavascript(callbackFunc + "('" + result.toString() + "')");
                    return;
                } catch (SecurityException e2) {
                    result = new JSONObject();
                    result.put("IS_AVAILABLE", false);
                    result.put("ERROR_CODE", 2010);
                    result.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(2010)));
                    callJavascript(callbackFunc + "('" + result.toString() + "')");
                    return;
                }
                result.put("IS_AVAILABLE", this.bioAuthManager.isIrisReady());
                callJavascript(callbackFunc + "('" + result.toString() + "')");
                break;
            }
            // Besides iris readiness, returns FP_NAME_LIST with the names of registered
            // fingerprints in index order. The list is filled only when isIrisReady returned true
            // and is empty otherwise.
            case 3001: {
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                new JSONObject();
                try {
                    this.bioAuthManager = new BioAuthHelper(this.context, "Iris", this.bioAuthListener);
                } catch (PassUnsupportedException e) {
                    JSONObject error = new JSONObject();
                    error.put("ERROR_CODE", 1);
                    error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(1)));
                    callJavascript(callbackFunc + "('" + error.toString() + "')");
                    return;
                } catch (SecurityException e2) {
                    JSONObject error = new JSONObject();
                    error.put("ERROR_CODE", 2010);
                    error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(2010)));
                    callJavascript(callbackFunc + "('" + error.toString() + "')");
                    return;
                }
                this.bioAuthManager.setShowProgress(false);
                boolean isIrisReady = this.bioAuthManager.isIrisReady();
                SpassFingerprint spassFingerprint = new SpassFingerprint(this.context);
                JSONArray fingerprintNames = new JSONArray();
                if (isIrisReady) {
                    SparseArray registeredFingerprintName = spassFingerprint.getRegisteredFingerprintName();
                    if (registeredFingerprintName != null) {
                        for (int i = 0; i < registeredFingerprintName.size(); i++) {
                            String name = (String) registeredFingerprintName.get(registeredFingerprintName.keyAt(i));
                            JSONObject entry = new JSONObject();
                            entry.put("NAME", name);
                            fingerprintNames.put(i, entry);
                        }
                    }
                }
                JSONObject result = new JSONObject();
                result.put("IS_AVAILABLE", isIrisReady);
                result.put("FP_NAME_LIST", fingerprintNames);
                callJavascript(callbackFunc + "('" + result.toString() + "')");
                break;
            }
            // 3002, 3003 and 3009 overwrite AUTHENTICATOR in the page's parameters, so the
            // operation always uses the authenticator named in the code.
            case 3002: {
                JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
                actionParam.put("AUTHENTICATOR", "Iris");
                action.put("ACTION_PARAM", actionParam);
                handleBioAuth(1, action);
                break;
            }
            case 3003: {
                JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
                actionParam.put("AUTHENTICATOR", "Iris");
                action.put("ACTION_PARAM", actionParam);
                handleBioAuth(2, action);
                break;
            }
            // Answers with the device id, service id and signature digest, and sets the local iris
            // and face login-use settings to N; no biometric helper is involved.
            case 3004: {
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                JSONObject result = new JSONObject();
                result.put("DEVICE_ID", DeviceUtil.getDeviceId(this.context));
                result.put("SVC_APP_ID", BioConfig.getServiceId());
                result.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(this.context, this.context.getPackageName()));
                result.put("ERROR_CODE", "0000");
                result.put("ERROR_MSG", "정상");
                WooriPrefs.putBIOIrisLoginUse(this.context, "N");
                WooriPrefs.putBIOFaceLoginUse(this.context, "N");
                callJavascript(callbackFunc + "('" + result.toString() + "')");
                break;
            }
            // Fingerprint availability check. Fingerprint_KICA asks KicaAuthHelper for FIDO
            // support; other values build a Fingerprint BioAuthHelper, and failures to create it
            // are answered as code 1 or 2013.
            case 3005: {
                JSONObject result = new JSONObject();
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                boolean available;
                if (action.getJSONObject("ACTION_PARAM").getString("AUTHENTICATOR").equals("Fingerprint_KICA")) {
                    this.kicaFingerprintAuth = new KicaAuthHelper(this.context);
                    available = this.kicaFingerprintAuth.isAvailableFido();
                } else {
                    try {
                        this.bioAuthManager = new BioAuthHelper(this.context, "Fingerprint", this.bioAuthListener);
                    } catch (PassUnsupportedException e3) {
                        JSONObject error = new JSONObject();
                        error.put("IS_AVAILABLE", false);
                        error.put("ERROR_CODE", 1);
                        error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(1)));
                        callJavascript(callbackFunc + "('" + error.toString() + "')");
                        return;
                    } catch (SecurityException e4) {
                        JSONObject error = new JSONObject();
                        error.put("IS_AVAILABLE", false);
                        error.put("ERROR_CODE", 2013);
                        error.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(Integer.valueOf(2013)));
                        callJavascript(callbackFunc + "('" + error.toString() + "')");
                        return;
                    }
                    available = this.bioAuthManager.checkAuthenticatorAvailable("Fingerprint");
                }
                result.put("IS_AVAILABLE", available);
                callJavascript(callbackFunc + "('" + result.toString() + "')");
                break;
            }
            case 3006:
                handleBioAuth(1, action);
                break;
            case 3007:
                handleBioAuth(2, action);
                break;
            // Works like 3004 but for fingerprints: it sets the matching fingerprint login-use
            // setting and the face login-use setting to N and answers with ids. For
            // Fingerprint_KICA, the device id comes from SystemUtil and the app id and hash are
            // empty.
            case 3008: {
                String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                JSONObject result = new JSONObject();
                String appCertHash;
                if (action.getJSONObject("ACTION_PARAM").getString("AUTHENTICATOR").equals("Fingerprint_KICA")) {
                    WooriPrefs.putBIOKICAFingerprintLoginUse(this.context, "N");
                    result.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this.context));
                    result.put("SVC_APP_ID", "");
                    appCertHash = "";
                } else {
                    WooriPrefs.putBIOFingerprintLoginUse(this.context, "N");
                    result.put("DEVICE_ID", DeviceUtil.getDeviceId(this.context));
                    result.put("SVC_APP_ID", BioConfig.getServiceId());
                    appCertHash = DeviceUtil.getSignatureDigest(this.context, this.context.getPackageName());
                }
                result.put("SVC_APP_CERT_HASH", appCertHash);
                WooriPrefs.putBIOFaceLoginUse(this.context, "N");
                result.put("ERROR_CODE", "0000");
                result.put("ERROR_MSG", "정상");
                callJavascript(callbackFunc + "('" + result.toString() + "')");
                break;
            }
            case 3009: {
                JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
                actionParam.put("AUTHENTICATOR", "Faceprint");
                action.put("ACTION_PARAM", actionParam);
                handleBioAuth(1, action);
                break;
            }
            // Stores STATUS as the face login-use setting without answering the page.
            case 3010:
                WooriPrefs.putBIOFaceLoginUse(this.context, action.getJSONObject("ACTION_PARAM").getString("STATUS"));
                break;
            case 9999:
                this.mainActivity.finishApp();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the biometric signing screen for an iwebkey3: request and waits for request code 108.
     * The request's SERIAL_NO selects the certificate, falling back to the session's certificate
     * serial. The secure key follows the same order as in the keypad requests.
     * buildBioAuthCallbackScript later reads the authenticator type from the result intent.
     */
    private void handleBioAuthRequest(String encodedRequest) {
        try {
            String requestJson = URLDecoder.decode(encodedRequest, "UTF-8");
            Logger.d(this.simpleName, "handleIWebKey3, json=" + new JSONObject(requestJson).toString(2));
            JSONObject request = new JSONObject(requestJson);
            String plainSignData = request.optString("PLAIN_SIGN_DATA");
            Intent intent = new Intent(this.context, BioAuthActivity.class);
            intent.putExtra("extra_data_for_cert_sign", plainSignData);
            intent.putExtra("server_cert", request.optString("SVR_CERT"));
            intent.putExtra("vid_idn_data", request.optString("IDN_DATA"));
            String serialNo = request.optString("SERIAL_NO");
            if (serialNo == null || serialNo.length() <= 0) {
                String certSerialHex = SessionManager.getInstance().getCertSerialHex();
                if (certSerialHex != null && certSerialHex.length() > 0) {
                    intent.putExtra("search_serial_key", certSerialHex);
                }
            } else {
                intent.putExtra("search_serial_key", serialNo);
            }
            intent.putExtra("extra_bio_request_json", requestJson);
            intent.putExtra("extra_bio_title", request.optString("TITLE"));
            intent.putExtra("extra_bio_authenticator_type", request.optString("AUTHENTICATOR"));
            String secureKey = request.optString("ENC_KEY");
            if (secureKey.length() == 0) {
                secureKey = SessionManager.getInstance().getSecureKey();
                if (secureKey == null || secureKey.length() == 0) {
                    secureKey = Convert.getRandomKey();
                }
            }
            intent.putExtra("extra_transkey_secure_key", secureKey);
            startActivityForResult(intent, 108);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles action type 1 by numeric code. The numbers overlap with the type 0 codes: 1002
     * returns the push token here but logs out in dispatchWebAction. The type must therefore be
     * checked first, as handleWebAction does. Unknown codes are ignored.
     */
    private void dispatchNativeAction(JSONObject action) throws IOException, JSONException {
        switch (WebActions.getIntActionCodeExceptType(action.getString("ACTION_CODE"))) {
            case 1000:
                handleGetPhoneNumber(action);
                return;
            case 1001:
                handleGetDeviceId(action);
                return;
            case 1002:
                handleGetPushToken(action);
                return;
            case 1003:
                handleUpdateShoppingBasket(action);
                return;
            case 1004:
                handleGetShoppingBasket(action);
                return;
            case 1005:
                handleGetBasketCount(action);
                return;
            case 1006:
                handlePersonalImageDialog(action);
                return;
            case 1007:
                handleDeletePersonalImage(action);
                return;
            case 1008:
                handleReadPersonalImage(action);
                return;
            case 1009:
                handleSetForeignExchangeRate(action);
                return;
            case 1010:
                handleGetForeignExchangeRate(action);
                return;
            case 1011:
                handleSaveScreenCapture(action);
                return;
            case 1013:
                savePreference(action);
                return;
            case 1014:
                callbackWithPreference(action);
                return;
            case 1020:
                handleEncryptE2E(action);
                return;
            default:
                return;
        }
    }

    /**
     * Visibility 0 is View.VISIBLE.
     */
    private boolean isErrorPageShown() {
        return this.errorPageView.getVisibility() == 0;
    }

    /**
     * Counts the stored basket items; the result is 0 for an empty or unparsable store.
     */
    private int getBasketCount() {
        try {
            String shoppingBasket = WooriPrefs.getShoppingBasket(this.context);
            if (shoppingBasket.length() > 0) {
                return new JSONArray(shoppingBasket).length();
            }
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Entry point for iwebaction: URLs. ACTION_CODE yields a type and a numeric code. Types 0, 1,
     * 2 and 3 go to the web, native, certificate and bank-sign dispatchers, and any other type
     * shows the unregistered-code alert. Handlers may throw: every exception, including JSON parse
     * errors, ends here with the generic web action error dialog and no answer to the page.
     */
    private void handleWebAction(String encodedAction) {
        try {
            String json = URLDecoder.decode(encodedAction, "UTF-8");
            Logger.d(this.simpleName, "handleIWebAction, json=" + new JSONObject(json).toString(2));
            JSONObject action = new JSONObject(json);
            String actionCode = action.getString("ACTION_CODE");
            int actionType = WebActions.getActionType(actionCode);
            if (actionType == 0) {
                dispatchWebAction(action);
            } else if (actionType == 1) {
                dispatchNativeAction(action);
            } else if (actionType == 2) {
                dispatchCertAction(action);
            } else if (actionType != 3) {
                CommonAlertDialog.showOkDialog(this.context, R.string.alert_not_registered_action_code_msg);
            } else {
                dispatchBankSignAction(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_web_action_arror_msg);
        }
    }

    /**
     * Routes action type 2. 1004 deletes a certificate, 1010 opens the Alt new-password pad and
     * 1011 and 1012 the plain one, 1020 opens the Alt change-password pad and 1021 the plain one.
     * 1022 to 1026 become handleCertOperation operations 1 to 5, and other codes are ignored.
     */
    private void dispatchCertAction(JSONObject action) throws JSONException {
        // Saved first, because the pads and listeners that finish these actions read it back
        // later.
        this.actionJson = action.toString();
        int actionCode = WebActions.getIntActionCodeExceptType(action.getString("ACTION_CODE"));
        if (actionCode != 1004) {
            if (actionCode != 1010) {
                if (actionCode == 1011 || actionCode == 1012) {
                    openNewCertPasswordPad(this.actionJson);
                    return;
                }
                switch (actionCode) {
                    case 1020:
                        openChangePasswordPadAlt(this.actionJson);
                        return;
                    case 1021:
                        openChangePasswordPad(this.actionJson);
                        return;
                    case 1022:
                        handleCertOperation(1, action);
                        return;
                    case 1023:
                        handleCertOperation(2, action);
                        return;
                    case 1024:
                        handleCertOperation(3, action);
                        return;
                    case 1025:
                        handleCertOperation(4, action);
                        return;
                    case 1026:
                        handleCertOperation(5, action);
                        return;
                    default:
                        return;
                }
            } else {
                openNewCertPasswordPadAlt(this.actionJson);
            }
        } else {
            handleCertDelete(this.actionJson);
        }
    }

    /**
     * Opens an image picker under request code 104. Above API 18 it uses OPEN_DOCUMENT limited to
     * openable images; before that it uses GET_CONTENT on the media store.
     */
    @SuppressLint({"InlinedApi"})
    private void openImagePicker() {
        if (Build.VERSION.SDK_INT > 18) {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            startActivityForResult(intent, 104);
            return;
        }
        Uri parse = Uri.parse("content://media/external/images/media");
        Intent intent2 = new Intent("android.intent.action.VIEW", parse);
        intent2.setAction("android.intent.action.GET_CONTENT");
        intent2.setType("image/*");
        startActivityForResult(intent2, 104);
    }

    /**
     * Sends the recognized text to the voice callback as an object with a TEXT key. Nothing is
     * sent if no voice search has set a callback.
     */
    private void handleVoiceResult(String text) {
        Logger.d(this.simpleName, "handleVoiceSearchCallback, text=" + text);
        try {
            if (this.voiceCallbackFunc != null) {
                JSONObject result = new JSONObject();
                result.put("TEXT", text);
                callJavascript(this.voiceCallbackFunc + "('" + result.toString() + "')");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes action type 3 to BankSignServiceManager, which receives this fragment and the action.
     * The codes are 2001 issue, 2006 register bank, 2010 change password, 2020 delete, 2900
     * app-installed check, 2901 symmetric key and 2902 certificate check; others are only logged.
     */
    private void dispatchBankSignAction(JSONObject action) throws JSONException {
        this.actionJson = action.toString();
        BankSignServiceManager bankSignManager = BankSignServiceManager.getInstance();
        int actionCode = WebActions.getIntActionCodeExceptType(action.getString("ACTION_CODE"));
        if (actionCode == 2001) {
            bankSignManager.processIssueCert(this, action);
        } else if (actionCode == 2006) {
            bankSignManager.processRegisterBank(this, action);
        } else if (actionCode != 2010) {
            if (actionCode == 2020) {
                bankSignManager.processDeleteCert(this, action);
            } else if (actionCode == 2900) {
                bankSignManager.processIsAppInstalled(this, action);
            } else if (actionCode != 2901) {
                if (actionCode != 2902) {
                    Logger.d(this.simpleName, "web action type error");
                    return;
                }
                bankSignManager.processCheckCert(this, action);
            } else {
                bankSignManager.processCreateSymKey(this, action);
            }
        } else {
            bankSignManager.processChangePWD(this, action);
        }
    }

    /**
     * Delegates to the activity's loading overlay, as hideLoading does.
     */
    private void showLoading() {
        this.mainActivity.showLoading();
    }

    /**
     * Opens the two-field new certificate password pad and waits for request code 102. Both fields
     * are type P, 10 to 56 characters, with the count shown. The key is the session secure key or
     * a new random one.
     */
    private void openNewCertPasswordPad(String actionJson) {
        ArrayList<TransKeyParam> arrayList = new ArrayList<>();
        String secureKey = SessionManager.getInstance().getSecureKey();
        if (secureKey == null || secureKey.length() == 0) {
            secureKey = Convert.getRandomKey();
        }
        Intent intent = new Intent(this.context, CustomTransKeyActivity.class);
        intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
        intent.putExtra("extra_transkey_secure_key", secureKey);
        TransKeyParam passwordParam = new TransKeyParam();
        passwordParam.mSeqNo = 0;
        passwordParam.mSecuType = "P";
        passwordParam.mTransKeyXecureEncrypted = 1;
        passwordParam.mRndNo = 0;
        passwordParam.mInputId = "0";
        passwordParam.mKeypadType = 0;
        passwordParam.mLabelName = getString(R.string.string_cert_password_new_input);
        passwordParam.mHint = getString(R.string.string_cert_password_new_hint);
        passwordParam.mMinLength = 10;
        passwordParam.mMaxLength = 56;
        passwordParam.mIsShowInputLength = true;
        TransKeyParam confirmParam = new TransKeyParam();
        confirmParam.mSeqNo = 1;
        confirmParam.mSecuType = "P";
        confirmParam.mTransKeyXecureEncrypted = 1;
        confirmParam.mRndNo = 0;
        confirmParam.mInputId = "0";
        confirmParam.mKeypadType = 0;
        confirmParam.mLabelName = getString(R.string.string_cert_password_new_confirm);
        confirmParam.mHint = getString(R.string.string_cert_password_new_hint);
        confirmParam.mMinLength = 10;
        confirmParam.mMaxLength = 56;
        confirmParam.mIsShowInputLength = true;
        arrayList.add(passwordParam);
        arrayList.add(confirmParam);
        intent.putExtra("extra_transkey_param_array", arrayList);
        startActivityForResult(intent, 102);
        // Emptied after launching; handleCertResult restores the callback from actionJson.
        this.firstCipherData = "";
        this.callbackFunc = "";
    }

    /**
     * An empty ACTION_PARAM opens the plain login. Otherwise the parameters go to the login
     * screen, and loginTargetPending records whether LOGIN_TARGET_PAGE was given so that onResume
     * returns to the top of the history afterwards.
     */
    private void handleLogin(JSONObject action) {
        JSONObject actionParam = action.optJSONObject("ACTION_PARAM");
        if (actionParam == null || actionParam.length() == 0) {
            this.mainActivity.goLogin();
            return;
        }
        this.loginTargetPending = actionParam.optString("LOGIN_TARGET_PAGE").length() > 0;
        this.mainActivity.goLogin(actionParam);
    }

    private void hideLoading() {
        this.mainActivity.hideLoading();
    }

    /**
     * Builds the same pad as openNewCertPasswordPad; opened for action 1010 and by
     * certPasswordCallbackAlt.
     */
    private void openNewCertPasswordPadAlt(String actionJson) {
        ArrayList<TransKeyParam> arrayList = new ArrayList<>();
        String secureKey = SessionManager.getInstance().getSecureKey();
        if (secureKey == null || secureKey.length() == 0) {
            secureKey = Convert.getRandomKey();
        }
        Intent intent = new Intent(this.context, CustomTransKeyActivity.class);
        intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
        intent.putExtra("extra_transkey_secure_key", secureKey);
        TransKeyParam passwordParam = new TransKeyParam();
        passwordParam.mSeqNo = 0;
        passwordParam.mSecuType = "P";
        passwordParam.mTransKeyXecureEncrypted = 1;
        passwordParam.mRndNo = 0;
        passwordParam.mInputId = "0";
        passwordParam.mKeypadType = 0;
        passwordParam.mLabelName = getString(R.string.string_cert_password_new_input);
        passwordParam.mHint = getString(R.string.string_cert_password_new_hint);
        passwordParam.mMinLength = 10;
        passwordParam.mMaxLength = 56;
        passwordParam.mIsShowInputLength = true;
        TransKeyParam confirmParam = new TransKeyParam();
        confirmParam.mSeqNo = 1;
        confirmParam.mSecuType = "P";
        confirmParam.mTransKeyXecureEncrypted = 1;
        confirmParam.mRndNo = 0;
        confirmParam.mInputId = "0";
        confirmParam.mKeypadType = 0;
        confirmParam.mLabelName = getString(R.string.string_cert_password_new_confirm);
        confirmParam.mHint = getString(R.string.string_cert_password_new_hint);
        confirmParam.mMinLength = 10;
        confirmParam.mMaxLength = 56;
        confirmParam.mIsShowInputLength = true;
        arrayList.add(passwordParam);
        arrayList.add(confirmParam);
        intent.putExtra("extra_transkey_param_array", arrayList);
        startActivityForResult(intent, 102);
        this.firstCipherData = "";
        this.callbackFunc = "";
    }

    /**
     * Opens a page after checking the permissions its APP_URL needs. If any is denied, the
     * permission choice screen starts under REQUEST_PERMISSION_CHOICE carrying the action, and
     * onActivityResult opens the page from the returned JSON. Without an APP_URL, or when no
     * permission is required, the page opens at once. If no permission data is found, it does not
     * open.
     */
    private void handlePageWithPermission(JSONObject action) throws JSONException {
        boolean needsPermission = false;
        String appUrl = action.getJSONObject("ACTION_PARAM").optString("APP_URL");
        if (!"".equals(appUrl) && NativePageLink.isPermissionCheck(appUrl)) {
            needsPermission = true;
        }
        if (needsPermission) {
            PermissionEnum permissionType = NativePageLink.getPageIDPermissionType(appUrl);
            ArrayList<PermissionData> permissionDatas = PermissionUtil.getPermissionDatas(getActivity(), permissionType);
            if (permissionDatas == null) {
                return;
            }
            if (PermissionManager.getInstance().isDeniedPermissionArray(getActivity(), permissionDatas)) {
                PermissionUtil.startChoicePermission(this, permissionDatas, REQUEST_PERMISSION_CHOICE, action);
                return;
            }
        }
        handleOpenPage(action);
    }

    /**
     * Sets up the scraping engine once per fragment view and registers this fragment for results.
     * When the session holds a scrap key, a SeedWFIS object with a fixed prefix is registered as
     * Crypto. Any exception leaves sasInitialized false, so the next scraping action tries again.
     */
    private void initSas() {
        try {
            if (!this.sasInitialized || this.sasManager == null) {
                SASManager.initInstance();
                SASManager.setContext(this.context);
                SASManager.setDebugMode(false);
                this.sasManager = SASManager.getInstance();
                this.sasManager.addSASRunCompletedListener(this);
                // buildNhisLoginJson puts this same prefix before the certificate password.
                String scrapKey = SessionManager.getInstance().getScrapKey();
                if (scrapKey != null && scrapKey.length() > 0) {
                    SeedWFIS seedWFIS = new SeedWFIS(scrapKey);
                    seedWFIS.setPrefix("|1234SASCRYPTOMSGabc|");
                    this.sasManager.setObject(seedWFIS, "Crypto");
                }
            }
            this.sasInitialized = true;
        } catch (SASException e) {
            e.printStackTrace();
            this.sasInitialized = false;
        } catch (Exception e2) {
            e2.printStackTrace();
            this.sasInitialized = false;
        }
    }

    /**
     * Opens the three-field change-password pad and waits for request code 102. The fields are the
     * current password (8 to 56 characters) and the new password and confirmation (10 to 56 each),
     * with input ids 0, 1 and 2 matching their seq numbers. Both cipher fields and callbackFunc
     * are emptied after launching.
     */
    private void openChangePasswordPad(String actionJson) {
        String secureKey = SessionManager.getInstance().getSecureKey();
        if (secureKey == null || secureKey.length() == 0) {
            secureKey = Convert.getRandomKey();
        }
        Intent intent = new Intent(this.context, CustomTransKeyActivity.class);
        intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
        intent.putExtra("extra_transkey_secure_key", secureKey);
        TransKeyParam currentParam = new TransKeyParam();
        currentParam.mSeqNo = 0;
        currentParam.mSecuType = "P";
        currentParam.mTransKeyXecureEncrypted = 1;
        currentParam.mRndNo = 0;
        currentParam.mInputId = "0";
        currentParam.mKeypadType = 0;
        currentParam.mLabelName = getString(R.string.string_cert_password_current);
        currentParam.mHint = getString(R.string.string_cert_password_hint);
        currentParam.mMinLength = 8;
        currentParam.mMaxLength = 56;
        currentParam.mIsShowInputLength = true;
        TransKeyParam newParam = new TransKeyParam();
        newParam.mSeqNo = 1;
        newParam.mSecuType = "P";
        newParam.mTransKeyXecureEncrypted = 1;
        newParam.mRndNo = 0;
        newParam.mInputId = "1";
        newParam.mKeypadType = 0;
        newParam.mLabelName = getString(R.string.string_cert_password_input);
        newParam.mHint = getString(R.string.string_cert_password_new_hint);
        newParam.mMinLength = 10;
        newParam.mMaxLength = 56;
        newParam.mIsShowInputLength = true;
        TransKeyParam confirmParam = new TransKeyParam();
        confirmParam.mSeqNo = 2;
        confirmParam.mSecuType = "P";
        confirmParam.mTransKeyXecureEncrypted = 1;
        confirmParam.mRndNo = 0;
        confirmParam.mInputId = "2";
        confirmParam.mKeypadType = 0;
        confirmParam.mLabelName = getString(R.string.string_cert_password_confirm);
        confirmParam.mHint = getString(R.string.string_cert_password_new_hint);
        confirmParam.mMinLength = 10;
        confirmParam.mMaxLength = 56;
        confirmParam.mIsShowInputLength = true;
        ArrayList<TransKeyParam> arrayList = new ArrayList<>();
        arrayList.add(currentParam);
        arrayList.add(newParam);
        arrayList.add(confirmParam);
        intent.putExtra("extra_transkey_param_array", arrayList);
        startActivityForResult(intent, 102);
        this.firstCipherData = "";
        this.secondCipherData = "";
        this.callbackFunc = "";
    }

    /**
     * IS_OS_BROWSER T opens SITE_DOMAIN_URL plus ACTION_URL in an external browser; any other
     * value hands the action to mainActivity.goPage.
     */
    private void handleOpenPage(JSONObject action) throws JSONException {
        if ("T".equals(action.getJSONObject("ACTION_PARAM").optString("IS_OS_BROWSER"))) {
            Uri uri = Uri.parse(Constants.SITE_DOMAIN_URL + action.getString("ACTION_URL"));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
            return;
        }
        this.mainActivity.goPage(action);
    }

    /**
     * Cancels and forgets the timer; does nothing when no timer is running.
     */
    private void stopProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Builds the same pad as openChangePasswordPad; opened for action 1020 and by
     * passwordCallbackAlt.
     */
    private void openChangePasswordPadAlt(String actionJson) {
        String secureKey = SessionManager.getInstance().getSecureKey();
        if (secureKey == null || secureKey.length() == 0) {
            secureKey = Convert.getRandomKey();
        }
        Intent intent = new Intent(this.context, CustomTransKeyActivity.class);
        intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
        intent.putExtra("extra_transkey_secure_key", secureKey);
        TransKeyParam currentParam = new TransKeyParam();
        currentParam.mSeqNo = 0;
        currentParam.mSecuType = "P";
        currentParam.mTransKeyXecureEncrypted = 1;
        currentParam.mRndNo = 0;
        currentParam.mInputId = "0";
        currentParam.mKeypadType = 0;
        currentParam.mLabelName = getString(R.string.string_cert_password_current);
        currentParam.mHint = getString(R.string.string_cert_password_hint);
        currentParam.mMinLength = 8;
        currentParam.mMaxLength = 56;
        currentParam.mIsShowInputLength = true;
        TransKeyParam newParam = new TransKeyParam();
        newParam.mSeqNo = 1;
        newParam.mSecuType = "P";
        newParam.mTransKeyXecureEncrypted = 1;
        newParam.mRndNo = 0;
        newParam.mInputId = "1";
        newParam.mKeypadType = 0;
        newParam.mLabelName = getString(R.string.string_cert_password_input);
        newParam.mHint = getString(R.string.string_cert_password_new_hint);
        newParam.mMinLength = 10;
        newParam.mMaxLength = 56;
        newParam.mIsShowInputLength = true;
        TransKeyParam confirmParam = new TransKeyParam();
        confirmParam.mSeqNo = 2;
        confirmParam.mSecuType = "P";
        confirmParam.mTransKeyXecureEncrypted = 1;
        confirmParam.mRndNo = 0;
        confirmParam.mInputId = "2";
        confirmParam.mKeypadType = 0;
        confirmParam.mLabelName = getString(R.string.string_cert_password_confirm);
        confirmParam.mHint = getString(R.string.string_cert_password_new_hint);
        confirmParam.mMinLength = 10;
        confirmParam.mMaxLength = 56;
        confirmParam.mIsShowInputLength = true;
        ArrayList<TransKeyParam> arrayList = new ArrayList<>();
        arrayList.add(currentParam);
        arrayList.add(newParam);
        arrayList.add(confirmParam);
        intent.putExtra("extra_transkey_param_array", arrayList);
        startActivityForResult(intent, 102);
        this.firstCipherData = "";
        this.secondCipherData = "";
        this.callbackFunc = "";
    }

    /**
     * IS_OPEN Y stores the callback and makes back presses call it. Any other value clears the
     * flag but leaves callbackFunc as it is.
     */
    private void handleSetCallbackOpen(JSONObject action) throws JSONException {
        boolean isOpen;
        if ("Y".equals(action.getJSONObject("ACTION_PARAM").getString("IS_OPEN"))) {
            this.callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
            isOpen = true;
        } else {
            isOpen = false;
        }
        this.hasOpenCallback = isOpen;
    }

    /**
     * Deletes the certificate named by USER_DN and answers its result code as a quoted argument,
     * or -1 when ACTION_PARAM or USER_DN is missing. If the JSON itself cannot be parsed, a dialog
     * is shown and nothing is answered.
     */
    private void handleCertDelete(String actionJson) {
        int result;
        JSONObject action;
        String callback;
        try {
            action = new JSONObject(actionJson);
            callback = action.getString("ACTION_CALLBACK_FUNC");
            result = -1;
        } catch (JSONException e) {
            e.printStackTrace();
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_res_parsing_error_msg);
            return;
        }
        try {
            JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
            result = CertManager.getInstance(this.mainActivity).deleteCert(101, actionParam.getString("USER_DN"));
            try {
                // On success, the stored principal subject, which is kept Base64-encoded, is
                // cleared when it names the deleted DN. A decode failure skips this step.
                if (result == 0 && Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(this.context)).equals(actionParam.getString("USER_DN"))) {
                    WooriPrefs.putPrincipalSubjectRDN(this.context, "");
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        callJavascript(callback + "('" + Integer.toString(result) + "')");
    }

    /**
     * Controls three loading displays by LOADING_TYPE. QN98 is the percentage bar: showing starts
     * it ticking; hiding while it shows jumps to 100 percent and starts the closing timer, whose
     * done message calls back; hiding while it is not shown calls back at once. SCRAP shows or
     * hides the scraping progress view and calls back on hide when a callback is given. Any other
     * type toggles the ordinary loading overlay.
     */
    private void handleLoading(JSONObject action) throws JSONException {
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        boolean show = "Y".equals(actionParam.getString("IS_SHOW"));
        String loadingType = actionParam.optString("LOADING_TYPE");
        if ("QN98".equals(loadingType)) {
            hideLoading();
            int showTime = actionParam.optInt("SHOW_TIME");
            boolean running = true;
            if (show) {
                this.mainActivity.showProgress();
            } else {
                // For example, hiding with SHOW_TIME 2 while the bar shows sets 100 percent; 2
                // seconds later the done message hides the bar and calls the callback.
                this.callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
                if (this.mainActivity.isProgressShown()) {
                    stopProgressTimer();
                    this.mainActivity.setLoadingProgress(100, R.drawable.loading_progress_full);
                    running = false;
                } else {
                    callJavascript(this.callbackFunc + "()");
                    this.callbackFunc = "";
                    return;
                }
            }
            startProgressTimer(running, showTime);
        } else if ("SCRAP".equals(loadingType)) {
            hideLoading();
            if (show) {
                this.mainActivity.showProgressView();
                return;
            }
            this.mainActivity.hideProgressView();
            if (action.has("ACTION_CALLBACK_FUNC")) {
                callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "()");
            }
        } else {
            if (show) {
                showLoading();
            } else if (!isLoading()) {
                hideLoading();
            }
        }
    }

    /**
     * Opens ACTION_URL with TITLE in PopupWebActivity in PDF viewer mode.
     */
    private void handlePdfViewer(JSONObject action) throws JSONException {
        Logger.d(this.simpleName, "handlePDFViewer");
        String url = action.getString("ACTION_URL");
        String title = action.getJSONObject("ACTION_PARAM").getString("TITLE");
        Intent intent = new Intent(this.context, PopupWebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_pdf_viewer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Answers with the string form of the install states StartingInfo reports for its known apps.
     */
    private void handleGetAppInstallStatus(JSONObject action) throws JSONException {
        callJavascript(action.getString("ACTION_CALLBACK_FUNC") + "('" + StartingInfo.getInstance().getAllAppInstallYN(this.context).toString() + "')");
    }

    /**
     * Starts system speech recognition in ko-KR with the web search model; the first result
     * returns through request code 103.
     */
    private void handleVoiceSearch(JSONObject action) throws JSONException {
        this.voiceCallbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE", "ko-KR");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "web_search");
        startActivityForResult(intent, 103);
    }

    /**
     * Opens ACTION_URL with whichever app handles it.
     */
    private void handleOpenExternalUrl(JSONObject action) throws JSONException {
        Uri uri = Uri.parse(action.getString("ACTION_URL"));
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Refreshes the server session time only while logged in.
     */
    private void handleSessionUpdate(JSONObject action) {
        if (SessionManager.getInstance().isLogin()) {
            SessionManager.requestSessionTimeUpdate(this.context);
        }
    }

    /**
     * Pushes the current action as a history entry, which back navigation later pops.
     */
    private void handlePushPageHistory(JSONObject action) {
        PageInfo pageInfo = new PageInfo(action);
        this.pageStack.push(pageInfo);
        this.pageStack.printStack();
    }

    /**
     * Goes back one page in the history stack. A native entry opens its native screen. If the
     * decoded current URL does not already end with the entry's path, that page loads, with its
     * saved parameters when present. If it does, the user is already on that page, so the next
     * entry is popped and opened the same way. An empty stack at either step goes home.
     */
    private void handlePopPageHistory(JSONObject action) {
        if (this.pageStack.size() != 0) {
            PageInfo page = this.pageStack.pop();
            if (page.mIsNativePage) {
                NativePageLink.startNativePage(this.context, page, true);
                return;
            }
            String url = getCurrentUrl();
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            // For example, a current URL ending in /acct/list.do and a popped entry /acct/list.do
            // mean the user is already there, so the entry below it is opened.
            if (!url.endsWith(page.mActionURL)) {
                if (TextUtils.isEmpty(page.mReqParam)) {
                    loadUrl(Constants.SITE_DOMAIN_URL + page.mActionURL);
                    return;
                }
                try {
                    loadUrlWithParams(Constants.SITE_DOMAIN_URL + page.mActionURL, new JSONObject(page.mReqParam));
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
                return;
            }
            if (this.pageStack.size() != 0) {
                PageInfo previousPage = this.pageStack.pop();
                if (previousPage.mIsNativePage) {
                    NativePageLink.startNativePage(this.context, previousPage, true);
                    return;
                }
                Logger.d(this.simpleName, "handleWebHistoryBack, mReqParam=" + previousPage.mReqParam);
                if (TextUtils.isEmpty(previousPage.mReqParam)) {
                    loadUrl(Constants.SITE_DOMAIN_URL + previousPage.mActionURL);
                    return;
                }
                try {
                    loadUrlWithParams(Constants.SITE_DOMAIN_URL + previousPage.mActionURL, new JSONObject(previousPage.mReqParam));
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }
                return;
            }
        }
        this.mainActivity.goHome();
    }

    /**
     * Starts the app for SCHEME through SystemUtil, or falls back to the store link in MARKET_URL.
     */
    private void handleMarketLink(JSONObject action) throws JSONException {
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        String marketUrl = actionParam.getString("MARKET_URL");
        String scheme = actionParam.getString("SCHEME");
        SystemUtil.startApplicationOrLinkGooglePlay(this.context, scheme, marketUrl);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without telephony, which gets an
     * alert. Otherwise the dialer opens with TEL filled in, and no call is placed.
     */
    private void handleDial(JSONObject action) throws JSONException {
        if (((TelephonyManager) this.context.getSystemService("phone")).getPhoneType() == 0) {
            CommonAlertDialog.showOkDialog(this.context, R.string.alert_not_supported_call);
            return;
        }
        String tel = "tel:" + action.getJSONObject("ACTION_PARAM").getString("TEL");
        startActivity(new Intent("android.intent.action.DIAL", Uri.parse(tel)));
    }

    /**
     * Search and menu requests go to other components as broadcasts that only receivers holding
     * the app's INNER_MESSAGE permission can get.
     */
    private void handleMenuSearch(JSONObject action) throws JSONException {
        String keyword = action.getJSONObject("ACTION_PARAM").getString("TEXT");
        Intent intent = new Intent("action_category_menu_search");
        intent.putExtra("extra_callback_function", "searchMenu");
        intent.putExtra("extra_search_keyword", keyword);
        this.mainActivity.sendBroadcast(intent, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
    }

    /**
     * PAGE_ID is added only when present, so an empty id opens the menu without a target page.
     */
    private void handleMenuOpen(JSONObject action) throws JSONException {
        Intent intent = new Intent("action_category_menu_open");
        String pageId = action.getJSONObject("ACTION_PARAM").optString("PAGE_ID");
        if (pageId.length() > 0) {
            intent.putExtra("extra_page_id", pageId);
        }
        this.mainActivity.sendBroadcast(intent, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
    }

    /**
     * Replaces the content with the error page; both back and the confirm button then go home.
     */
    @Override
    public void handleReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.handleReceivedError(webView, errorCode, description, failingUrl);
        this.contentView.setVisibility(8);
        this.errorPageView.setVisibility(0);
    }

    /**
     * When the web view has a URL, the loading overlay is hidden and the page's
     * appHideLoadingCallback is called.
     */
    @Override
    public void handlePageFinished(WebView webView, String url) {
        super.handlePageFinished(webView, url);
        Logger.d(this.simpleName, "onPageFinished, url=" + url);
        Logger.d(this.simpleName, "onPageFinished, mIsGoHomeFlag=" + this.goHomeFlag);
        if (this.webView.getUrl() != null) {
            hideLoading();
            callJavascript("appHideLoadingCallback()");
        }
    }

    /**
     * Resets per-page state whenever a load starts: currentUrl, navigation button hiding, any
     * progress bar or scraping view left from the previous page, and the talk icon. Then a
     * V3Interface check may stop the load and show an alert. A URL containing HOME_URL is stopped
     * and goes home. Any other URL shows the loading overlay and clears the login-target and
     * go-home flags.
     */
    @Override
    public void handlePageStarted(WebView webView, String url, Bitmap favicon) {
        super.handlePageStarted(webView, url, favicon);
        this.currentUrl = null;
        Logger.d(this.simpleName, "onPageStarted, url=" + url);
        getWithyouParam(url);
        if ("Y".equals(SessionManager.getInstance().getNaviButtonHidden())) {
            this.topNavigationBar.setBarType(4);
            this.bottomToolBar.setVisibility(8);
        }
        // A percentage bar or scraping view from the previous page would otherwise stay on screen,
        // so both are closed and the scrap state is cleared.
        if (this.mainActivity.isProgressShown()) {
            stopProgressTimer();
            this.mainActivity.hideProgress();
        }
        if (this.mainActivity.isProgressViewShown()) {
            resetScrapState(true);
        }
        // The talk icon state is 0 when no talk is active, 3 when there are new messages, and 2
        // otherwise.
        if (!SessionManager.getInstance().isTalkIng()) {
            this.mainActivity.updateTalkIcon(0);
        } else if (SessionManager.getInstance().isNewTalkMessage()) {
            this.mainActivity.updateTalkIcon(3);
        } else {
            this.mainActivity.updateTalkIcon(2);
        }
        // If StartingInfo requires the V3Interface check and it reports not running, the load
        // stops and startV3MobilePlus is called. A return of 101 shows the not-installed message,
        // and OK finishes the app. Any other return shows the not-running message, and OK goes
        // home only when there is no history.
        if (StartingInfo.getInstance().isV3RunningCheck() && !V3Interface.getInstance(this.context).isV3MobileRunning()) {
            this.webView.stopLoading();
            final int startV3MobilePlus = V3Interface.getInstance(this.context).startV3MobilePlus("YOUR_V3_PRODUCT_CODE");
            int messageId = (startV3MobilePlus == 101 ? R.string.alert_v3_not_installed_msg : R.string.alert_v3_not_running);
            CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int button) {
                    if (startV3MobilePlus == 101) {
                        MainWebFragment.this.mainActivity.finishApp();
                    } else if (MainWebFragment.this.pageStack.empty()) {
                        MainWebFragment.this.mainActivity.goHome();
                    }
                }
            };
            CommonAlertDialog.showOkDialog(this.context, messageId, callback);
        } else if (url == null || !url.contains(Constants.HOME_URL)) {
            showLoading();
            this.loginTargetPending = false;
            this.goHomeFlag = false;
        } else {
            this.webView.stopLoading();
            this.mainActivity.goHome();
        }
    }

    /**
     * Records the URL for onResume. A URL containing HOME_URL is not loaded but sent to
     * mainActivity.goHome; null is passed through to the base class.
     */
    @Override
    public void loadUrl(String url) {
        if (url == null || !url.contains(Constants.HOME_URL)) {
            super.loadUrl(url);
            this.currentUrl = url;
            return;
        }
        this.mainActivity.goHome();
    }

    /**
     * Records the URL for onResume. This method and postUrl do not apply the home URL redirect;
     * handlePageStarted catches that case instead.
     */
    @Override
    public void loadUrlWithParams(String url, JSONObject params) {
        super.loadUrlWithParams(url, params);
        this.currentUrl = url;
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        this.currentUrl = url;
    }

    /**
     * Changes bottom bar visibility only on a real change. The go-to-top button is the inverse:
     * shown while the bar is hidden, and gone (8) while it shows.
     */
    public void setBottomBarShown(boolean shown) {
        if (this.bottomBarShown != shown) {
            this.bottomBarShown = shown;
            BottomToolBar toolBar = this.bottomToolBar;
            if (toolBar != null) {
                toolBar.showBottomBar(shown, true);
                this.gotopButton.setVisibility(shown ? 8 : 0);
            }
        }
    }

    /**
     * Handles a back press and always returns true; hidden navigation buttons swallow it.
     * Otherwise the first matching rule acts: an error page goes home, and nothing happens while a
     * progress bar or scraping view shows. Next, an open callback is called, the go-home flag goes
     * home, an open quick menu closes, and an empty history goes home. Failing all of these, the
     * history is popped as in handlePopPageHistory.
     */
    @Override
    public boolean isSecureScreen() {
        if ("Y".equals(SessionManager.getInstance().getNaviButtonHidden())) {
            return true;
        }
        if (isErrorPageShown()) {
            this.mainActivity.goHome();
        } else if (!this.mainActivity.isProgressShown() && !this.mainActivity.isProgressViewShown()) {
            if (this.hasOpenCallback) {
                callJavascript(this.callbackFunc + "()");
            } else if (this.goHomeFlag) {
                this.mainActivity.goHome();
            } else if (this.quickMenu.isShown()) {
                this.quickMenu.showQuickMenu(false);
            } else if (this.pageStack.size() == 0) {
                this.mainActivity.goHome();
            } else {
                PageInfo page = this.pageStack.pop();
                if (page.mIsNativePage) {
                    NativePageLink.startNativePage(this.context, page, true);
                } else {
                    // The current URL is cut by the length of SITE_DOMAIN_URL, so it must start
                    // with that domain for the path comparison below to work.
                    String path = getCurrentUrl().substring(Constants.SITE_DOMAIN_URL.length());
                    try {
                        path = URLDecoder.decode(path, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Logger.d(this.simpleName, "onBackPressed, currUrl=" + path + ", actionUrl=" + page.mActionURL);
                    if (!path.endsWith(page.mActionURL)) {
                        if (TextUtils.isEmpty(page.mReqParam)) {
                            loadUrl(Constants.SITE_DOMAIN_URL + page.mActionURL);
                        } else {
                            try {
                                loadUrlWithParams(Constants.SITE_DOMAIN_URL + page.mActionURL, new JSONObject(page.mReqParam));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                    } else if (this.pageStack.size() == 0) {
                        this.mainActivity.goHome();
                    } else {
                        PageInfo previousPage = this.pageStack.pop();
                        if (previousPage.mIsNativePage) {
                            NativePageLink.startNativePage(this.context, previousPage, true);
                        } else {
                            Logger.d(this.simpleName, "onBackPressed, mReqParam=" + previousPage.mReqParam);
                            if (TextUtils.isEmpty(previousPage.mReqParam)) {
                                loadUrl(Constants.SITE_DOMAIN_URL + previousPage.mActionURL);
                            } else {
                                try {
                                    loadUrlWithParams(Constants.SITE_DOMAIN_URL + previousPage.mActionURL, new JSONObject(previousPage.mReqParam));
                                } catch (JSONException e3) {
                                    e3.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        this.pageStack.printStack();
        return true;
    }

    /**
     * Turns accessibility on or off for the toolbars. From API 16 it also marks the web view and
     * top bar as important (1) or not important (2) for accessibility.
     */
    public void applyAccessibility(boolean enabled) {
        this.bottomToolBar.setAccessibility(enabled);
        this.topNavigationBar.setAccessibility(enabled);
        if (Build.VERSION.SDK_INT >= 16) {
            this.webView.setImportantForAccessibility(enabled ? 1 : 2);
            TopNavigationBar navigationBar = this.topNavigationBar;
            navigationBar.setImportantForAccessibility(enabled ? 1 : 2);
        }
    }

    /**
     * Intercepts navigation while the fragment is visible. The iwebkey:, iwebkey2:, iwebkey3: and
     * iwebaction: schemes carry URL-encoded JSON, and sms: carries an address; all of them are
     * consumed. While the fragment is not visible, every URL is consumed without loading. Other
     * URLs go to the base class.
     */
    @Override
    public boolean handleUrl(WebView webView, String url) {
        Logger.d(this.simpleName, "shouldOverrideUrlLoading, url=" + url);
        if (!isVisible()) {
            return true;
        }
        if (url.startsWith("iwebkey:")) {
            handleTransKeyRequest(url.substring("iwebkey:".length()));
            return true;
        } else if (url.startsWith("iwebkey2:")) {
            handleTransKeyRequest2(url.substring("iwebkey2:".length()));
            return true;
        } else if (url.startsWith("iwebkey3:")) {
            handleBioAuthRequest(url.substring("iwebkey3:".length()));
            return true;
        } else if (url.startsWith("iwebaction:")) {
            handleWebAction(url.substring("iwebaction:".length()));
            return true;
        } else if (url.startsWith("sms:")) {
            // sms: has four characters, so the rest of the URL is the address.
            openSms(url.substring(4));
            return true;
        } else {
            return super.handleUrl(webView, url);
        }
    }

    /**
     * Chooses the top bar style from the title: dropdown style with the basket badge for titles in
     * dropdownTitles, plain style otherwise, unless navigation buttons are hidden. The title
     * itself is always set.
     */
    @Override
    public void handleReceivedTitle(WebView webView, String title) {
        Logger.d(this.simpleName, "onReceivedTitle, title=" + title);
        if (!"Y".equals(SessionManager.getInstance().getNaviButtonHidden())) {
            if (this.dropdownTitles == null || !this.dropdownTitles.contains(title)) {
                this.topNavigationBar.setBarType(2);
            } else {
                this.topNavigationBar.setBarType(1);
                this.topNavigationBar.setBasketCount(getBasketCount());
            }
        }
        this.topNavigationBar.setTitle(title);
    }

    /**
     * Above API 18, sends a text/plain SEND intent with the address extra, pinned to the default
     * SMS app when one is set. Older systems use VIEW with the mms-sms type.
     */
    @SuppressLint({"NewApi"})
    public void openSms(String address) {
        Intent intent;
        if (Build.VERSION.SDK_INT > 18) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.mainActivity);
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("address", address);
            if (defaultSmsPackage != null) {
                intent.setPackage(defaultSmsPackage);
            }
        } else {
            intent = new Intent("android.intent.action.VIEW");
            intent.putExtra("address", address);
            intent.setType("vnd.android-dir/mms-sms");
        }
        startActivity(intent);
    }

    /**
     * Shares the message by SMS. Above API 18 it sends a SEND intent with the text, pinned to the
     * default SMS app when one is known. Before that it uses SENDTO on smsto: with no number and
     * the text as sms_body.
     */
    @SuppressLint({"NewApi"})
    public void shareByMessage(String message) {
        Intent intent;
        if (Build.VERSION.SDK_INT > 18) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.mainActivity);
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
            if (defaultSmsPackage != null) {
                intent.setPackage(defaultSmsPackage);
            }
        } else {
            StringBuilder sb = new StringBuilder("smsto:");
            intent = new Intent("android.intent.action.SENDTO", Uri.parse(sb.toString()));
            intent.putExtra("sms_body", message);
        }
        startActivity(intent);
    }

    /**
     * PIN_RGS_DTIME N clears the stored PIN date and, if simple login was set to PIN, clears that
     * choice. Any other value is stored as the date and, when SET_SIMPLE_LOGIN_FLAG is Y, makes
     * PIN the simple login.
     */
    protected void handleSetSimpleLogin(JSONObject action) throws JSONException {
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        String pinDate = actionParam.getString("PIN_RGS_DTIME");
        String simpleLoginFlag = actionParam.getString("SET_SIMPLE_LOGIN_FLAG");
        String settingSimpleLogin = WooriPrefs.getSettingSimpleLogin(this.context);
        if ("N".equals(pinDate)) {
            WooriPrefs.putPinNumberDate(this.context, "");
            if (settingSimpleLogin != null && "PIN".equals(settingSimpleLogin)) {
                WooriPrefs.putSettingSimpleLogin(this.context, "");
            }
        } else {
            WooriPrefs.putPinNumberDate(this.context, pinDate);
            if (simpleLoginFlag != null && "Y".equals(simpleLoginFlag)) {
                WooriPrefs.putSettingSimpleLogin(this.context, "PIN");
            }
        }
    }

    /**
     * Collects the titles of six dropdown link entries into dropdownTitles and refreshes the quick
     * menu.
     */
    public void setupDropdown() {
        StartingInfo instance = StartingInfo.getInstance();
        this.dropdownTitles = new HashSet<>();
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_1").mPageTitle);
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_2").mPageTitle);
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_3").mPageTitle);
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_4").mPageTitle);
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_5").mPageTitle);
        this.dropdownTitles.add(instance.getLinkInfo("LINK_DROPDOWN_6").mPageTitle);
        this.quickMenu.setQuickMenuInfo();
    }

    /**
     * Answers Y when a PIN date is stored and N when it is empty.
     */
    protected void handleGetPinStatus(JSONObject action) throws JSONException {
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        String pinStatus = "Y";
        if ("".equals(WooriPrefs.getPinNumberDate(this.context))) {
            pinStatus = "N";
        }
        callJavascript(callbackFunc + "('" + pinStatus + "')");
    }

    protected void openSimpleLoginSetting() {
        Intent intent = new Intent(this.context, SettingSimpleLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Finishes activities started from this fragment, by request code. 108, 100, 101 and 102 are
     * biometric signing, the two keypad flows and the certificate password pads; 103 is speech,
     * 104 image picking, and 10 and 11 the social logins. REQUEST_PERMISSION_CHOICE opens a
     * permitted page. A biometric signing (108) or iwebkey2 screen (101) that returns without
     * RESULT_OK ends with appWebKeyCancel(); other cancellations send nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.d(this.simpleName, "==onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode == 108) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    callJavascript(buildBioAuthCallbackScript(intent));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonAlertDialog.showOkDialog(this.context, "\uc0dd\uccb4\uc778\uc99d \ucc98\ub9ac\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.", new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int button) {
                            MainWebFragment.this.callJavascript("appWebKeyCancel()");
                        }
                    });
                    return;
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_CHOICE) {
            // Only an explicit grant flag opens the page, whose JSON comes back in
            // intent_json_string.
            if (intent != null && intent.getBooleanExtra("intent_cho_permission", false)) {
                try {
                    String jsonString = intent.getStringExtra("intent_json_string");
                    if (jsonString != null) {
                        Logger.d(this.simpleName, "onActivityResult, jsonString=" + new JSONObject(jsonString).toString());
                        handleOpenPage(new JSONObject(jsonString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        } else {
            switch (requestCode) {
                // Request code 10 completes the SnsTwitter authorization with the returned
                // oauth_verifier and turns automatic sharing on.
                case 10:
                    if (resultCode == Activity.RESULT_OK) {
                        SnsTwitter instance = SnsTwitter.getInstance(this.mainActivity);
                        instance.setIsAutoShare(true);
                        instance.recvAccessToken(intent.getStringExtra("oauth_verifier"));
                    }
                    return;
                // Request code 11 is forwarded to the active Session of the imported SDK.
                case 11:
                    if (resultCode == Activity.RESULT_OK) {
                        Session.getActiveSession().onActivityResult(this.mainActivity, requestCode, resultCode, intent);
                    }
                    return;
                case 100:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            callJavascript(buildTransKeyCallbackScript(intent));
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            CommonAlertDialog.showOkDialog(this.context, R.string.alert_transkey_error_msg);
                        }
                    }
                    return;
                case 101:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            callJavascript(buildTransKeyCallbackScript2(intent));
                        } catch (JSONException e3) {
                            e3.printStackTrace();
                            CommonAlertDialog.showOkDialog(this.context, R.string.alert_transkey_error_msg, new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int button) {
                                    MainWebFragment.this.callJavascript("appWebKeyCancel()");
                                }
                            });
                        }
                        return;
                    }
                    // An iwebkey2 screen that returns without RESULT_OK leaves the switch so that
                    // appWebKeyCancel() is sent.
                    break;
                case 102:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            handleCertResult(intent);
                        } catch (JSONException e4) {
                            e4.printStackTrace();
                            CommonAlertDialog.showOkDialog(this.context, R.string.alert_transkey_error_msg);
                        }
                    }
                    return;
                case 103:
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                        if (results != null && results.size() > 0) {
                            handleVoiceResult(results.get(0));
                        }
                    }
                    return;
                case 104:
                    if (resultCode == Activity.RESULT_OK) {
                        loadImageFromUri(intent.getData());
                    }
                    return;
                default:
                    return;
            }
        }
        // Reached only for request 108 or 101 without RESULT_OK.
        callJavascript("appWebKeyCancel()");
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof MainActivity) {
            super.onAttach(activity);
            this.mainActivity = (MainActivity) activity;
            return;
        }
        throw new IllegalArgumentException("the parent activity must be MainActivity");
    }

    /**
     * The error page confirm button goes home, the quick menu close button hides the menu, the end
     * button opens the notice popup, and the menu button shows the bottom bar.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btn_confirm) {
            if (id != R.id.ib_quick_menu_close) {
                switch (id) {
                    case R.id.iv_bottom_end:
                        this.mainActivity.showNoticePopup();
                        return;
                    case R.id.iv_bottom_gotop:
                        this.webView.scrollTo(0, 0);
                        // Scrolling to the top fires the scroll listener, which shows the bar
                        // itself when the offset was non-zero. Only when the page is already at
                        // the top is the bar shown here.
                        if (this.scrollY != 0) {
                            return;
                        }
                        break;
                    case R.id.iv_bottom_menu_open:
                        break;
                    default:
                        return;
                }
                setBottomBarShown(true);
            } else if (this.quickMenu != null) {
                this.quickMenu.showQuickMenu(false);
            }
        } else {
            this.mainActivity.goHome();
        }
    }

    /**
     * Builds the view, loads the start page and wires the listeners. A restored instance state
     * makes it go home and return the bare layout, skipping all setup. The start URL from the
     * arguments is posted with the given post data. setupDropdown, the content receiver, the
     * progress handler and the iris cancel button are then prepared.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_web, null);
        if (savedInstanceState != null) {
            this.mainActivity.goHome();
            return view;
        }
        this.contentView = view.findViewById(R.id.rl_content_view);
        this.topNavigationBar = (TopNavigationBar) view.findViewById(R.id.ll_top_navigation_bar);
        this.topNavigationBar.setBarType(0);
        this.topNavigationBar.toggleLoginButton(SessionManager.getInstance().isLogin());
        this.quickMenu = (QuickMenuCustom) view.findViewById(R.id.rl_quick_my_menu);
        this.quickMenu.showQuickMenu(false);
        this.bottomToolBar = (BottomToolBar) view.findViewById(R.id.ll_bottom_tool_bar);
        this.bottomView = view.findViewById(R.id.rl_bottom_view);
        this.webView = (WRWebView) view.findViewById(R.id.webview);
        initWebView(this.webView);
        this.webView.setOnScrollChangedListener(new WRWebView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                // Showing and hiding follow the scroll offset: at 0 the bar shows, and any
                // positive offset hides it. Events with no vertical change are ignored.
                MainWebFragment.this.scrollY = top;
                if (top != oldTop) {
                    if (MainWebFragment.this.scrollY == 0) {
                        MainWebFragment.this.setBottomBarShown(true);
                    } else if (MainWebFragment.this.scrollY > 0) {
                        MainWebFragment.this.setBottomBarShown(false);
                    }
                }
            }
        });
        this.gotopButton = view.findViewById(R.id.iv_bottom_gotop);
        this.gotopButton.setOnClickListener(this);
        view.findViewById(R.id.iv_bottom_end).setOnClickListener(this);
        this.bottomToolBar.findViewById(R.id.iv_bottom_menu_open).setOnClickListener(this);
        this.quickMenu.findViewById(R.id.ib_quick_menu_close).setOnClickListener(this);
        this.errorPageView = view.findViewById(R.id.rl_error_page);
        ((Button) this.errorPageView.findViewById(R.id.btn_confirm)).setOnClickListener(this);
        Bundle arguments = getArguments();
        String url = arguments.getString("extra_url");
        byte[] postData = arguments.getByteArray("extra_post_data");
        StringBuilder sb = new StringBuilder();
        sb.append("_COM_SMT_UNIQUEID_FDS");
        sb.append("=");
        sb.append(WooriPrefs.getAiFdsNData(this.context) + "||" + WooriPrefs.getAiFdsWData(this.context));
        sb.append("&_COM_SSAID");
        sb.append("=");
        sb.append(DeviceUidUtil.getDeviceUidBase64(DeviceUidUtil.getAndroidId(this.context), 3));
        // Device identification parameters are appended to any post data passed in.
        byte[] bytes = EncodingUtils.getBytes(postData == null ? sb.toString()
                : EncodingUtils.getString(postData, "BASE64") + "&" + sb.toString(), "BASE64");
        // A missing extra_url loads nothing, and a null byte conversion falls back to loadUrl.
        if (url != null) {
            if (bytes != null) {
                postUrl(url, bytes);
            } else {
                loadUrl(url);
            }
        }
        setupDropdown();
        // action_web_contents_clear blanks the page with about:blank, and action_sms_auth_number
        // hands the received number to the page's appCallbackReceiveSMS.
        this.contentsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action_web_contents_clear".equals(action)) {
                    MainWebFragment.this.loadUrl("about:blank");
                } else if ("action_sms_auth_number".equals(action)) {
                    String authNumber = intent.getStringExtra("extra_sms_auth_number");
                    MainWebFragment.this.callJavascript("appCallbackReceiveSMS('" + authNumber + "')");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_web_contents_clear");
        intentFilter.addAction("action_sms_auth_number");
        // Registered with the INNER_MESSAGE permission, so only senders holding it can deliver
        // these broadcasts.
        this.mainActivity.registerReceiver(this.contentsReceiver, intentFilter, "com.cyritro.pot.smart.permission.INNER_MESSAGE", null);
        // Per-view state is reset here, so a recreated view starts without a timer mode, pending
        // biometric ids or scraping setup.
        this.sasInitialized = false;
        this.progressHandler = new ProgressHandler();
        this.progressRunning = false;
        this.svcUserId = null;
        this.userDn = null;
        this.callbackJsFunc = null;
        this.irisPreview = (IrisPreview) view.findViewById(R.id.ll_iris_view);
        // Cancel stops identification on the current biometric helper and hides the preview. The
        // helper exists once an iris operation has started.
        this.irisPreview.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainWebFragment.this.bioAuthManager.cancelIdentify();
                MainWebFragment.this.irisPreview.showIrisView(false);
            }
        });
        this.goHomeFlag = false;
        return view;
    }

    /**
     * Unregisters the content receiver that onCreateView registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.contentsReceiver != null) {
            this.mainActivity.unregisterReceiver(this.contentsReceiver);
        }
    }

    /**
     * Receives the E2E encryption result started in handleEncryptE2E. A null result is shown as an
     * error dialog and the page gets no answer; otherwise the cipher text goes to
     * encryptCallbackFunc.
     */
    @Override
    public void onEncryptionCompleted(String encrypted) {
        hideLoading();
        if (encrypted == null) {
            CommonAlertDialog.showOkDialog(this.context, "데이터 암호화 도중 오류가 발생했습니다.");
            return;
        }
        Logger.d(this.simpleName, "onEncryptionCompleted, encrypted : [" + encrypted + "]");
        callJavascript(this.encryptCallbackFunc + "('" + encrypted + "')");
    }

    /**
     * Does nothing until the view is built. When currentUrl is null and either a login target is
     * pending or the page title equals the fixed login title compared here, the user returns to
     * the top of the history, native or web, or home when the history is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.webView == null || this.bottomToolBar == null) {
            return;
        }
        if (this.currentUrl == null) {
            if (this.loginTargetPending || "로그인".equals(this.webView.getTitle())) {
                if (this.pageStack.size() > 0) {
                    PageInfo page = this.pageStack.pop();
                    if (page.mIsNativePage) {
                        NativePageLink.startNativePage(this.context, page, true);
                    } else {
                        loadUrl(Constants.SITE_DOMAIN_URL + page.mActionURL);
                    }
                } else {
                    this.mainActivity.goHome();
                }
            }
        }
        this.bottomToolBar.setIsMainPage(false);
    }

    /**
     * Receives scraping results. A successful login job (id 999 with ErrorCode 00000000) is
     * followed by the real job from pendingSasJson. Any other result, including a failed login, is
     * put as Output into the saved action's paramInfo, and the whole action goes to callbackFunc
     * on the UI thread, escaped for a JavaScript string. The action is parsed before
     * resetScrapState empties pendingSasJson.
     */
    @Override
    public void onSASRunCompleted(int id, String jsonResult) {
        try {
            JSONObject response = new JSONObject(jsonResult);
            JSONObject output = null;
            if (response.has("Output")) {
                output = response.getJSONObject("Output");
            }
            // A successful login step continues with the actual scraping request.
            if (id == 999 && "00000000".equals(output != null ? output.getString("ErrorCode") : "")) {
                runSasTask(new JSONObject(this.pendingSasJson), false);
                return;
            }
            final JSONObject action = new JSONObject(this.pendingSasJson);
            JSONObject paramInfo = action.getJSONObject("ACTION_PARAM").getJSONObject("paramInfo");
            if (output != null) {
                paramInfo.put("Output", output);
            }
            // The scraping progress view is left open; the page closes it through a SCRAP loading
            // action.
            resetScrapState(false);
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escaped = StringUtils.escapeJavaScriptFunctionParameter(action.toString());
                    MainWebFragment.this.callJavascript(MainWebFragment.this.callbackFunc + "('" + escaped + "')");
                }
            });
        } catch (JSONException e) {
            // A result that cannot be parsed clears the state and closes the progress view, and
            // the page gets no answer.
            e.printStackTrace();
            resetScrapState(true);
        }
    }

    /**
     * Every launch of another screen hides the loading overlay, because the launched screen takes
     * over.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        hideLoading();
    }

    /**
     * Encrypts SES_KEY followed by the device id through E2EUtil against E2EE_SERVER_URL, and the
     * result comes back in onEncryptionCompleted. The loading overlay stays until then; if
     * starting fails, the overlay is hidden and an error dialog is shown.
     */
    private void handleEncryptE2E(JSONObject action) throws JSONException {
        showLoading();
        String deviceId = SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this.context);
        String sessionKey = action.optJSONObject("ACTION_PARAM").optString("SES_KEY");
        this.encryptCallbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        try {
            new E2EUtil(this).doEncryptedE2EData(sessionKey + deviceId, Constants.E2EE_SERVER_URL);
        } catch (Exception unused) {
            hideLoading();
            CommonAlertDialog.showOkDialog(this.context, "데이터 암호화 도중 오류가 발생했습니다.");
        }
    }

    /**
     * IS_GO_HOME Y makes back presses go home until the next page load clears the flag.
     */
    private void handleSetGoHome(JSONObject action) throws JSONException {
        this.goHomeFlag = "Y".equals(action.getJSONObject("ACTION_PARAM").getString("IS_GO_HOME"));
        Logger.d(this.simpleName, "handleSetGoHome, mIsGoHomeFlag=" + this.goHomeFlag);
    }

    /**
     * Shares MESSAGE with WEB_BUTTON according to SNS_TYPE. T and F post through the social
     * helpers with automatic sharing on, M sends one SMS text of the message, a space and the
     * link, and W posts through SnsWibeeTalk. An empty message or an unknown type only shows a
     * toast.
     */
    private void handleSnsShare(JSONObject action) throws JSONException {
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        String snsType = actionParam.getString("SNS_TYPE");
        String message = actionParam.getString("MESSAGE");
        String webLink = actionParam.getString("WEB_BUTTON");
        Logger.d(this.simpleName, "snsType = " + snsType);
        Logger.d(this.simpleName, "message = " + message);
        Logger.d(this.simpleName, "webLink = " + webLink);
        if (TextUtils.isEmpty(message)) {
            ToastManager.show(this.mainActivity, R.string.toast_message_sns_message_empty);
            return;
        }
        if (!TextUtils.isEmpty(snsType)) {
            if ("T".equals(snsType)) {
                SnsTwitter twitter = SnsTwitter.getInstance(this.mainActivity);
                twitter.setIsAutoShare(true);
                twitter.post(this, message, webLink);
                return;
            } else if ("F".equals(snsType)) {
                SnsFacebook facebook = SnsFacebook.getInstance(this.mainActivity);
                facebook.setIsAutoShare(true);
                facebook.post(this, message, webLink);
                return;
            } else if ("M".equals(snsType)) {
                shareByMessage(message + " " + webLink);
                return;
            } else if ("W".equals(snsType)) {
                SnsWibeeTalk.getInstance(this.mainActivity).post(message, webLink);
                return;
            }
        }
        ToastManager.show(this.mainActivity, R.string.toast_message_sns_type_empty);
    }

    /**
     * Starts scraping for action 1046. loginYn Y fetches scrap data and runs the login job first.
     * ssnInq Y fetches scrap data and then runs the job directly. Otherwise the job runs at once.
     */
    private void handleScrapCert(JSONObject action) throws JSONException {
        initSas();
        // The action and callback are saved before anything runs, because onSASRunCompleted needs
        // both to chain jobs and to answer.
        this.pendingSasJson = action.toString();
        this.callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        JSONObject actionParam = action.getJSONObject("ACTION_PARAM");
        String loginYn = actionParam.getString("loginYn");
        String ssnInq = actionParam.getString("ssnInq");
        if ("Y".equals(loginYn)) {
            requestScrapData(action, true);
        } else if ("Y".equals(ssnInq)) {
            requestScrapData(action, false);
        } else {
            runSasTask(action, false);
        }
    }

    /**
     * Builds the login job for runSasTask. An empty site code, or one starting with HIS, builds an
     * NHIS login that includes the value decoded from the session scrap data. NTS builds a HomeTax
     * login without that value, and any other code yields an empty object {}. Both logins use the
     * session certificate name and its password with the crypto prefix.
     */
    private String buildNhisLoginJson(String siteCode) {
        SessionManager session = SessionManager.getInstance();
        try {
            String certPassword = "|1234SASCRYPTOMSGabc|" + session.getScrapCertPW();
            JSONObject request = new JSONObject();
            JSONObject input = new JSONObject();
            if (siteCode == null || siteCode.length() == 0 || siteCode.startsWith("HIS")) {
                request.put("Module", "NHIS");
                request.put("Class", "민원신청조회");
                request.put("Job", "로그인");
                input.put("로그인방식", "CERT");
                input.put("사용자아이디", "");
                input.put("사용자비밀번호", "");
                input.put("주민사업자번호", Util.decodeBase64(session.getScrapData()));
                JSONObject cert = new JSONObject();
                cert.put("이름", session.getScrapCertInfo());
                cert.put("비밀번호", certPassword);
                cert.put("만료일자", "");
                input.put("인증서", cert);
                request.put("Input", input);
            } else if (siteCode.startsWith("NTS")) {
                request.put("Module", "HomeTax");
                request.put("Class", "민원신청조회");
                request.put("Job", "로그인");
                input.put("로그인방식", "CERT");
                input.put("사용자아이디", "");
                input.put("사용자비밀번호", "");
                JSONObject cert = new JSONObject();
                cert.put("이름", session.getScrapCertInfo());
                cert.put("비밀번호", certPassword);
                cert.put("만료일자", "");
                input.put("인증서", cert);
                request.put("Input", input);
            }
            // The session scrap data is cleared on every path, so these values serve a single
            // login.
            session.initScrapData();
            return request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Exceptions also end here with an empty string, which runSasTask passes to the engine as
        // the request.
        session.initScrapData();
        return "";
    }
}
