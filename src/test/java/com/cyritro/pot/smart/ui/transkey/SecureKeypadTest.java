/*
 * Runs the secure keypad screens under Robolectric and checks what each screen lays out and does
 * before any keypad input exists. Each test builds its input fields with field(), packs them into
 * a launching intent with keypad(), and starts the screen through the shared Screens helpers.
 * setUp resets the start-up info and the session before every test. Only the server test starts a
 * bank site, and tearDown stops it only when one was started. The "-1" toast that several tests
 * check is what the refused keypad leaves behind.
 */
package com.cyritro.pot.smart.ui.transkey;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.dialog.SecurityCardDialog;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.util.UIUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Job 14: the secure keypad screens. Their keypad (TransKey) stays behind its licence check, which
 * refuses here (README), so no input reaches them; the screens' own parts run up to that point.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureKeypadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by mobileOtpAndSmartCardRequestsGoToTheServer; it stays null in every other test,
     * and tearDown checks for that.
     */
    private BankSite site;

    @Before
    public void setUp() throws Exception {
        // Start-up info and the session are shared state, so both are reset here and an earlier
        // test's login cannot reach the next test.
        Screens.startInfo();
        SessionManager.clear();
    }

    @After
    public void tearDown() {
        if (site != null) {
            Screens.stop(site);
        }
    }

    /**
     * Builds one keypad field and uses its sequence number as the input id. For example, field(2,
     * "P", 0, "Confirm", 10, 56, 0) gives input id "2", lengths 10 to 56, random number 0 and an
     * empty hint.
     */
    private static TransKeyParam field(int seq, String type, int keypad, String label, int min, int max, int rnd) {
        TransKeyParam p = new TransKeyParam();
        p.mSeqNo = seq;
        p.mSecuType = type;
        p.mKeypadType = keypad;
        p.mLabelName = label;
        p.mMinLength = min;
        p.mMaxLength = max;
        p.mRndNo = rnd;
        p.mInputId = String.valueOf(seq);
        p.mHint = "";
        return p;
    }

    /**
     * Wraps the fields in one ArrayList extra, in the order they are given, next to the fixed
     * secure key extra that the screens read.
     */
    private Intent keypad(Class<?> screen, TransKeyParam... fields) {
        ArrayList<TransKeyParam> list = new ArrayList<>();
        for (TransKeyParam f : fields) {
            list.add(f);
        }
        return new Intent(context, screen).putExtra("extra_transkey_param_array", list)
                .putExtra("extra_transkey_secure_key", "30313233343536373839616263646566");
    }

    @Test
    public void passwordFieldsWaitForAKeypadThatItsLicenceRefuses() {
        // The fields are passed with sequence numbers 2, 0, 1. The row checks below show the
        // screen orders rows by sequence number, so "Current" (0) comes first and "Confirm" (2)
        // comes third.
        Activity keypad = Screens.start(keypad(CustomTransKeyActivity.class, field(2, "P", 0, "Confirm", 10, 56, 0),
                field(0, "P", 0, "Current", 1, 56, 0), field(1, "P", 0, "New", 10, 56, 0)));
        // the fields in their order, each with its edit box
        android.view.ViewGroup rows = keypad.findViewById(R.id.ll_transkey_container);
        assertEquals("Current", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_label_name)).getText().toString());
        assertEquals("Confirm", ((TextView) rows.getChildAt(2).findViewById(R.id.tv_label_name)).getText().toString());

        // Tapping the middle row's edit box asks for the keypad, and the refused keypad only
        // leaves the "-1" toast.
        rows.getChildAt(1).findViewById(R.id.editText).performClick();
        Screens.idle();
        assertEquals("-1", ShadowToast.getTextOfLatestToast());
        // Confirm with nothing typed does not finish the screen.
        keypad.findViewById(R.id.btn_confirm).performClick();
        assertFalse(keypad.isFinishing());

        // Cancel is the way out, and it finishes with RESULT_CANCELED.
        keypad.findViewById(R.id.btn_cancel).performClick();
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(keypad).getResultCode());
    }

    @Test
    public void certificateLoginKeypadOffersTheOtherLogins() throws Exception {
        // The policy OID is set to the test PKI's policy so that the signer certificate written
        // below is offered by the list screen.
        com.cyritro.pot.smart.common.data.StartingInfo.getInstance().mOID = com.selvetra.ks.TestPki.POLICY;
        java.io.File dir = new java.io.File(context.getFilesDir(), "NPKI/yessign/USER/Signer");
        com.selvetra.ks.TestPki.write(new java.io.File(dir, "SignCert.der"), com.selvetra.ks.TestPki.userCert("Signer", 300));
        com.selvetra.ks.TestPki.write(new java.io.File(dir, "SignPri.key"), com.selvetra.ks.TestPki.userKeyFile("pass1234!"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // List type 2 and the sign data go to the certificate list, with request code 1000 on the
        // host.
        host.startActivityForResult(new Intent(host, CertSimpleListScreen.class).putExtra("extra_cert_list_type", 2)
                .putExtra("extra_data_for_cert_sign", "/20260101120000"), 1000);
        // The host starts the list, and the list starts the certificate keypad by itself, with no
        // tap in between. That is why two next() calls reach the keypad.
        Activity list = Screens.next(host);
        Activity keypad = Screens.next(list);
        assertEquals("Signer", ((TextView) keypad.findViewById(R.id.tv_item_subject)).getText().toString());
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.li_login_view).getVisibility());
        assertEquals("-1", ShadowToast.getTextOfLatestToast());

        // Clearing the stored PIN date makes PIN login count as not set up, so tapping it only
        // shows the pin_login_no_alert dialog and the screen stays open.
        WooriPrefs.putPinNumberDate(context, "");
        keypad.findViewById(R.id.tv_pin_login).performClick();
        assertEquals(keypad.getString(R.string.pin_login_no_alert), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(keypad.isFinishing());

        // ID login leaves the keypad with result code 100 for its caller.
        keypad.findViewById(R.id.tv_id_login).performClick();
        assertTrue(keypad.isFinishing());
        assertEquals(100, shadowOf(keypad).getResultCode());
    }

    @Test
    public void securityCardShowsWhichNumbersToType() {
        // Two card fields ask for card numbers 10 and 3, taken from each field's random-number
        // value. The front number label shows the first field's value as "[10]".
        Activity keypad = Screens.start(keypad(SecurityCardTransKeyActivity.class, field(1, "K1", 1, "Card", 2, 2, 10),
                field(2, "K2", 1, "Card", 2, 2, 3)));
        assertEquals("[10]", ((TextView) keypad.findViewById(R.id.txt_front_number)).getText().toString());
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.ll_secucard_notice).getVisibility());

        keypad.findViewById(R.id.ll_show_notice).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof SecurityCardDialog);
        RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) card.findViewById(R.id.vw_card_num1).getLayoutParams();
        // card number 10 is the 3rd row of the 2nd column
        assertEquals(UIUtil.dipToPixel(keypad, 48), first.leftMargin);
        // The top margin is two 16 dp row heights, so rows count from zero. The left margin of 48
        // dp places the highlight in the second column.
        assertEquals(UIUtil.dipToPixel(keypad, 16) * 2, first.topMargin);
        // These fields carry no serial number, so the serial highlight stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.vw_serial_num1).getVisibility());
        card.findViewById(R.id.ll_btn_close).performClick();
        assertFalse(card.isShowing());
    }

    @Test
    public void mobileOtpAndSmartCardRequestsGoToTheServer() throws Exception {
        site = Screens.site();
        Screens.login(site);
        Activity keypad = Screens.start(keypad(SecurityCardTransKeyActivity.class, field(1, "M", 1, "mOTP", 6, 6, 0),
                field(2, "KC", 1, "Smart card", 6, 6, 0)));
        // Drops the login's requests so that take() below returns only the requests the buttons
        // send.
        site.received.clear();
        keypad.findViewById(R.id.btn_req__m_opin).performClick();
        final TextView pin = keypad.findViewById(R.id.tv_motp_opin);
        // waitFor polls until the server's answer has set an 8-digit one-time PIN in the label.
        // The request runs in the background, so an immediate check would see an empty label.
        waitFor(() -> pin.getText().toString().matches("\\d{8}"));
        assertEquals("SCCNT0043", site.take().id());

        keypad.findViewById(R.id.btn_req_ssc_push).performClick();
        // The smart card push is confirmed only by the success toast, so the test waits for that
        // text.
        waitFor(() -> keypad.getString(R.string.string_ssc_status_req_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SCCOM0157", site.take().id());
        // Neither request starts another screen; both are handled inside the keypad.
        assertNull(shadowOf(keypad).getNextStartedActivity());
    }

    @Test
    public void aSmartCardCodeWithoutAStatusRequestIsNotReturned() {
        // done() is fed the result the keypad would deliver for the smart card field. No status
        // request was made first, so the screen stays open and shows the
        // string_ssc_need_status_req alert instead of returning the code.
        SecurityCardTransKeyActivity keypad = (SecurityCardTransKeyActivity) Screens.start(
                keypad(SecurityCardTransKeyActivity.class, field(1, "KC", 1, "Smart card", 6, 6, 0)));
        // the keypad's result for the field (the keypad itself stays behind its licence)
        keypad.done(new Intent().putExtra("mTK_cipherData", "00ff").putExtra("mTK_dataLength", 6));
        assertFalse(keypad.isFinishing());
        assertEquals(keypad.getString(R.string.string_ssc_need_status_req), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
