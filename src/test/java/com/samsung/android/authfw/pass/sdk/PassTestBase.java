/*
 * Gives each test a fresh simulated device. device() clears the SDK singletons, builds a
 * PassFrameworkStandIn with the given version, raw state and authenticators, publishes it as the
 * IPassService binder, and initializes PassService against it. Subclasses must call device()
 * before using ctx, framework or pass, and may call it again to swap frameworks mid-test. idle()
 * runs queued main-looper work, and args() builds the fixed AuthenticateArgs that every test
 * shares.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.authfw.pass.common.args.AdditionalData;
import com.samsung.android.authfw.pass.common.args.AuthenticateArgs;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;
import com.samsung.android.authfw.standin.PassFrameworkStandIn;
import com.samsung.android.pass.IPassService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Puts the Pass framework stand-in on the device and joins PassService to it. */
public abstract class PassTestBase {
    /**
     * The name under which the framework binder is registered with ShadowServiceManager.
     */
    protected static final String SERVICE = "com.samsung.android.pass.IPassService";
    protected Context ctx;
    protected PassFrameworkStandIn framework;
    protected PassService pass;

    /** A device whose Pass framework has the given version and raw state. */
    protected void device(int version, long state, String... authenticators) {
        ctx = RuntimeEnvironment.getApplication();
        // the SDK's authenticators are process singletons bound to the first context: a new
        // device starts them afresh
        for (String c : new String[] {"authenticator.FingerprintManager", "authenticator.FaceprintManager",
                "authenticator.IrisManager", "authenticator.SamsungIrisManager", "authenticator.IntelligentScanManager", "Pass"}) {
            try {
                Class<?> k = Class.forName("com.samsung.android.authfw.pass.sdk." + c);
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    // Only static fields whose type is the class itself are nulled, which are the
                    // cached instances; other statics keep their values. A missing class or
                    // inaccessible field stops setup with IllegalStateException.
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        framework = new PassFrameworkStandIn(ctx, version, state, authenticators);
        // Availability is set to true before the binder is added, undoing any earlier test that
        // marked the service unavailable.
        ShadowServiceManager.setServiceAvailability(SERVICE, true);
        ShadowServiceManager.addBinderService(SERVICE, IPassService.class, framework);
        // the connector keeps the binder of an earlier test's device: it died with that device
        PassConnector.getInstance().binderDied();
        // The instance was cleared above, so getInstance builds a PassService on this context, and
        // initialize connects it to the new binder.
        pass = PassService.getInstance(ctx);
        pass.initialize();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AuthenticateArgs args(String user, String authenticator) {
        // Key scheme 1 and certificate scheme 2 go into the additional-data JSON. Service svc-1,
        // version 1.0, event-1 and 198 are fixed, so results echo these values.
        String additional = AdditionalData.newBuilder("svc-1", "1.0").setKeyScheme("1").setCertificateScheme("2").build().toJson();
        return AuthenticateArgs.newBuilder("svc-1", "1.0", user, "event-1", "198", authenticator)
                .setAdditionalData(additional).build();
    }
}
