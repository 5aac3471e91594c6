/*
 * Drives the app from its entry activity through each activity it starts, as one Robolectric test
 * that prints what it finds instead of asserting. start prepares the local site and the device's
 * services, then loops: it builds and settles an activity, acts for the user on the permission
 * screen or the app guide, keeps unfinished activities on a stack and follows the next intent
 * started by the top activity. settle, allow and report all work through Robolectric shadows and
 * the main looper, so every step runs on the test thread.
 */
package com.cyritro.pot.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.AppGuide;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.smart.common.network.LocalServer;
import com.cyritro.smart.common.permission.PermissionCheckActvity;
import com.samsung.android.authfw.standin.PassFrameworkStandIn;
import com.samsung.android.pass.IPassService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kica.standin.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start in its host: starts the bank's site stand-in (stubs) on this machine and points smart.server at
 * it, puts the V3 app and the Samsung Pass framework (their stand-ins) on the device, resolves the launcher
 * activity from the manifest the way Android's launcher does (or the activity for a VIEW of -Dstart.uri), starts
 * it and follows the activities it starts as a user would: on the permission screen it presses OK and allows what
 * the system asks, and on a new install's app guide it presses Start. It prints what is shown (and the pages the
 * web views load or post from the site), what the site was sent, and saves the screen as target/start/screen.png.
 * Run with: mvn -q test -Dtest=StartApp [-Dstart.uri=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.PostRecordingWebView.class)
public class StartApp {

    /** Robolectric's web view, which records a posted page as its last page too (its own records only loaded pages). */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Set by postUrl and compared with the last loaded URL, so a page later reached by loadUrl
         * is no longer reported as posted.
         */
        String lastPostedUrl;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Calling loadUrl makes the posted URL the shadow's last loaded URL, which printTexts
            // reads.
            loadUrl(url);
            lastPostedUrl = url;
        }
    }

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install(); // as the platform does at boot
        Context app = RuntimeEnvironment.getApplication();
        LocalServer.trustTestKeys(); // the device trusts the bank's certificate
        BankSite site = BankSite.start(0);
        System.setProperty("smart.server", site.base());
        Constants.initializeConnectMode(app);
        System.out.println("START: the bank's site stand-in at " + site.base());
        // the device's V3 Mobile Plus app (its service the stand-in) and Samsung Pass framework
        UiTestBase.installV3(RuntimeEnvironment.getApplication());
        String pass = "com.samsung.android.pass.IPassService";
        ShadowServiceManager.setServiceAvailability(pass, true);
        // Registers a binder service under the interface's name so the app's lookup by that name
        // succeeds.
        ShadowServiceManager.addBinderService(pass, IPassService.class, new PassFrameworkStandIn(app, 30000, 0L));

        String uri = System.getProperty("start.uri", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limiting the match to this package keeps activities of other installed apps out of it.
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            System.out.println("START: no activity in the manifest answers " + intent);
            return;
        }
        // Only the first match is taken; naming its class makes the intent explicit for the loop
        // below.
        intent.setClassName(app, found.get(0).activityInfo.name);

        Deque<Activity> shown = new ArrayDeque<>();
        // At most ten hops, so an app that keeps starting activities cannot loop forever; the loop
        // also ends once no activity is started.
        for (int hop = 0; intent != null && hop < 10; hop++) {
            // An intent without a component is left for the system or another app to resolve, so
            // it is printed and not followed.
            if (intent.getComponent() == null) {
                System.out.println("START: the app hands the system " + intent);
                break;
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("START: got as far as starting " + name + ", which is not in the build yet");
                break;
            }
            System.out.println("START: activity " + name + " with " + intent);
            // setup() runs the create, start, postCreate, resume and visible steps, as the system
            // would.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(activity);
            // The permission screen needs an earlier activity to take its result; when it is the
            // first activity shown, it is left as it is.
            if (activity instanceof PermissionCheckActvity && !shown.isEmpty()) {
                allow(activity, shown.peek(), intent);
                // The asker is settled again because the result it receives can start work or
                // another activity.
                settle(shown.peek());
            } else if (activity instanceof AppGuide) {
                System.out.println("START: the app guide of a new install; the user presses Start");
                activity.findViewById(R.id.btn_start).performClick();
            }
            // Finishing activities are never pushed, so the top of the stack is the last activity
            // still showing.
            if (!activity.isFinishing()) {
                shown.push(activity);
            }
            // A finishing activity hands over to the top of the stack, whose started intents are
            // followed next; e.g. after the permission screen finishes, the next intent comes from
            // the activity that asked.
            intent = shadowOf(activity.isFinishing() && !shown.isEmpty() ? shown.peek() : activity).getNextStartedActivity();
        }
        for (BankSite.Request r : site.received) {
            // When id() is null, only the method and the path are printed.
            System.out.println("SITE: " + r.method + " " + r.path + (r.id() == null ? "" : " " + r.id()));
        }
        if (!shown.isEmpty()) {
            // Only the topmost activity still showing is reported and drawn.
            report(shown.peek());
        }
        site.stop();
    }

    /**
     * As a user: presses OK on the permission screen and allows what the system's dialog then asks (granted
     * through the shadow, as the dialog would); the screen's result goes back to the activity that asked.
     */
    private static void allow(Activity screen, Activity asker, Intent asked) {
        System.out.println("START: the permission screen; the user presses OK and allows");
        screen.findViewById(com.cyritro.smart.common.R.id.txt_per_ok).performClick();
        // Null when pressing OK made no permission request; the screen's result is still passed
        // back below.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            // Takes the system dialog's intent off the queue so that it is not followed as the
            // app's next activity.
            shadowOf(screen).getNextStartedActivity(); // the system's dialog
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission is reported as granted.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Hands the screen's result code and intent to the asker as the reply to the asked intent.
        shadowOf(asker).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper while the app works (up to 30 s): until the intro is done or another activity starts. */
    private static void settle(Activity activity) throws InterruptedException {
        // 600 rounds of 50 ms make up the 30-second limit.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Stops waiting at the first sign that the app has moved on: an activity started, a
            // dialog showing, an activity other than MainActivity, or no fragment left in
            // fl_intro.
            if (shadowOf(activity).peekNextStartedActivity() != null || (dialog != null && dialog.isShowing())
                    || !(activity instanceof MainActivity) || ((MainActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.fl_intro) == null) {
                break;
            }
            Thread.sleep(50);
        }
        // One last idle runs any work queued during the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(Activity activity) throws Exception {
        System.out.println("SHOWN: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("FRAGMENT: " + f.getClass().getName() + (f.isVisible() ? " (visible)" : ""));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG: " + shadowOf(dialog).getMessage());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Fixed pixel size for the picture, since the test has no real screen.
        int w = 1080, h = 1920;
        // Measure and layout must come before draw so that every view has a size and position.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        // Creates target/start when it is missing so that the file can be opened.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN: " + png.getAbsolutePath());
    }

    /**
     * Prints the texts shown, and for each web view shown the page it loaded or posted with the page's title as the
     * site serves it (Robolectric's web view draws no page).
     */
    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // Shadow.extract gives the PostRecordingWebView registered in @Config, whose
            // lastPostedUrl marks whether this page was posted.
            String how = url.equals(((PostRecordingWebView) Shadow.extract(view)).lastPostedUrl) ? " (posted)" : "";
            String page = url + how + " (not a page of the site)";
            // The page is fetched again from the site to read its title; if the URL cannot be
            // opened, the not-a-page text is kept.
            try (InputStream in = new URL(url).openStream()) {
                // The greedy leading pattern makes this keep the text of the last title tag; a
                // page without one prints in full.
                page = url + how + " \"" + new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + "\"";
            } catch (IOException e) {
                // not served
            }
            System.out.println("PAGE: " + page);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        // Recurses depth first, so texts are printed in the order of the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
