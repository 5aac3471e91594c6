/*
 * Runs DeviceUidAsyncTask to completion under Robolectric with chosen Android and device ids and
 * checks the uid and id group it stores. runTask blocks on the task's result, then idles the main
 * looper so its completion callback runs before the checks. Expected values are built with b64,
 * Base64 without line breaks over the platform default charset.
 */
package com.cyritro.smart.common.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyritro.smart.common.util.SystemUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUidAsyncTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void runTask() throws Exception {
        DeviceUidAsyncTask task = new DeviceUidAsyncTask(app);
        task.execute();
        // get() waits for the background work only; the idle below is still needed for what runs
        // on the main thread.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String b64(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void androidIdBecomesTheDeviceUidAndTheGroupHoldsAllIds() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        runTask();

        // With an Android id the uid is 3 followed by its Base64: the 16-character id
        // a1b2c3d4e5f60718 gives 24 Base64 characters, 25 in all.
        assertEquals("3" + b64("a1b2c3d4e5f60718"), DeviceUidUtil.getDeviceUid(app));
        assertEquals(DeviceUidUtil.getDeviceUid(app), SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(app));
        // The group is Base64-encoded JSON whose id values are themselves Base64; the ad id is
        // empty here.
        JSONObject group = new JSONObject(DeviceUidUtil.decodeBase64(DeviceUidUtil.getDeviceGroup(app)));
        assertEquals("Y", group.getString("IS_ENC"));
        assertEquals(b64("a1b2c3d4e5f60718"), group.getString("ANDROID_ID"));
        assertEquals(b64("356938035643809"), group.getString("DEVICE_ID"));
        assertEquals("", group.getString("GOOGLE_AD_ID"));
    }

    @Test
    public void withoutAndroidIdTheDeviceIdIsUsed() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        runTask();

        assertEquals("1" + b64("356938035643809"), DeviceUidUtil.getDeviceUid(app));
    }

    @Test
    public void aStoredUidIsKeptAndTheOldFormIsUsedWhenTheNewOneIsOff() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DeviceUidUtil.setUseNewDeviceUid(app, false);

        runTask();
        String old = DeviceUidUtil.getDeviceUid(app);
        // READ_PHONE_STATE is not granted here, so in the old form the missing device id is
        // encoded as the text null, joined to the Android id by a dash.
        assertEquals(b64("null") + "-" + b64("a1b2c3d4e5f60718"), old);

        DeviceUidUtil.setUseNewDeviceUid(app, true);
        runTask();
        // Switching the new form on afterwards keeps the stored uid instead of recomputing it.
        assertEquals(old, DeviceUidUtil.getDeviceUid(app));
    }
}
