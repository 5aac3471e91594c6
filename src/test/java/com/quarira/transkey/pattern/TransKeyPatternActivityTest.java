/*
 * Launches TransKeyPatternActivity with the crypt type, the key string bytes and a minimum length
 * of 4. It checks that setup alone makes the activity finish with RESULT_CANCELED and with "-1" in
 * mTK_errorMessage, the same code the other keypads report.
 */
package com.quarira.transkey.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TransKeyPatternActivityTest {

    @Test
    public void patternKeypadIsRefusedByTheLicenceOption() {
        // The action plays no part; buildActivity supplies the activity class.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("mTK_cryptType", 1);
        intent.putExtra("mTK_secureKey", "00112233445566778899aabbccddeeff".getBytes());
        intent.putExtra("mTK_minLength", 4);

        TransKeyPatternActivity activity =
                Robolectric.buildActivity(TransKeyPatternActivity.class, intent).setup().get();

        // the licence check refuses (see LicenseCheckTest): the activity cancels with its code
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // The error code travels in the result Intent, just as it does in the other keypads'
        // cancel callbacks.
        assertEquals("-1", shadow.getResultIntent().getStringExtra("mTK_errorMessage"));
    }
}
