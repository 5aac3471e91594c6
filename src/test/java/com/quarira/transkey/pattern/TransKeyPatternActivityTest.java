package com.quarira.transkey.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.quarira.transkey.pattern.zhanghai.PatternView;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransKeyPatternActivityTest {

    @Test
    public void patternKeypadIsRefusedByTheLicenceOption() {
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
        assertEquals("-1", shadow.getResultIntent().getStringExtra("mTK_errorMessage"));
    }

    public static class RefusingPatternActivity extends TransKeyPatternActivity {
        @Override
        protected boolean isValidPattern(List<StringDecoder> pattern) {
            return false;
        }
    }

    @Test
    public void aLongEnoughPatternThatTheHookRefusesIsNotSubmitted() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("mTK_secureKey", "00112233445566778899aabbccddeeff".getBytes());
        intent.putExtra("mTK_minLength", 4);
        Activity activity = Robolectric.buildActivity(RefusingPatternActivity.class, intent).setup().get();

        // the keypad's own view mixes in noise from a generator named by a hidden string, which is not here: draw the
        // top row and the right column's middle dot (four cells) on the grid it extends, which tells the activity alike
        PatternView grid = new PatternView(activity, null, 0);
        grid.layout(0, 0, 300, 300);
        grid.setOnPatternListener((TransKeyPatternActivity) activity);
        int[][] dots = {{50, 50}, {150, 50}, {250, 50}, {250, 150}};
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.onTouchEvent(MotionEvent.obtain(0, 0, action, dots[i][0], dots[i][1], 0));
        }

        // only the licence check's cancel is there: no pattern data came back
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(shadow.getResultIntent().getStringExtra("mTK_cipherData"));
    }
}
