/*
 * Checks that ToastManager holds back a toast shown too soon after the previous one: the second
 * toast is not out after an idle with no clock time passing, and appears with its long duration
 * once the main looper is advanced by 300 ms.
 */
package com.cyritro.pot.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import com.cyritro.pot.smart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {

    @Test
    public void toastsAreSpacedAtLeast300msApart() {
        Application app = RuntimeEnvironment.getApplication();
        ToastManager.show(app, R.string.quick_menu_no_select);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.quick_menu_no_select), ShadowToast.getTextOfLatestToast());

        ToastManager.show(app, "Saved", Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.quick_menu_no_select), ShadowToast.getTextOfLatestToast());
        // Moving the looper clock forward 300 ms releases the held toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
