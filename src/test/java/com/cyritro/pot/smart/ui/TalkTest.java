/*
 * Exercises the chat through TalkFragment and MainActivity by reading the requests the site
 * received. commands() filters those requests to STCNT0033 and lists their command fields in
 * arrival order, so each test can assert the exact sequence the fragment sent. A talk begins only
 * for a logged-in customer, and SessionManager holds its state and id between calls. Polling runs
 * on a timer driven by the main looper, so the tests advance the looper's clock to make it fire.
 */
package com.cyritro.pot.smart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.login.LoginSelect;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the chat (TalkFragment.beginTalk), which talks to STCNT0033 and polls it for messages. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest extends UiTestBase {

    /** The talk commands the app sent the bank (STCNT0033). */
    private List<String> commands() {
        // The list is rebuilt from site.received on each call, so a later call includes the
        // commands sent since the last one.
        List<String> commands = new ArrayList<>();
        for (BankSite.Request r : site.received) {
            // optString gives an empty string when a request has no command, so the list still
            // holds one entry per STCNT0033 request.
            if ("STCNT0033".equals(r.id())) commands.add(r.data().optString("command"));
        }
        return commands;
    }

    @Test
    public void beginTalkStartsTheTalkAndPollsItsMessages() throws Exception {
        MainActivity activity = startMain().get();
        login();
        TalkFragment talk = (TalkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_talk);

        // Empty talk_id and status start a new talk; the id the site returns is then kept in
        // SessionManager.
        talk.beginTalk("{\"talk_id\":\"\",\"status\":\"\"}");
        settle();
        // The order is exact, and there is no TalkReceive yet because the poll timer has not
        // fired.
        assertEquals(List.of("TalkAvailable", "TalkConfig", "TalkStart"), commands());
        assertTrue(talk.isVisible());
        assertTrue(SessionManager.getInstance().isTalkIng());
        String talkId = SessionManager.getInstance().getTalkID();
        assertFalse(talkId.isEmpty());

        // Moving the main looper's clock on by one second fires the first poll, so the fourth
        // command is TalkReceive carrying the talk id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("TalkReceive", commands().get(3));
        assertTrue(site.received.stream().anyMatch(r -> talkId.equals(r.data().optString("talkId"))));
        ListView list = talk.getView().findViewById(R.id.lv_talk_list);
        // Adapter position 1 holds the greeting from the site's TALK data.
        assertEquals(site.data.getJSONObject("TALK").getString("greeting"),
                ((com.cyritro.pot.smart.common.data.TalkData) list.getAdapter().getItem(1)).msg);

        EditText input = talk.getView().findViewById(R.id.et_talk_send);
        input.setText("I need help");
        talk.getView().findViewById(R.id.bt_talk_send).performClick();
        settle();
        assertTrue(commands().contains("TalkSend"));
        // The adapter counts header and footer views, so they are subtracted to leave the two
        // messages: the greeting and the sent text.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // hiding keeps the talk going behind the talk bar
        talk.getView().findViewById(R.id.bt_talk_hidden).performClick();
        settle();
        assertFalse(talk.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_talk_bar).getVisibility());
    }

    @Test
    public void aCustomerWhoAgreesToPushInTheTalkGetsTheTalk() throws Exception {
        // PSH_SVC_AGR_YN set to F for the first user makes the talk ask for push consent before it
        // starts.
        site.data.getJSONArray("USERS").getJSONObject(0).put("PSH_SVC_AGR_YN", "F");
        org.robolectric.android.controller.ActivityController<MainActivity> main = startMain();
        login();
        // a page's talk link, as NativePageLink hands it to MainActivity
        main.newIntent(new android.content.Intent(app, MainActivity.class).putExtra("extra_talk_data", true)
                .putExtra("extra_talk_param", "{\"talk_id\":\"\",\"status\":\"\"}"));
        settle();
        android.app.AlertDialog agree = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Agreeing sets the session's push flag to T, and TalkStart is sent after that.
        agree.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(commands().contains("TalkStart"));
        assertEquals("T", SessionManager.getInstance().getPshSvcAgrYn());
    }

    @Test
    public void withoutALoginTheTalkAsksForOneAndAnEmptyRequestIsRefused() throws Exception {
        MainActivity activity = startMain().get();
        TalkFragment talk = (TalkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_talk);

        talk.beginTalk("{\"talk_id\":\"\"}");
        // Without a login the talk opens LoginSelect instead of sending commands.
        assertEquals(LoginSelect.class.getName(), next(activity).getComponent().getClassName());

        // An empty parameter is refused with the default talk error alert.
        talk.beginTalk("");
        assertEquals(app.getString(R.string.talk_default_error), dialogMessage());
    }
}
