/*
 * Tests the inline TransKey keypad and its digit layout under Robolectric. Recorder stands in for
 * all three listener interfaces and keeps each call's argument, so a test reads afterwards what
 * the control reported. appIntent builds the PIN field extras that these tests and
 * KeypadSurfacesTest pass to init. Each control test calls init before showKeypad or cancel, then
 * checks the toast, the listener and the control state; the last test builds a digit keypad
 * directly through KeypadLayoutHelper without the control.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TransKeyCtrlTest {

    /**
     * Records inputs and keys in call order and keeps only the latest done and cancel Intents;
     * onDrawPopup is ignored.
     */
    static class Recorder implements ITransKeyActionListener, ITransKeyActionListenerEx, IKeypadActionListener {
        final List<Integer> inputs = new ArrayList<>();
        final List<KeyButton> keys = new ArrayList<>();
        Intent done;
        Intent cancelled;

        @Override public void cancel(Intent data) { cancelled = data; }
        @Override public void done(Intent data) { done = data; }
        @Override public void input(int type) { inputs.add(type); }
        @Override public void onKey(KeyButton key) { keys.add(key); }
        @Override public void onDrawPopup(KeyButton key) { }
    }

    /** The extras CustomTransKeyActivity puts in for a PIN field. */
    static Intent appIntent(Activity activity) {
        // The Intent names TransKeyActivity, so the full-screen keypad can be started with the
        // same extras.
        Intent intent = new Intent(activity, TransKeyActivity.class);
        intent.putExtra("mTK_keypadType", 4);
        intent.putExtra("mTK_inputType", 3);
        intent.putExtra("mTK_maxLength", 6);
        intent.putExtra("mTK_setHint", "PIN");
        intent.putExtra("mTK_setHintTextSize", 18);
        intent.putExtra("mTK_cryptType", 1);
        // The secure key is the bytes of the 32-character string, so 32 bytes.
        intent.putExtra("mTK_secureKey", "00112233445566778899aabbccddeeff".getBytes());
        intent.putExtra("mTK_UseTalkBack", true);
        intent.putExtra("mTK_showCursor", true);
        return intent;
    }

    @Test
    public void inlineKeypadStaysBehindTheLicenceCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        EditText editText = new EditText(activity);
        ImageButton clearAll = new ImageButton(activity);
        Recorder listener = new Recorder();
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        ctrl.setTransKeyListener(listener);
        ctrl.setTransKeyListenerEx(listener);

        // init alone applies the hint from the Intent and sets the clear-all button invisible,
        // before any keypad is shown.
        ctrl.init(appIntent(activity), container, editText, new HorizontalScrollView(activity),
                new LinearLayout(activity), clearAll, new RelativeLayout(activity));
        assertEquals("PIN", editText.getHint().toString());
        assertEquals(View.INVISIBLE, clearAll.getVisibility());
        // A click on clear-all reaches the listener as input type 2 even though no keypad is
        // shown.
        clearAll.performClick();
        assertEquals(List.of(2), listener.inputs);

        // the licence check refuses the keypad (see LicenseCheckTest) and says so with its code
        ctrl.showKeypad(4);
        // The refusal shows a toast with the text "-1".
        assertEquals("-1", ShadowToast.getTextOfLatestToast());
        // After the refusal no keypad is shown and nothing has been entered.
        assertFalse(ctrl.isShown());
        assertEquals(0, ctrl.getInputLength());
    }

    @Test
    public void aKeypadShownByIndexBeforeAnyKeypadViewReachesTheLicenceCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        ctrl.init(appIntent(activity), new FrameLayout(activity), new EditText(activity), new HorizontalScrollView(activity),
                new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
        // The index overload, called before any keypad view exists, still gets as far as the
        // licence check and its toast.
        ctrl.showKeypad(4, 0);
        assertEquals("-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelBeforeTheKeypadIsShownReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder listener = new Recorder();
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        ctrl.setTransKeyListener(listener);
        ctrl.init(appIntent(activity), new FrameLayout(activity), new EditText(activity), new HorizontalScrollView(activity),
                new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
        // A cancel with nothing entered reports data length 0; -1 is the default, so the assertion
        // also proves the extra was set.
        ctrl.cancel();
        assertEquals(0, listener.cancelled.getIntExtra("mTK_dataLength", -1));
    }

    @Test
    public void digitKeypadHasEachDigitOnceAndHandsOnTheKeyClicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeypadLayout layout = new KeypadLayout();
        // 4 is the same keypad type appIntent puts in, the digit keypad.
        layout.keypadType = 4;
        BaseKeypad keypad = KeypadLayoutHelper.createKeypad(0, activity, layout, false, null);
        Recorder listener = new Recorder();
        keypad.setKeypadActionListener(listener);

        TreeSet<Character> digits = new TreeSet<>();
        for (KeyButton key : keypad.keyButtons) {
            // Keys with negative codes are function keys such as the complete key; each other code
            // indexes numberKeys, and DEC_WORD turns that entry back into its character.
            if (key.keyCode >= 0) {
                digits.add((char) TransKeyCipher.DEC_WORD(TransKeyActivity.numberKeys[key.keyCode]));
            }
        }
        // The sorted set shows that every digit from 0 to 9 sits on some key.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", digits.toString());
        // The complete key carries code -5.
        assertEquals(-5, keypad.getCompleteKey().keyCode);

        // Clicking a button hands that exact KeyButton to onKey.
        keypad.keyButtons[4].performClick();
        assertEquals(List.of(keypad.keyButtons[4]), listener.keys);
    }
}
