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
import com.cyritro.pot.smart.ui.login.LoginSelect;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the chat (TalkFragment.beginTalk), which talks to STCNT0033 and polls it for messages. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest extends UiTestBase {

    private final List<String> commands = new ArrayList<>();

    private Object talkServer(String body) {
        try {
            String command = body.replaceAll(".*\"command\":\"(\\w+)\".*", "$1");
            commands.add(command);
            JSONObject data = new JSONObject();
            if ("TalkConfig".equals(command)) {
                data.put("messageInterval", "2").put("readImgFlag", "N");
            } else if ("TalkStart".equals(command)) {
                data.put("talkId", "T1");
            } else if ("TalkReceive".equals(command) || "TalkSend".equals(command)) {
                JSONObject message = new JSONObject().put("seq", commands.size()).put("talkId", "T1").put("type", "MSG")
                        .put("flag", "TalkSend".equals(command) ? "C" : "A").put("sender", "Agent")
                        .put("msg", "TalkSend".equals(command) ? "I need help" : "Hello").put("cdate", "20260101143005");
                data.put("messages", new JSONArray().put(message));
            }
            return new JSONObject().put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void beginTalkStartsTheTalkAndPollsItsMessages() throws Exception {
        answers.put("STCNT0033", (Function<String, Object>) this::talkServer);
        MainActivity activity = startMain().get();
        login();
        TalkFragment talk = (TalkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_talk);

        talk.beginTalk("{\"talk_id\":\"\",\"status\":\"\"}");
        settle();
        assertEquals(List.of("TalkAvailable", "TalkConfig", "TalkStart"), commands);
        assertTrue(talk.isVisible());
        assertTrue(SessionManager.getInstance().isTalkIng());
        assertEquals("T1", SessionManager.getInstance().getTalkID());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("TalkReceive", commands.get(3));
        ListView list = talk.getView().findViewById(R.id.lv_talk_list);
        assertEquals("Hello", ((com.cyritro.pot.smart.common.data.TalkData) list.getAdapter().getItem(1)).msg);

        EditText input = talk.getView().findViewById(R.id.et_talk_send);
        input.setText("I need help");
        talk.getView().findViewById(R.id.bt_talk_send).performClick();
        settle();
        assertTrue(commands.contains("TalkSend"));
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // hiding keeps the talk going behind the talk bar
        talk.getView().findViewById(R.id.bt_talk_hidden).performClick();
        settle();
        assertFalse(talk.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_talk_bar).getVisibility());
    }

    @Test
    public void withoutALoginTheTalkAsksForOneAndAnEmptyRequestIsRefused() throws Exception {
        MainActivity activity = startMain().get();
        TalkFragment talk = (TalkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_talk);

        talk.beginTalk("{\"talk_id\":\"\"}");
        assertEquals(LoginSelect.class.getName(), next(activity).getComponent().getClassName());

        talk.beginTalk("");
        assertEquals(app.getString(R.string.talk_default_error), dialogMessage());
    }
}
