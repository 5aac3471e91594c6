/*
 * Exercises the certificate manager screens under Robolectric. It covers the list opened by the
 * ACTION_CERT_MANAGE page id, the detail screen with its asynchronous verification, and the
 * remove, renew and password-change buttons on each row. Certificates are written straight into
 * the app's files through CertStore, and outcomes are read back through the same CertMgr instance
 * the screens use. Keypad input is never typed; tests feed encrypted TransKeyResult lists back as
 * the keypad activity's result, in the order current, new, confirm.
 */
package com.cyritro.pot.smart.ui.cert;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.nortevia.xecure.crypto.CertMgr;
import com.selvetra.ks.TestPki;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 11: the certificate manager (list, detail, delete, renew, password change), opened by its page id. */
@RunWith(RobolectricTestRunner.class)
public class CertManageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * StartingInfo and SessionManager hold static state shared across tests, so both are reset
     * here, and the main-certificate preference is stored as an empty string.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startInfo();
        StartingInfo.getInstance().mOID = TestPki.POLICY;
        SessionManager.clear();
        WooriPrefs.putPrincipalSubjectRDN(context, "");
    }

    /** The row of the list for the certificate of subject dn (after the header). */
    private static View row(Activity screen, String cn) {
        // populateItems makes the shadow ListView build its child views so they can be searched.
        // Matching uses contains, so a cn finds the first row whose subject text includes it.
        ListView list = screen.findViewById(R.id.lv_cert_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.tv_item_subject);
            if (subject != null && subject.getText().toString().contains(cn)) {
                return list.getChildAt(i);
            }
        }
        // Failing here names the missing cn instead of letting a null row fail later.
        throw new AssertionError("no row for " + cn);
    }

    @Test
    public void listsTheCertificatesAndShowsAVerifiedDetail() throws Exception {
        // Trusting the CA is what lets the detail verification pass; the untrusted test below
        // skips this and expects a failure.
        CertStore.trustCa();
        String dn = CertStore.put("Holder", 300, "pass1234!");
        // A second certificate close to expiry; the lookup just below only checks that it is
        // listed too.
        CertStore.put("Soon", 10, "pass1234!");
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        assertTrue(list instanceof CertListViewScreen);
        assertEquals(View.VISIBLE, list.findViewById(R.id.lv_cert_list).getVisibility());
        // With certificates present the list shows and the empty-store view is gone; the empty
        // case is covered by anEmptyStoreShowsTheIssueChoices.
        assertEquals(View.GONE, list.findViewById(R.id.sv_content_view).getVisibility());
        row(list, "Soon");

        row(list, "Holder").findViewById(R.id.rl_item_cert).performClick();
        // Clicking a row starts the detail screen as a new activity; the DN travels in the intent,
        // and Screens.start then runs it.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(dn, open.getStringExtra("cert_info_subject_dn"));
        Activity detail = Screens.start(open);
        assertEquals("Holder", ((TextView) detail.findViewById(R.id.tv_main_message)).getText().toString());
        LinearLayout rows = detail.findViewById(R.id.ll_cert_list);
        assertTrue(rows.getChildCount() > 5);
        final TextView result = detail.findViewById(R.id.tv_sub_message1);
        // Verification finishes off the main thread, so the test lets 200 ms pass and then polls
        // the result text.
        Screens.after(200);
        waitFor(() -> result.getText().toString().equals(detail.getString(R.string.cert_string_detail_verify_ok)));
    }

    @Test
    public void anUntrustedCertificateFailsItsVerification() throws Exception {
        String dn = CertStore.put("Stranger", 300, "pass1234!");
        // Opened directly with the extras the list would send; no CA was trusted, so verification
        // has nothing to check the certificate against.
        Activity detail = Screens.start(new Intent(context, CertDetailViewScreen.class).putExtra("cert_info_subject_dn", dn)
                .putExtra("cert_info_state", "0"));
        final TextView result = detail.findViewById(R.id.tv_sub_message1);
        Screens.after(200);
        waitFor(() -> result.getText().toString().equals(detail.getString(R.string.cert_string_detail_verify_fail)));
    }

    @Test
    public void deletesACertificateAfterConfirmation() throws Exception {
        String dn = CertStore.put("Leaver", 300, "pass1234!");
        // Marks this certificate as the main one, Base64-encoded as the preference stores it, so
        // the test can see the delete clear it.
        WooriPrefs.putPrincipalSubjectRDN(context, com.cyritro.pot.smart.common.util.Util.encodeBase64(dn));
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        row(list, "Leaver").findViewById(R.id.ll_button_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.alert_cert_remove_confirm_q), message(confirm));
        // Confirming removes the certificate and shows a second alert; the preference is already
        // cleared by the time that alert is up.
        Screens.ok(confirm);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.alert_cert_remove_confirm), message(done));
        assertEquals("", WooriPrefs.getPrincipalSubjectRDN(context));
        Screens.ok(done);
        // Once the last certificate is gone, the screen switches to the empty-store view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sv_content_view).getVisibility());
        // An empty string from the tree query means no certificate is left in the store.
        assertEquals("", CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null));
    }

    @Test
    public void removingACertificateNoLongerStoredKeepsTheOthers() throws Exception {
        CertStore.put("Keeper", 300, "pass1234!");
        CertStore.put("Gone", 300, "pass1234!");
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        View gone = row(list, "Gone");
        // the certificate leaves the store while the list still shows it
        java.io.File dir = new java.io.File(context.getFilesDir(), "NPKI/yessign/USER/Gone");
        // This is the same path CertStore.put wrote to; the files are deleted first because
        // File.delete only removes an empty folder.
        for (java.io.File f : dir.listFiles()) {
            assertTrue(f.delete());
        }
        assertTrue(dir.delete());
        gone.findViewById(R.id.ll_button_remove).performClick();
        Screens.ok(ShadowAlertDialog.getLatestAlertDialog());
        // The failed removal ends in the generic error alert, and the other certificate stays in
        // the store.
        assertEquals(list.getString(R.string.alert_cert_error_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains("Keeper"));
    }

    @Test
    public void renewalOpensTheRenewalPageOfTheCertificate() throws Exception {
        CertStore.put("Renewer", 10, "pass1234!");
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        row(list, "Renewer").findViewById(R.id.ll_button_renew).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), web.getComponent().getClassName());
        // The expected serial is 1000 plus the cn's length, in hex: 'Renewer' has 7 letters, which
        // gives 1007, written as 3ef.
        String serial = Long.toHexString(1000 + "Renewer".length());
        // The extras' string form doubles as the failure message, so a mismatch shows the URL that
        // was actually sent.
        assertTrue(web.getExtras().toString(), web.getExtras().toString().contains("/cert/renew.do?T=1&CERT_SERIAL=" + serial));
    }

    @Test
    public void changesThePasswordThroughTheKeypad() throws Exception {
        String dn = CertStore.put("Changer", 300, "old1234!");
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        row(list, "Changer").findViewById(R.id.ll_button_password).performClick();
        Intent keypadIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(CustomTransKeyActivity.class.getName(), keypadIntent.getComponent().getClassName());
        ArrayList<TransKeyParam> fields = keypadIntent.getParcelableArrayListExtra("extra_transkey_param_array");
        // Three fields, current, new and confirm; the new one needs at least 10 characters, which
        // is why the new passwords below are exactly that long.
        assertEquals(3, fields.size());
        assertEquals(10, fields.get(1).mMinLength);
        // Every answer is encrypted for this key, and the final password check derives its salt
        // from the same hex.
        String key = keypadIntent.getStringExtra("extra_transkey_secure_key");

        // the keypad's answer (its licence check keeps it from typing here): a wrong current password
        answer(list, keypadIntent, CertStore.typed(key, 0, "wrong123!"), CertStore.typed(key, 1, "new5678#ab"),
                CertStore.typed(key, 2, "new5678#ab"));
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        // The wrong-password text carries the attempt count, which is 1 for this first miss.
        assertEquals(String.format(list.getString(R.string.alert_cert_wrong_password), 1), message(wrong));
        Screens.ok(wrong);
        // Drains the activity started after the alert, so later checks of started activities do
        // not pick it up.
        shadowOf(list).getNextStartedActivity();

        // a confirmation that differs
        answer(list, keypadIntent, CertStore.typed(key, 0, "old1234!"), CertStore.typed(key, 1, "new5678#ab"),
                CertStore.typed(key, 2, "new5678#ac"));
        // A correct current password with a differing confirmation is refused before the stored
        // key changes.
        assertEquals(list.getString(R.string.alert_incorrect_confirm_password), message(ShadowAlertDialog.getLatestAlertDialog()));

        answer(list, keypadIntent, CertStore.typed(key, 0, "old1234!"), CertStore.typed(key, 1, "new5678#ab"),
                CertStore.typed(key, 2, "new5678#ab"));
        assertEquals(list.getString(R.string.cert_string_change_password), message(ShadowAlertDialog.getLatestAlertDialog()));
        byte[] salt = com.cyritro.smart.common.util.Convert.toByteArray(key);
        // verifyPassword returns 0 on a match: the new password now opens the key and the old one
        // no longer does.
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, dn, salt, CertStore.typed(key, 0, "new5678#ab").mCipherData));
        assertNotEquals(0, CertMgr.getInstance().verifyPassword(101, dn, salt, CertStore.typed(key, 0, "old1234!").mCipherData));
    }

    /**
     * Answers the keypad as if it returned RESULT_OK with these fields in the given order, then
     * idles so the resulting alert or activity is there to check.
     */
    private static void answer(Activity list, Intent keypad, TransKeyResult... typed) {
        ArrayList<TransKeyResult> results = new ArrayList<>();
        for (TransKeyResult r : typed) {
            results.add(r);
        }
        shadowOf(list).receiveResult(keypad, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_transkey_result_array", results));
        Screens.idle();
    }

    @Test
    public void anEmptyStoreShowsTheIssueChoices() throws Exception {
        Activity list = Screens.openNativePage("ACTION_CERT_MANAGE", null);
        // With no certificate at all, the issue choices show instead of the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sv_content_view).getVisibility());
        list.findViewById(R.id.btn_cert_import).performClick();
        Intent qr = shadowOf(list).getNextStartedActivity();
        assertEquals(ImportCertByQRCodeScreen.class.getName(), qr.getComponent().getClassName());
        // Choosing QR import hands off to that screen and closes the manager without starting
        // anything else.
        assertTrue(list.isFinishing());
        assertFalse(shadowOf(list).getNextStartedActivity() != null);
    }
}
