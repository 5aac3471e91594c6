/*
 * Prepares each Robolectric test of the SDK. Before every test it clears the static TMSDB and TMS
 * singleton fields, gives the device an ANDROID_ID, starts a TmsApiServer and stores its URL as
 * the SDK's server, then has GetFCMInstanceID refresh the push token. Subclasses send asynchronous
 * API requests through call(), which hands the request a callback and lets await() pump the main
 * looper until that callback has stored its code and JSON. The server is stopped after every test.
 */
package com.tms.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.tms.sdk.api.APIManager;
import com.tms.sdk.api.request.DeviceCert;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;
import com.tms.sdk.push.GetFCMInstanceID;
import com.tms.standin.TmsApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared set-up: fresh SDK singletons, the app pointed at the TMS API stand-in, a push token. */
public abstract class TmsTestBase {
    protected Context ctx;
    protected TmsApiServer server;

    @Before
    public void setUpTms() throws Exception {
        // Each pair is a class name and one of its static fields. In set, the first null is the
        // receiver, which is ignored for a static field, and the second null drops the instance an
        // earlier test left behind.
        for (String[] f : new String[][] {{"com.tms.sdk.db.TMSDB", "instance"}, {"com.tms.sdk.TMS", "instanceTms"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ctx = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID, which the SDK's UUID is made from
        android.provider.Settings.Secure.putString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c1d7b6e5a40");
        server = new TmsApiServer(0);
        DataKeyUtil.setDBKey(ctx, "api_server_check", "Y");
        TMSUtil.setServerUrl(ctx, server.url());
        // Firebase hands the app its token through the instance-id service.
        Robolectric.buildService(GetFCMInstanceID.class).create().get().onTokenRefresh();
    }

    @After
    public void tearDownTms() {
        server.stop();
    }

    /** Runs the main looper (where Volley delivers) until cond holds, 20 s at most. */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads, such as Volley's network threads, time to
            // post their results.
            Thread.sleep(10);
        }
        // The condition is checked again after the loop, so reaching the deadline first fails with
        // "timed out".
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Calls an API and waits for its callback; returns {code, json}. */
    protected static Object[] call(java.util.function.Consumer<APIManager.APICallback> request) throws InterruptedException {
        AtomicReference<Object[]> res = new AtomicReference<>();
        // The callback stores {code, json}, and await returns as soon as any result is set.
        request.accept((code, json) -> res.set(new Object[] {code, json}));
        await(() -> res.get() != null);
        return res.get();
    }

    protected String register() throws InterruptedException {
        Object[] r = call(cb -> new DeviceCert(ctx).request(cb));
        // The first element is the result code; PushDeliveryTest expects "000" from the server
        // here.
        return (String) r[0];
    }
}
