/*
 * Static helpers for a Smart page activity: Base64 text conversion, one shared loading dialog,
 * launching other installed apps by package (optionally with an SSO token fetched over the
 * network), sending the user to a store page, and detecting an old WebView or Chrome package on
 * API 21 to 24. The SSL helpers all go through getSSLErrorPackageName, which picks a package with
 * isPackageEnable and checks its version with getSSLErrorPackageVersionCheck. showLoadingDialog
 * and dismissLoadingDialog share the static mLoadingDialog, so only one dialog is tracked at a
 * time across all callers.
 */
package com.cyritro.pot.smart.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.widget.LoadingDialog;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.Base64;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class Util {
    /**
     * Package names compared by the SSL checks below; the flagged one becomes the id in the store
     * URL built by goSSLErrorPackageUpdate.
     */
    public static final String PACKAGE_NAME_CHROME_BROWSER = "com.android.chrome";
    public static final String PACKAGE_NAME_ANDROID_SYSTEM_WEBVIEW = "com.google.android.webview";

    /**
     * Shared by showLoadingDialog and dismissLoadingDialog; being static, it keeps the dialog and
     * the Context it was built with until it is dismissed and cleared.
     */
    private static LoadingDialog mLoadingDialog;

    /**
     * Encodes the UTF-8 bytes of s; a null input gives an empty string instead of an exception.
     */
    public static String encodeBase64(String s) throws UnsupportedEncodingException {
        if (s == null)
            return "";

        return Base64.encodeBytes(s.getBytes("UTF-8"));
    }

    /**
     * Like encodeBase64, a null input returns an empty string rather than throwing.
     */
    public static String decodeBase64(String s) throws IOException {
        if (s == null)
            return "";

        return new String(Base64.decode(s.getBytes("UTF-8")));
    }

    public static void dismissLoadingDialog() {
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();

            }

            // Cleared even when the dialog was not showing, so the next showLoadingDialog builds a
            // new dialog.
            mLoadingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 애플리케이션 실행
     *
     * @param context
     * @param packageName
     */
    public static void startApplication(Context context, String packageName, PageInfo pageInfo) {
        // First resolve the package's launcher activity by package alone; with no match the method
        // throws ActivityNotFoundException before anything is started.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        ActivityInfo activityInfo = null;

        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

        if (resolveInfo == null) {
            throw new ActivityNotFoundException();
        }

        activityInfo = resolveInfo.activityInfo;

        // A fresh intent names the resolved component explicitly; NEW_TASK is required when
        // context is not an Activity, and CLEAR_TOP removes activities above the target if it is
        // already running in its task.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, activityInfo.name));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (pageInfo != null) {
            // If reading the page action fails, the error is logged and the app is still launched,
            // just without the extra.
            try {
                intent.putExtra("extra_page_move_action", pageInfo.getIWebAction());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context.startActivity(intent);
    }

    /**
     * SSO 토큰을 전달하여 애플리케이션 실행
     *
     * @param context
     * @param scheme
     */
    public static void startApplicationUsingSSOToken(Context context, String scheme, String sso_token, PageInfo pageInfo) {
        // Same resolution and launch as startApplication(Context, String, PageInfo); here the
        // scheme argument is used as the package name, and the token is added as the SSOTOKEN
        // extra.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(scheme);

        ActivityInfo activityInfo = null;
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

        if (resolveInfo == null) {
            throw new ActivityNotFoundException();
        }

        activityInfo = resolveInfo.activityInfo;

        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(scheme, activityInfo.name));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("SSOTOKEN", sso_token);
        if (pageInfo != null) {
            try {
                intent.putExtra("extra_page_move_action", pageInfo.getIWebAction());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        context.startActivity(intent);
    }

    /**
     * 확인 시 스토어로 이동
     *
     * @param context
     * @param marketURL
     * @param message
     */
    public static void startGooglePlay(Context context, final String marketURL,
                                        String message) {
        // Only the positive button opens marketURL; cancel does nothing, and any exception from
        // starting the store activity is caught and logged.
        CommonAlertDialog.showOkCancelDialog(context, message, new CommonAlertDialog.Callback() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Installed and logged in with mUseSSO equal to "T" fetches an SSO token first; installed
     * otherwise launches directly; not installed shows the install dialog for app id SMTPIB and
     * the store prompt for any other app. For SMTPIB with the app-move notice setting on, the
     * activity's notice dialog is shown instead of launching here.
     */
    public static void startApplication(SmartPageActivity activity, final AppInfo info,
                                        final PageInfo pageInfo) {
        if (SystemUtil.isApplicationInstalled(activity, info.mScheme)) {
            // 설치됨
            // SSO 타는지 여부 판단
            if (SessionManager.getInstance().isLogin() && "T".equals(info.mUseSSO)) {
                NetworkRequest networkRequest = new NetworkRequest(activity);
                // The callback runs after the SCCOM0068 response; only response code "0000"
                // continues, and any other code ends the launch with no message.
                networkRequest.requestJson("SCCOM0068", null, new JSONResponseHandler(activity) {

                    @Override
                    public void onReceive(String reqco, String rspCode, int statusCode, String errorString, JSONObject jsonObject) {
                        if ("0000".equals(rspCode)) {
                            try {
                                String sso_token = jsonObject.getString("_SSO_TOKEN");
                                if ("SMTPIB".equals(info.mAppId) && WooriPrefs.getAppMoveNotiSetting(activity)) {
                                    activity.showAppMoveNotiDialog(info, pageInfo, sso_token);
                                } else {
                                    // The current session is logged out before the token is handed
                                    // to the other app.
                                    activity.logout();
                                    startApplicationUsingSSOToken(activity, info.mScheme, sso_token, pageInfo);
                                }
                            } catch (Exception e) {
                                // A missing _SSO_TOKEN field throws JSONException, which lands
                                // here, so nothing is launched.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                if ("SMTPIB".equals(info.mAppId) && WooriPrefs.getAppMoveNotiSetting(activity)) {
                    activity.showAppMoveNotiDialog(info, pageInfo, null);
                } else {
                    // Without SSO the app is launched directly; ActivityNotFoundException from the
                    // resolve step propagates to the caller.
                    startApplication(activity, info.mScheme, pageInfo);
                }
            }
        } else {
            // 설치 안되었음
            if ("SMTPIB".equals(info.mAppId)) {
                activity.showAppInstallNotiDialog(info);
            } else {
                startGooglePlay(activity, info.mStoreUrl, info.mStoreMessage);
            }
        }
    }

    /**
     * Returns early while a dialog is already showing, so repeated calls do not stack dialogs;
     * build or show failures are logged, not thrown.
     */
    public static void showLoadingDialog(Context context) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            return;

        try {
            mLoadingDialog = new LoadingDialog(context);
            // Back-key cancel is disabled, so the dialog stays until dismissLoadingDialog is
            // called.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 패키지의 활성화 유무를 체크한다.
     *
     * @param activity
     * @param packageName
     * @return
     */
    public static boolean isPackageEnable(Activity activity, String packageName) {
        // Any exception, such as the IllegalArgumentException raised for a package that is not
        // installed, falls through to false.
        int packageState = 0;
        try {
            packageState = activity.getPackageManager().getApplicationEnabledSetting(packageName);

            // DEFAULT and ENABLED states count as enabled; on API above 18 DISABLED_UNTIL_USED
            // also counts as disabled, while on older APIs that state returns true.
            if (Build.VERSION.SDK_INT > 18) { // KitKat
                if (packageState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                        packageState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                        packageState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    return true;
                }
            } else {
                if (packageState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        && packageState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * SSL 오류 발생시, 원인 패키지가 있는지 체크해서 패키지명을 Return
     *
     * @param activity
     * @return
     */
    public static String getSSLErrorPackageName(SmartPageActivity activity) {
        // An empty string means no package is flagged; outside API 21 to 24 the result is always
        // empty.
        String targetPackage = "";
        // 롤리팝 버전(5.0 이상 7.0 이하 사용 가능)이상일 때 WebView를 사용하여 SSL 오류 발생하는지 체크
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 24) {
            String checkPackage = "";

            // 앱설치 유무 체크 조건 분리
            if (Build.VERSION.SDK_INT >= 24) {
                boolean isEnable_webview = isPackageEnable(activity, PACKAGE_NAME_ANDROID_SYSTEM_WEBVIEW);
                boolean isEnable_chrome = isPackageEnable(activity, PACKAGE_NAME_CHROME_BROWSER);
                if (!isEnable_webview && isEnable_chrome) {
                    checkPackage = PACKAGE_NAME_CHROME_BROWSER;
                } else if (isEnable_webview && !isEnable_chrome) {
                    checkPackage = PACKAGE_NAME_ANDROID_SYSTEM_WEBVIEW;
                } else {
                    return targetPackage;
                }
            } else {
                checkPackage = PACKAGE_NAME_ANDROID_SYSTEM_WEBVIEW;
            }

            // Stays empty unless the chosen package's major version is below 55.
            targetPackage = getSSLErrorPackageVersionCheck(activity, checkPackage);
        }

        return targetPackage;
    }

    /**
     * Android System WebView, Chrome 버전 체크
     *
     * @param activity
     * @param packageName
     * @return
     */
    public static String getSSLErrorPackageVersionCheck(SmartPageActivity activity, String packageName) {
        String targetPackage = "";
        String mPackageVersion = "";

        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            mPackageVersion = packageInfo.versionName;

            if (mPackageVersion != null && !"".equals(mPackageVersion)) {
                Logger.d(activity.getLocalClassName(), packageName + ", " + mPackageVersion);
                try {
                    // The major version is the text before the first dot: "54.0.2840.85" gives 54,
                    // below 55, so the package name is returned, while "60.0" gives 60 and an
                    // empty result. A versionName with no dot makes indexOf return -1, substring
                    // throws, and the error is logged with an empty result.
                    int versionNumber = Integer.valueOf(mPackageVersion.substring(0, mPackageVersion.indexOf(".")));

                    if (versionNumber < 55) {
                        targetPackage = packageName;
                    }
                } catch (Exception e) {
                    Logger.e(activity.getLocalClassName(), "mPackageVersion : " + e.getMessage());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed leaves the result empty.
            Logger.e(activity.getLocalClassName(), "Android System WebView or Chrome is not found");
        }

        return targetPackage;
    }

    /**
     * 해당 Package의 업데이트 페이지로 이동
     *
     * @param activity
     */
    public static void goSSLErrorPackageUpdate(SmartPageActivity activity) {
        // The package name is computed again here, so callers should check isSSLErrorPackage
        // first; with nothing flagged the URL ends in an empty id.
        String marketUrl = "market://details?id=" + getSSLErrorPackageName(activity);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        activity.startActivity(intent);

        activity.finishApp();
    }

    /**
     * SSL 오류의 메시지를 Return
     *
     * @param activity
     * @return
     */
    public static int getSSLErrorMessage(SmartPageActivity activity) {
        // Starts with the WebView message; only a flagged Chrome package picks the Chrome message,
        // so an empty result also gets the WebView text.
        int resultMessageID = R.string.android_webview_err_msg;

        String checkPackage = getSSLErrorPackageName(activity);

        if (PACKAGE_NAME_ANDROID_SYSTEM_WEBVIEW.equals(checkPackage)) {
            resultMessageID = R.string.android_webview_err_msg;
        } else if (PACKAGE_NAME_CHROME_BROWSER.equals(checkPackage)) {
            resultMessageID = R.string.chrome_browser_err_msg;
        } else {
            resultMessageID = R.string.android_webview_err_msg;
        }

        return resultMessageID;
    }

    public static boolean isSSLErrorPackage(SmartPageActivity activity) {
        // True only when getSSLErrorPackageName finds, on API 21 to 24, an enabled WebView or
        // Chrome package whose major version is below 55.
        String errPackage = getSSLErrorPackageName(activity);

        if ("".equals(errPackage)) {
            return false;
        }

        return true;
    }

    public static String getPushToken(Context context) {
        // A null token, which getToken returns before one has been issued, becomes an empty
        // string; the context argument is not used.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        if (pushToken == null) {
            pushToken = "";
        }
        return pushToken;
    }

    public static String getApplicationNameForCodeGuard(Context context) {
        return context.getString(R.string.codeguard_app_name);
    }

    public static String getApplicationVersionForCodeGuard(Context context) {
        // Joins the SystemUtil version, "_" and versionCode: a SystemUtil value of "1.2.3" with
        // versionCode 45 gives "1.2.3_45". If the package lookup fails, only the SystemUtil value
        // is returned.
        String version = SystemUtil.getApplicationVersion(context);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version += "_" + packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getCodeGuardCategory(Context context) {
        return context.getString(R.string.codeguard_category);
    }

    public static void openOSBrowser(Context context, String url) {
        // Nothing is caught here, so ActivityNotFoundException reaches the caller when no app can
        // handle the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        context.startActivity(browserIntent);
    }
}
