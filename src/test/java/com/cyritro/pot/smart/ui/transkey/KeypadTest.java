/*
 * Runs the biometric authentication screen on a Robolectric device with no enrolled fingerprints
 * and checks that it reports this in an alert, then finishes with RESULT_CANCELED once the alert
 * is confirmed. It relies on app, settle() and dialogMessage() from UiTestBase.
 */
package com.cyritro.pot.smart.ui.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.bio.BioAuthActivity;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 10: the biometric auth screen's answer on a device that cannot give it. The secure keypad
 * screens (job 14) stop at the TransKey licence: SecureKeypadTest.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest extends UiTestBase {

    @Test
    public void bioAuthOnADeviceWithoutFingerprintsAnswersCancelled() throws Exception {
        // started with the extras the web page's iwebkey3 request gives it
        BioAuthActivity bio = Robolectric.buildActivity(BioAuthActivity.class, new Intent(app, BioAuthActivity.class)
                .putExtra("extra_data_for_cert_sign", "/20260101").putExtra("server_cert", "").putExtra("vid_idn_data", "")
                .putExtra("extra_bio_request_json", "{}").putExtra("extra_bio_title", "Sign")
                .putExtra("extra_bio_authenticator_type", "Fingerprint")
                .putExtra("extra_transkey_secure_key", "00112233445566778899aabbccddeeff")).setup().get();
        // settle() lets the screen's start-up checks post the alert before its message is read.
        settle();
        // The expected text is BiometricErrorMessages' message for code 1, so the test follows any
        // change to that wording.
        assertEquals(BiometricErrorMessages.getSamsungPassMessage(1), dialogMessage());
        // Confirming the alert is what finishes the screen; settle() runs the finish it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(bio.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bio).getResultCode());
    }
}
