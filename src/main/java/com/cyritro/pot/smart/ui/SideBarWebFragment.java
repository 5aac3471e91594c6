/*
 * Hosts a side bar web page and turns its "iwebaction:" link navigations into native actions.
 * handleUrl passes the URL-encoded JSON after that prefix to handleIWebAction, which picks a
 * handler from the action type and code and, for some handlers, closes the side bar through
 * MainActivity. Handlers answer the page by building a JavaScript call from the
 * ACTION_CALLBACK_FUNC name with one single-quoted string argument, often a JSON object with
 * ERROR_CODE and ERROR_MSG. The personal image flow spans several calls: showPersonalImageDialog
 * stores the callback name in callbackFunc, openImagePicker starts a picker, onActivityResult
 * hands the picked Uri to a background save into PI.JPG, and onPostExecute reports to that stored
 * callback. A receiver registered in onCreateView and removed in onDestroyView pushes session time
 * updates into the page.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.smart.common.util.Base64;
import com.cyritro.smart.common.util.CommonAlertDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires a MainActivity host, because every action handler reaches the app through mainActivity;
 * onAttach rejects any other activity.
 */
public class SideBarWebFragment extends BaseWebFragment {
    /**
     * Callback name kept between showPersonalImageDialog and the asynchronous picker result; a
     * newer dialog request overwrites it, so only the latest callback receives the image result.
     */
    private String callbackFunc;
    private MainActivity mainActivity;
    /**
     * View that should get focus when the category menu closes; set through setCategoryMenuView
     * and cleared once closeCategoryMenu has moved focus to it.
     */
    private View categoryMenuView;
    /**
     * Created in onCreateView and registered on mainActivity; onDestroyView unregisters it only
     * when it is non-null.
     */
    private BroadcastReceiver sessionReceiver;

    @Override
    public void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.handleReceivedError(view, errorCode, description, failingUrl);
        CommonAlertDialog.showOkDialog(context, R.string.alert_web_error_msg);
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
            // The text after the prefix is still URL-encoded JSON; handleIWebAction decodes it
            // before parsing.
            handleIWebAction(url.substring("iwebaction:".length()));
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private void handleIWebAction(String jsonStr) {
        try {
            jsonStr = URLDecoder.decode(jsonStr, "UTF-8");
            // Parses the JSON once only to log it indented, so malformed input fails here before
            // any handler runs; the same text is parsed again below for use.
            Logger.d(simpleName, "handleIWebAction, json=" + new JSONObject(jsonStr).toString(2));

            // Set only by handlers that move the user elsewhere, and checked after the switch, so
            // the side bar closes only if the handler returned without throwing.
            boolean should_close_side_bar = false;
            JSONObject info = new JSONObject(jsonStr);
            String actionCode = info.getString("ACTION_CODE");
            // The action type selects one of the two inner switches, so the same number means
            // different handlers under each: 1006 is login under type 0 but the image dialog under
            // type 1, and 1013 closes the side bar under type 0 but saves a preference under type
            // 1. Unlisted types or codes do nothing and leave the side bar open.
            int actionType = WebActions.getActionType(actionCode);
            switch (actionType) {
                case 0 :
                    switch (WebActions.getIntActionCodeExceptType(actionCode)) {
                        case 1002 :
                            mainActivity.showEventPopup();
                            break;
                        case 1006 :
                            goLogin(info);
                            should_close_side_bar = true;
                            break;
                        case 1009 :
                            openPage(info);
                            should_close_side_bar = true;
                            break;
                        case 1013 :
                            // no action of its own, only closes the side bar
                            should_close_side_bar = true;
                            break;
                        case 1014 :
                            sendAppInstallStatus(info);
                            break;
                        case 1020 :
                            updateSessionTime(info);
                            break;
                        case 1027 :
                            openCategoryMenu(info);
                            should_close_side_bar = true;
                            break;
                        case 1035 :
                            refreshSessionTime(info);
                            break;
                    }
                    break;
                case 1 :
                    switch (WebActions.getIntActionCodeExceptType(actionCode)) {
                        case 1005 :
                            sendShoppingBasketCount(info);
                            break;
                        case 1008 :
                            sendPersonalImage(info);
                            break;
                        case 1006 :
                            showPersonalImageDialog(info);
                            break;
                        case 1007 :
                            deletePersonalImage(info);
                            break;
                        case 1013 :
                            savePreference(info);
                            break;
                        case 1014 :
                            callbackWithPreference(info);
                            break;
                    }
                    break;
            }

            if (should_close_side_bar) {
                mainActivity.closeSideBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonAlertDialog.showOkDialog(getActivity(), R.string.alert_web_action_arror_msg);
        }
    }
    
    /**
     * An absent or empty ACTION_PARAM object falls back to the no-argument login; otherwise the
     * whole parameter object is passed on.
     */
    private void goLogin(JSONObject jsonInfo) {
        JSONObject option = jsonInfo.optJSONObject("ACTION_PARAM");
        if (option == null || option.length() == 0) {
            mainActivity.goLogin();
        } else {
            mainActivity.goLogin(option);
        }
    }
    
    /**
     * ACTION_PARAM is required here, since getJSONObject throws when it is missing. Only the exact
     * value "T" for IS_OS_BROWSER opens an external browser; any other value, including a missing
     * flag, opens the page in the app with the full action JSON.
     */
    private void openPage(JSONObject jsonInfo) throws JSONException {
        JSONObject option = jsonInfo.getJSONObject("ACTION_PARAM");
        if ("T".equals(option.optString("IS_OS_BROWSER"))) {
            // ACTION_URL is appended directly to Constants.SITE_DOMAIN_URL, so the page must send
            // a path that joins onto that domain.
            Uri webPage = Uri.parse(Constants.SITE_DOMAIN_URL + jsonInfo.getString("ACTION_URL"));
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
            intentBrowser.setData(webPage);
            startActivity(intentBrowser);
        } else {
            mainActivity.goPage(jsonInfo);
        }
    }
    
    private void sendAppInstallStatus(JSONObject jsonInfo) throws JSONException {
        // The install status object's toString() output becomes the callback's only argument,
        // wrapped in single quotes.
        callJavascript(jsonInfo.getString("ACTION_CALLBACK_FUNC") + "('"
                + StartingInfo.getInstance().getAllAppInstallYN(context).toString()
                + "')");
    }

    /**
     * PAGE_ID is added only when it is non-empty, because optString returns an empty string for a
     * missing key. The broadcast carries the inner message permission, so only receivers holding
     * it get the intent.
     */
    private void openCategoryMenu(JSONObject jsonInfo) throws JSONException {
        Intent intent = new Intent("action_category_menu_open");
        JSONObject option = jsonInfo.getJSONObject("ACTION_PARAM");
        String pageId = option.optString("PAGE_ID");
        if (pageId.length() > 0) {
            intent.putExtra("extra_page_id", pageId);
        }
        mainActivity.sendBroadcast(intent, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
    }

    /**
     * Asks for a session time update only while SessionManager reports a login; otherwise the
     * action does nothing and the page gets no reply.
     */
    private void updateSessionTime(JSONObject jsonInfo) {
        if (SessionManager.getInstance().isLogin()) {
            SessionManager.requestSessionTimeUpdate(context);
        }
    }

    private void sendShoppingBasketCount(JSONObject jsonInfo) throws JSONException {
        String callBackFunction = jsonInfo.getString("ACTION_CALLBACK_FUNC");
        String basket = WooriPrefs.getShoppingBasket(context);
        // The stored basket is a JSON array string, and the count is its element count: a stored
        // array with two entries sends "2", while an empty stored value counts as 0 without being
        // parsed.
        int count = basket.length() > 0 ? new JSONArray(basket).length() : 0;
        callJavascript(callBackFunction + "('" + count + "')");
    }

    @SuppressLint("InlinedApi")
    private void showPersonalImageDialog(JSONObject jsonInfo) throws JSONException {
        callbackFunc = jsonInfo.getString("ACTION_CALLBACK_FUNC");
        final File imageFile = new File(context.getExternalFilesDir(null),
                "PI.JPG");
        if (imageFile.exists()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE :
                            openImagePicker();
                            break;
                        case AlertDialog.BUTTON_NEUTRAL :
                            // A successful delete answers with ERROR_CODE "0000" and an empty
                            // IMAGE; a failed delete sends nothing to the page.
                            if (imageFile.delete()) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("ERROR_CODE", "0000");
                                    result.put("ERROR_MSG", "");
                                    result.put("IMAGE", "");
                                    callJavascript(callbackFunc + "('" + result.toString() + "')");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(R.string.personal_image_title);
            builder.setMessage(R.string.personal_image_alert_msg);
            builder.setPositiveButton(R.string.confirm, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.setNeutralButton(R.string.personal_image_delete, listener);
            builder.create().show();
        } else {
            openImagePicker();
        }
    }

    /**
     * Reports "0000" only when the file existed and was deleted; a missing file counts as failure
     * and returns "9999" with the error message text. The local callbackFunc shadows the field, so
     * the stored picker callback is left unchanged.
     */
    private void deletePersonalImage(JSONObject jsonInfo) throws JSONException {
        boolean result = false;
        File imageFile = new File(context.getExternalFilesDir(null),
                "PI.JPG");
        if (imageFile.exists()) {
            result = imageFile.delete();
        }
        String callbackFunc = jsonInfo.getString("ACTION_CALLBACK_FUNC");
        JSONObject returnValue = new JSONObject();
        String errorCode = result ? "0000" : "9999";
        String errorMsg = result ? "" : getString(R.string.alert_web_action_arror_msg);
        returnValue.put("ERROR_CODE", errorCode);
        returnValue.put("ERROR_MSG", errorMsg);
        callJavascript(callbackFunc + "('" + returnValue.toString() + "')");
    }

    /**
     * Reads the whole file into a buffer sized by its length and encodes it as a JPEG data URL.
     * With no file, the callback gets an empty string rather than an error object.
     */
    private void sendPersonalImage(JSONObject jsonInfo) throws IOException, JSONException {
        FileInputStream fis = null;
        try {
            File personalImage = new File(context.getExternalFilesDir(null),
                    "PI.JPG");
            String imageStr = "";
            if (personalImage.exists()) {
                fis = new FileInputStream(personalImage);
                byte[] imgBytes = new byte[(int) personalImage.length()];
                fis.read(imgBytes);
                fis.close();
                imageStr = "data:image/jpg;base64,"
                        + Base64.encodeBytes(imgBytes);
            }
            callJavascript(jsonInfo.getString("ACTION_CALLBACK_FUNC")
                    + "('" + imageStr + "')");
        } finally {
            // Covers exceptions thrown before the explicit close; closing the same FileInputStream
            // again after success has no further effect.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void openImagePicker() {
        Intent intent;
        if (Build.VERSION.SDK_INT > 18) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        } else {
            Uri mediaUri = Uri.parse("content://media/external/images/media");
            intent = new Intent(Intent.ACTION_VIEW, mediaUri);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");      
        }
        startActivityForResult(intent, 104);
    }

    /**
     * Decoding and writing run on the AsyncTask worker thread, and onPostExecute runs on the main
     * thread, where the page callback is made. The worker returns the saved path, or null when the
     * Uri is null, decoding fails or the file cannot be opened for writing.
     */
    private void saveImageFromUri(final Uri uri) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                Bitmap personalImage = null;
                if (uri != null) {
                    // Above API 18 the Uri came from the document picker, so the full image is
                    // decoded through a read-only file descriptor.
                    if (Build.VERSION.SDK_INT > 18) {
                        try {
                            ParcelFileDescriptor parcelFileDescriptor = context
                                    .getContentResolver().openFileDescriptor(uri, "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor
                                    .getFileDescriptor();
                            personalImage = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                            parcelFileDescriptor.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On older versions only the media row id is read, and a micro thumbnail
                        // is saved instead of the full image; an imageId of -1 means no row was
                        // found, so nothing is saved.
                        String[] filePath = {MediaStore.Images.Media._ID};
                        ContentResolver contentResolver = context.getContentResolver();
                        Cursor cursor = contentResolver.query(uri, filePath, null, null, null);
                        long imageId = -1;
                        if (cursor != null && cursor.moveToFirst()) {
                            imageId = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (imageId != -1) {
                            personalImage = MediaStore.Images.Thumbnails.getThumbnail(
                                    contentResolver,
                                    imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }
                    }
                }
                if (personalImage != null) {
                    File imageDir = context.getExternalFilesDir(null);
                    File personalImage_file = new File(imageDir,
                            "PI.JPG");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(personalImage_file);
                        // Quality 100 re-encodes the bitmap as JPEG into PI.JPG, replacing any
                        // previous file; the path is returned only after compress, and finally
                        // still closes the stream.
                        personalImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        return personalImage_file.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String filePath) {
                FileInputStream fis = null;
                try {
                    JSONObject returnValue = new JSONObject();
                    // A null or empty path means failure, giving "9999" with the error message and
                    // an empty IMAGE. On success, IMAGE holds the saved file as a JPEG data URL.
                    String errorCode = TextUtils.isEmpty(filePath) ? "9999" : "0000";
                    String errorMsg = TextUtils.isEmpty(filePath)
                            ? getString(R.string.alert_web_action_arror_msg) : "";
                    returnValue.put("ERROR_CODE", errorCode);
                    returnValue.put("ERROR_MSG", errorMsg);
                    String imageStr = "";
                    if (filePath != null) {
                        File image = new File(filePath);
                        if (image.exists()) {
                            fis = new FileInputStream(image);
                            byte[] imgBytes = new byte[(int) image.length()];
                            fis.read(imgBytes);
                            fis.close();
                            imageStr = "data:image/jpg;base64," + Base64.encodeBytes(imgBytes);
                        }
                    }
                    returnValue.put("IMAGE", imageStr);
                    // Uses the callback name stored by showPersonalImageDialog, because the
                    // original action JSON is not available at this point.
                    callJavascript(callbackFunc + "('" + returnValue.toString() + "')");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request code, sends nothing back to the page.
        if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            saveImageFromUri(uri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent means the container does not supply layout params for the
        // inflated root.
        View rootView = inflater.inflate(R.layout.fragment_side_bar, null, false);
        webView = (WebView) rootView.findViewById(R.id.webview);
        initWebView(webView);
        sessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_session_time_updated".equals(intent.getAction())) {
                    // StartingInfo.mSessionTime is multiplied by 60 before sending, so a value of
                    // 30 reaches reloadSessionTime as "1800".
                    callJavascript("reloadSessionTime('"
                            + (StartingInfo.getInstance().mSessionTime * 60) + "')");
                }
            }
        };
        IntentFilter filter = new IntentFilter("action_session_time_updated");
        // mainActivity is already set here because onAttach runs before onCreateView. The
        // permission limits delivery to senders that hold it, and the matching unregisterReceiver
        // in onDestroyView ties the registration to this view's lifetime.
        mainActivity.registerReceiver(sessionReceiver, filter, "com.cyritro.pot.smart.permission.INNER_MESSAGE",
                null);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof MainActivity)) {
            throw new IllegalArgumentException("the parent activity must be MainActivity");
        } else {
            super.onAttach(activity);
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sessionReceiver != null) {
            mainActivity.unregisterReceiver(sessionReceiver);
        }
    }

    /**
     * Makes the WebView important for accessibility, then after 300 ms requests focus and
     * announces the top menu description; both accessibility calls need API 16 or later.
     */
    public void focusWebView() {
        if (Build.VERSION.SDK_INT >= 16) {
            webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.requestFocus();
                if (Build.VERSION.SDK_INT >= 16) {
                    webView.announceForAccessibility(
                            getString(R.string.content_description_top_menu_ib_desc_my));
                }
            }
        }, 300);
    }

    /**
     * The view is held until closeCategoryMenu moves focus to it.
     */
    public void setCategoryMenuView(View view) {
        categoryMenuView = view;
    }

    /**
     * Hides the WebView from accessibility, then after 300 ms gives focus to the stored view. The
     * view is made focusable in touch mode only for the requestFocus call, then restored, and the
     * reference is cleared so later calls do nothing until a new view is set.
     */
    public void closeCategoryMenu() {
        if (Build.VERSION.SDK_INT >= 16) {
            webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (categoryMenuView != null) {
            categoryMenuView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    categoryMenuView.setFocusableInTouchMode(true);
                    boolean requestFocus = categoryMenuView.requestFocus();
                    Logger.d(simpleName, "closeCategoryMenu, requestFocus - " + requestFocus);
                    categoryMenuView.setFocusableInTouchMode(false);
                    categoryMenuView = null;

                }
            }, 300);
        }
    }
}
