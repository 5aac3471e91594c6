/*
 * Tests SystemUtil against Robolectric's package manager and settings. The first test launches a
 * package that has a launcher activity and falls back to a store link for a missing one, checked
 * through the intents the shadow application recorded. The second reads the
 * always-finish-activities setting, the non-market install setting, tablet detection and package
 * presence. Each test starts with a fresh Robolectric application, so only the packages set up in
 * that test exist.
 */
package com.cyritro.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds an activity with a MAIN/LAUNCHER filter, so the package counts as installed and has an
     * entry point to launch.
     */
    private void installLauncherApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installedAppIsLaunchedElseTheStoreOpens() {
        installLauncherApp("com.example.mpb");
        assertTrue(SystemUtil.isApplicationInstalled(app, "com.example.mpb"));
        SystemUtil.startApplicationOrLinkGooglePlay(app, "com.example.mpb", "market://details?id=com.example.mpb");
        // getNextStartedActivity takes the oldest recorded start off the queue, so the next call
        // sees the store intent.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mpb", "com.example.mpb.Main"), launched.getComponent());
        // The start comes from the application context, which needs FLAG_ACTIVITY_NEW_TASK to open
        // an activity.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertFalse(SystemUtil.isApplicationInstalled(app, "com.example.other"));
        SystemUtil.startApplicationOrLinkGooglePlay(app, "com.example.other", "market://details?id=com.example.other");
        Intent store = shadowOf(app).getNextStartedActivity();
        // For a missing package, the given URL is opened as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }

    @Test
    public void unsafeSettingsAndDeviceFacts() {
        assertFalse(SystemUtil.isAlwaysFinishActivities(app));
        // The setting is 0 by default; writing 1 turns the check true.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(SystemUtil.isAlwaysFinishActivities(app));
        // From API 26 the non-market setting is not read and counts as off.
        assertFalse(SystemUtil.isInstallNonMarketApps(app));
        // The default Robolectric device configuration is not taken for a tablet.
        assertFalse(SystemUtil.isTablet(app));
        // The launcher app of the first test does not carry over, so only the app's own package is
        // found.
        assertFalse(SystemUtil.isPackageInstalled(app, "com.example.mpb"));
        assertTrue(SystemUtil.isPackageInstalled(app, app.getPackageName()));
    }
}
