/*
 * Hosts the home page in a WRWebView and carries out page-driven commands. Any URL starting with
 * iwebaction: is decoded as URL-encoded JSON and routed by its ACTION_CODE to a call table or a
 * callback table. Results go back to the page by calling a JavaScript function named in
 * ACTION_CALLBACK_FUNC with one single-quoted string argument. Every other URL, and any page start
 * outside HOME_URL, is handed to MainActivity.goWeb. The scroll offset drives the bottom bar and
 * top bar state, and the shopping basket is kept as a JSON array string in WooriPrefs.
 */
package com.cyritro.pot.smart.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.permission.PermissionUtil;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.BottomToolBar;
import com.cyritro.pot.smart.common.widget.QuickMenuCustom;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.smart.common.permission.PermissionData;
import com.cyritro.smart.common.permission.PermissionManager;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;
import com.cyritro.smart.common.widget.WRWebView;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWebFragment extends BaseWebFragment implements View.OnClickListener {
    /**
     * Request code for the permission choice screen. onActivityResult matches it and then resumes
     * openPage with the JSON that was passed along.
     */
    private final int permissionRequestCode = 1001;

    /**
     * Latest vertical offset reported by the scroll listener, where 0 means the top.
     * handlePageFinished and the go-to-top click read it.
     */
    private int scrollY = 0;
    /**
     * Cached bar states that let the two setters skip work when nothing changes. They start as a
     * visible bottom bar and a transparent top bar.
     */
    private boolean bottomBarVisible = true;
    private boolean topBarTransparent = true;
    
    private WRWebView webView;
    private View bottomView;
    private View gotopButton;
    private View contentView;
    private View errorPageView;
    private BottomToolBar bottomToolBar;
    private TopNavigationBar topNavigationBar;
    private QuickMenuCustom quickMenu;

    /**
     * Set in onAttach. Every action handler uses it, so no action can run before the fragment is
     * attached.
     */
    private MainActivity mainActivity;
    /**
     * Turned on by setOpenCallback when IS_OPEN is "Y". While it is on, isSecureScreen calls
     * callbackFunction with no arguments and reports the event as handled.
     */
    private boolean openCallbackEnabled;

    private String callbackFunction;
    /**
     * Stays null until startVoiceSearch stores a name, so recognition results that arrive before
     * then are dropped.
     */
    private String voiceCallbackFunction;

    /**
     * A stored empty string counts as an empty basket, so the page gets cb('[]'). Stored text that
     * is not valid JSON throws, and handleIWebAction turns that into its generic error dialog.
     */
    private void sendShoppingBasket(JSONObject jsonObject) throws JSONException {
        String shoppingBasket = WooriPrefs.getShoppingBasket(context);

        JSONArray shoppingBasketArray;
        if (shoppingBasket.length() == 0)
            shoppingBasketArray = new JSONArray();
        else
            shoppingBasketArray = new JSONArray(shoppingBasket);

        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + shoppingBasketArray.toString() + "')");
    }

    /**
     * The count comes from getBasketCount, which returns 0 for an empty or unparsable basket
     * instead of throwing.
     */
    private void sendBasketCount(JSONObject jsonObject) throws JSONException {
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + getBasketCount() + "')");
    }

    /**
     * Decodes the payload as UTF-8 percent-encoding, parses it as a JSON object and dispatches it
     * by action type. Any exception from decoding, parsing, a missing ACTION_CODE or a handler
     * ends in the same error dialog, so the handlers below can throw JSONException freely.
     */
    private void handleIWebAction(String encodedJson) {
        try {
            String jsonStr = URLDecoder.decode(encodedJson, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonStr);

            Logger.d(simpleName, "handleIWebAction, json=" + jsonObject.toString(2));

            // Type 0 goes to the call table and type 1 to the callback table. Only an unknown type
            // shows the not-registered dialog.
            switch (WebActions.getActionType(jsonObject.getString("ACTION_CODE"))) {
                case 0:
                    handleCallAction(jsonObject);
                    break;

                case 1:
                    handleCallbackAction(jsonObject);
                    break;

                default:
                    CommonAlertDialog.showOkDialog(context, R.string.alert_not_registered_action_code_msg);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonAlertDialog.showOkDialog(context, R.string.alert_web_action_arror_msg);
        }
    }

    /**
     * Wraps the recognized text as {"TEXT":...} and passes it to the stored voice callback. A JSON
     * failure is logged and the page gets no reply.
     */
    private void handleVoiceSearchResult(String text) {
        Logger.d(simpleName, "handleVoiceSearchCallback, text=" + text);

        try {
            if (voiceCallbackFunction != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("TEXT", text);

                callJavascript(voiceCallbackFunction + "('" + resultJson.toString() + "')");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbers are looked up separately from the callback table, so the same number can do
     * different things. For example, 1002 logs out here but sends the push token as a callback.
     * Codes 1000, 1001, 1003, 1005 and 1013 are accepted here and do nothing, and codes not listed
     * are ignored with no dialog.
     */
    private void handleCallAction(JSONObject jsonObject) throws JSONException {
        int actionCodeType = WebActions.getIntActionCodeExceptType(jsonObject.getString("ACTION_CODE"));

        switch (actionCodeType) {
            case 1000:
            case 1001:
            case 1003:
            case 1005:
            case 1013:
                break;
            case 1002:
                mainActivity.logout();
                break;
            case 1004:
                mainActivity.goHome();
                break;
            case 1006:
                goLogin(jsonObject);
                break;
            case 1009:
                handlePageMove(jsonObject);
                break;
            case 1010:
                setOpenCallback(jsonObject);
                break;
            case 1011:
                hideNavi(jsonObject);
                break;
            case 1012:
                openPdfViewer(jsonObject);
                break;
            case 1014:
                sendAppInstallStatus(jsonObject);
                break;
            case 1015:
                startVoiceSearch(jsonObject);
                break;
            case 1016:
                openExternalUrl(jsonObject);
                break;
            case 1020:
                requestSessionUpdate(jsonObject);
                break;
            case 1024:
                startAppOrMarket(jsonObject);
                break;
            case 1025:
                dialPhone(jsonObject);
                break;
            case 1026:
                broadcastMenuSearch(jsonObject);
                break;
            case 1027:
                broadcastMenuOpen(jsonObject);
                break;
            case 1028:
                checkSessionError(jsonObject);
                break;
            case 1029:
                playAudio(jsonObject);
                break;
            case 1035:
                refreshSessionTime(jsonObject);
                break;
            case 1072:
                launchAppOrMarket(jsonObject);
                break;
            case 9999:
                mainActivity.finishApp();
                break;
            default:
                break;
        }
    }

    /**
     * Each handler replies through ACTION_CALLBACK_FUNC. A code not listed gets no reply at all.
     */
    private void handleCallbackAction(JSONObject jsonObject) throws JSONException {
        int actionCodeType = WebActions.getIntActionCodeExceptType(jsonObject.getString("ACTION_CODE"));

        switch (actionCodeType) {
            case 1000:
                sendPhoneNumber(jsonObject);
                break;
            case 1001:
                sendUniqueId(jsonObject);
                break;
            case 1002:
                sendPushToken(jsonObject);
                break;
            case 1003:
                updateShoppingBasket(jsonObject);
                break;
            case 1004:
                sendShoppingBasket(jsonObject);
                break;
            case 1005:
                sendBasketCount(jsonObject);
                break;
            case 1013:
                savePreference(jsonObject);
                break;
            case 1014:
                callbackWithPreference(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * Goes straight to openPage unless the target page needs a permission check. If the permission
     * list comes back null, the move is dropped. If any permission is denied, the choice screen
     * opens with the whole action JSON, and onActivityResult opens the page once the permissions
     * are granted.
     */
    private void handlePageMove(JSONObject jsonObject) throws JSONException {
        JSONObject actionParamObject = jsonObject.getJSONObject("ACTION_PARAM");
        String pageId = actionParamObject.optString("APP_URL");

        // optString returns "" when APP_URL is missing, so a missing key is treated like an empty
        // one and passes.
        boolean isPermissionPass = ("".equals(pageId) || !NativePageLink.isPermissionCheck(pageId));

        if (!isPermissionPass) {
            PermissionEnum permissionEnum = NativePageLink.getPageIDPermissionType(pageId);
            ArrayList<PermissionData> permissionDataList = PermissionUtil.getPermissionDatas(getActivity(), permissionEnum);

            if (permissionDataList == null)
                return;

            boolean isDeniedPermission = PermissionManager.getInstance().isDeniedPermissionArray(getActivity(), permissionDataList);

            if (isDeniedPermission) {
                PermissionUtil.startChoicePermission(this, permissionDataList, permissionRequestCode, jsonObject);
                return;
            }
        }

        openPage(jsonObject);
    }

    /**
     * Returns the number of entries in the stored basket array. An empty string gives 0, and a
     * JSONException is logged and also gives 0.
     */
    private int getBasketCount() {
        int ret = 0;

        try {
            String basket = WooriPrefs.getShoppingBasket(context);

            if (basket.length() > 0) {
                JSONArray jsonArray = new JSONArray(basket);
                ret = jsonArray.length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * IS_OS_BROWSER "T" opens SITE_DOMAIN_URL followed by ACTION_URL in an outside viewer, so an
     * ACTION_URL of "/a" opens the domain followed by "/a". Any other value, including a missing
     * one, passes the whole action to MainActivity.goPage. getJSONObject throws when ACTION_PARAM
     * is absent.
     */
    private void openPage(JSONObject jsonObject) throws JSONException {
        String isOsBrowser = jsonObject.getJSONObject("ACTION_PARAM").optString("IS_OS_BROWSER");

        if ("T".equals(isOsBrowser)) {
            Uri uri = Uri.parse(Constants.SITE_DOMAIN_URL + jsonObject.getString("ACTION_URL"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } else
            mainActivity.goPage(jsonObject);
    }

    /**
     * optJSONObject does not throw, so a missing or empty ACTION_PARAM uses the no-argument login
     * and anything else passes the parameters on.
     */
    private void goLogin(JSONObject jsonObject) {
        JSONObject paramJsonObject = jsonObject.optJSONObject("ACTION_PARAM");

        if (paramJsonObject == null || paramJsonObject.length() == 0)
            mainActivity.goLogin();
        else
            mainActivity.goLogin(paramJsonObject);
    }

    private void showNavigation() {
        mainActivity.showNavigationBar();
    }

    /**
     * IS_OPEN is required, and getString throws without it. Any value other than "Y" only clears
     * the flag, so the last callback name stays but is no longer used.
     */
    private void setOpenCallback(JSONObject jsonObject) throws JSONException {
        JSONObject actionParamObject = jsonObject.getJSONObject("ACTION_PARAM");
        String isOpenCallback = actionParamObject.getString("IS_OPEN");

        if ("Y".equals(isOpenCallback)) {
            callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
            openCallbackEnabled = true;
        } else {
            openCallbackEnabled = false;
        }
    }

    private void hideNavigation() {
        mainActivity.hideNavigationBar();
    }

    /**
     * "Y" shows the navigation bar. Any other value hides it, but only when no page is loading,
     * and a hide request made during loading is dropped.
     */
    private void hideNavi(JSONObject jsonObject) throws JSONException {
        JSONObject actionParamObject = jsonObject.getJSONObject("ACTION_PARAM");
        String showYn = actionParamObject.getString("IS_SHOW");

        if ("Y".equals(showYn))
            showNavigation();
        else if (!isLoading())
            hideNavigation();
    }

    /**
     * Opens PopupWebActivity in PDF mode with the given URL and title, both required. CLEAR_TOP
     * removes any activities above an existing PopupWebActivity in the task.
     */
    private void openPdfViewer(JSONObject jsonObject) throws JSONException {
        Logger.d(simpleName, "handlePDFViewer");
        String url = jsonObject.getString("ACTION_URL");
        JSONObject actionParamObject = jsonObject.getJSONObject("ACTION_PARAM");
        String title = actionParamObject.getString("TITLE");
        Intent intent = new Intent(context, PopupWebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_pdf_viewer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void sendAppInstallStatus(JSONObject jsonObject) throws JSONException {
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + StartingInfo.getInstance().getAllAppInstallYN(context).toString() + "')");
    }

    /**
     * The callback name is stored before launching so that the result, returned under request code
     * 103, can reach it. Recognition uses the ko-KR language and the web-search model.
     */
    private void startVoiceSearch(JSONObject jsonObject) throws JSONException {
        voiceCallbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        startActivityForResult(intent, 103);
    }

    /**
     * Uses ACTION_URL exactly as given, unlike openPage, which puts the site domain in front of
     * it.
     */
    private void openExternalUrl(JSONObject jsonObject) throws JSONException {
        Uri uri = Uri.parse(jsonObject.getString("ACTION_URL"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Asks for a session time update only when a user is logged in, and otherwise does nothing.
     */
    private void requestSessionUpdate(JSONObject jsonObject) {
        if (SessionManager.getInstance().isLogin())
            SessionManager.requestSessionTimeUpdate(context);
    }

    /**
     * Both SCHEME and MARKET_URL are required. SystemUtil chooses between starting the app and
     * opening the Google Play link.
     */
    private void startAppOrMarket(JSONObject jsonObject) throws JSONException {
        JSONObject dataParam = jsonObject.getJSONObject("ACTION_PARAM");
        String marketUrl = dataParam.getString("MARKET_URL");
        String scheme = dataParam.getString("SCHEME");
        SystemUtil.startApplicationOrLinkGooglePlay(context, scheme, marketUrl);
    }

    /**
     * Devices that report PHONE_TYPE_NONE get an alert. Other devices open the dialer filled with
     * the number, so TEL "0212345678" becomes tel:0212345678. ACTION_DIAL does not place the call
     * by itself.
     */
    private void dialPhone(JSONObject jsonObject) throws JSONException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            CommonAlertDialog.showOkDialog(context, R.string.alert_not_supported_call);
        } else {
            JSONObject dataParam = jsonObject.getJSONObject("ACTION_PARAM");
            String tel = "tel:" + dataParam.getString("TEL");
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
        }
    }

    /**
     * Only receivers that hold the INNER_MESSAGE permission get this broadcast. The callback name
     * is always searchMenu, whatever the page sent.
     */
    private void broadcastMenuSearch(JSONObject jsonObject) throws JSONException {
        JSONObject dataParam = jsonObject.getJSONObject("ACTION_PARAM");
        String searchKeyword = dataParam.getString("TEXT");

        Intent intent = new Intent("action_category_menu_search");
        intent.putExtra("extra_callback_function", "searchMenu");
        intent.putExtra("extra_search_keyword", searchKeyword);
        mainActivity.sendBroadcast(intent, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
    }

    /**
     * The extra_page_id extra is added only when PAGE_ID is non-empty, so receivers find no extra
     * when it is missing or blank.
     */
    private void broadcastMenuOpen(JSONObject jsonObject) throws JSONException {
        Intent intent = new Intent("action_category_menu_open");
        JSONObject dataParam = jsonObject.getJSONObject("ACTION_PARAM");

        String pageId = dataParam.optString("PAGE_ID");

        if (pageId.length() > 0) {
            intent.putExtra("extra_page_id", pageId);
        }

        mainActivity.sendBroadcast(intent, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
    }

    private void checkSessionError(JSONObject jsonObject) throws JSONException {
        if (SessionManager.getInstance().isLogin()) {
            JSONObject dataParam = jsonObject.getJSONObject("ACTION_PARAM");
            dataParam.getString("PAGE_URL");
            dataParam.getString("IS_ERROR");
        }
    }

    private void playAudio(JSONObject jsonObject) throws JSONException {
        String url = jsonObject.getString("ACTION_URL");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "audio/*");
        context.startActivity(intent);
    }

    /**
     * Along with the two methods below, this sends one device value to the page as cb('value'). A
     * missing ACTION_CALLBACK_FUNC throws, which leads to the error dialog with no reply.
     */
    private void sendPhoneNumber(JSONObject jsonObject) throws JSONException {
        String phoneNum = SystemUtil.getPhoneNumber(context);
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + phoneNum + "')");
    }

    private void sendUniqueId(JSONObject jsonObject) throws JSONException {
        String androidId = SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context);
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + androidId + "')");
    }

    private void sendPushToken(JSONObject jsonObject) throws JSONException {
        String token = Util.getPushToken(context);
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");
        callJavascript(callbackFunction + "('" + token + "')");
    }

    /**
     * TYPE 1 adds the REC records and any other TYPE removes them. Items match on PRD_DIS_CD and
     * PRD_CD together. Success replies {"ERROR_CODE":"0000"} and updates the badge count.
     */
    private void updateShoppingBasket(JSONObject jsonObject) throws JSONException {
        String callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");

        JSONObject val = new JSONObject();

        JSONObject actionParamObject = jsonObject.getJSONObject("ACTION_PARAM");
        int recordType = actionParamObject.getInt("TYPE");

        String prevShoppingBasket = WooriPrefs.getShoppingBasket(context);

        // The limit is checked against the stored count only, before each record. With 19 stored,
        // a batch of 3 passes every check and saves 22 entries.
        final int maxBasketCount = 20;
        JSONArray prevArray;

        if (prevShoppingBasket.length() == 0)
            prevArray = new JSONArray();
        else
            prevArray = new JSONArray(prevShoppingBasket);

        int prevArrayLength = prevArray.length();

        JSONArray recArray = actionParamObject.getJSONArray("REC");

        int i;
        int recArrayLength;
        int currArrayLength;

        // A duplicate of a stored item replies 0001, and a full basket replies 0002. Both return
        // before anything is saved, so a batch is stored entirely or not at all. New records go
        // before the old entries, and duplicates within the same batch are not compared with each
        // other.
        if (recordType == 1) {
            JSONArray currArray = new JSONArray();
            recArrayLength = recArray.length();

            // insert '레코드' part
            for (i = 0; i < recArrayLength; i++) {
                JSONObject recJsonObj = recArray.getJSONObject(i);

                String currPrdDisCd = recJsonObj.getString("PRD_DIS_CD");
                String currPrdCd = recJsonObj.getString("PRD_CD");
                String currPageDisCd = recJsonObj.getString("PAGE_DIS_CD");

                // check '장바구니에 같은 항목이 이미 있는가'
                for (int j = 0; j < prevArrayLength; j++) {
                    JSONObject prevJsonObj = prevArray.getJSONObject(j);

                    if (prevJsonObj.get("PRD_DIS_CD").equals(currPrdDisCd) && prevJsonObj.get("PRD_CD").equals(currPrdCd)) {
                        val.put("ERROR_CODE", "0001");
                        val.put("ERROR_MSG", "장바구니에 동일한 ITEM 이 있습니다.");
                        callJavascript(callbackFunction + "('" + val.toString() + "')");
                        return;
                    }
                }

                if (prevArrayLength >= maxBasketCount) {
                    val.put("ERROR_CODE", "0002");
                    val.put("ERROR_MSG", "더 이상 추가할 수 없습니다.");
                    callJavascript(callbackFunction + "('" + val.toString() + "')");
                    return;
                }

                JSONObject jsonObj = new JSONObject();

                jsonObj.put("PRD_DIS_CD", currPrdDisCd);
                jsonObj.put("PRD_CD", currPrdCd);
                jsonObj.put("PAGE_DIS_CD", currPageDisCd);

                currArray.put(jsonObj);
            }

            // move old.prevArray to currArray
            for (i = 0; i < prevArray.length(); i++) {
                currArray.put(prevArray.getJSONObject(i));
            }

            currArrayLength = currArray.length();

            // An empty result is stored as "", which every reader of the basket treats as an empty
            // array.
            if (currArrayLength > 0) {
                WooriPrefs.putShoppingBasket(context, currArray.toString());
            } else {
                WooriPrefs.putShoppingBasket(context, "");
            }

        } else {
            // Delete path: every stored entry that matches a record is marked DELETED "Y" in
            // memory, then the array is rebuilt without those entries. Records that match nothing
            // are ignored.
            recArrayLength = recArray.length();

            // delete '레코드' part
            for (i = 0; i < recArrayLength; i++) {
                JSONObject recJsonObj = recArray.getJSONObject(i);

                String currPrdDisCd = recJsonObj.getString("PRD_DIS_CD");
                String currPrdCd = recJsonObj.getString("PRD_CD");
                // Reading PAGE_DIS_CD makes it required. A record without it throws before
                // anything is saved.
                recJsonObj.getString("PAGE_DIS_CD");

                // check '장바구니에 지울 행이 있는가'
                for (int j = 0; j < prevArrayLength; j++) {
                    JSONObject prevJsonObj = prevArray.getJSONObject(j);

                    if (prevJsonObj.get("PRD_DIS_CD").equals(currPrdDisCd) && prevJsonObj.get("PRD_CD").equals(currPrdCd)) {
                        // found the exact item so think it as deleted
                        prevJsonObj.put("DELETED", "Y");
                    }
                }
            }

            JSONArray currArray = new JSONArray();

            // rebuild the items which are not deleted
            for (i = 0; i < prevArrayLength; i++) {
                JSONObject prevJsonObj = prevArray.getJSONObject(i);
                String isDeleted = prevJsonObj.optString("DELETED");

                if (!isDeleted.equals("Y"))
                    currArray.put(prevJsonObj);
            }

            // save only when any item was deleted
            if (prevArrayLength > currArray.length())
                WooriPrefs.putShoppingBasket(context, currArray.toString());

            currArrayLength = currArray.length();
        }

        // Reaching this point means every requested change was applied, so the badge shows the new
        // size.
        if (topNavigationBar != null)
            topNavigationBar.setBasketCount(currArrayLength);

        val.put("ERROR_CODE", "0000");
        val.put("ERROR_MSG", "");
        callJavascript(callbackFunction + "('" + val.toString() + "')");
    }

    /**
     * Swaps the content view for the error page, whose confirm button (btn_confirm) finishes the
     * app through onClick.
     */
    @Override
    public void handleReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.handleReceivedError(webView, errorCode, description, failingUrl);

        contentView.setVisibility(View.GONE);
        errorPageView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the top bar transparent again only when the page is at the top. It sets the background
     * directly and does not change topBarTransparent.
     */
    @Override
    public void handlePageFinished(WebView webView, String url) {
        super.handlePageFinished(webView, url);

        if (scrollY == 0)
            topNavigationBar.setBackgroundResource(R.color.color_00000000);
    }

    /**
     * Keeps this fragment on the home site. Loading stops for any URL not starting with HOME_URL,
     * and MainActivity opens that URL instead.
     */
    @Override
    public void handlePageStarted(WebView webView, String url, Bitmap favicon) {
        super.handlePageStarted(webView, url, favicon);
        Logger.d(simpleName, "onPageStarted, url=" + url);
        if (!url.startsWith(Constants.HOME_URL)) {
            this.webView.stopLoading();
            mainActivity.goWeb(url);
        }
    }

    /**
     * Always returns true, so the WebView never loads a clicked URL itself. The iwebaction: prefix
     * is removed before decoding, so iwebaction:%7B...%7D passes %7B...%7D.
     */
    @Override
    public boolean handleUrl(WebView webView, String url) {
        Logger.d(simpleName, "shouldOverrideUrlLoading, url=" + url);

        if (url.startsWith("iwebaction:"))
            handleIWebAction(url.substring("iwebaction:".length()));
        else
            mainActivity.goWeb(url);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Permission path: the page opens only when the result carries intent_cho_permission set
        // to true and the original JSON. Permissions are not checked again before openPage.
        if (requestCode == permissionRequestCode) {
            boolean isPermissionGranted = data != null && data.getBooleanExtra("intent_cho_permission", false);

            if (isPermissionGranted) {
                try {
                    String choicedJsonString = data.getStringExtra("intent_json_string");

                    if (choicedJsonString != null) {
                        JSONObject jsonObject = new JSONObject(choicedJsonString);
                        Logger.d(simpleName, "onActivityResult, jsonString=" + jsonObject.toString());
                        openPage(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (results != null && results.size() > 0)
                    handleVoiceSearchResult(results.get(0));
            }
        }
    }

    /**
     * Rejects any host except MainActivity before the superclass attaches, so mainActivity is
     * never a different activity type.
     */
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof MainActivity))
            throw new IllegalArgumentException("the parent activity must be MainActivity");

        super.onAttach(activity);
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * The go-to-top button scrolls to 0,0. It shows the bottom bar only when scrollY already reads
     * 0 after the scroll call. Otherwise the scroll listener updates the bars.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_quick_menu_close:
                if (quickMenu != null)
                    quickMenu.showQuickMenu(false);
                break;

            case R.id.iv_bottom_gotop:
                webView.scrollTo(0, 0);

                if (scrollY != 0)
                    break;
                // already at the top: fall through and show the bottom bar

            case R.id.iv_bottom_menu_open:
                setBottomBarVisible(true);
                break;

            case R.id.iv_bottom_end:
                mainActivity.showNoticePopup();
                break;

            case R.id.btn_confirm:
                mainActivity.finishApp();
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing when the state is unchanged. The go-to-top button is visible only while the
     * bottom bar is hidden. If the toolbar is not created yet, only the flag changes.
     */
    public void setBottomBarVisible(boolean visible) {
        if (bottomBarVisible == visible)
            return;

        bottomBarVisible = visible;

        if (bottomToolBar != null) {
            bottomToolBar.showBottomBar(visible, true);
            gotopButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true when it handled the event itself. An active open callback takes priority, then
     * closing a visible quick menu, and otherwise it returns false.
     */
    @Override
    public boolean isSecureScreen() {
        if (openCallbackEnabled) {
            callJavascript(callbackFunction + "()");
            return true;
        }

        if (quickMenu.isShown()) {
            quickMenu.showQuickMenu(false);
            return true;
        }

        return false;
    }

    /**
     * Does nothing when the state is unchanged. Transparent uses the clear color, and opaque uses
     * the line_n drawable.
     */
    public void setTopBarTransparent(boolean transparent) {
        if (topBarTransparent == transparent)
            return;

        topBarTransparent = transparent;

        topNavigationBar.setBackgroundResource(
                topBarTransparent ? R.color.color_00000000 : R.drawable.line_n);
    }

    /**
     * Finds and wires the bars, the quick menu, the WebView and the error page, and registers this
     * fragment as the click listener. These views must exist before any action handler or bar
     * setter runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, null);

        contentView = rootView.findViewById(R.id.rl_content_view);

        topNavigationBar = (TopNavigationBar) rootView.findViewById(R.id.ll_top_navigation_bar);
        topNavigationBar.setBarType(0);
        topNavigationBar.setOnClickListener(null);

        quickMenu = (QuickMenuCustom) rootView.findViewById(R.id.rl_quick_my_menu);
        quickMenu.showQuickMenu(false);

        bottomToolBar = (BottomToolBar) rootView.findViewById(R.id.ll_bottom_tool_bar);
        bottomView = rootView.findViewById(R.id.rl_bottom_view);

        webView = (WRWebView) rootView.findViewById(R.id.webview);
        initWebView(webView);
        // At the top (t of 0), the bottom bar is shown and the top bar made transparent. Any
        // positive offset hides the bottom bar and makes the top bar opaque. Events where the
        // vertical offset did not change are skipped.
        webView.setOnScrollChangedListener(new WRWebView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                scrollY = t;

                if (t != oldt) {
                    if (scrollY == 0) {
                        setBottomBarVisible(true);
                        setTopBarTransparent(true);
                    } else if (scrollY > 0) {
                        setBottomBarVisible(false);
                        setTopBarTransparent(false);
                    }
                }
            }
        });

        gotopButton = rootView.findViewById(R.id.iv_bottom_gotop);
        gotopButton.setOnClickListener(this);

        rootView.findViewById(R.id.iv_bottom_end).setOnClickListener(this);
        bottomToolBar.findViewById(R.id.iv_bottom_menu_open).setOnClickListener(this);
        quickMenu.findViewById(R.id.ib_quick_menu_close).setOnClickListener(this);

        errorPageView = rootView.findViewById(R.id.rl_error_page);
        Button network_close = (Button) errorPageView.findViewById(R.id.btn_confirm);
        network_close.setOnClickListener(this);

        // The face menu item is shown only when the device reports support for the "Faceprint"
        // authenticator.
        if (DeviceUtil.isAuthenticatorSupported(context, "Faceprint"))
            topNavigationBar.findViewById(R.id.tv_menu_face).setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * The toolbars are switched on every version. The WebView and top bar importance flags are set
     * only on API 16 and later, where that call exists.
     */
    public void setAccessibilityEnabled(boolean enabled) {
        bottomToolBar.setAccessibility(enabled);
        topNavigationBar.setAccessibility(enabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flag = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO;
            webView.setImportantForAccessibility(flag);
            topNavigationBar.setImportantForAccessibility(flag);
        }
    }

    public void scrollWebViewToTop() {
        webView.scrollTo(0, 0);
    }

    public void refreshMainState() {
        topNavigationBar.toggleLoginButton(SessionManager.getInstance().isLogin());
        bottomToolBar.setIsMainPage(true);
    }

    public void refreshQuickMenu() {
        quickMenu.setQuickMenuInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is hidden and the WebView's top edge is at 0, it scrolls the WebView
        // down by one pixel.
        if (hidden && webView.getTop() == 0)
            webView.scrollTo(0, 1);
    }
}
