/*
 * Shows a full-screen personalization popup built from a user-info JSON response. fetchInfo
 * records the host activity and sends a network request. On a "0000" return code it stores the
 * response in userInfo and calls showPopup, which adds this fragment to the host's fragment
 * manager under TAG. When the view is created, onCreateView inflates a width-dependent layout,
 * finds the views, and fills them through bindUserInfo and bindBanner; both read userInfo, so the
 * request must finish before the view exists. The close icon, banner tap, back key, tap on the
 * root view and pause all go through closePopup, which also records in SessionManager that the
 * popup was viewed.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.BannerInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 팝업 출력
 */

public class PersonalizationPopup extends DialogFragment implements View.OnClickListener {
    /**
     * TAG is both the log tag and the fragment-manager tag that showPopup looks up.
     */
    private static final String TAG = "f";
    /**
     * Holds the object created by the most recent newInstance call; each call replaces it.
     */
    private static PersonalizationPopup instance = null;
    /**
     * Set by fetchInfo and showPopup; used to build image-loader configurations and to navigate
     * from clicks.
     */
    private SmartPageActivity host;
    /**
     * The response stored on success; bindUserInfo and bindBanner read it by key.
     */
    private JSONObject userInfo;
    private LinearLayout rootLayout;
    private TextView customerIntro, secuGrade, recentConnectDate, messageText;
    private ImageView myImageIcon;

    public static PersonalizationPopup newInstance() {
        instance = new PersonalizationPopup();
        return instance;
    }

    /**
     * Displays PI.JPG from the app's external files directory in the given view, and does nothing
     * if the file is absent. The image loader is a process-wide singleton, so init runs only on
     * first use and configurations built on later calls are not applied.
     */
    private void loadPersonalImage(ImageView imageView) {
        try {
            File filePI = new File(getActivity().getExternalFilesDir(null),"PI.JPG");
            
            // ImageLoader 설정
            ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(this.host).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited())
                imageLoader.init(imageConfig);

            if (filePI.exists() == true) {
                Logger.d(TAG, "imageFile.getAbsolutePath() = " + filePI.getAbsolutePath());

                // The loader takes a URI, so the absolute path is prefixed with the file scheme.
                imageLoader.displayImage("file://" + filePI.getAbsolutePath(), imageView);
            }
        } finally {
        	
        }
    }

    /**
     * Stretches the root layout to the full display width and height, and is skipped when the
     * fragment has no activity. It runs from onCreateView and again on configuration change, so a
     * rotation picks up the new dimensions.
     */
    private void fitToScreen() {
        FragmentActivity context = getActivity();

        if (context != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    SystemUtil.getDisplayWidth(context), SystemUtil.getDisplayHeight(context));
            rootLayout.setLayoutParams(params);
        }
    }

    /**
     * Shows the web banner only when USER_MSG_BANNER_YN is "Y" and USER_MSG_BANNER_IMG is
     * non-empty; otherwise the banner layout keeps the visibility set in the layout file. A
     * missing key makes getString throw, and the exception is caught and logged, so the banner
     * stays unshown.
     */
    public void bindBanner(View view) {
    	
        try {
            // 웹 배너 기능
            String bannerYn = userInfo.getString("USER_MSG_BANNER_YN");
            String bannerImg = userInfo.getString("USER_MSG_BANNER_IMG");

            if ("Y".equals(bannerYn) && !"".equals(bannerImg)) {
                LinearLayout layoutBanner = (LinearLayout) view.findViewById(R.id.li_banner);
                layoutBanner.setVisibility(View.VISIBLE);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                final ImageView imageView = (ImageView) view.findViewById(R.id.iv_banner);

                ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(this.host).build();
                ImageLoader imageLoader = ImageLoader.getInstance(); // global
                if (!imageLoader.isInited())
                    imageLoader.init(imageConfig);

                // The image key from the response is resolved against the starting info to get the
                // image path, alt text and action.
                BannerInfo banner = StartingInfo.getInstance().getBannerInfo(bannerImg);
                String imgePath = Constants.SITE_DOMAIN_URL + banner.mImagePath;
                progressBar.setVisibility(View.VISIBLE);
                imageView.setContentDescription(banner.mImageAlt);
                // The action is kept on the view's tag so that onClick can navigate with it when
                // the banner is tapped.
                imageView.setTag(banner.mIWebAction);
                // The progress bar is made visible before the load starts and is handed to the
                // listener for the duration of the load.
                imageLoader.displayImage(imgePath, imageView, new BannerProgressListener(progressBar));
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    public void fetchInfo(final SmartPageActivity host) {
        this.host = host;

        NetworkRequest req = new NetworkRequest(this.host);
        req.requestJson("SCCNT0013", null, false, new JSONResponseHandler(this.host) {
            @Override
            public void onReceive(String pageid, String returnCd, int actionCd, String returnUrl, JSONObject joIn) {
                try {
                    Logger.d(TAG, "onReceive, pageId:" + pageid + ", returnCd:"
                            + returnCd + ",actionCd:" + actionCd + ", returnUrl:" + returnUrl + ", response:"
                            + (joIn == null ? "" : joIn.toString(2)));

                    // Only a "0000" return code shows the popup; any other code leaves it unshown
                    // and logs nothing.
                    if ("0000".equals(returnCd)) {
                        userInfo = joIn;
                        showPopup(PersonalizationPopup.this.host);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Fills the text views, the message link and the personal icon from userInfo, so onCreateView
     * must have found the views first. Each getString throws on a missing key, and the single
     * catch means the first missing key skips all binding after it; a missing SECU_GRADE, for
     * example, leaves the date, message, link and icon unbound.
     */
    public void bindUserInfo() {
        try {
            customerIntro.setText(userInfo.getString("USER_NAME"));
            secuGrade.setText(userInfo.getString("SECU_GRADE"));
            recentConnectDate.setText(getString(R.string.popup_personalization_text5, userInfo.getString("LAST_LOGIN_TIME")));
            messageText.setText(userInfo.getString("MESSAGE_TEXT"));


            final String messageLink = userInfo.getString("MESSAGE_LINK");
            messageText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.d(TAG, "messageLink = " + messageLink);
                    if(messageLink == null){
                        return;
                    }
                    if("".equals(messageLink) == true){
                        return;
                    }
                    // The part after the "iwebaction:" prefix is parsed as a JSON page action; for
                    // example iwebaction:{"a":1} yields {"a":1}.
                    String linkStr = messageLink.substring("iwebaction:".length());
                    try {
                        host.goPage(new JSONObject(linkStr));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            
            // ImageLoader 설정
            ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(this.host).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited())
                imageLoader.init(imageConfig);

            String message_img = userInfo.getString("PSN_IMG" );
            String imageContentDesc = getString(R.string.content_description_personal_image);
            try{
	            // Appends the two characters found four to six places from the end of the image
	            // value; for "face_07.png" (length 11), substring(5, 7) gives "07".
	            if (message_img != null && !"".equals(message_img) && message_img.length() > 6) {
	                imageContentDesc += message_img.substring(message_img.length() - 6, message_img.length() - 4);
	                Logger.d(TAG, "imageContentDesc - " + imageContentDesc);
	            }
            }catch(Exception e) {
            	Logger.e(TAG, e.getMessage());
            }
            
            myImageIcon.setContentDescription(imageContentDesc);
            // Once the icon has loaded, on API 16 and up the view is marked important for
            // accessibility so that focus can move to it.
            imageLoader.displayImage(message_img, myImageIcon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        // 화면 로딩후 이미지로 포커스 이동
                        view.setImportantForAccessibility(0x00000001);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Adds this fragment under TAG only when the manager holds no fragment with that tag, then
     * shows it. Committing with state loss allowed lets this run from the network callback even
     * after the activity has saved its state.
     */
    public void showPopup(final SmartPageActivity context) {
        this.host = context;

        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment popupPersonalization = fm.findFragmentByTag(TAG);
        Logger.d(TAG, "showPersonalizationPopup, prev=" + popupPersonalization);
        if (popupPersonalization == null) {
            ft.add(this, TAG);
        }
        ft.show(this);
        ft.commitAllowingStateLoss();
    }

    /**
     * Dismisses the popup, then sets the session's personal-view flag, so every close route marks
     * the popup as seen.
     */
    public void closePopup() {
        dismiss();
        SessionManager.getInstance().setPersonalView(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                closePopup();
                break;
            // Navigates with the action stored on the banner's tag. Any exception from the cast or
            // the navigation is swallowed, and finally closes the popup in every case.
            case R.id.iv_banner:
                try {
                    JSONObject iWebAction = (JSONObject) v.getTag();
                    host.goPage(iWebAction);
                } catch (Exception e) {
                    // IGNORE
                }finally{
                	closePopup();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        fitToScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called here, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // 뒤로가기 키 처리여부
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background lets the layout draw its own edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_center_dropdown;
        // The back key is consumed and routed through closePopup, so it also sets the session flag
        // instead of only cancelling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closePopup();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int displayWidth = SystemUtil.getDisplayWidth(getActivity());
        Logger.d(TAG, "Display width = " + displayWidth);

        int layoutResID;
        // Widths above 480 pixels use the regular layout and widths of 480 or less use the compact
        // one, so a 480-pixel screen gets popup_personalization_480 and a 720-pixel screen gets
        // popup_personalization.
        if (displayWidth > 480) {
            layoutResID = R.layout.popup_personalization;
        } else {
            layoutResID = R.layout.popup_personalization_480;
        }

        View view = inflater.inflate(layoutResID, container, false);
        // Tapping anywhere on the root view closes the popup.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closePopup();
            }
        });


        final ImageView myImageView = (ImageView) view.findViewById(R.id.iv_my_image);
        loadPersonalImage(myImageView);

        customerIntro = (TextView) view.findViewById(R.id.iv_custormer_intro);
        secuGrade = (TextView) view.findViewById(R.id.tv_secu_grade);
        recentConnectDate = (TextView) view.findViewById(R.id.iv_recent_connect_date);
        messageText = (TextView) view.findViewById(R.id.tv_message_text);
        myImageIcon = (ImageView) view.findViewById(R.id.iv_my_image_icon);

        rootLayout = (LinearLayout) view.findViewById(R.id.rl_popup_personalization_view);

        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_banner).setOnClickListener(this);

        // These calls need the fields assigned above, and bindUserInfo and bindBanner also need
        // userInfo from fetchInfo.
        fitToScreen();

        bindUserInfo();

        bindBanner(view);

        // 페이지 포커스 이동
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "openSideBar, setAccessibility");
                myImageView.requestFocus();
                if (Build.VERSION.SDK_INT >= 16) {
                    myImageView.announceForAccessibility(getString(R.string.content_description_personal));
                }
            }
        }, 300);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        closePopup();
    }
}
