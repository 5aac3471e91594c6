package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dialog, pop-over and full-screen keypads take the same Intent; each asks the system for a service whose name
 * is a hidden string, gets nothing, and stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadSurfacesTest {

    @Test
    public void otherSurfacesStopWhereTheyAskForAServiceByHiddenName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = TransKeyCtrlTest.appIntent(activity);

        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.init(intent);
        assertThrows(NullPointerException.class, () -> dialog.showKeypad(4, 300));

        TransKeyPopOver popOver = new TransKeyPopOver(activity);
        EditText editText = new EditText(activity);
        popOver.init(intent, editText, new HorizontalScrollView(activity), new LinearLayout(activity),
                new ImageButton(activity));
        assertEquals("PIN", editText.getHint().toString());
        assertThrows(NullPointerException.class,
                () -> popOver.showKeypad(4, 0, new FrameLayout(activity), 0, 0, true));

        // TransKeyActivity shows a TransKeyView, which asks for its layout inflater
        assertThrows(NullPointerException.class,
                () -> Robolectric.buildActivity(TransKeyActivity.class, intent).setup());
    }
}
