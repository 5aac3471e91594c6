package com.cyritro.pot.smart.ui.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.bio.BioAuthActivity;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14 and 10: the secure keypad screens, and the biometric auth screen's answer on a device that cannot give it. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest extends UiTestBase {

    private static TransKeyParam param(int seq, String type, int keypad, String label, int min, int max, int rnd) {
        TransKeyParam p = new TransKeyParam();
        p.mSeqNo = seq;
        p.mSecuType = type;
        p.mKeypadType = keypad;
        p.mLabelName = label;
        p.mMinLength = min;
        p.mMaxLength = max;
        p.mRndNo = rnd;
        p.mInputId = String.valueOf(seq);
        p.mIsShowInputLength = true;
        return p;
    }

    private static Intent keypadIntent(Class<?> screen, TransKeyParam... params) {
        ArrayList<TransKeyParam> list = new ArrayList<>();
        for (TransKeyParam p : params) {
            list.add(p);
        }
        return new Intent().setClassName("com.cyritro.pot.smart", screen.getName())
                .putExtra("extra_transkey_param_array", list).putExtra("extra_transkey_request_json", "{\"KEYPADS\":[]}")
                .putExtra("extra_transkey_secure_key", "00112233445566778899aabbccddeeff");
    }

    /** What the keypad hands back when a field is done. */
    private static Intent typed(int length) {
        return new Intent().putExtra("mTK_cipherData", length == 0 ? null : "C1PHER").putExtra("mTK_dataLength", length)
                .putExtra("mTK_dummyData", "");
    }

    @Test
    public void customKeypadChecksTheLengthAndReturnsTheCipherOfEachField() throws Exception {
        CustomTransKeyActivity keypad = Robolectric.buildActivity(CustomTransKeyActivity.class,
                keypadIntent(CustomTransKeyActivity.class, param(3, "P", 0, "PIN", 4, 8, 0))).setup().get();
        assertEquals("PIN", ((TextView) keypad.findViewById(R.id.tv_label_name)).getText().toString());

        keypad.done(typed(0));
        settle();
        assertEquals(String.format(app.getString(R.string.alert_formatted_none_input_msg), "PIN"), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        keypad.done(typed(2));
        settle();
        assertEquals(String.format(app.getString(R.string.alert_formatted_min_input_msg), "PIN", 4), dialogMessage());

        keypad.done(typed(6));
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        ArrayList<TransKeyResult> results = shadowOf(keypad).getResultIntent().getParcelableArrayListExtra("extra_transkey_result_array");
        assertEquals(1, results.size());
        assertEquals(3, results.get(0).mSeqNo);
        assertEquals("C1PHER", results.get(0).mCipherData);
        assertEquals(6, results.get(0).mInputLength);
    }

    @Test
    public void cancellingTheOnlyFieldCancelsTheKeypad() {
        CustomTransKeyActivity keypad = Robolectric.buildActivity(CustomTransKeyActivity.class,
                keypadIntent(CustomTransKeyActivity.class, param(1, "P", 1, "OTP", 6, 6, 0))).setup().get();
        keypad.cancel(new Intent());
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(keypad).getResultCode());
    }

    @Test
    public void bioAuthOnADeviceWithoutFingerprintsAnswersCancelled() throws Exception {
        BioAuthActivity bio = Robolectric.buildActivity(BioAuthActivity.class, new Intent(app, BioAuthActivity.class)
                .putExtra("extra_bio_authenticator_type", "Fingerprint").putExtra("extra_bio_cert_login", "Y")
                .putExtra("extra_bio_request_json", "{}")).setup().get();
        settle();
        assertEquals(BiometricErrorMessages.getSamsungPassMessage(2016), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(bio.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bio).getResultCode());
    }
}
