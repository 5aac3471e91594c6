/*
 * Shows PushPopupActivity with push extras and reads what it displays by walking its whole view
 * tree, so the checks do not depend on view ids. One test clicks the detail button and expects two
 * things: a "com.pms.sdk.notification" broadcast carrying the message id, and the popup finishing.
 * The other test sends a second intent to the running popup and expects its message to replace the
 * first.
 */
package com.tms.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tms.sdk.TMS;
import com.tms.sdk.TmsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushPopupActivityTest extends TmsTestBase {

    private static void collect(View v, List<View> out) {
        // Walks the tree in pre-order: the view first, then each child's subtree in index order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void defaultPopupShowsTheMessageAndOpensItsDetail() {
        // the app's popup settings, committed by TMSPopup and read back by the popup screen
        TMS.getInstance(ctx).setPopupSetting(true, "Bank notice");
        Intent push = new Intent(ctx, PushPopupActivity.class).putExtra("i", "m-11").putExtra("notiTitle", "Notice")
                .putExtra("notiMsg", "Your card was used").putExtra("t", "T").putExtra("d", "{}");
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist before the walk.
        PushPopupActivity popup = Robolectric.buildActivity(PushPopupActivity.class, push).setup().get();

        List<View> views = new ArrayList<>();
        collect(popup.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        Button detail = null;
        for (View v : views) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            // contentEquals compares against the button's CharSequence label. If no button
            // matches, detail stays null and performClick throws.
            if (v instanceof Button && "자세히 보기".contentEquals(((Button) v).getText())) detail = (Button) v;
        }
        // The list of every text is the failure message, so a failed run shows what was on screen.
        // "Bank notice" is the title given to setPopupSetting, not the notiTitle extra.
        assertTrue(texts.toString(), texts.contains("Bank notice") && texts.contains("Your card was used") && texts.contains("닫기"));

        detail.performClick();
        // The last broadcast sent is the one the click caused.
        Intent toApp = shadowOf((Application) ctx).getBroadcastIntents().get(shadowOf((Application) ctx).getBroadcastIntents().size() - 1);
        assertEquals("com.pms.sdk.notification", toApp.getAction());
        assertEquals("m-11", toApp.getStringExtra("i"));
        // The click also closes the popup.
        assertTrue(popup.isFinishing());
    }

    /** A new push while the popup is showing replaces the shown message. */
    @Test
    public void newPushReplacesTheShownPopup() {
        TMS.getInstance(ctx).setPopupSetting(true, "Bank notice");
        Intent first = new Intent(ctx, PushPopupActivity.class).putExtra("i", "m-12").putExtra("notiTitle", "Notice")
                .putExtra("notiMsg", "First message").putExtra("t", "T").putExtra("d", "{}");
        org.robolectric.android.controller.ActivityController<PushPopupActivity> popup =
                Robolectric.buildActivity(PushPopupActivity.class, first).setup();
        // newIntent delivers to the running activity. The copy keeps every extra of the first
        // intent except the changed "i" and "notiMsg".
        popup.newIntent(new Intent(first).putExtra("i", "m-13").putExtra("notiMsg", "Second message"));

        List<View> views = new ArrayList<>();
        collect(popup.get().getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        // The first message must also be gone, so the popup has to replace the shown text, not add
        // to it.
        assertTrue(texts.toString(), texts.contains("Second message") && !texts.contains("First message"));
    }
}
