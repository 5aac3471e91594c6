/*
 * Hosts the full-menu web page as a fragment that MainActivity shows and hides over its current
 * screen. Broadcasts carry a search keyword or a page id, which showWebView passes to a JavaScript
 * function before showing the fragment. The page talks back by navigating to iwebaction: URLs.
 * handleUrl intercepts these, and handleIWebAction decodes them as JSON to run a native action,
 * such as opening a page after a permission check, starting voice search or launching an app.
 * Results from the voice recognizer and the permission screen return through onActivityResult.
 * Accessibility focus moves between the web view and the view saved by setPendingFocusView.
 */
package com.cyritro.pot.smart.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.permission.PermissionUtil;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.smart.common.permission.PermissionData;
import com.cyritro.smart.common.permission.PermissionManager;
import com.cyritro.smart.common.util.CommonAlertDialog;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 전체메뉴 웹뷰의 통합검색, 음성검색 등 처리
 */
public class CategoryMenuWebFragment extends BaseWebFragment {
    /**
     * A compile-time constant, which lets it serve as a case label in onActivityResult.
     */
    private final int permissionRequestCode = 3172;

    private BroadcastReceiver menuReceiver;
    private MainActivity mainActivity;
    /**
     * View that gets focus back when the menu closes; restoreFocus clears it after one use.
     */
    private View pendingFocusView;

    // 음성인식 callback
    private String callbackFunction;

    private void handleIWebAction(String action) {
        try {
            // The payload is percent-encoded JSON. A decoding or parse failure, or a missing
            // ACTION_CODE, lands in the catch and shows an error alert.
            String json = URLDecoder.decode(action, "UTF-8");
            Logger.d(simpleName, "handleIWebAction, json=" + new JSONObject(json).toString(2));

            JSONObject jsonObject = new JSONObject(json);
            String actionCode = jsonObject.getString("ACTION_CODE");

            boolean hideWeb = true;
            // A non-zero action type leaves the menu open and runs nothing here; only type-0 codes
            // go through the switch below.
            if (WebActions.getActionType(actionCode) != 0) {
                hideWeb = false;
            } else {
                int defaultActionCode = WebActions.getIntActionCodeExceptType(actionCode);
                // Codes 1009 and 1013 close the menu after their work; 1009 does so even when it
                // stops for a permission screen. Codes 1035, 1015, 1072 and any unknown code keep
                // the menu open.
                switch (defaultActionCode) {
                    case 1009:
                        openPageWithPermission(jsonObject);
                        break;

                    case 1013:
                        break;

                    case 1035:
                        hideWeb = false;
                        refreshSessionTime(jsonObject);
                        break;

                    case 1015:
                        hideWeb = false;
                        startVoiceSearch(jsonObject);
                        break;

                    case 1072:
                        hideWeb = false;
                        launchAppOrMarket(jsonObject);
                        break;

                    default:
                        hideWeb = false;
                        break;
                }
            }

            if (hideWeb) {
                hideWebView();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonAlertDialog.showOkDialog(getActivity(), R.string.alert_web_action_arror_msg);
        }
    }

    /** 권한 체크 선행 후 페이지 액션 수행 */
    private void openPageWithPermission(JSONObject jsonObject) throws JSONException {
        boolean isPermissionPass = true;

        String pageId = jsonObject.getJSONObject("ACTION_PARAM").optString("APP_URL");
        // Pages without an APP_URL, or without a permission requirement, skip the check and open
        // right away.
        if (!"".equals(pageId) && NativePageLink.isPermissionCheck(pageId)) {
            PermissionEnum permissionTpye = NativePageLink.getPageIDPermissionType(pageId);

            ArrayList<PermissionData> permissionDataList = PermissionUtil.getPermissionDatas(getActivity(), permissionTpye);
            // Without permission data, the page is neither opened nor offered a permission screen.
            if (permissionDataList == null) {
                return;
            }

            isPermissionPass = !PermissionManager.getInstance().isDeniedPermissionArray(getActivity(), permissionDataList);
            if (!isPermissionPass) {
                // The action JSON is handed to the permission screen. The permissionRequestCode
                // case of onActivityResult opens the JSON it finds in the returned intent.
                PermissionUtil.startChoicePermission(this, permissionDataList, permissionRequestCode, jsonObject);
                return;
            }
        }

        if (isPermissionPass) {
            openAction(jsonObject);
        }
    }

    private void handleVoiceResult(String text) {
        Logger.d(simpleName, "handleVoiceSearchCallback, text=" + text);

        try {
            if (callbackFunction != null) {
                JSONObject textJson = new JSONObject();
                textJson.put("TEXT", text);
                // The text is wrapped as {"TEXT": ...} JSON and escaped. For example, the result
                // it's becomes the call cb('{"TEXT":"it\'s"}').
                callJavascript(callbackFunction + "('" + escapeJsString(textJson.toString()) + "')");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 자바스크립트 작은따옴표 문자열 안에 넣을 값의 역슬래시와 작은따옴표를 이스케이프 */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, a\b' becomes a\\b\'. A null value returns null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void openAction(JSONObject data) throws JSONException {
        JSONObject param = data.getJSONObject("ACTION_PARAM");
        // An IS_OS_BROWSER value of "T" opens SITE_DOMAIN_URL plus ACTION_URL in an outside
        // viewer; any other value lets MainActivity.goPage navigate inside the app.
        boolean isExternalBrowser = "T".equals(param.optString("IS_OS_BROWSER"));
        if (isExternalBrowser) {
            Uri uri = Uri.parse(Constants.SITE_DOMAIN_URL + data.getString("ACTION_URL"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } else {
            mainActivity.goPage(data);
        }
    }

    private void startVoiceSearch(JSONObject jsonObject) throws JSONException {
        callbackFunction = jsonObject.getString("ACTION_CALLBACK_FUNC");

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        // Request code 103 is matched in onActivityResult, which passes the first recognized
        // phrase to handleVoiceResult.
        startActivityForResult(intent, 103);
    }

    @Override
    public void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.handleReceivedError(view, errorCode, description, failingUrl);
        CommonAlertDialog.showOkDialog(context, R.string.alert_web_error_msg);
    }

    public void setPendingFocusView(View focusView) {
        pendingFocusView = focusView;
    }

    @Override
    public void handlePageFinished(WebView view, String url) {
        super.handlePageFinished(view, url);
        Logger.d(simpleName, "onPageFinished, url=" + url);
    }

    @Override
    public void handlePageStarted(WebView view, String url, Bitmap favicon) {
        super.handlePageStarted(view, url, favicon);
        Logger.d(simpleName, "onPageStarted, url=" + url);
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        Logger.d(simpleName, "shouldOverrideUrlLoading, url=" + url);

        if (url.startsWith("iwebaction:")) {
            String json = url.substring("iwebaction:".length());
            handleIWebAction(json);
        }

        // Returning true for every URL keeps the web view from loading anything itself; URLs with
        // other schemes are simply ignored.
        return true;
    }

    public void showWebView(String jsMethod) {
        // Nothing happens until isPageReady reports true, so a keyword or page id that arrives
        // earlier is dropped.
        if (isPageReady()) {
            FragmentTransaction fragmentTx = getFragmentManager().beginTransaction();

            if (jsMethod != null) {
                callJavascript(jsMethod);
            }

            fragmentTx.show(this);
            // commitAllowingStateLoss avoids an exception when the activity has already saved its
            // state.
            fragmentTx.commitAllowingStateLoss();

            // Tells MainActivity its current fragment is covered; hideWebView makes the matching
            // true call.
            mainActivity.setCurrentFragmentVisible(false);

            requestFocusForAccessibility();
        }
    }

    public void hideWebView() {
        FragmentTransaction fragmentTx = getFragmentManager().beginTransaction();
        fragmentTx.hide(this);
        fragmentTx.commitAllowingStateLoss();

        if (Build.VERSION.SDK_INT >= 16) {
            // Marking the web view not important for accessibility keeps screen readers away from
            // the hidden menu.
            webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        mainActivity.setCurrentFragmentVisible(true);
        restoreFocus();
    }

    /** 웹뷰에 접근성 포커스를 요청 */
    public void requestFocusForAccessibility() {
        if (Build.VERSION.SDK_INT >= 16) {
            webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        // The 300 ms delay gives the asynchronously committed show transaction time to apply
        // before focus is requested.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isFocus = webView.requestFocus();
                Logger.d(simpleName, "setAccessibility, requestFocus - " + isFocus);
            }
        }, 300);
    }

    /** 웹뷰를 닫은 뒤 접근성 포커스를 이전 뷰로 되돌림 */
    public void restoreFocus() {
        if (Build.VERSION.SDK_INT >= 16) {
            webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (pendingFocusView != null) {
            pendingFocusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Toggling focusableInTouchMode lets requestFocus succeed in touch mode
                    // without leaving the view focusable afterwards.
                    pendingFocusView.setFocusableInTouchMode(true);
                    pendingFocusView.requestFocus();
                    pendingFocusView.setFocusableInTouchMode(false);
                    pendingFocusView = null;
                }
            }, 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first, best-ranked match is used; an empty or missing list is
                    // ignored.
                    ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        handleVoiceResult(matches.get(0));
                    }
                }
                break;

            case permissionRequestCode:
                // 권한 팝업 처리 후 Flow 처리
                boolean resultVaue = intent != null && intent.getBooleanExtra("intent_cho_permission", false);
                if (resultVaue) {
                    try {
                        String jsonString = intent.getStringExtra("intent_json_string");
                        if (jsonString != null) {
                            Logger.d(simpleName, "onActivityResult, jsonString=" + new JSONObject(jsonString).toString());
                            openAction(new JSONObject(jsonString));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The fragment calls MainActivity methods throughout, so any other host is rejected before
        // attaching.
        if (!(activity instanceof MainActivity)) {
            throw new IllegalArgumentException("the parent activity must be MainActivity");
        }
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_menu, null);
        // Clicks that reach the root view close the menu.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWebView();
            }
        });

        webView = (WebView)v.findViewById(R.id.webview);
        initWebView(webView);
        // A transparent background lets the screen underneath show through areas the page leaves
        // empty.
        webView.setBackgroundColor(Color.TRANSPARENT);

        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action_category_menu_search".equals(action)) {
                    String keyword = intent.getStringExtra("extra_search_keyword");
                    String jfunction = intent.getStringExtra("extra_callback_function");
                    // The keyword is escaped into a single-quoted argument; for the keyword a'b,
                    // the call becomes fn('a\'b').
                    showWebView(jfunction + "('" + escapeJsString(keyword) + "')");
                } else if ("action_category_menu_open".equals(action)) {
                    String pageId = intent.getStringExtra("extra_page_id");
                    if (pageId != null) {
                        showWebView("showBasePage('" + escapeJsString(pageId) + "')");
                    } else {
                        showWebView(null);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_category_menu_search");
        intentFilter.addAction("action_category_menu_open");
        // Registering with a permission string limits senders to apps that hold that permission.
        mainActivity.registerReceiver(menuReceiver, intentFilter, "com.cyritro.pot.smart.permission.INNER_MESSAGE", null);

        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is registered in onCreateView, so each view lifetime registers and
        // unregisters it once.
        if (menuReceiver != null) {
            mainActivity.unregisterReceiver(menuReceiver);
        }
    }

}
