/*
 * Robolectric tests that drive the pass SDK on a device set up by the inherited device helper,
 * which takes a version number, a state value built from PassState flags, and the names of the
 * supported authenticators. The tests then check state, licence, bind, iris, store-page and
 * sign-up paths. Calls that answer through callbacks (activateLicense, bind,
 * confirmSamsungAccount) store their codes in atomic holders, and each test calls idle() before
 * reading them. The fields pass and ctx and the helpers args, idle and SERVICE are inherited from
 * PassTestBase and shared by every test here.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.samsung.android.authfw.pass.common.PassState;
import com.samsung.android.authfw.pass.sdk.authenticator.Iris;
import com.samsung.android.authfw.pass.sdk.service.PassConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PassStateTest extends PassTestBase {

    @Test
    public void stateVersionsAuthenticatorsAndARefusedLicence() {
        // NOT_SIGNED_UP shows as NEED_SIGN_UP, and a supported authenticator stays not enabled
        // until registerAuthenticator is called, as the sign-up test further down shows.
        device(40000, PassState.NOT_SIGNED_UP, "Fingerprint", "Faceprint");
        assertEquals(40000, pass.getVersion());
        assertEquals(PassStatus.NEED_SIGN_UP, pass.getState());
        assertTrue(pass.isSupportedAuthenticator("Fingerprint"));
        assertFalse(pass.isSupportedAuthenticator("Iris"));
        assertFalse(pass.isEnabledAuthenticator("Fingerprint"));
        assertFalse(pass.hasPassLicense());

        // the licence server refuses (README): licence not activated
        AtomicInteger licence = new AtomicInteger(-1);
        pass.activateLicense(licence::set);
        idle();
        assertEquals(191, licence.get());
        assertFalse(pass.hasPassLicense());
    }

    @Test
    public void frameworksOlderThanV20010StopAtTheRefusedLicence() {
        // Version 20009 is one below the 20010 in the test name; even with Fingerprint registered,
        // bind is expected to report code 1 instead of going ahead.
        device(20009, 0L, "Fingerprint");
        pass.registerAuthenticator("Fingerprint");
        AtomicInteger bind = new AtomicInteger(-1);
        pass.bind(args("user-1", "Fingerprint"), (code, result) -> bind.set(code));
        idle();
        assertEquals(1, bind.get());
    }

    @Test
    public void deviceWithoutTheFrameworkIsUnsupported() throws Exception {
        // The service is made unavailable before binderDied is called on the connector singleton,
        // so initialize below runs with no service to find.
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(SERVICE, false);
        PassConnector.getInstance().binderDied();
        // the connector waits five seconds of the device clock for the service
        Thread clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Returning on interrupt is how the finally block below stops this thread.
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            }
        });
        clock.start();
        try {
            PassService.getInstance(RuntimeEnvironment.getApplication()).initialize();
            fail("initialize must refuse a device without the framework");
        } catch (PassUnsupportedException e) {
            assertEquals(PassUnsupportedException.DEVICE_NOT_SUPPORTED, e.getErrorType());
        } finally {
            // The clock thread is stopped whether initialize threw as expected or not, so it
            // cannot keep moving the clock afterwards.
            clock.interrupt();
        }
    }

    @Test
    public void irisOnASamsungDeviceWithoutTheIrisCameraIsUnsupported() {
        device(40000, 0L, "Fingerprint");
        // The device lists only Fingerprint; this test changes just the manufacturer string before
        // Iris.initialize runs.
        ShadowBuild.setManufacturer("samsung");
        try {
            new Iris().initialize(ctx);
            fail("initialize must refuse a device whose iris SDK is unsupported");
        } catch (PassUnsupportedException e) {
            assertEquals(PassUnsupportedException.DEVICE_NOT_SUPPORTED, e.getErrorType());
        }
    }

    @Test
    public void updateOpensTheStorePage() {
        device(40000, 0L, "Fingerprint");
        // setup() creates, starts and resumes the activity, which the shadow needs to record the
        // intent that updateSamsungPass starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PassService.updateSamsungPass(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Only the intent's data URI is checked, not its action or target package.
        assertEquals("samsungapps://ProductDetail/com.samsung.android.samsungpass", store.getDataString());
    }

    @Test
    public void accountConfirmationThenRegistrationReadiesPass() {
        // The two flags are combined with |, and the account flag takes priority. getState reports
        // NEED_ACCOUNT_CONFIRM until confirmation clears that flag, and NEED_SIGN_UP after it.
        device(40000, PassState.ACCOUNT_NOT_CONFIRMED | PassState.NOT_SIGNED_UP, "Fingerprint", "Iris");
        assertEquals(PassStatus.NEED_ACCOUNT_CONFIRM, pass.getState());
        AtomicReference<String> confirmed = new AtomicReference<>();
        pass.confirmSamsungAccount((code, message) -> confirmed.set(code + ":" + message));
        idle();
        // Joining the code and message as "code:message" lets one assertion check both.
        assertEquals("0:SUCCESS", confirmed.get());
        assertEquals(PassStatus.NEED_SIGN_UP, pass.getState());

        // No idle() runs between registration and the assertions, so enabling Iris and reaching
        // ACTIVATED must happen at once.
        pass.registerAuthenticator("Iris");
        assertTrue(pass.isEnabledAuthenticator("Iris"));
        assertEquals(PassStatus.ACTIVATED, pass.getState());
    }

    @Test
    public void operationsAreRefusedWhilePassIsNotActivated() {
        // With NOT_ACTIVATED set, both calls are queued before a single idle(). The licence
        // callback gives 191, as in the first test, bind gives 255, and no licence is granted.
        device(40000, PassState.NOT_ACTIVATED, "Fingerprint");
        assertEquals(PassStatus.NOT_ACTIVATED, pass.getState());
        AtomicInteger licence = new AtomicInteger(-1);
        pass.activateLicense(licence::set);
        AtomicInteger bind = new AtomicInteger(-1);
        pass.bind(args("user-1", "Fingerprint"), (code, result) -> bind.set(code));
        idle();
        assertEquals(191, licence.get());
        assertEquals(255, bind.get());
        assertFalse(pass.hasPassLicense());
    }
}
