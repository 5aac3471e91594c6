package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The dialog, pop-over and full-screen keypads take the same Intent. The dialog and the pop-over are refused by the
 * licence check (see LicenseCheckTest) and cancel with its code; the full-screen keypad has no licence check and stops
 * where it asks the system for its layout inflater by a hidden name.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadSurfacesTest {

    @Test
    public void otherSurfacesStopAtTheLicenceCheckOrAtAServiceWithAHiddenName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = TransKeyCtrlTest.appIntent(activity);

        TransKeyDialog dialog = new TransKeyDialog(activity);
        TransKeyCtrlTest.Recorder dialogListener = new TransKeyCtrlTest.Recorder();
        dialog.setTransKeyListener(dialogListener);
        dialog.init(intent);
        dialog.showKeypad(4, 300);
        assertEquals("-1", dialogListener.cancelled.getStringExtra("mTK_errorMessage"));
        assertEquals("-1", ShadowToast.getTextOfLatestToast());

        TransKeyPopOver popOver = new TransKeyPopOver(activity);
        TransKeyCtrlTest.Recorder popOverListener = new TransKeyCtrlTest.Recorder();
        popOver.setTransKeyListener(popOverListener);
        EditText editText = new EditText(activity);
        popOver.init(intent, editText, new HorizontalScrollView(activity), new LinearLayout(activity),
                new ImageButton(activity));
        assertEquals("PIN", editText.getHint().toString());
        popOver.showKeypad(4, 0, new FrameLayout(activity), 0, 0, true);
        assertEquals("-1", popOverListener.cancelled.getStringExtra("mTK_errorMessage"));

        // TransKeyActivity shows a TransKeyView, which asks for its layout inflater by a hidden name
        NullPointerException stop = assertThrows(NullPointerException.class,
                () -> Robolectric.buildActivity(TransKeyActivity.class, intent).setup());
        assertEquals(TransKeyView.class.getName(), stop.getStackTrace()[0].getClassName());
    }

    @Test
    public void captureIsPreventedOnTheDialogsOwnWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.init(TransKeyCtrlTest.appIntent(activity).putExtra("mTK_Prevent_Capture", true));
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
