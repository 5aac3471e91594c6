/*
 * Tests CommonAlertDialog through Robolectric's AlertDialog shadow. The static OK/Cancel helper,
 * and an instance with a custom button label, are shown on a set-up Activity and their buttons are
 * clicked. The main looper is then idled so the click handling runs before the recorded button
 * codes are checked. Every listener call appends its button code to clicks.
 */
package com.cyritro.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.cyritro.smart.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonAlertDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();

    @Test
    public void okCancelDialogReportsTheButtonAndCloses() {
        CommonAlertDialog.showOkCancelDialog(activity, "Transfer now?", clicks::add);
        // The helper's dialog is fetched from the shadow's record of the latest dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_title_info), shadowOf(dialog).getTitle().toString());
        assertEquals("Transfer now?", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so only a button can close it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted to the main looper; without it, clicks could still
        // be empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback, carrying the cancel code, and the dialog has been dismissed.
        assertEquals(List.of(CommonAlertDialog.BUTTON_CANCEL), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customLabelsApplyAndUnknownButtonsAreRefused() {
        CommonAlertDialog dialog = new CommonAlertDialog(activity);
        // The label is set before show, so the dialog that show builds carries it.
        dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, "Issue");
        dialog.show("Info", "No certificate", CommonAlertDialog.Type.OK, clicks::add);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Issue", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CommonAlertDialog.BUTTON_OK), clicks);

        try {
            // Only some button ids are accepted; the neutral id is refused, and the exception
            // message contains its numeric value.
            dialog.setButtonText(DialogInterface.BUTTON_NEUTRAL, "Later");
            throw new AssertionError("neutral label accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains(String.valueOf(DialogInterface.BUTTON_NEUTRAL)));
        }
    }
}
