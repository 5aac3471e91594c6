/*
 * Decides after login whether to ask the user for push consent, then hands the caller's result
 * back once that step is done. start stores the result pair and the callback. If the push status
 * is not "PUSH0000" and the dialog flag is on, it shows a yes/no/next dialog; otherwise it copies
 * the stored popup, sound and vibration flags into the push SDK and reports at once. Yes or no
 * sends the choice to the server under "SCCNT0007" and reports when the reply handler runs,
 * whatever the reply code. The callback gets exactly the values passed to start.
 */
package com.cyritro.pot.smart.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tms.sdk.TMS;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAgreeController {

    private static final String TAG = "a";

    private SmartPageActivity activity;
    private ResultCallback listener;

    /**
     * The caller's result pair. It is stored only so it can be passed back unchanged through the
     * callback.
     */
    private int resultCode;
    private String resultValue;
    @SuppressWarnings("unused")
    private JSONObject extraData;

    /**
     * Called with the result pair given to start when the consent step ends, whichever way it
     * ends.
     */
    public interface ResultCallback {
        void onResult(int resultCode, String resultValue);
    }

    public PushAgreeController(SmartPageActivity activity) {
        this.activity = activity;
    }

    /**
     * One listener serves all three buttons, and the which argument picks the branch.
     * setCancelable(false) stops the back key or an outside tap from closing the dialog, so
     * pressing a button is the only way on to notifyResult.
     */
    private void showPushAgreeDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes first, so it is already gone while the network request for yes
                // or no is running.
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestPushAgree(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        requestPushAgree(false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // The next button saves that the dialog should stay off, so a later start
                        // goes straight to the SDK update. No request is sent.
                        WooriPrefs.putKeyPushPopupVisibility(activity, false);
                        notifyResult();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.login_alert_push_agree_title);
        builder.setMessage(R.string.login_alert_push_agree_msg);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.setNeutralButton(R.string.next, listener);
        builder.create().show();
    }

    /**
     * TYPE comes from the session's push status. "PUSH0002" gives "U1"; "PUSH0001" or any other
     * value, including null, gives "C". For example, status "PUSH0002" with yes sends TYPE "U1"
     * and PSH_SVC_AGR_YN "T".
     */
    private void requestPushAgree(final boolean on) {
        Logger.d(TAG, "requestPushAgreeYn, isAgree:" + on);
        JSONObject params = new JSONObject();
        try {
            SessionManager session = SessionManager.getInstance();
            String pshCae = session.getPushStatus();
            String pshType = "C";
            if ("PUSH0001".equals(pshCae)) {
                pshType = "C";
            } else if ("PUSH0002".equals(pshCae)) {
                pshType = "U1";
            }

            params.put("TYPE", pshType);
            params.put("MCN_UNQ_INF_ID", Util.getPushToken(activity));
            params.put("APP_DSCD", "03");
            params.put("SMTPH_OS_TP_NM", "00");
            params.put("PSH_SVC_AGR_YN", on ? "T" : "F");
            params.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest networkRequest = new NetworkRequest(activity);
        networkRequest.requestJson("SCCNT0007", params, new JSONResponseHandler(activity) {
            @Override
            public void onReceive(String action, String rspcode, int httpStatus, String msg, JSONObject rspbody) {
                // Stored state changes only on a "0000" reply with STATUS "PUSH0000". A "T" turns
                // the popup, sound and vibration flags on. An "F" changes only the session flag
                // and leaves those three flags as they were.
                if ("0000".equals(rspcode)) {
                    try {
                        String pshCae = rspbody.getString("STATUS");
                        String pshAggYn = rspbody.getString("PSH_SVC_AGR_YN");
                        if ("PUSH0000".equals(pshCae)) {
                            if ("T".equals(pshAggYn)) {
                                SessionManager.getInstance().setPshSvcAgrYn(activity, "T");
                                WooriPrefs.putPushPopupSetting(activity, true);
                                WooriPrefs.putPushSoundSetting(activity, true);
                                WooriPrefs.putPushVibrationSetting(activity, true);
                            } else if ("F".equals(pshAggYn)) {
                                SessionManager.getInstance().setPshSvcAgrYn(activity, "F");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every reply the handler receives, success or not, so the caller's flow
                // goes on even when the server refuses the change.
                notifyResult();
            }
        });
    }

    /**
     * Does nothing when start was given a null callback.
     */
    private void notifyResult() {
        if (listener != null) {
            listener.onResult(resultCode, resultValue);
        }
    }

    /**
     * Each call overwrites the stored result and callback. The dialog path returns early and
     * reports later from the dialog or the reply. Every other case falls through to the SDK update
     * and reports right away.
     */
    public void start(int resultCode, String resultValue, JSONObject extraData, ResultCallback listener) {
        this.resultCode = resultCode;
        this.resultValue = resultValue;
        this.extraData = extraData;
        this.listener = listener;

        SessionManager session = SessionManager.getInstance();
        if (!"PUSH0000".equals(session.getPushStatus())) {
            if (WooriPrefs.getKeyPushPopupVisibility(activity)) {
                showPushAgreeDialog();
                return;
            }
        }

        // update TMS settings
        TMS tms = TMS.getInstance(activity);
        // Copies the stored popup, sound and vibration flags into the push SDK instance. This
        // happens only on the path without a dialog.
        tms.setPopupNoti(WooriPrefs.getPushPopupSetting(activity));
        tms.setRingMode(WooriPrefs.getPushSoundSetting(activity));
        tms.setVibeMode(WooriPrefs.getPushVibrationSetting(activity));

        notifyResult();
    }
}
