/*
 * Drives the popup screens through Robolectric against the site data that UiTestBase prepares.
 * Each test builds one activity from an Intent or a Bundle, clicks its views or feeds its
 * WebViewClient a bridge URL, and then reads the started activities and services, the result code
 * and the preferences through shadows. In the image notice test, screens share state only through
 * WooriPrefs: the checkbox state that ImageNotice writes is what the later MainActivity starts
 * read. The tests call settle() after a start so that background requests and posted work finish
 * before the assertions.
 */
package com.cyritro.pot.smart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.push.PushMsgReadService;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.util.Convert;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 7 and 8: the popup web page, the push popup, and the intro image notice and app guide. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest extends UiTestBase {

    @Test
    public void popupWebShowsPdfsThroughTheViewerAndReturnsTheChosenStaff() throws Exception {
        Intent pdf = new Intent(app, PopupWebActivity.class).putExtra("extra_url", "https://files.example/terms.pdf")
                .putExtra("extra_title", "Terms").putExtra("extra_pdf_viewer", true);
        // setup() runs create, start and resume, so the page is already in the WebView when the
        // assertions run.
        PopupWebActivity viewer = Robolectric.buildActivity(PopupWebActivity.class, pdf).setup().get();
        WebView webView = viewer.findViewById(R.id.webview);
        // the popup's bar shows no login-type row
        assertEquals(View.GONE, viewer.findViewById(R.id.li_login_view).getVisibility());
        // A PDF with extra_pdf_viewer set is not loaded directly: its URL is URL-encoded with
        // UTF-8 and appended to the viewer's embedded address, so its ':' and '/' appear
        // percent-escaped in the loaded URL.
        assertEquals("https://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode("https://files.example/terms.pdf", "utf-8"),
                shadowOf(webView).getLastLoadedUrl());

        PopupWebActivity staff = Robolectric.buildActivity(PopupWebActivity.class,
                new Intent(app, PopupWebActivity.class).putExtra("extra_url", Constants.SITE_DOMAIN_URL + "/emp.do")).setup().get();
        // The ACTION_PARAM carries EMP_ID and EMP_EXP, which the screen returns as
        // extra_staff_number and extra_staff_name.
        JSONObject chosen = new JSONObject().put("ACTION_CODE", "ACT1021")
                .put("ACTION_PARAM", new JSONObject().put("EMP_ID", "12345678").put("EMP_EXP", "Lee"));
        // The action reaches the screen as an iwebaction: URL through its WebViewClient, the same
        // path a page link takes.
        click((WebView) staff.findViewById(R.id.webview), iwebaction(chosen));
        // Choosing a staff member ends the popup: it finishes with RESULT_OK, and the caller reads
        // the two extras from the result intent.
        assertTrue(staff.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(staff).getResultCode());
        assertEquals("12345678", shadowOf(staff).getResultIntent().getStringExtra("extra_staff_number"));
        assertEquals("Lee", shadowOf(staff).getResultIntent().getStringExtra("extra_staff_name"));
    }

    @Test
    public void pushPopupMarksTheMessageReadAndOpensTheApp() throws Exception {
        Bundle push = new Bundle();
        // Key i is the message id that is passed on as msgId to PushMsgReadService, and d is a
        // JSON string whose push_type becomes PushData.mPushType, 81 here.
        push.putString("i", "M1");
        push.putString("notiTitle", "Notice");
        push.putString("notiMsg", "Branch hours change");
        push.putString("d", "{\"push_type\":\"81\"}");
        PushPopup popup = Robolectric.buildActivity(PushPopup.class, new Intent().putExtras(push)).setup().get();
        // settle() lets the dialog fragment attach and the read-service start run before either is
        // looked up.
        settle();

        Intent read = shadowOf(popup).getNextStartedService();
        assertEquals(PushMsgReadService.class.getName(), read.getComponent().getClassName());
        assertEquals("M1", read.getStringExtra("msgId"));
        // The dialog is found by the tag PushDialogFragment; with any other tag the lookup gives
        // null and the next line fails.
        DialogFragment dialog = (DialogFragment) popup.getSupportFragmentManager().findFragmentByTag("PushDialogFragment");
        View view = dialog.getView();
        assertEquals("Notice", ((TextView) view.findViewById(R.id.tv_push_title)).getText().toString());
        assertEquals("Branch hours change", ((TextView) view.findViewById(R.id.tv_push_msg)).getText().toString());

        // btn_show starts MainActivity with the parsed push data as a Parcelable extra, so the
        // push_type string "81" arrives as the int 81.
        view.findViewById(R.id.btn_show).performClick();
        Intent main = next(popup);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        PushData data = main.getParcelableExtra("extra_push_data");
        assertEquals(81, data.mPushType);
    }

    @Test
    public void pushWithoutDataClosesThePopup() {
        // With only the id i and no title, message or d extra, the popup finishes during setup and
        // shows no dialog.
        PushPopup popup = Robolectric.buildActivity(PushPopup.class, new Intent().putExtra("i", "M2")).setup().get();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void imageNoticeCanBeSilencedForTheDayAndIsNotShownAgain() throws Exception {
        // an image notice of the bank's (this test's own banner)
        site.data.getJSONObject("START").getJSONArray("BANNER_INFO").put(new JSONObject().put("BANNER_ID", "SMTPOT_INTRO_NOTICE")
                .put("IMAGE_PATH", "/img/notice.png").put("IMAGE_ALT", "Notice").put("IWEB_ACTION", new JSONObject().put("ACTION_URL", "/event/notice.do")));
        // This runs after the banner is put into site.data, so the start information it loads
        // carries the banner.
        Screens.loadStartInfo();
        // Marking the guide as shown keeps MainActivity from starting AppGuide first, so the
        // notice is the only activity the intro can open.
        WooriPrefs.putHasShownAppGuide(app, true);
        ImageNotice notice = Robolectric.buildActivity(ImageNotice.class).setup().get();
        CheckBox today = notice.findViewById(R.id.cb_today_not_show);
        // Checking the box stores today's date through WooriPrefs at once, before the popup is
        // closed.
        today.setChecked(true);
        assertEquals(Convert.ComDate.today(), WooriPrefs.getImageNoticeCheckDate(app));
        notice.findViewById(R.id.ll_pop_footer_close).performClick();
        assertTrue(notice.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        settle();
        // With today's date stored, the intro skips the notice, and no activity is started at all.
        assertNull(next(main));

        // Unchecking the box through the old activity's view changes the shared preferences, so a
        // second MainActivity opens ImageNotice again.
        today.setChecked(false);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        settle();
        assertEquals(ImageNotice.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void appGuideStepsThroughItsPagesAndIsShownOnce() {
        AppGuide guide = Robolectric.buildActivity(AppGuide.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        View prev = guide.findViewById(R.id.bt_step_prev);
        View nextButton = guide.findViewById(R.id.bt_step_next);
        // The guide has three pages, numbered 0 to 2: the previous button is hidden on the first
        // page and the next button on the last.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        nextButton.performClick();
        nextButton.performClick();
        // Two clicks move the pager from page 0 to page 2, the last page.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, nextButton.getVisibility());
        // Back does not close the guide; btn_start finishes it and records in WooriPrefs that it
        // was shown.
        guide.onBackPressed();
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(WooriPrefs.getHasShownAppGuide(app));
    }
}
