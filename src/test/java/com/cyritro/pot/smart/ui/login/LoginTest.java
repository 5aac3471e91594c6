package com.cyritro.pot.smart.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.selvetra.ks.TestPki;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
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

    private Intent route() throws Exception {
        loadStartInfo();
        LoginSelect select = Robolectric.buildActivity(LoginSelect.class,
                new Intent(app, LoginSelect.class).putExtra("extra_login_type", 102)).setup().get();
        assertTrue(select.isFinishing());
        return next(select);
    }

    @Test
    public void loginSelectSendsANewUserToIdLoginAndAFingerprintUserToBioLogin() throws Exception {
        assertEquals(IDLogin.class.getName(), route().getComponent().getClassName());
        WooriPrefs.putBIOFingerprintLoginUse(app, "Y");
        assertEquals(BIOLogin.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void loginSelectSendsACertificateHolderToTheCertificateListWithTheServerTime() throws Exception {
        loadStartInfo();
        StartingInfo.getInstance().mOID = TestPki.POLICY;
        File cert = new File(app.getFilesDir(), "NPKI/yessign/USER/Holder");
        TestPki.write(new File(cert, "SignCert.der"), TestPki.userCert("Holder", 300));
        TestPki.write(new File(cert, "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
        // the server-time request id is hidden: the local server answers it as any other
        answers.put(null, new JSONObject().put("SERVER_TIME", "20260101120000"));
        LoginSelect select = Robolectric.buildActivity(LoginSelect.class).setup().get();
        select.onWindowFocusChanged(true);
        settle();
        Intent list = next(select);
        assertEquals(CertSimpleListScreen.class.getName(), list.getComponent().getClassName());
        assertEquals("/20260101120000", list.getStringExtra("extra_data_for_cert_sign"));
        assertEquals(2, list.getIntExtra("extra_cert_list_type", 0));
    }

    @Test
    public void idLoginChecksItsInputThenLogsInAsksForPushAndOpensTheReturnPage() throws Exception {
        answers.put("/login.do", new JSONObject().put("H_RETURN_CD", "0000").put("H_ACTION_CD", 1005)
                .put("H_RETURN_URL", "/acc/list.do").put("_RES_DATA", new JSONObject().put("USER_ID", "kim01")
                        .put("SMART_YN", "Y").put("PUSH_STATUS", "PUSH0001").put("_bank_list", new JSONArray())).toString());
        answers.put("SCCNT0007", new JSONObject().put("STATUS", "PUSH0000").put("PSH_SVC_AGR_YN", "T"));
        IDLogin login = Robolectric.buildActivity(IDLogin.class).setup().get();
        settle();

        login.findViewById(R.id.btn_login).performClick();
        settle();
        assertEquals(app.getString(R.string.login_alert_no_input_id), dialogMessage());

        ((EditText) login.findViewById(R.id.et_id)).setText("kim01");
        ((EditText) login.findViewById(R.id.et_advisor_staff)).setText("123");
        login.findViewById(R.id.tv_user_pw).performClick();
        Intent keypad = next(login);
        assertEquals(CustomTransKeyActivity.class.getName(), keypad.getComponent().getClassName());
        TransKeyResult password = new TransKeyResult();
        password.mCipherData = "ENCRYPTED";
        password.mInputLength = 6;
        ArrayList<TransKeyResult> results = new ArrayList<>();
        results.add(password);
        shadowOf(login).receiveResult(keypad, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_transkey_result_array", results));
        assertTrue(((TextView) login.findViewById(R.id.tv_user_pw)).getText().length() > 0);

        login.findViewById(R.id.btn_login).performClick();
        settle();
        assertEquals(app.getString(R.string.login_alert_invalid_staff_number), dialogMessage());

        ((EditText) login.findViewById(R.id.et_advisor_staff)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        settle();
        assertTrue(SessionManager.getInstance().isLogin());
        AlertDialog pushAgree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_alert_push_agree_msg), shadowOf(pushAgree).getMessage().toString());
        pushAgree.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("T", SessionManager.getInstance().getPshSvcAgrYn());
        assertTrue(login.isFinishing());
        Intent web = next(login);
        assertEquals(MainActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.SITE_DOMAIN_URL + "/acc/list.do", web.getStringExtra("extra_url"));
    }

    @Test
    public void pinLoginWithoutAPinSendsToCertificateLogin() {
        PINLogin pin = Robolectric.buildActivity(PINLogin.class).setup().get();
        Intent select = next(pin);
        assertEquals(LoginSelect.class.getName(), select.getComponent().getClassName());
        assertEquals(101, select.getIntExtra("extra_login_type", -1));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void faceLoginOnADeviceWithoutAFaceSaysSoAndCloses() throws Exception {
        BioFaceLogin face = Robolectric.buildActivity(BioFaceLogin.class).setup().get();
        assertEquals(BiometricErrorMessages.getBiometricMessage("Faceprint", 2010), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(face.isFinishing());
    }
}
