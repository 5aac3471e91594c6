/*
 * Abstract base fragment that sets up a WebView and passes its page events to subclasses and to an
 * optional listener. initWebView must run before loadUrl, postUrl, callJavascript or the URL
 * getters, because it stores the WebView that all of them use. The chrome client shows JavaScript
 * alert and confirm as app dialogs and drives the activity's loading overlay. The view client
 * forwards each callback to an overridable handle method; those methods keep the loading and
 * hasError flags that isPageReady reads and report state 0, 1 or 2 to the PageStateListener.
 * Navigation requests go through handleUrl, and the protected helpers carry out bridge actions
 * given as JSONObjects with an ACTION_PARAM object.
 */
package com.cyritro.pot.smart.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.PageStack;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 MainActivityFragment 를 구현한 내부 웹뷰 처리 클래스이다. <br> <br>
 * <p>
 * 주로 사용하는 interface로 정리하면 다음과 같다. <br>
 * 1. onCreate() : PageStack 생성 <br>
 * 2. {@link #initWebView(WebView)} : 생성된 WebView를 인자로 받아 초기화 한다. <br>
 * 3. {@link #setListener(PageStateListener)} : 웹뷰 페이지 상태 감지 인터페이스 설정(로드완료, 로드시작,
 * 에러등) <br>
 * 4. {@link #loadUrl(String)} : url을 로드하는 함수.
 *
 * @see {@link MainActivity}
 * @see {@link MainActivityFragment}
 */
public abstract class BaseWebFragment extends MainActivityFragment {

    /**
     * State codes come from the handle methods: 0 from handlePageStarted, 1 from
     * handlePageFinished and 2 from handleReceivedError.
     */
    public interface PageStateListener {

        /**
         * @param state 0: 로드시작, 1: 로드완료, 2: 로드에러
         */
        public void onPageStateChanged(BaseWebFragment fragment, int state);
    }

    /**
     * Stays null until setListener is called, and every handler checks for null before notifying,
     * so no listener is required.
     */
    protected PageStateListener listener;
    /**
     * Assigned only in initWebView; any method that dereferences it throws a NullPointerException
     * if called before that.
     */
    protected WebView webView;
    protected PageStack pageStack;
    /**
     * Set by handleReceivedError and cleared only in loadUrl, so the error stays recorded after
     * the page finishes. It is not cleared by postUrl, callJavascript or the direct
     * webView.loadUrl in handleUrl.
     */
    protected boolean hasError;
    /**
     * True from handlePageStarted until handlePageFinished.
     */
    protected boolean loading;
    /**
     * Wall-clock start time in milliseconds, used only to log the elapsed load time in
     * handlePageFinished.
     */
    private long loadStartTime;

    @Override
    public boolean isSecureScreen() {
        return false;
    }

    public String getUrlWithoutFragment() {
        String url = webView.getUrl();
        int pos = url.indexOf("#");
        if (pos != -1) {
            url = url.substring(0, pos);
        }
        return url;
    }

    /**
     * Shows page JavaScript dialogs as native app dialogs and ties load progress to the activity's
     * loading overlay.
     */
    public class CustomChromeClient extends WebChromeClient {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView,
         * java.lang.String, java.lang.String, android.webkit.JsResult)
         * Javascript의 alert()는 여기서 처리된다.
         * 일반 팝업창임.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Every button confirms the result. Returning true tells the WebView the app owns the
            // dialog, and the page script stays blocked until confirm or cancel is called.
            CommonAlertDialog.showOkDialog(context, message, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int button) {
                    result.confirm();
                }
            });
            return true;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView,
         * java.lang.String, java.lang.String, android.webkit.JsResult)
         * Javascript의 confirm()는 여기서 처리된다.
         * 확인/취소를 버튼을 가진 팝업창임.
         * 이 때, JS에서 Json 형태로 문자열을 전송받을 수 있다.
         * 이를 위해, JSON에 필요한 문자열이 있는지 확인하여 이를 적용시킨다.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            CommonAlertDialog dialog = new CommonAlertDialog(context);

            // A message containing both braces is tried as JSON. For example,
            // {"MESSAGE":"Delete?","BUTTON1":"Yes","BUTTON2":"No"} shows "Delete?" with Yes and No
            // buttons. optString gives "" for any missing key. A parse failure leaves the message
            // and the default labels untouched, because the label and message changes come only
            // after a successful parse.
            if (message != null && (message.contains("{") && message.contains("}"))) {
                try {
                    JSONObject object = new JSONObject(message);
                    String msg1 = object.optString("BUTTON1");
                    String msg2 = object.optString("BUTTON2");

                    dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, msg1);
                    dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, msg2);
                    message = object.optString("MESSAGE");

                } catch (JSONException e) {
                    // JSON 형태가 아니면 원래 문자열을 그대로 표시한다.
                }
            }

            dialog.show(message, CommonAlertDialog.Type.OK_CANCEL, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int button) {
                    // The positive button maps to confirm(), which makes JavaScript confirm()
                    // return true, and the negative button maps to cancel(), which makes it return
                    // false.
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            result.confirm();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            result.cancel();
                            break;
                    }
                }
            });

            return true;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.
         * WebView, int)
         * 웹뷰의 로딩 진행 상태를 의미한다.
         * 로딩 완료시 100이 된다.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

			Logger.d(simpleName, "onProgressChanged Start");
            Logger.d(simpleName, "onProgressChanged newProgress : " + newProgress);

            // The overlay is toggled only when the host is a MainActivity and this fragment is a
            // MainWebFragment. Any progress below 100 shows it and 100 hides it. The
            // isLoadingShown checks stop repeated show or hide calls across the many progress
            // callbacks of one load.
            if (mainActivity instanceof MainActivity) {
                Logger.d(simpleName, "onProgressChanged this is : " + BaseWebFragment.this.getClass().getSimpleName());
                if(BaseWebFragment.this instanceof MainWebFragment) {
                    Logger.d(simpleName, "onProgressChanged CommonWebFragment : true");

                    Logger.d(simpleName, "onProgressChanged isLoadingViewShown : " + mainActivity.isLoadingShown());
                    if (newProgress == 100) {
                        if (mainActivity.isLoadingShown()) {
                            mainActivity.hideLoading();
                            Logger.d(simpleName, "onProgressChanged hideLoadingView()");
                        }
                    } else {
                        if (!mainActivity.isLoadingShown()) {
                            mainActivity.showLoading();
                            Logger.d(simpleName, "onProgressChanged showLoadingView()");
                        }
                    }
                }
            }
            Logger.d(simpleName, "BaseWebChromeClient onProgressChanged End");
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Forwards to a hook that does nothing here, so subclasses can react to page titles by
            // overriding handleReceivedTitle.
            handleReceivedTitle(view, title);
        }

    }

    /**
     * Each callback delegates to a public handle method, so subclasses change behaviour by
     * overriding those methods rather than installing their own client.
     */
    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleReceivedError(view, errorCode, description, failingUrl);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView
         * , java.lang.String)
         * 웹뷰의 로딩 완료시 호출
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            handlePageFinished(view, url);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         * 웹뷰의 로딩 시작시 호출
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            handlePageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.w(simpleName, "onReceivedSslError, error:" + error);

            if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL) {
                super.onReceivedSslError(view, handler, error);
            } else {
                handler.proceed();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Whatever handleUrl returns is passed back to the WebView. handleUrl itself loads
            // ordinary URLs, so its true result does not drop them.
            return handleUrl(view, url);
        }

    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setListener(PageStateListener listener) {
        this.listener = listener;
    }

    /**
     * 웹뷰를 초기화한다.
     *
     * @param webView 생성된 웹뷰
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(WebView webView) {

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(true);
        // Drops any SSL decisions this WebView remembered before new settings are applied.
        webView.clearSslPreferences();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Form data and passwords typed into pages are not stored by the WebView.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        // The user agent is built by NetworkRequest from the WebView's default string, so it
        // depends on the existing settings value.
        settings.setUserAgentString(NetworkRequest.makeUserAgentString(context, settings.getUserAgentString()));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomChromeClient());

        // On press or release the view takes focus if it lacks it. Returning false leaves the
        // event to the WebView, so scrolling and taps still work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 터치 아이디 : 0
                    case MotionEvent.ACTION_UP: // 땟을때 : 1
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Stored only after configuration, so other methods see a fully set-up view.
        this.webView = webView;
        // On API 19 and later, remote debugging of web contents is turned off; this static setting
        // applies to every WebView in the process. Those versions also draw with a hardware layer,
        // while older ones draw with a software layer.
        if (Build.VERSION.SDK_INT >= 19) { // API 레벨 19 (Kitkat)
            WebView.setWebContentsDebuggingEnabled(false);
            // 속도개선을 위해 하드웨어 가속 사용
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // 이전 버전에서는 소프트웨어 레이어 사용
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * onReceivedError 이벤트 발생할 때의 처리 방법.
     *
     * @param view        웹뷰
     * @param errorCode   오류 코드
     * @param description 오류 설명
     * @param fallingUrl  오류가 발생한 URL
     */
    public void handleReceivedError(WebView view, int errorCode, String description, String fallingUrl) {
        // Logs the code, description and URL before the error state is recorded.
        Logger.e(simpleName, "onReceivedError, errorCode:" + errorCode + ", description:" + description + ", fallingUrl:" + fallingUrl);

        // Read by isPageReady until the next loadUrl. If the WebView still reports the page as
        // finished, the listener can get 2 and then 1.
        hasError = true;

        if (this.listener != null) {
            this.listener.onPageStateChanged(BaseWebFragment.this, 2);
        }
    }

    /**
     * onPageFinished 이벤트 발생시의 처리 방법.
     *
     * @param view 웹뷰
     * @param url  로딩된 URL
     */
    public void handlePageFinished(WebView view, String url) {
        // Elapsed time is the current time minus loadStartTime, which is set in handlePageStarted.
        Logger.d(simpleName, "onPageFinished, elapsed time=" + (System.currentTimeMillis() - loadStartTime));
        loading = false;

        if (this.listener != null) {
            this.listener.onPageStateChanged(BaseWebFragment.this, 1);
        }
    }

    /**
     * onPageStarted 이벤트 발생시의 처리 방법.
     *
     * @param view    웹뷰
     * @param url     로딩할 URL
     * @param favicon
     */
    public void handlePageStarted(WebView view, String url, Bitmap favicon) {
        // Recorded before listeners are notified, so the elapsed time also covers their work.
        loadStartTime = System.currentTimeMillis();
        loading = true;

        if (this.listener != null) {
            this.listener.onPageStateChanged(BaseWebFragment.this, 0);
        }
        // 로그인 상태이면 세션시간을 갱신한다.
        SessionManager mgr = SessionManager.getInstance();
        // While logged in, each page start counts as activity. The time uses elapsedRealtime,
        // which wall-clock changes do not move. The broadcast is limited to receivers that hold
        // the given permission.
        if(mgr.isLogin()){
            mgr.setLastSessionUpdateTime(SystemClock.elapsedRealtime());
            context.sendBroadcast(new Intent("action_session_time_updated"), "com.cyritro.pot.smart.permission.INNER_MESSAGE");
        }
    }

    /**
     * 외부 브릿지의 페이지 로딩 관련 처리 방법.
     *
     * @param url 이동할 URL
     */
    public void loadUrl(String url) {
        Logger.d(simpleName, "loadUrl, url=" +url);

        webView.loadUrl(url);
        // Cleared after the load is requested, so isPageReady can become true again once the new
        // page finishes.
        hasError = false;
    }


    /**
     * 주어진 URL에 전달받은 key, value 데이터를 post method로 전송한다.
     *
     * @param url    이동할 URL
     * @param params URL에서 Post로 전달할 key/value Object
     */
    public void loadUrlWithParams(String url, JSONObject params) {
        // Builds a form-encoded body, for example {"id":"a b","pw":"x&y"} becomes
        // "id=a+b&pw=x%26y". The hasNext check avoids a trailing '&'. Key order follows the
        // JSONObject's iterator.
        StringBuilder sb = new StringBuilder();
        String postData = null;
        Iterator<String> keys = params.keys();

        try {
            while (keys.hasNext()) {
                String key = keys.next();
                sb.append(URLEncoder.encode(key, "UTF-8")).append("=");
                sb.append(URLEncoder.encode(params.getString(key), "UTF-8"));
                if (keys.hasNext()) {
                    sb.append("&");
                }
            }
            postData = sb.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Empty params, or an exception that leaves postData null, fall back to a plain GET
        // through loadUrl.
        if (TextUtils.isEmpty(postData)) {
            loadUrl(url);
        } else {
            postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        }
    }

    /**
     * 전달받은 {@code postData}를 {@code url}로 Post Method 전송한다.
     *
     * @param url      Post 할 Url
     * @param postData Post 로 전달할 데이터
     */
    public void postUrl(String url, byte[] postData) {
        Logger.d(simpleName, "postUrl, url=" +url);
        // Unlike loadUrl, this leaves hasError unchanged.
        webView.postUrl(url, postData);
    }

    /**
     * JavaScript로 콜백 호출
     *
     * @param jscript 호출할 JavaScript 함수명
     */
    public void callJavascript(String jscript) {
        Logger.d(simpleName, "callJavascript, url=javascript:" + jscript + ";");
        // Runs script in the current page, for example callJavascript("cb('ok')") loads
        // "javascript:cb('ok');". It calls the WebView directly, so hasError is not reset.
        webView.loadUrl("javascript:" + jscript + ";");
    }

    /**
     * 세션 타임을 연장한다.
     *
     * @param action 브릿지 액션 정보
     */
    protected void refreshSessionTime(JSONObject action) {
        // Records the same session touch as handlePageStarted but sends no broadcast.
        if (SessionManager.getInstance().isLogin()) {
            SessionManager.getInstance().setLastSessionUpdateTime(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Does nothing here; subclasses override it to use page titles.
     */
    public void handleReceivedTitle(WebView view, String title) {
    }

    public boolean handleUrl(WebView view, String url){
        // 다른 App 을 기동시키는 경우에는 WebView 가 가로채지 않도록 한다.
        if (url.startsWith("tel:")) {
            return true;
        }

        // Rewrites the scheme so that "telwb:021234" opens the dialer with "tel:021234".
        // replaceAll treats "telwb:" literally because it has no regex metacharacters.
        if (url.startsWith("telwb:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceAll("telwb:", "tel:"))));
            return true;
        }

        if (url.startsWith("mailto:")) {
            // ACTION_SENDTO with the mailto URI leaves the address handling to the mail app.
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            return true;
        }

        // Any URL containing this marker is consumed and returns true, even when neither branch
        // below matches. Such URLs never load in the WebView.
        if (url.contains("kakaolink")) {
            Logger.d(simpleName, " kakaolink request url : " + URLDecoder.decode(url));
            if (url.startsWith("intent:")){

                Logger.d(simpleName, "startsWith match intent");
                Intent intent;
                try{
                    // 호출하는 페이지의 url scheme 이 "intent:" 일 경우

                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME); // Url 정보로 Intent 객체로 변환
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }

                    // 실행 가능한 App이 있으면 실행 없으면 market 이동
                    if(context.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null){
                        startActivity(intent);
                    }else{
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
                        startActivity(marketIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }else if(url.startsWith("kakaolink:")){	   // kakao link App 실행

                Logger.d(simpleName, "startsWith match kakaolink");
                Uri kakaoLink;
                Intent intent;
                try{
                    // Sends the URI with ACTION_SEND; if no activity accepts it, the store page
                    // for a fixed package is opened instead.
                    kakaoLink = Uri.parse(url);
                    intent= new Intent(Intent.ACTION_SEND, kakaoLink);
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.kakao.talk"));
                    startActivity(intent);
                }
            }else{
                Logger.d(simpleName, "startsWith match none");
            }
            return true;
        }
        // Every other URL loads in this same WebView. Returning true stops the WebView from
        // loading it a second time.
        this.webView.loadUrl(url);
        return true;
    }

    /**
     * Example: {"ACTION_CALLBACK_FUNC":"cb","ACTION_PARAM":{"KEY":"k"}} with "v" stored under k
     * runs javascript:cb("v");. JSONObject.quote escapes the value so it stays a single JavaScript
     * string literal. A missing field throws JSONException to the caller before any script runs.
     */
    protected void callbackWithPreference(JSONObject action) throws JSONException {
        JSONObject params = action.getJSONObject("ACTION_PARAM");
        String callbackFunc = action.getString("ACTION_CALLBACK_FUNC");
        String key = params.getString("KEY");
        callJavascript(callbackFunc + "(" + JSONObject.quote(WooriPrefs.getValue(context, key)) + ")");
    }

    /**
     * KEY and VALUE are both required; getString throws if either is missing, and then nothing is
     * stored.
     */
    protected void savePreference(JSONObject action) throws JSONException {
        JSONObject params = action.getJSONObject("ACTION_PARAM");
        String key = params.getString("KEY");
        String value = params.getString("VALUE");
        WooriPrefs.putKeyValuePair(context, key, value);
    }

    /**
     * 로딩중인지 확인
     *
     * @return 로딩중인 경우 true, 로딩완료한 경우 false
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * 페이지가 로딩된 상태인지 확인
     *
     * @return 페이지 로딩된 경우 true, 페이지 로딩되지 않은 경우 false
     */
    public boolean isPageReady() {
        // True only after a load has finished with no recorded error. Before the first load,
        // getUrl is null, so this is false.
        return !loading && !hasError && webView.getUrl() != null;
    }

    public String getCurrentUrl() {
        // Returns the URL including any fragment, unlike getUrlWithoutFragment.
        return this.webView.getUrl();
    }

    /**
     * MARKET_URL, MESSAGE and SCHEME are read with getString, so a missing one throws before
     * anything happens. SCHEME holds the package name checked for installation, and APP_LINK_URL
     * is optional. If the package is installed, the deep link opens with ACTION_VIEW; otherwise
     * the user is asked, and only the positive button opens the store.
     */
    protected void launchAppOrMarket(JSONObject action) throws JSONException {
        JSONObject params = action.getJSONObject("ACTION_PARAM");
        final String marketUrl = params.getString("MARKET_URL");
        String message = params.getString("MESSAGE");
        String packageName = params.getString("SCHEME");
        if(SystemUtil.isApplicationInstalled(mainActivity, packageName)) {
            final String deepLinkUrl = params.optString("APP_LINK_URL");
            Uri uri = Uri.parse(deepLinkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } else {
            CommonAlertDialog.showOkCancelDialog(mainActivity, message, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int result) {
                    if(result == DialogInterface.BUTTON_POSITIVE) {
                        SystemUtil.startApplicationInstallGooglePlay(mainActivity, marketUrl);
                    }
                }
            });
        }
    }

    protected String getWithyouParam(String url) {
        // The fragment is removed first, so a "withyou=" after '#' is ignored.
        int position = url.indexOf("#");
        if (position != -1) {
            url = url.substring(0, position);
        }
        String withyou = "withyou=";
        int start = url.indexOf(withyou);
        if (start == -1) {
            return null;
        }
        start += withyou.length();
        int end = url.indexOf("&", start);
        return url.substring(start, end == -1 ? url.length() : end);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the shared PageStack instance, available to subclasses once onCreate has run.
        pageStack = PageStack.getInstance();
    }

}
