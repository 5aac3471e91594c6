/*
 * Prepares the Robolectric device that the UI tests share and stops the site after each test.
 * setUpDevice() grants the permissions, sets version name 1.0.0, installs the V3 package and binds
 * its service, and registers the Pass binder service. It then starts a site through Screens and
 * clears the session, and stopSite() stops that same site afterwards. The helpers let subclasses
 * start MainActivity, log in, drain the main looper and background work, click WebView links, and
 * read the latest dialog or started activity.
 */
package com.cyritro.pot.smart.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.permission.PermissionManager;
import com.samsung.android.authfw.standin.PassFrameworkStandIn;
import com.samsung.android.pass.IPassService;
import com.telsarix.v3mobileplus.interfaces.AppInterfaceService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The device the screens run on in the tests: permissions granted, the V3 and Samsung Pass
 * stand-ins installed, the app's version set, and the app pointed at the bank's site stand-in.
 */
public abstract class UiTestBase {
    /**
     * Set again before each test from RuntimeEnvironment; subclasses use it as their Context.
     */
    protected Application app;
    protected BankSite site;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        PermissionManager.getInstance().setPermissionPreferences(app, "permission_init");
        // 1.0.0 is the default version, and StartTest lowers it to reach the update alert.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";

        installV3(app);
        String pass = "com.samsung.android.pass.IPassService";
        ShadowServiceManager.setServiceAvailability(pass, true);
        // The Pass service is marked available and added under its interface name, so a
        // ServiceManager lookup for that name returns the PassFrameworkStandIn binder.
        ShadowServiceManager.addBinderService(pass, IPassService.class, new PassFrameworkStandIn(app, 30000, 0L));

        // Each test gets its own site from Screens, and SessionManager.clear() drops any login or
        // talk state left by an earlier test in the same JVM.
        site = Screens.site();
        SessionManager.clear();
    }

    @After
    public void stopSite() {
        // Stopping the site after each test frees it for the next setup.
        Screens.stop(site);
    }

    /** V3 Mobile Plus installed on the device, its service the stand-in (which refuses every licence). */
    public static void installV3(Application app) {
        String v3 = "com.telsarix.v3mobileplus";
        PackageInfo info = new PackageInfo();
        info.packageName = v3;
        // The package gets a version code and an enabled ApplicationInfo, so package manager
        // queries see it as installed and enabled.
        info.versionCode = 90;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = v3;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Any bindService for this component name receives the binder returned by onBind of a
        // created AppInterfaceService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(v3, v3 + ".interfaces.AppInterfaceService"),
                Robolectric.buildService(AppInterfaceService.class).create().get().onBind(null));
    }

    /** A customer logged in at the site (the personalisation popup already seen). */
    protected void login() throws Exception {
        Screens.login(site);
        SessionManager.getInstance().setPersonalView(true);
    }

    /** Starts MainActivity the way the launcher does and lets the intro finish (the app guide already seen). */
    protected org.robolectric.android.controller.ActivityController<MainActivity> startMain() throws Exception {
        com.cyritro.pot.smart.common.data.WooriPrefs.putHasShownAppGuide(app, true);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        settle();
        // Each next() call takes one started activity off the queue, so the empty loop drains the
        // queue.
        while (next(controller.get()) != null) {
            // the start notices the intro opens
        }
        return controller;
    }

    /** Runs the main looper until the background requests to the site have come back. */
    protected static void settle() throws InterruptedException {
        // Thirty rounds of idle followed by a 50 ms sleep give background threads about 1.5
        // seconds to post their results; the final idle runs whatever arrived during the last
        // sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a URL in a web view the way a page link does: through its WebViewClient. */
    protected static boolean click(WebView webView, String url) {
        // The screen must already have set its WebViewClient; the method returns whatever
        // shouldOverrideUrlLoading returns.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** An "iwebaction:" bridge URL with its JSON URL-encoded, as the pages send it. */
    protected static String iwebaction(JSONObject action) throws Exception {
        // UTF-8 URL encoding turns the JSON's braces, quotes and colons into escapes, so {"a":1}
        // becomes %7B%22a%22%3A1%7D.
        return "iwebaction:" + java.net.URLEncoder.encode(action.toString(), "UTF-8");
    }

    /** The message of the last alert the screens showed. */
    protected static String dialogMessage() {
        // Reads the latest dialog the shadow recorded, whether or not it is still showing.
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Takes the next activity that the given activity started, or null when none is left, so each
     * call consumes one.
     */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
