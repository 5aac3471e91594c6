/*
 * Loads the bank site's start information into the StartingInfo singleton through Screens and
 * checks the lookups built from it. It then checks that restore replaces the singleton's payload
 * from a saved Bundle. The first test edits the site's data before loading, and stops the site in
 * a finally block so the edit cannot reach later tests. The second test relies on restore keeping
 * the current state when the saved JSON does not parse.
 */
package com.cyritro.pot.smart.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.setting.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartingInfoTest {

    @Test
    public void startInformationFillsAppsLinksBannersAndTheQuickMenu() throws Exception {
        BankSite site = Screens.site();
        try {
            // two more quick links of this test's own
            site.data.getJSONObject("START").getJSONArray("LINK_INFO")
                    .put(new JSONObject().put("LINK_ID", "LINK_QUICK_10").put("PAGE_ID", "SCACC0010").put("PAGE_TITLE", "Accounts")
                            .put("IWEB_ACTION", new JSONObject().put("ACTION_URL", "/acc/list.do")))
                    .put(new JSONObject().put("LINK_ID", "LINK_QUICK_X").put("PAGE_ID", "SCXXX0000").put("PAGE_TITLE", "Broken")
                            .put("IWEB_ACTION", new JSONObject().put("ACTION_URL", "/x.do")));
            // Loading must come after the edit; links added later would not be seen.
            Screens.loadStartInfo();
            StartingInfo info = StartingInfo.getInstance();

            assertEquals("com.cyritro.banksign", info.getAppInfo("BANKSIGN").mScheme);
            assertEquals("T", info.getAppInfo("SMTMPB").mUseSSO);
            assertEquals(site.base() + "/dep.do", info.getWebPageUrl("LINK_DROPDOWN_1"));
            // LINK_DROPDOWN_5 exists but has no IWEB_ACTION, so its action is null.
            assertNull(info.getIWebAction("LINK_DROPDOWN_5"));
            // An unknown link id gives an empty string, not null.
            assertEquals("", info.getWebPageUrl("LINK_UNKNOWN"));
            assertEquals(site.base() + "/event/bye.do", info.getBannerInfo("SMTPOT_LOGOUTBANNER").getWebPageURL());
            assertTrue(info.isBankSignAvailable());
            assertFalse(info.isV3RunningCheck());
            assertTrue(info.isEversafeAvailable());

            // Quick menu: LINK_QUICK_<n> in numeric order; a non-numeric suffix is left out.
            List<String> ids = new ArrayList<>();
            for (LinkInfo link : info.getQuickMenuList()) ids.add(link.mLinkId);
            // LINK_QUICK_10 comes after LINK_QUICK_8, which shows the sort is numeric; a text sort
            // would put "10" before "2". LINK_QUICK_X is missing because its suffix is not a
            // number.
            assertEquals(List.of("LINK_QUICK_1", "LINK_QUICK_2", "LINK_QUICK_3", "LINK_QUICK_4", "LINK_QUICK_5", "LINK_QUICK_6",
                    "LINK_QUICK_7", "LINK_QUICK_8", "LINK_QUICK_10"), ids);
        } finally {
            // The site is stopped even when an assertion fails, so its port and data do not leak
            // into the next test.
            Screens.stop(site);
        }
    }

    @Test
    public void restoreReloadsTheSavedPayloadAndIgnoresBrokenOnes() throws Exception {
        Screens.startInfo();
        // V3_AVAILABLE is switched to "T" so that a successful restore shows in isV3RunningCheck.
        JSONObject json = new JSONObject(StartingInfo.getInstance().mJSONString).put("V3_AVAILABLE", "T");
        Bundle saved = new Bundle();
        saved.putString("extra_starting_info", json.toString());
        StartingInfo.restore(saved);
        assertTrue(StartingInfo.getInstance().isV3RunningCheck());
        assertEquals(json.toString(), StartingInfo.getInstance().mJSONString);

        Bundle broken = new Bundle();
        // "{" does not parse, so the payload from the previous restore stays and the V3 check is
        // still true.
        broken.putString("extra_starting_info", "{");
        StartingInfo.restore(broken);
        assertTrue(StartingInfo.getInstance().isV3RunningCheck());
    }
}
