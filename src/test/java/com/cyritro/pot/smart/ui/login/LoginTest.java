/*
 * Starts the login activities with Robolectric and checks which screen each one routes to next, or
 * which error dialog it shows and whether it then closes. UiTestBase supplies app, next (the
 * intent an activity started), settle and dialogMessage.
 */
package com.cyritro.pot.smart.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.selvetra.ks.TestPki;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 9: login routing (LoginSelect) and the login screens. LoginSelect reads its extras under hidden
 * names, so a requested login type does not reach it: it routes by the stored simple login and the
 * registered biometrics.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends UiTestBase {

    /**
     * Builds LoginSelect with login type 102 and returns the intent it started; it must already be
     * finishing, because it routes at once and does not stay on screen.
     */
    private Intent route() throws Exception {
        LoginSelect select = Robolectric.buildActivity(LoginSelect.class,
                new Intent(app, LoginSelect.class).putExtra("extra_login_type", 102)).setup().get();
        assertTrue(select.isFinishing());
        return next(select);
    }

    @Test
    public void loginSelectSendsANewUserToIdLoginAndAFingerprintUserToBioLogin() throws Exception {
        // With no simple login stored, a user is sent to IDLogin; once fingerprint login is set to
        // "Y", the same route leads to BIOLogin.
        assertEquals(IDLogin.class.getName(), route().getComponent().getClassName());
        WooriPrefs.putBIOFingerprintLoginUse(app, "Y");
        assertEquals(BIOLogin.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void aCertificateHoldersLoginStopsAtItsHiddenServerTimeRequest() throws Exception {
        // Sets the policy OID and writes a certificate and its key file, protected by
        // TestPki.PASSWORD, under the app's files directory, so that the device holds a matching
        // certificate.
        StartingInfo.getInstance().mOID = TestPki.POLICY;
        File cert = new File(app.getFilesDir(), "NPKI/yessign/USER/Holder");
        TestPki.write(new File(cert, "SignCert.der"), TestPki.userCert("Holder", 300));
        TestPki.write(new File(cert, "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
        LoginSelect select = Robolectric.buildActivity(LoginSelect.class).setup().get();
        // Gaining window focus is what starts this screen's certificate flow and its server time
        // request.
        select.onWindowFocusChanged(true);
        settle();
        // the request id is hidden (README): the bank does not know it, and no certificate list opens
        assertEquals("[E404]\nThis service is not available.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Dismissing the error starts no other screen.
        assertNull(next(select));
    }

    @Test
    public void idLoginStopsAtItsHiddenKeypadKeyRequest() throws Exception {
        IDLogin login = Robolectric.buildActivity(IDLogin.class).setup().get();
        settle();
        // the keypad key request that the screen sends when it opens has a hidden id (README): the
        // bank does not know it, and without a key the screen closes
        assertEquals("[E404]\nThis service is not available.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void pinLoginWithoutAPinSendsToCertificateLogin() {
        PINLogin pin = Robolectric.buildActivity(PINLogin.class).setup().get();
        // With no PIN registered, PINLogin finishes and sends the user to LoginSelect with login
        // type 101.
        Intent select = next(pin);
        assertEquals(LoginSelect.class.getName(), select.getComponent().getClassName());
        assertEquals(101, select.getIntExtra("extra_login_type", -1));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void faceLoginOnADeviceWithoutAFaceSaysSoAndCloses() throws Exception {
        BioFaceLogin face = Robolectric.buildActivity(BioFaceLogin.class).setup().get();
        // This device has no face set up, so the screen shows the Faceprint message for code 2010
        // and finishes once the user confirms.
        assertEquals(BiometricErrorMessages.getBiometricMessage("Faceprint", 2010), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(face.isFinishing());
    }
}
