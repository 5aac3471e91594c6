/*
 * Sends JSON requests to the server with a loading indicator, a device-identity parameter list, a
 * custom User-Agent and, when StartingInfo allows it, Eversafe headers. Each public requestJson
 * overload first calls cancel() to drop the previous task and indicator, then shows a dialog or a
 * caller-supplied view, and then enters the private requestJson. That method may stop early on a
 * V3 check, may wait for an Eversafe token, and then runs a JSONRequestTask. The caller's callback
 * is wrapped in JSONCallbackProxy, which clears the indicator before passing the result on. Only
 * one request per instance is tracked at a time, through mRequestTask and the indicator fields.
 */
package com.cyritro.pot.smart.common.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.LoadingDialog;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.cyritro.smart.common.network.JSONRequestTask;
import com.cyritro.smart.common.network.Protocol;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequest {
    private static final String TAG = NetworkRequest.class.getSimpleName();

    private Context mContext;
    /**
     * Rebuilt for each request when Eversafe is available; it holds only X-ES-CERT-MODE, or that
     * key plus X-ES-CERT-INFO once a token arrives.
     */
    private HashMap<String, String> mEversafeHeaderMap;
    private LoadingDialog mLoadingDialog;
    private View mLoadingView;
    /**
     * Most recently started task, or null; cancel() uses it to stop an unfinished request.
     */
    private AsyncTask mRequestTask;
    /**
     * Both timeouts are read when a task is built, so the setters only affect requests started
     * after they are called.
     */
    private int mConnectTimeout = 60 * 1000;    // 60sec
    private int mReadTimeout = 60 * 1000;       // 60sec

    public NetworkRequest(Context context) {
        mContext = context;
    }

    /**
     * Exceptions from dismissing are caught and printed, and the field is nulled so a second call
     * does nothing.
     */
    private void dismissLoadingDialog() {
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the view but keeps the reference, so a later call hides the same view again.
     */
    private void hideCustomLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isCodeGuardTokenRequired(String component) {
        return "SCLGN0004".equals(component)
                || "SCLGN0005".equals(component)
                || "SCLGN0002".equals(component)
                || "SCLGN0024".equals(component)
                ;
    }

    /**
     * Needs Eversafe to be available and the component to be one of five listed IDs; for these the
     * request waits for a verification token.
     */
    private boolean isEversafeTokenRequired(String component) {
        return StartingInfo.getInstance().isEversafeAvailable()
                && ("SCLGN0004".equals(component)
                    || "SCLGN0005".equals(component)
                    || "SCLGN0002".equals(component)
                    || "SCLGN0024".equals(component)
                    || "SCLGN0029".equals(component)
                    );
    }

    /**
     * Builds the form-encoded body in a fixed order through Protocol.convertParamListToString.
     */
    private String makeRequestParameters(String task, String component, String data, String isPhone, String rootResult, String codeResponseToken) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The shown callers pass null, so cmd and CODE_RESPONSE_TOKEN are left out of their
        // requests.
        if (codeResponseToken != null) {
            params.add(new BasicNameValuePair("cmd", task));
            params.add(new BasicNameValuePair("CODE_RESPONSE_TOKEN", codeResponseToken));
        }

        params.add(new BasicNameValuePair("_COM_USER_MACADDR", ""));
        params.add(new BasicNameValuePair("_SYSTEM_MDI_KDCD", "0515"));
        params.add(new BasicNameValuePair("isPhone", isPhone));
        params.add(new BasicNameValuePair("_ROOT_CHECK_RESULT", isPhone));
        params.add(new BasicNameValuePair("_ROOT_CHECK_RESULT_CODE", rootResult));
        params.add(new BasicNameValuePair("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext)));
        params.add(new BasicNameValuePair("_COM_SMT_UNIQUEID_FDS", WooriPrefs.getAiFdsNData(mContext) + "||" + WooriPrefs.getAiFdsWData(mContext)));
        String deviceUidBase64 = DeviceUidUtil.getDeviceUidBase64(DeviceUidUtil.getAndroidId(mContext), 3);
        params.add(new BasicNameValuePair("_COM_SSAID", deviceUidBase64));
        params.add(new BasicNameValuePair("DEVICE_ID_GROUP", DeviceUidUtil.getDeviceGroup(mContext)));
        // Callers pass the component as task, so withyou carries the component ID and __ID carries
        // the id argument.
        params.add(new BasicNameValuePair("withyou", task));

        // A null id (as from every overload without a hostUrl) leaves __ID out entirely.
        if (component != null) {
            params.add(new BasicNameValuePair("__ID", component));
        }

        params.add(new BasicNameValuePair("_JSON_DATA", data));

        return Protocol.convertParamListToString(params);
    }

    /**
     * Starts from the http.agent system property, or "" if unset, and appends ";key=value" pairs,
     * e.g. "...;nma-plf=ADR;SMT_RGS_YN=Y;nma-plf-ver=33;nma-siteid=SMTPOT;...", where ADR becomes
     * TAB on a tablet.
     */
    public static String makeUserAgentString(Context context) {
        // User-Agent
        StringBuilder sb = new StringBuilder(System.getProperties().getProperty("http.agent", ""));
        sb.append(";nma-plf=").append((SystemUtil.isTablet(context)) ? "TAB" : "ADR");
        sb.append(";SMT_RGS_YN=").append("Y");
        sb.append(";nma-plf-ver=").append(Build.VERSION.SDK_INT);
        sb.append(";nma-siteid=").append("SMTPOT");
        sb.append(";nma-uniqueid=").append("MALL_A_W_B_001");
        sb.append(";nma-model=").append(Build.MODEL);
        sb.append(";push-id=").append(Util.getPushToken(context));
        sb.append(";nma-app-ver=").append(SystemUtil.getApplicationVersion(context));

        return sb.toString();
    }

    /**
     * Same suffix as the one-argument form, but appended to the given string; a null string falls
     * back to the http.agent base.
     */
    public static String makeUserAgentString(Context context, String oldUserAgentString) {
        if (oldUserAgentString == null) return makeUserAgentString(context);

        StringBuilder sb = new StringBuilder();
        // User-Agent
        sb.append(oldUserAgentString);
        sb.append(";nma-plf=").append((SystemUtil.isTablet(context)) ? "TAB" : "ADR");
        sb.append(";SMT_RGS_YN=").append("Y");
        sb.append(";nma-plf-ver=").append(Build.VERSION.SDK_INT);
        sb.append(";nma-siteid=").append("SMTPOT");
        sb.append(";nma-uniqueid=").append("MALL_A_W_B_001");
        sb.append(";nma-model=").append(Build.MODEL);
        sb.append(";push-id=").append(Util.getPushToken(context));
        sb.append(";nma-app-ver=").append(SystemUtil.getApplicationVersion(context));
        return sb.toString();
    }

    /**
     * Runs in three stages: a V3 check that can end the call with a dialog, an optional Eversafe
     * token wait, and then the task start; the session time update runs after the task is started
     * or, on the token path, after the token fetch is launched.
     */
    private void requestJson(final String hostUrl, final String component, final String id, final JSONObject data, final JSONCallbackProxy callback) {
        // V3 실행 체크
        if (!"STCNT0012".equals(component) && StartingInfo.getInstance().isV3RunningCheck() && !V3Interface.getInstance(mContext).isV3MobileRunning()) {
            // Component STCNT0012 skips this check; otherwise, if the check is on and V3 is not
            // running, startup is attempted and no request is sent.
            final int result = V3Interface.getInstance(mContext).startV3MobilePlus("V3_LICENSE_KEY_PLACEHOLDER");

            // A result of 101 picks the not-installed message and finishes the app on OK; any
            // other result shows the not-running message and goes home; neither happens unless the
            // context is a SmartPageActivity.
            int message = (result == 101) ? R.string.alert_v3_not_installed_msg : R.string.alert_v3_not_running;
            CommonAlertDialog.showOkDialog(mContext, message, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    if (mContext instanceof SmartPageActivity) {
                        SmartPageActivity activity = ((SmartPageActivity) mContext);
                        if (result == 101) {
                            activity.finishApp();
                        } else {
                            activity.goHome();
                        }
                    }
                }
            });

            return;
        }

        // UNIQUEID for FDS
        if (data != null) {
            // Writes into the caller's JSONObject, so the FDS field stays on that object after the
            // call; null data is sent without it.
            try {
                data.put("_COM_SMT_UNIQUEID_FDS", WooriPrefs.getAiFdsNData(mContext) + "||" + WooriPrefs.getAiFdsWData(mContext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check Eversafe usage
        if (isEversafeTokenRequired(component)) {
            // Fetches a token asynchronously with a 5000 ms timeout; the task is created later,
            // inside onNextStep, so mRequestTask stays at the value cancel() left until the token
            // arrives.
            new EversafeHelper.GetVerificationTokenTask() {
                @Override
                public void onAction(byte[] tokenData, String token, int resultCode) {
                    Logger.d(TAG, "onAction : " + token + ", result : " + resultCode);

                    // Result -1 ends here; codes 0 to 3 go on to send the request, and any other
                    // code creates no task.
                    if (resultCode == -1) return;

                    if (resultCode == 0
                            || resultCode == 1
                            || resultCode == 2
                            || resultCode == 3) {
                        onNextStep(token);
                    }
                }

                public void onNextStep(String token) {
                    Logger.d(TAG, "onNextStep : " + token);

                    // Create request task
                    mEversafeHeaderMap = new HashMap<String, String>();
                    // The token goes into X-ES-CERT-INFO next to X-ES-CERT-MODE=Y, and both are
                    // sent as request properties.
                    mEversafeHeaderMap.put("X-ES-CERT-MODE", "Y");
                    mEversafeHeaderMap.put("X-ES-CERT-INFO", token);

                    JSONRequestTask task = new JSONRequestTask(mContext, hostUrl, component, callback);
                    task.setConnectTime(mConnectTimeout);
                    task.setReadTime(mReadTimeout);
                    task.setUserAgentString(makeUserAgentString(mContext));
                    task.setRequestProperty(mEversafeHeaderMap);
                    // In any connect mode other than REAL the task is told to trust all
                    // certificates.
                    if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
                        task.setTrustAllCertificates(true);
                    }
                    String jsonData = Protocol.makeRequestJSONDataString(data);
                    // Sent as isPhone "N" and root code "0" with no code response token.
                    task.execute(makeRequestParameters(component, id, jsonData, "N", "0", null));
                    mRequestTask = task;
                }
            }.setTimeout(5000).withLevel(1).execute();
        } else {
            // Without a token the header map holds only X-ES-CERT-MODE=Y, and it is attached only
            // when Eversafe is available.
            if (StartingInfo.getInstance().isEversafeAvailable()) {
                mEversafeHeaderMap = new HashMap<String, String>();
                mEversafeHeaderMap.put("X-ES-CERT-MODE", "Y");
            }

            // Create request task
            JSONRequestTask task = new JSONRequestTask(mContext, hostUrl, component, callback);
            task.setConnectTime(mConnectTimeout);
            task.setReadTime(mReadTimeout);
            task.setUserAgentString(makeUserAgentString(mContext));
            if (StartingInfo.getInstance().isEversafeAvailable()) task.setRequestProperty(mEversafeHeaderMap);
            if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
                task.setTrustAllCertificates(true);
            }
            String jsonData = Protocol.makeRequestJSONDataString(data);
            task.execute(makeRequestParameters(component, id, jsonData, "N", "0", null));
            mRequestTask = task;
        }

        // Store and send message for updating session remaining time
        SessionManager sessionManager = SessionManager.getInstance();
        // Only for a logged-in session: the elapsed-realtime stamp is stored and a broadcast
        // limited by the inner-message permission announces the update.
        if (sessionManager.isLogin()) {
            sessionManager.setLastSessionUpdateTime(SystemClock.elapsedRealtime());
            mContext.sendBroadcast(new Intent("action_session_time_updated"), "com.cyritro.pot.smart.permission.INNER_MESSAGE");
        }
    }

    private void showCustomLoadingView(View loadingView) {
        mLoadingView = loadingView;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cancelable dialog calls cancel() when dismissed by the user, which stops the task and
     * hides any custom view too.
     */
    private void showLoadingDialog(boolean cancelable) {
        try {
            mLoadingDialog = new LoadingDialog(mContext);
            mLoadingDialog.setCancelable(cancelable);
            if (cancelable) {
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Logger.d(TAG, "onCancel");
                        cancel();
                    }
                });
            }
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AsyncTask.cancel(true) is called only on a task that has not finished; the field is then
     * cleared and both indicators are removed.
     */
    public void cancel() {
        if (mRequestTask != null && mRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
            mRequestTask.cancel(true);
        }

        mRequestTask = null;

        dismissLoadingDialog();
        hideCustomLoadingView();
    }

    /**
     * A custom view replaces the dialog here; cancel() runs first so a previous dialog or view is
     * cleared before the new view is shown.
     */
    public void requestJson(String hostUrl, String component, String id, JSONObject data, View loadingView, JSONRequestTask.Callback callback) {
        cancel();
        showCustomLoadingView(loadingView);
        requestJson(hostUrl, component, id, data, new JSONCallbackProxy(callback));
    }

    /**
     * Defaults to showing a dialog that the user cannot cancel.
     */
    public void requestJson(String hostUrl, String component, String id, JSONObject data, JSONRequestTask.Callback callback) {
        requestJson(hostUrl, component, id, data, true, false, callback);
    }

    public void requestJson(String hostUrl, String component, String id, JSONObject data, boolean showLoadingDialog, JSONRequestTask.Callback callback) {
        requestJson(hostUrl, component, id, data, showLoadingDialog, false, callback);
    }

    /**
     * Full form that the dialog-based overloads delegate to.
     */
    public void requestJson(
            String hostUrl,
            String component, String id,
            JSONObject data,
            boolean showLoadingDialog, boolean cancellable,
            JSONRequestTask.Callback callback) {
        cancel();
        if (showLoadingDialog) showLoadingDialog(cancellable);
        requestJson(hostUrl, component, id, data, new JSONCallbackProxy(callback));
    }

    /**
     * Overloads without hostUrl use Constants.HOST_URL and a null id.
     */
    public void requestJson(String component, JSONObject data, View loadingView, JSONRequestTask.Callback callback) {
        requestJson(Constants.HOST_URL, component, null, data, loadingView, callback);
    }

    public void requestJson(String component, JSONObject data, JSONRequestTask.Callback callback) {
        requestJson(Constants.HOST_URL, component, null, data, true, false, callback);
    }

    public void requestJson(String component, JSONObject data, boolean showLoadingDialog, JSONRequestTask.Callback callback) {
        requestJson(Constants.HOST_URL, component, null, data, showLoadingDialog, false, callback);
    }

    public void requestJson(
            String component,
            JSONObject data,
            boolean showLoadingDialog, boolean cancellable,
            JSONRequestTask.Callback callback) {
        requestJson(Constants.HOST_URL, component, null, data, showLoadingDialog, cancellable, callback);
    }

    public void setConnectTime(int millis) {
        mConnectTimeout = millis;
    }

    public void setReadTime(int millis) {
        mReadTimeout = millis;
    }

    /**
     * Inner class, so it clears whatever dialog and view the outer instance holds when the result
     * arrives, then forwards to the wrapped callback, which may be null.
     */
    class JSONCallbackProxy implements JSONRequestTask.Callback {
        private JSONRequestTask.Callback mCallback;

        public JSONCallbackProxy(JSONRequestTask.Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(String component, JSONRequestTask.Result result) {
            dismissLoadingDialog();
            hideCustomLoadingView();

            if (mCallback != null) mCallback.onResult(component, result);
        }
    }
}
