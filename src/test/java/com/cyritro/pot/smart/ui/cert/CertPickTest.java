/*
 * Covers the certificate list when it is used to pick a certificate: the cert login that signs
 * with it, the screen that sets the main certificate, and the export picker. A plain host activity
 * starts the list for a result as the login does, and tests read what the list starts and the
 * result it sets through Robolectric shadows. Password entry is simulated by handing encrypted
 * TransKeyResult answers back as the keypad's result. The list then either reopens the keypad,
 * finishes with the signing result, or hands over to another screen.
 */
package com.cyritro.pot.smart.ui.cert;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.selvetra.ks.TestPki;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 11: picking a certificate and signing with it, the main certificate, and picking one to export. */
@RunWith(RobolectricTestRunner.class)
public class CertPickTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Static start-up, session and main-certificate state is reset, so one test's choice of
        // main certificate cannot change another test's list order.
        Screens.startInfo();
        StartingInfo.getInstance().mOID = TestPki.POLICY;
        SessionManager.clear();
        WooriPrefs.putPrincipalSubjectRDN(context, "");
    }

    /** The list the cert login opens (as LoginSelect starts it), for a result. */
    private static Activity loginList(Activity host) {
        // List type 2, with sign data and a JSON login parameter, under request code 1000;
        // Screens.next runs the activity the host just started and returns it.
        host.startActivityForResult(new Intent(host, CertSimpleListScreen.class).putExtra("extra_cert_list_type", 2)
                .putExtra("extra_data_for_cert_sign", "/20260101120000").putExtra("extra_login_json_param", "{}"), 1000);
        return Screens.next(host);
    }

    private static void answer(Activity list, Intent keypad, TransKeyResult typed) {
        ArrayList<TransKeyResult> results = new ArrayList<>();
        results.add(typed);
        shadowOf(list).receiveResult(keypad, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_transkey_result_array", results));
        // Idling lets the list act on the answer before the test looks for its alert or its next
        // activity.
        Screens.idle();
    }

    private static View row(Activity list, int index) {
        ListView view = list.findViewById(R.id.lv_cert_list);
        shadowOf(view).populateItems();
        // Child 0 is the list's header, so row index 0 is child 1.
        return view.getChildAt(index + 1);
    }

    @Test
    public void theOnlyCertificateAsksItsPasswordAndSigns() throws Exception {
        String dn = CertStore.put("Signer", 300, "pass1234!");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity list = loginList(host);
        // With a single certificate, the list opens the keypad by itself without a row click.
        Intent keypad = shadowOf(list).getNextStartedActivity();
        assertEquals(SecurityCardTransKeyActivity.class.getName(), keypad.getComponent().getClassName());
        assertEquals(dn, keypad.getStringExtra("extra_cert_key_rdn"));
        ArrayList<TransKeyParam> fields = keypad.getParcelableArrayListExtra("extra_transkey_param_array");
        assertEquals("C", fields.get(0).mSecuType);
        // Every answer below is encrypted for this key.
        String key = keypad.getStringExtra("extra_transkey_secure_key");

        answer(list, keypad, CertStore.typed(key, 0, "wrong123!"));
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(list.getString(R.string.alert_cert_wrong_password), 1), message(wrong));
        Screens.ok(wrong);
        // Once the wrong-password alert is dismissed, the keypad is started again for another try.
        Intent again = shadowOf(list).getNextStartedActivity();
        assertEquals(SecurityCardTransKeyActivity.class.getName(), again.getComponent().getClassName());

        answer(list, again, CertStore.typed(key, 0, "pass1234!"));
        assertTrue(list.isFinishing());
        // The list finishes with RESULT_OK and hands back the DN, media id 101 and the signature
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(dn, result.getStringExtra("subject_rdn_key"));
        assertEquals(101, result.getIntExtra("media_id_key", 0));
        // the Xecure licence check refuses here (README), so the signature comes back empty
        assertEquals("", result.getStringExtra("extra_transkey_result_sign"));
    }

    @Test
    public void fiveWrongPasswordsEndTheLogin() throws Exception {
        CertStore.put("Forgetful", 300, "pass1234!");
        Activity list = loginList(Robolectric.buildActivity(Activity.class).setup().get());
        Intent keypad = shadowOf(list).getNextStartedActivity();
        String key = keypad.getStringExtra("extra_transkey_secure_key");
        // Each wrong try shows the running count, 1 through 5, and the same keypad intent is
        // answered every time.
        for (int attempt = 1; attempt <= 5; attempt++) {
            answer(list, keypad, CertStore.typed(key, 0, "wrong123!"));
            AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(String.format(list.getString(R.string.alert_cert_wrong_password), attempt), message(wrong));
            Screens.ok(wrong);
        }
        assertTrue(list.isFinishing());
        Intent home = null;
        // Several activities may have been started by now, so all are drained and the last one
        // aimed at MainActivity is kept; if there is none, home stays null and the test fails on
        // the next line.
        for (Intent i = shadowOf(list).getNextStartedActivity(); i != null; i = shadowOf(list).getNextStartedActivity()) {
            if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                home = i;
            }
        }
        assertTrue(home.getBooleanExtra("extra_go_home", false));
    }

    @Test
    public void theKeypadsLoginChoiceOpensThatLogin() throws Exception {
        CertStore.put("Chooser", 300, "pass1234!");
        Activity list = loginList(Robolectric.buildActivity(Activity.class).setup().get());
        Intent keypad = shadowOf(list).getNextStartedActivity();
        // A keypad result code other than OK is taken as a login choice: the list starts
        // LoginSelect with that code as the login type and closes.
        shadowOf(list).receiveResult(keypad, 100, null);
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals("com.cyritro.pot.smart.ui.login.LoginSelect", login.getComponent().getClassName());
        assertEquals(100, login.getIntExtra("extra_login_type", 0));
        assertTrue(list.isFinishing());
    }

    @Test
    public void theMainCertificateIsChosenAndListedFirst() throws Exception {
        CertStore.put("First", 300, "pass1234!");
        String second = CertStore.put("Second", 300, "pass1234!");
        Activity principal = Screens.openNativePage("ACTION_CONFIG_CERT", null);
        // With certificates present, the empty-store view stays hidden.
        assertEquals(View.GONE, principal.findViewById(R.id.sv_content_view).getVisibility());
        // The two rows are not in a fixed order, so the index of Second is read from the first
        // row's text.
        int index = ((TextView) row(principal, 0).findViewById(R.id.tv_item_subject)).getText().toString().contains("Second") ? 0 : 1;
        row(principal, index).findViewById(R.id.rl_item_cert).performClick();
        ListView view = principal.findViewById(R.id.lv_cert_list);
        // The confirm button is looked up inside the list view, after the row has been selected.
        view.findViewById(R.id.btn_confirm).performClick();
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(principal.getString(R.string.alert_cert_set_principal), message(set));
        Screens.ok(set);
        assertTrue(principal.isFinishing());
        // The main certificate is kept as the Base64 of its DN.
        assertEquals(second, Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(context)));

        // the cert login now lists it first and asks for its password at once
        Activity list = loginList(Robolectric.buildActivity(Activity.class).setup().get());
        // Even with two certificates, the login list now goes straight to the keypad for the main
        // one.
        assertEquals(second, shadowOf(list).getNextStartedActivity().getStringExtra("extra_cert_key_rdn"));
        assertTrue(((TextView) row(list, 0).findViewById(R.id.tv_item_subject)).getText().toString().contains("Second"));
    }

    @Test
    public void exportPicksACertificateAndOpensTheExportScreen() throws Exception {
        String dn = CertStore.put("Exporter", 300, "pass1234!");
        Activity list = Screens.openNativePage("ACTION_CERT_EXPORT", null);
        // the export list waits for a choice
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        row(list, 0).findViewById(R.id.rl_item_cert).performClick();
        Intent keypad = shadowOf(list).getNextStartedActivity();
        // The keypad is told list type 18.
        assertEquals(18, keypad.getIntExtra("extra_cert_list_type", 0));
        answer(list, keypad, CertStore.typed(keypad.getStringExtra("extra_transkey_secure_key"), 0, "pass1234!"));
        Intent export = shadowOf(list).getNextStartedActivity();
        assertEquals(ExportCertViewScreen.class.getName(), export.getComponent().getClassName());
        // Once the password is accepted, the export screen gets the DN and the picker finishes.
        assertEquals(dn, export.getStringExtra("subject_rdn_key"));
        assertTrue(list.isFinishing());
    }
}
