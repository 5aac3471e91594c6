/*
 * Connects a hosting web page to the BANKSIGN app. Page actions arrive as JSONObjects; their
 * encData is decrypted, parsed into a BankSignMsg and run through the BankSignServiceCollect
 * request classes. Results go back as a URL-encoded JSON argument to a named JavaScript callback,
 * or appear as dialogs that often return home. All decryption and message building share one
 * 16-byte key, mKey, which createSymKey replaces on every call and hands out, so the page must
 * encrypt with the latest issued key. Login and transfer first fetch a session key from the server
 * through requestSessionKey and build the message from that reply.
 */
package com.cyritro.pot.smart.banksign;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lormerex.issacweb.Util;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.MainWebFragment;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.Base64;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.or.ixrirel.bankey.messenger.AppToAppDefine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state apart from mKey. Each public process method takes the fragment and
 * the action JSON and answers only through the page callback or a dialog.
 */
public class BankSignServiceManager {

    private static final String TAG = BankSignServiceManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and kept for the life of the process, so mKey carries over
     * from one page action to the next.
     */
    private static BankSignServiceManager bankSignServiceManager;

    /**
     * Keys read from the action JSON the page sends (ACTION_PARAM, encData inside it,
     * ACTION_CALLBACK_FUNC) and keys written to replies or server params (resCd, encKey, comTy).
     */
    private final String ACTION_PARAM = "ACTION_PARAM";
    private final String END_DATA = "encData";
    private final String ACTION_CALLBACK_FUNC = "ACTION_CALLBACK_FUNC";
    private final String RES_CD = "resCd";
    private final String ENC_KEY = "encKey";
    private final String COM_TY = "comTy";

    /**
     * Current symmetric key of 16 random bytes. It is sent out as Base64, used by
     * decryptBanksignData for the page's encData and attached to every BankSignMsg. Replacing it
     * means encData made under the old key no longer decrypts.
     */
    private byte[] mKey;

    /**
     * Returns the one shared instance and creates it on the first call, with no locking around the
     * null check.
     */
    public static BankSignServiceManager getInstance() {
        if(bankSignServiceManager == null) {
            bankSignServiceManager = new BankSignServiceManager();
        }
        return bankSignServiceManager;
    }

    /**
     * Calls callbackFunc with a single quoted string. URLEncoder turns quotes into %22 and %27, so
     * the JSON stays one literal. For example {"resCd":"0061"} becomes
     * callbackFunc('%7B%22resCd%22%3A%220061%22%7D'). The page must URL-decode it, and any spaces
     * arrive as '+'. If the encoding is refused, the error is logged and no call is made.
     */
    private void callEncodeJavascript(MainWebFragment webView, String callbackFunc, JsonObject jsonObject) {
        try {
            String data = "'" + URLEncoder.encode(jsonObject.toString(), "UTF-8") + "'";
            webView.callJavascript(callbackFunc + "(" + data + ")");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Listener for requestSessionKey. onReceiveSession receives the whole response body, which is
     * known to contain sessionKey.
     */
    private interface OnSessionReceiveListener {
        void onError(String errorMessage);
        void onReceiveSession(JSONObject sessional);
    }

    /**
     * Sends the key and command type to service SCCER0050. If building the params throws, the
     * error is logged and the request still goes out with whatever params were already set. The
     * listener is called only when the reply body exists and holds sessionKey; any other reply
     * ends the flow with no callback.
     */
    private void requestSessionKey(final SmartPageActivity baseActivity, String comTy, byte[] key, final OnSessionReceiveListener onSessionReceiveListener) {
        NetworkRequest networkRequest = new NetworkRequest(baseActivity);
        JSONObject params = new JSONObject();
        try {
            // Both callers pass the mKey just made by createSymKey, so the server receives the
            // same key this class will use. Each value is Base64 and then URL-encoded.
            params.put(ENC_KEY, URLEncoder.encode(Base64.encodeBytes(key), "UTF-8"));
            // comTy.getBytes() encodes with the platform default charset before Base64.
            params.put(COM_TY, URLEncoder.encode(Base64.encodeBytes(comTy.getBytes()), "UTF-8"));
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        networkRequest.requestJson("SCCER0050", params, new JSONResponseHandler(baseActivity) {
            @Override
            public void onReceive(String serviceCode, String errorCode, int errorCount, String errorMessage, JSONObject bodyJson) {
                // A missing body or a body without sessionKey returns here, and the listener is
                // never told.
                if(bodyJson == null) {
                    return;
                }
                if(!bodyJson.has("sessionKey")) {
                    return;
                }
                if(onSessionReceiveListener != null) {
                    onSessionReceiveListener.onReceiveSession(bodyJson);
                }
            }
        });
    }

    /**
     * Opens the store URL from the BANKSIGN AppInfo with an ACTION_VIEW intent. startActivity
     * throws ActivityNotFoundException when nothing can open the URI, and that is not caught here.
     */
    public void goStore(Activity activity) {
        AppInfo info = StartingInfo.getInstance().getAppInfo("BANKSIGN");
        Uri uri = Uri.parse(info.mStoreUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Checks installation through the mScheme of the same BANKSIGN AppInfo that goStore uses.
     */
    public boolean isBCServiceInstalled(Context context) {
        AppInfo info = StartingInfo.getInstance().getAppInfo("BANKSIGN");
        return SystemUtil.isApplicationInstalled(context, info.mScheme);
    }

    /**
     * True on API level 16 and higher. processIsAppInstalled runs this check before the install
     * check.
     */
    public boolean isSupportOS() {
        if(Build.VERSION.SDK_INT >= 16) {
            return true;
        }
        return false;
    }

    /**
     * Maps a login error code to a dialog. "1010" and "2005" offer certificate issue through
     * LINK_BS_ISSUE, "0061" offers adding a bank through LINK_BS_ISSUE_ADD, and every other code
     * gets a plain failure dialog. Only the positive button acts; cancel just closes. errCd must
     * be non-null because equals is called on it.
     */
    public void processLoginError(final SmartPageActivity baseActivity, String errCd) {
        if(errCd.equals("1010")) {
            CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
            dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_login_issue_cert);
            dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_login_cancel);
            dialog.show(baseActivity.getString(R.string.banksign_cert_not_issued), CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BS_ISSUE");
                        // Link action URLs are joined to Constants.SITE_DOMAIN_URL and opened with
                        // goWeb on the same activity.
                        baseActivity.goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
                    }
                }
            });
        } else if(errCd.equals("0061")) {
            CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
            dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_login_add_bank);
            dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_login_cancel);
            dialog.show(baseActivity.getString(R.string.unregistered_bank), CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BS_ISSUE_ADD");
                        baseActivity.goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
                    }
                }
            });
        } else if(errCd.equals("2005")) {
            // Same dialog text and LINK_BS_ISSUE target as the "1010" branch.
            CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
            dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_login_issue_cert);
            dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_login_cancel);
            dialog.show(baseActivity.getString(R.string.banksign_cert_not_issued), CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BS_ISSUE");
                        baseActivity.goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
                    }
                }
            });
        } else {
            // Fallback for all other codes. It has one OK button with an empty callback, so the
            // user stays on the current screen.
            CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
            dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_confirm);
            dialog.show(baseActivity.getString(R.string.bank_login_failed), CommonAlertDialog.Type.OK, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                }
            });
        }
    }

    /**
     * Parses the decrypted JSON with Gson and attaches the current mKey, so the message carries
     * the key that decrypted it. A JsonParseException is logged and yields null, which every
     * caller treats as a silent stop.
     */
    private BankSignMsg createBankSignMsg(String json) {
        BankSignMsg bankSignMsg = null;
        try {
            bankSignMsg = new Gson().fromJson(json, BankSignMsg.class);
            bankSignMsg.setKey(mKey);
        } catch (JsonParseException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return bankSignMsg;
    }

    /**
     * Replaces mKey with 16 fresh random bytes from Util and returns that same array. Each call
     * invalidates the previous key, so the page must use the key from its latest encKey reply.
     * Base64 of these 16 bytes is 24 characters.
     */
    public byte[] createSymKey() {
        Util util = new Util();
        if(mKey != null) {
            mKey = null;
        }
        mKey = util.getRandomNumber(16);
        return mKey;
    }

    /**
     * Handles a certificate check made for a common issue. callbackFunc is read before the request
     * starts, so a missing ACTION_CALLBACK_FUNC throws JSONException to processCheckCert and no
     * check is made. Codes "1010", "0033" and "0034" go back to the page with a new key. "0061"
     * offers the add-bank flow. Success shows the already-has-certificate message and then goes
     * home.
     */
    private void processCheckCertCommonIssue(final MainWebFragment commonWebFragment, final JSONObject json, final BankSignMsg bankSignMsg) throws JSONException {
        final String callbackFunc = json.getString("ACTION_CALLBACK_FUNC");
        new BankSignServiceCollect.CheckCert(commonWebFragment.getContext(), bankSignMsg) {
            @Override
            public void onError(String message) {
                if(message.equals("1010") || message.equals("0033") || message.equals("0034")) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RES_CD, message);
                    // createSymKey replaces mKey here. The page's next encData must be encrypted
                    // with this new key, not the one used for this check.
                    jsonObject.addProperty(ENC_KEY, Base64.encodeBytes(createSymKey()));
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } else if (message.equals("0061")) {
                    // On "0061" the positive button opens LINK_BS_ISSUE_ADD and the negative
                    // button goes home.
                    CommonAlertDialog dialog = new CommonAlertDialog(commonWebFragment.getContext());
                    dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_add_bank);
                    dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_add_bank_cancel);
                    String msg = commonWebFragment.getContext().getString(R.string.banksign_already_has_cert1);
                    dialog.show(commonWebFragment.getContext().getString(R.string.information), msg, CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BS_ISSUE_ADD");
                                ((SmartPageActivity)commonWebFragment.getActivity()).goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
                            } else {
                                ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                            }
                        }
                    });
                } else {
                    // Any other code is shown inside banksign_response_error, and its OK button
                    // goes home.
                    showBanksignErrorDialog((SmartPageActivity) commonWebFragment.getActivity(), message);
                }
            }

            // Failures of the request itself, as opposed to error codes returned by the app, end
            // with a generic error dialog and a return home.
            @Override
            public void onInternalError(String message) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
            }

            // A successful check means a certificate already exists, so the user is told and sent
            // home instead of continuing to issue.
            @Override
            public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.banksign_already_has_cert), callback);
            }
        }.request();
    }

    /**
     * Mirror of processCheckCertCommonIssue for the add-bank command, with the codes swapped.
     * "0061" is passed to the page with a new key, while "1010", "0033" and "0034" offer the
     * common issue flow through LINK_BS_ISSUE or go home. Success again means a certificate
     * already exists.
     */
    private void processCheckCertAddBank(final MainWebFragment commonWebFragment, final JSONObject json, final BankSignMsg bankSignMsg) throws JSONException {
        final String callbackFunc = json.getString("ACTION_CALLBACK_FUNC");
        new BankSignServiceCollect.CheckCert(commonWebFragment.getContext(), bankSignMsg) {
            @Override
            public void onError(String message) {
                if(message.equals("1010") || message.equals("0033") || message.equals("0034")) {
                    CommonAlertDialog dialog = new CommonAlertDialog(commonWebFragment.getActivity());
                    dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_add_bank_common_issue);
                    dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_add_bank_cancel);
                    dialog.show(commonWebFragment.getString(R.string.information), commonWebFragment.getString(R.string.banksign_add_bank_cert_not_issued), CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BS_ISSUE");
                                ((SmartPageActivity)commonWebFragment.getActivity()).goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
                            } else {
                                ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                            }
                        }
                    });
                } else if (message.equals("0061")) {
                    // As in the common-issue branch, this replaces mKey, so the page must encrypt
                    // its next request with the returned encKey.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RES_CD, message);
                    jsonObject.addProperty(ENC_KEY, Base64.encodeBytes(createSymKey()));
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } else {
                    showBanksignErrorDialog((SmartPageActivity) commonWebFragment.getActivity(), message);
                }
            }

            @Override
            public void onInternalError(String message) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
            }

            @Override
            public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.banksign_already_has_cert), callback);
            }
        }.request();
    }

    /**
     * Entry point for the certificate check. Each missing piece ends the call silently with no
     * page callback: ACTION_PARAM, encData, a decryptable payload or a parsable message. The comTy
     * of the decrypted message chooses the handler; any value other than COMMAND_TYPE_ISSUE or
     * "06" does nothing.
     */
    public void processCheckCert(MainWebFragment commonWebFragment, JSONObject json) throws JSONException {
        if(!json.has(ACTION_PARAM)) {
            return;
        }

        JSONObject actionParam = json.getJSONObject(ACTION_PARAM);
        if(!actionParam.has(END_DATA)) {
            return;
        }

        // Decryption uses the current mKey, so this only works if the page encrypted under the key
        // from the latest createSymKey call.
        String decodedData = decryptBanksignData(actionParam.getString(END_DATA));
        if(decodedData == null) {
            return;
        }

        BankSignMsg bankSignMsg = createBankSignMsg(decodedData);
        if(bankSignMsg == null) {
            return;
        }

        if(bankSignMsg.getComTy().equals(AppToAppDefine.COMMAND_TYPE_ISSUE)) {
            processCheckCertCommonIssue(commonWebFragment, json, bankSignMsg);
        } else if (bankSignMsg.getComTy().equals("06")) {
            processCheckCertAddBank(commonWebFragment, json, bankSignMsg);
        }
    }

    /**
     * Runs the password-change request and reports both outcomes to the page. onError sends the
     * error text as resCd, and onSuccess sends the app's ERRCD. callbackFunc is read inside each
     * callback, so if it is missing the JSONException is only logged and the page hears nothing.
     * Internal failures show a dialog and go home.
     */
    public void processChangePWD(final MainWebFragment commonWebFragment, final JSONObject json) throws JSONException {
        if(!json.has(ACTION_PARAM)) {
            return;
        }

        JSONObject actionParam = json.getJSONObject(ACTION_PARAM);
        if(!actionParam.has(END_DATA)) {
            return;
        }

        String decodedData = decryptBanksignData(actionParam.getString(END_DATA));
        if(decodedData == null) {
            return;
        }

        BankSignMsg bankSignMsg = createBankSignMsg(decodedData);
        if(bankSignMsg == null) {
            return;
        }

        new BankSignServiceCollect.ChangePWD(commonWebFragment.getContext(), bankSignMsg) {
            @Override
            public void onError(String message) {
                try {
                    String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RES_CD, message);
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onInternalError(String message) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
            }

            @Override
            public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                try {
                    String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                    JsonObject jsonObject = new JsonObject();
                    // resCd carries the app's own ERRCD even on success, so the page still has to
                    // check it.
                    jsonObject.addProperty(RES_CD, response.getResParam(AppToAppDefine.ERRCD));
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }.request();
    }

    /**
     * Issues a new key to the page as {"encKey": Base64 of mKey}. Without ACTION_CALLBACK_FUNC it
     * returns before createSymKey, so mKey stays unchanged.
     */
    public void processCreateSymKey(MainWebFragment commonWebFragment, JSONObject json) throws JSONException {
        if(!json.has(ACTION_CALLBACK_FUNC)) {
            return;
        }
        String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(ENC_KEY, Base64.encodeBytes(createSymKey()));
        callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
    }

    /**
     * Decrypts and parses like the other actions, then asks the user to confirm before anything
     * reaches the app. Cancelling goes home with no page callback.
     */
    public void processDeleteCert(final MainWebFragment commonWebFragment, final JSONObject json) throws JSONException {
        if(!json.has(ACTION_PARAM)) {
            return;
        }

        JSONObject actionParam = json.getJSONObject(ACTION_PARAM);
        if(!actionParam.has(END_DATA)) {
            return;
        }

        String decodedData = decryptBanksignData(actionParam.getString(END_DATA));
        if(decodedData == null) {
            return;
        }

        final BankSignMsg bankSignMsg = createBankSignMsg(decodedData);
        if(bankSignMsg == null) {
            return;
        }

        CommonAlertDialog dialog = new CommonAlertDialog(commonWebFragment.getActivity());
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_delete_cert_alert_confirm);
        dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_delete_cert_alert_cancel);
        dialog.show(commonWebFragment.getString(R.string.information), commonWebFragment.getString(R.string.banksign_delete_cert_alert_message), CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // DeleteCert is built and started only after the positive button, using the
                    // message parsed before the dialog.
                    new BankSignServiceCollect.DeleteCert(commonWebFragment.getContext(), bankSignMsg) {
                        @Override
                        public void onError(String message) {
                            try {
                                String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty(RES_CD, message);
                                callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                            } catch (JSONException e) {
                                Logger.e(TAG, e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onInternalError(String message) {
                            CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int which) {
                                    ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                                }
                            };
                            CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
                        }

                        @Override
                        public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                            try {
                                String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty(RES_CD, response.getResParam(AppToAppDefine.ERRCD));

                                // ACTION_CODE is mapped by WebActions.getIntActionCodeExceptType.
                                // Only a result of 2006 adds the signed document and random number
                                // to the reply. If ACTION_CODE is missing, getString throws, the
                                // exception is logged and the page gets no callback, not even
                                // resCd.
                                String actionCode = json.getString("ACTION_CODE");
                                int code = WebActions.getIntActionCodeExceptType(actionCode);
                                if(code == 2006) {
                                    jsonObject.addProperty(AppToAppDefine.SIGNEDDOC, response.getResParam(AppToAppDefine.SIGNEDDOC));
                                    jsonObject.addProperty(AppToAppDefine.RANDOMNUM, response.getResParam(AppToAppDefine.RANDOMNUM));
                                }
                                callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                            } catch (JSONException e) {
                                Logger.e(TAG, e.getMessage(), e);
                            }
                        }
                    }.request();
                } else {
                    ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: OS level first, then install state. Each failing check shows
     * its dialog with goHome set and stops. Only when both pass and a callback name is present
     * does the page get {"BANKSIGN":"T"}; no negative reply is ever sent to the page.
     */
    public void processIsAppInstalled(MainWebFragment commonWebFragment, JSONObject json) throws JSONException {
        if(!isSupportOS()) {
            showOSSupportDialog((SmartPageActivity) commonWebFragment.getActivity(), true);
            return;
        }

        if(!isBCServiceInstalled(commonWebFragment.getContext())) {
            showInstallBankSignDialog((SmartPageActivity)commonWebFragment.getActivity(), true);
            return;
        }

        if(!json.has(ACTION_CALLBACK_FUNC)) {
            return;
        }

        String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("BANKSIGN", "T");
        callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
    }

    /**
     * Runs certificate issue with the same reply shape as processChangePWD: resCd is the error
     * text on onError and the app's ERRCD on onSuccess.
     */
    public void processIssueCert(final MainWebFragment commonWebFragment, final JSONObject json) throws JSONException {
        if(!json.has(ACTION_PARAM)) {
            return;
        }

        JSONObject actionParam = json.getJSONObject(ACTION_PARAM);
        if(!actionParam.has(END_DATA)) {
            return;
        }

        String decodedData = decryptBanksignData(actionParam.getString(END_DATA));
        if(decodedData == null) {
            return;
        }

        BankSignMsg bankSignMsg = createBankSignMsg(decodedData);
        if(bankSignMsg == null) {
            return;
        }

        new BankSignServiceCollect.IssueCert(commonWebFragment.getContext(), bankSignMsg) {
            @Override
            public void onError(String message) {
                try {
                    String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RES_CD, message);
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onInternalError(String message) {
                CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                    }
                };
                CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
            }

            @Override
            public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                try {
                    String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RES_CD, response.getResParam(AppToAppDefine.ERRCD));
                    callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        }.request();
    }

    /**
     * Registering a bank needs the server time first. SCCOM0071 is called with no params, and only
     * errorCode "0000" continues; any other code ends silently before the app is contacted.
     */
    public void processRegisterBank(final MainWebFragment commonWebFragment, final JSONObject json) throws JSONException {
        if(!json.has(ACTION_PARAM)) {
            return;
        }

        JSONObject actionParam = json.getJSONObject(ACTION_PARAM);
        if(!actionParam.has(END_DATA)) {
            return;
        }

        String decodedData = decryptBanksignData(actionParam.getString(END_DATA));
        if(decodedData == null) {
            return;
        }

        final BankSignMsg bankSignMsg = createBankSignMsg(decodedData);
        if(bankSignMsg == null) {
            return;
        }

        // The handler is built from the fragment here, while requestSessionKey builds it from an
        // activity.
        new NetworkRequest(commonWebFragment.getContext()).requestJson("SCCOM0071", null, new JSONResponseHandler(commonWebFragment) {
            @Override
            public void onReceive(String serviceCode, String errorCode, int errorCount, String errorMessage, JSONObject bodyJson) {
                if(!"0000".equals(errorCode)) {
                    return;
                }

                String time = null;
                try {
                    // soriginDoc becomes "/" followed by SERVER_TIME, so "123" gives "/123". If
                    // SERVER_TIME is missing, the error is logged and the flow stops before
                    // RegisterBank.
                    time = "/" + bodyJson.getString("SERVER_TIME");
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    return;
                }
                // Mutates the message parsed above. It is final so this callback can reach it.
                bankSignMsg.setSoriginDoc(time);

                new BankSignServiceCollect.RegisterBank(commonWebFragment.getContext(), bankSignMsg) {
                    @Override
                    public void onError(String message) {
                        try {
                            String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty(RES_CD, message);
                            callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                        } catch (JSONException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onInternalError(String message) {
                        CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                            @Override
                            public void onClick(int which) {
                                ((SmartPageActivity)commonWebFragment.getActivity()).goHome();
                            }
                        };
                        CommonAlertDialog.showOkDialog(commonWebFragment.getContext(), commonWebFragment.getContext().getString(R.string.error_page_msg_4), callback);
                    }

                    @Override
                    public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                        try {
                            String callbackFunc = json.getString(ACTION_CALLBACK_FUNC);
                            JsonObject jsonObject = new JsonObject();
                            // Success replies carry resCd plus the signed document and random
                            // number, always, unlike processDeleteCert where they depend on the
                            // action code.
                            jsonObject.addProperty(RES_CD, response.getResParam(AppToAppDefine.ERRCD));
                            jsonObject.addProperty(AppToAppDefine.SIGNEDDOC, response.getResParam(AppToAppDefine.SIGNEDDOC));
                            jsonObject.addProperty(AppToAppDefine.RANDOMNUM, response.getResParam(AppToAppDefine.RANDOMNUM));
                            callEncodeJavascript(commonWebFragment, callbackFunc, jsonObject);
                        } catch (JSONException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                }.request();
            }
        });
    }

    /**
     * Builds a 32-character key string from mKey. Base64 of 16 bytes is 24 characters, so eight
     * '0' characters are appended to reach 32; a longer form would be cut. Any failure in setKey
     * or AES_Decode is logged and returns null, which callers treat as a silent stop.
     */
    private String decryptBanksignData(String endData) {
        AES256Cipher cipher = AES256Cipher.getInstance();
        String aesKey = Base64.encodeBytes(mKey);
        while(aesKey.length() < 32) {
            aesKey += "0";
        }
        // Keeps exactly the first 32 characters whatever length the padding loop produced.
        aesKey = aesKey.substring(0, 32);

        String decodedData = null;
        try {
            cipher.setKey(aesKey);
            decodedData = cipher.AES_Decode(endData);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        return decodedData;
    }

    /**
     * Login flow. A new key is created and sent with COMMAND_TYPE_LOGIN to get a session. The
     * reply's sessionKey, bankCd and bankNm, plus serverTime as soriginDoc, form the message. mKey
     * is read only when the reply arrives, so a createSymKey call in between would put a different
     * key in the message than the one sent.
     */
    public void requestBankSignLogin(final SmartPageActivity baseActivity, final String serverTime) {
        requestSessionKey(baseActivity, AppToAppDefine.COMMAND_TYPE_LOGIN, createSymKey(), new OnSessionReceiveListener() {
            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onReceiveSession(JSONObject session) {
                // A failing getString or builder call leaves bankSignMsg null. The local onError
                // below has an empty body, so this path ends with no dialog.
                BankSignMsg bankSignMsg = null;
                try {
                    bankSignMsg = new BankSignMsg.Builder()
                            .key(mKey)
                            .sessionKey(session.getString("sessionKey"))
                            .comTy(AppToAppDefine.COMMAND_TYPE_LOGIN)
                            .bankCd(session.getString("bankCd"))
                            .bankNm(session.getString("bankNm"))
                            .soriginDoc(serverTime)
                            .build();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }

                if(bankSignMsg == null) {
                    onError("메시지 생성 실패");
                    return;
                }

                new BankSignServiceCollect.Login(baseActivity, bankSignMsg) {
                    @Override
                    public void onError(String message) {
                        // Error codes from the app go through processLoginError's code-to-dialog
                        // mapping.
                        processLoginError(baseActivity, message);
                    }

                    @Override
                    public void onInternalError(String message) {
                        CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                            @Override
                            public void onClick(int which) {
                            }
                        };
                        // The OK callback is empty, so after an internal error the login screen
                        // stays open.
                        CommonAlertDialog.showOkDialog(baseActivity, baseActivity.getString(R.string.error_page_msg_4), callback);
                    }

                    @Override
                    public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                        // Returns the signed document and random number through
                        // setResult(RESULT_OK) and finishes. As with any activity result, they are
                        // delivered only if baseActivity was started for a result.
                        Intent intent = new Intent();
                        intent.putExtra(AppToAppDefine.SIGNEDDOC, response.getResParam(AppToAppDefine.SIGNEDDOC));
                        intent.putExtra(AppToAppDefine.RANDOMNUM, response.getResParam(AppToAppDefine.RANDOMNUM));
                        baseActivity.setResult(Activity.RESULT_OK, intent);
                        baseActivity.finish();
                    }
                }.request();
            }
        });
    }

    /**
     * Outcome listener for requestTransfer. onError receives both app error codes and internal
     * error messages.
     */
    public interface OnBanksignTransferListener {
        void onError(String errorMessage);
        void onSuccess(AppToAppDefine.AppToAppResponse response);
    }

    /**
     * Like login, it gets a session key first. It then fills the caller's bankSignMsg in place
     * with mKey, the session key, bank code and name, and sign type "01" before sending Transfer.
     * The listener may be null. An exception while filling the message or starting the request is
     * only logged, and the listener is not told.
     */
    public void requestTransfer(final SmartPageActivity baseActivity, final BankSignMsg bankSignMsg, final OnBanksignTransferListener onBanksignTranferListener) {
        requestSessionKey(baseActivity, AppToAppDefine.COMMAND_TYPE_TRANSFER, createSymKey(), new OnSessionReceiveListener() {
            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onReceiveSession(JSONObject session) {
                try {
                    bankSignMsg.setKey(mKey);
                    bankSignMsg.setSessionKey(session.getString("sessionKey"));
                    bankSignMsg.setBankCd(session.getString("bankCd"));
                    bankSignMsg.setBankNm(session.getString("bankNm"));
                    bankSignMsg.setSignTyCd("01");

                    new BankSignServiceCollect.Transfer(baseActivity, bankSignMsg) {
                        @Override
                        public void onError(String message) {
                            if(onBanksignTranferListener != null) {
                                onBanksignTranferListener.onError(message);
                            }
                        }

                        // Internal errors are sent through the listener's onError too, so a caller
                        // cannot tell them apart by which method is called.
                        @Override
                        public void onInternalError(String message) {
                            if(onBanksignTranferListener != null) {
                                onBanksignTranferListener.onError(message);
                            }
                        }

                        @Override
                        public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                            if(onBanksignTranferListener != null) {
                                onBanksignTranferListener.onSuccess(response);
                            }
                        }

                    }.request();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Shows the store message from the BANKSIGN AppInfo. With goHome true, both buttons go home
     * first and the positive button then opens the store. With goHome false, only the positive
     * button does anything.
     */
    public void showInstallBankSignDialog(final SmartPageActivity baseActivity, final boolean goHome) {
        AppInfo info = StartingInfo.getInstance().getAppInfo("BANKSIGN");
        CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_need_install_ok);
        dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.banksign_need_install_cancel);
        dialog.show(baseActivity.getString(R.string.information), info.mStoreMessage, CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(goHome) {
                        baseActivity.goHome();
                    }
                    goStore(baseActivity);
                } else {
                    if(goHome) {
                        baseActivity.goHome();
                    }
                }
            }
        });
    }

    /**
     * Puts errCd into banksign_response_error. The dialog has only an OK button, and it goes home.
     */
    private void showBanksignErrorDialog(final SmartPageActivity baseActivity, String errCd) {
        CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_confirm);
        String data = baseActivity.getString(R.string.banksign_response_error, errCd);
        dialog.show(baseActivity.getString(R.string.information), data, CommonAlertDialog.Type.OK, new CommonAlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    baseActivity.goHome();
                }
            }
        });
    }

    /**
     * Shows the unsupported-OS message. goHome decides whether OK returns home;
     * processIsAppInstalled always passes true.
     */
    public void showOSSupportDialog(final SmartPageActivity baseActivity, final boolean goHome) {
        CommonAlertDialog dialog = new CommonAlertDialog(baseActivity);
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.banksign_confirm);
        String data = baseActivity.getString(R.string.banksign_unsupport_os);
        dialog.show(baseActivity.getString(R.string.information), data, CommonAlertDialog.Type.OK, new CommonAlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(goHome) {
                        baseActivity.goHome();
                    }
                }
            }
        });
    }
}
