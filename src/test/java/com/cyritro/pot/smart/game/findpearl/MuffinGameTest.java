/*
 * Plays the find-pearl muffin game end to end under Robolectric against a local bank site whose
 * received requests are inspected. openGame launches GameMainActivity through the native page link
 * and waits until either the scene is built or an error dialog shows. surface() lays the view out
 * at 720x1280 and runs one surface create and destroy cycle so the scene exists. play() then steps
 * the engine by hand in 16 ms frames while draining the main looper. The tests check the muffin
 * requests sent for a round, the back-button exit menu, and the login redirect when the bank
 * refuses the session.
 */
package com.cyritro.pot.smart.game.findpearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.network.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuffinGameTest {

    /**
     * A fresh site per test from Screens.site(); setUp and tearDown pair its start and stop, and
     * its received list is what muffinLog reads.
     */
    private BankSite site;

    @Before
    public void setUp() throws Exception {
        site = Screens.site();
        // Clears any session left by an earlier test, so openGame's login flags start from a known
        // state.
        SessionManager.clear();
        // Robolectric's MediaPlayer plays any data source it is told about; the silent mp3s are real files.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        Screens.stop(site);
    }

    /** The muffin changes the game sent the bank: TYPE and ADD_POINT of each. */
    private List<String> muffinLog() {
        List<String> log = new ArrayList<>();
        for (BankSite.Request r : site.received) {
            // Only STCNT0019 requests count, and those with TYPE R are skipped; each kept entry is
            // TYPE followed by ADD_POINT, so TYPE D with ADD_POINT -1 logs as D-1.
            if ("STCNT0019".equals(r.id()) && !"R".equals(r.data().optString("TYPE"))) {
                log.add(r.data().optString("TYPE") + r.data().optString("ADD_POINT"));
            }
        }
        return log;
    }

    private GameMainActivity openGame() throws Exception {
        // A bare activity serves only as the context that starts the game, so its next started
        // intent is the game's launch intent.
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the app as logged in; whether the bank agrees depends on Screens.login(site),
        // which the third test leaves out.
        SessionManager.getInstance().setLoginStatusChange(true);
        SessionManager.getInstance().setPersonalView(true);   // the welcome popup was seen already
        NativePageLink.startNativePage(web, new PageInfo(NativePageLink.ACTION_MUFFIN_GAME));
        Intent intent = shadowOf(web).getNextStartedActivity();
        GameMainActivity game = Robolectric.buildActivity(GameMainActivity.class, intent).setup().get();
        // Waits for either outcome of the game's startup, gameManager set or an alert dialog
        // shown; waiting for gameManager alone would never end in the refused-login test.
        LocalServer.awaitMain(() -> ReflectionHelpers.getField(game, "gameManager") != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return game;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the game for the given time in 16 ms frames, as its loop does. */
    private static void play(GameContext engine, int millis) {
        // The frame count is millis / 16 rounded up, e.g. 8000 ms gives 500 updates of 16 ms;
        // idling the looper after each lets posted callbacks run between frames.
        for (int t = 0; t < millis; t += 16) {
            engine.update(16);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game's surface view at the 720x1280 design size, brought up once (loop started, scene built) and down again. */
    private static GameView surface(GameMainActivity game) {
        GameView view = (GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        // Creating and then destroying the surface starts and stops the loop once, which builds
        // the scene; after that, frames come only from play().
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        return view;
    }

    @Test
    public void aRoundIsPlayedToItsResultPanel() throws Exception {
        Screens.login(site);
        GameMainActivity game = openGame();
        GameView view = surface(game);
        // The activity's gameView field is the GameContext that play() steps, and gameManager is
        // the scene whose private state the test reads.
        GameContext engine = ReflectionHelpers.getField(game, "gameView");
        FindPearlScene scene = ReflectionHelpers.getField(game, "gameManager");

        tap(view, 360, 700);   // START
        play(engine, 8000);
        // The round's start request reaches the site off the main thread, so the log is awaited
        // before it is compared.
        LocalServer.awaitMain(() -> !muffinLog().isEmpty());
        assertEquals(List.of("D-1"), muffinLog());
        // After 8 s of frames the scene must be waiting in CHOICE for a cup to be picked.
        assertEquals(FindPearlScene.GameState.CHOICE, ReflectionHelpers.getField(scene, "state2"));

        List<StageSprite> cups = ReflectionHelpers.getField(scene, "cups");
        StageSprite cup = cups.get(0);
        // Taps the centre of the first cup; which cup holds the pearl varies, so both branches
        // below are valid outcomes.
        tap(view, cup.getX() + cup.getWidth() / 2f, cup.getY() + cup.getHeight() / 2f);
        play(engine, 1500);

        DialogPanel panel = ReflectionHelpers.getField(scene, "infoPanel");
        assertTrue(panel.isVisible());
        if (cup.hasTag("pearl")) {
            LocalServer.awaitMain(() -> muffinLog().size() > 1);   // the win is sent from a network thread
            // A win logs C followed by cups.size() - 1; with three cups that is C2.
            assertEquals(List.of("D-1", "C" + (cups.size() - 1)), muffinLog());
        } else {
            // A miss sends nothing beyond the start deduction.
            assertEquals(List.of("D-1"), muffinLog());
        }
    }

    @Test
    public void backOpensTheExitMenuWhoseLeftButtonLeaves() throws Exception {
        Screens.login(site);
        GameMainActivity game = openGame();
        GameView view = surface(game);
        GameContext engine = ReflectionHelpers.getField(game, "gameView");
        // menu is read from the scene, so openGame must have built it first.
        DoubleButton menu = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "gameManager"), "menu");

        // Back only shows the exit menu; the activity keeps running until the button is tapped.
        game.onBackPressed();
        assertTrue(menu.isVisible());
        assertFalse(game.isFinishing());
        tap(view, 265, 711);   // the menu's left (OK) button
        // 200 ms of frames lets the button's touch handling run before finishing is checked.
        play(engine, 200);
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutASessionAtTheBankTheGameAsksForALogin() throws Exception {
        // the app takes itself for logged in, but the bank has no session of it: it refuses with 610
        GameMainActivity game = openGame();
        // No Screens.login here, so the site answers 610 and the game shows the message with that
        // code in brackets.
        assertEquals("[610]\nLog in to use this service.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens LoginSelect and carries the game's page action, so the login
        // can lead back to the game.
        Intent login = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginSelect.class.getName(), login.getComponent().getClassName());
        assertEquals("ACTION_MUFFIN_GAME", login.getStringExtra("extra_target_native_page"));
        // The scene is never built when the session is refused.
        assertFalse(ReflectionHelpers.getField(game, "gameManager") != null);
    }
}
