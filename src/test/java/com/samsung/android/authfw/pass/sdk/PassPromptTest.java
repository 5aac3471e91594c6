/*
 * Checks the biometric prompts of the SDK's FingerprintManager, IrisManager and FaceprintManager,
 * using Robolectric's shadow fingerprint reader and the framework object. The two listeners record
 * every callback as a string in events, so each test compares the order and kind of callbacks as
 * one list. A prompt needs its authenticator registered in Pass first. Results arrive through the
 * main looper, so tests drain it with idle() before asserting.
 */
package com.samsung.android.authfw.pass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.samsung.android.authfw.pass.sdk.authenticator.FaceprintManager;
import com.samsung.android.authfw.pass.sdk.authenticator.FingerprintManager;
import com.samsung.android.authfw.pass.sdk.authenticator.IrisManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassPromptTest extends PassTestBase {
    /**
     * Shared by both listeners in order of arrival. Iris entries carry an iris prefix to tell them
     * apart from fingerprint entries.
     */
    private final List<String> events = new ArrayList<>();

    private final FingerprintManager.FingerprintAuthenticateListener fingerListener =
            new FingerprintManager.FingerprintAuthenticateListener() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    events.add("error " + errorCode);
                }

                @Override
                public void onAuthenticationFailed() {
                    events.add("failed");
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    events.add("help");
                }

                @Override
                public void onAuthenticationSucceeded() {
                    events.add("succeeded");
                }
            };

    /**
     * Help callbacks are not recorded, and success records the length of the returned data.
     */
    private final IrisManager.IrisAuthenticateListener irisListener = new IrisManager.IrisAuthenticateListener() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errorString) {
            events.add("iris error " + errorCode);
        }

        @Override
        public void onAuthenticationFailed() {
            events.add("iris failed");
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onAuthenticationSucceeded(byte[] resultData) {
            events.add("iris succeeded " + resultData.length);
        }
    };

    @Test
    public void fingerprintPromptSucceedsFailsAndCancels() {
        device(40000, 0L, "Fingerprint");
        // The feature flag, detected hardware and one enrolled print make the platform reader
        // usable. That leaves registration in Pass as the only missing condition.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = org.robolectric.shadow.api.Shadow.extract(ctx.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        FingerprintManager fingerprint = FingerprintManager.getInstance(ctx);
        try {
            // Without registration, startIdentify throws IllegalStateException at once instead of
            // reporting through the listener.
            fingerprint.startIdentify(null, fingerListener);
            fail("a fingerprint not enabled in Pass must not be asked for");
        } catch (IllegalStateException expected) {
            // Pass has no fingerprint registered yet
        }
        pass.registerAuthenticator("Fingerprint");

        fingerprint.startIdentify(null, fingerListener);
        // The shadow reader fires a failure, then a success, on the active prompt.
        reader.authenticationFails();
        reader.authenticationSucceeds();
        idle();
        fingerprint.startIdentify(null, fingerListener);
        // A second prompt is cancelled: cancelIdentify returns true and the listener then receives
        // error 51.
        assertTrue(fingerprint.cancelIdentify());
        idle();
        // Only the first three events are compared, so any later callbacks do not affect the
        // result.
        assertEquals("[failed, succeeded, error 51]", events.subList(0, 3).toString());
    }

    @Test
    public void faceAndIrisPrompts() {
        device(40000, 0L, "Faceprint", "Iris");
        pass.registerAuthenticator("Iris");
        // The iris camera feature flag is set so IrisManager takes that path. With only iris
        // registered, the listener gets error 1.
        shadowOf(ctx.getPackageManager()).setSystemFeature("com.samsung.android.camera.iris", true);
        // iris alone: this host has no iris camera behind the Samsung iris manager
        IrisManager.getInstance(ctx).startIdentify(null, irisListener);
        idle();
        assertEquals("[iris error 1]", events.toString());

        // with the face authenticator as well, Pass scans face and iris together
        pass.registerAuthenticator("Faceprint");
        List<byte[]> wrapped = new ArrayList<>();
        FaceprintManager.getInstance(ctx).startIdentify(null, new FaceprintManager.FaceprintAuthenticateListener() {
            @Override
            public void onAuthenticationSucceeded(byte[] wrappedData) {
                wrapped.add(wrappedData);
            }

            @Override
            public void onAuthenticationFailed() {
            }

            @Override
            public void onAuthenticationError(int errMsgId, String errString) {
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, String helpString) {
            }
        });
        idle();
        // The face prompt's data must equal the framework's wrap of Pass's current challenge.
        assertArrayEquals(framework.wrap(pass.getChallenge()), wrapped.get(0));
        IrisManager.getInstance(ctx).startIdentify(null, irisListener);
        idle();
        // Index 1, because the earlier iris error is entry 0. The success carries 32 bytes.
        assertEquals("iris succeeded 32", events.get(1));
    }

    /** Below Android P the iris goes through the camera SDK, which a device may not support. */
    @Test
    public void irisBelowPWithoutTheCameraSdk() {
        device(30000, 0L, "Iris");
        pass.registerAuthenticator("Iris");
        shadowOf(ctx.getPackageManager()).setSystemFeature("com.samsung.android.camera.iris", true);
        // SDK_INT is saved, forced to 27 (below P) only around startIdentify, and restored in
        // finally, so later code sees the real level even if the call throws.
        int sdk = android.os.Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 27);
        try {
            IrisManager.getInstance(ctx).startIdentify(null, irisListener);
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        // The error callback arrives through the looper after the level has been restored.
        idle();
        assertEquals("[iris error 1]", events.toString());
    }
}
