package com.cyritro.pot.smart.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyritro.pot.smart.common.constant.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartingInfoTest {

    @Test
    public void startJsonFillsAppsLinksBannersAndTheQuickMenu() throws Exception {
        StartingInfo info = StartingInfo.setData(StartJson.base());

        assertEquals("com.example.banksign", info.getAppInfo("BANKSIGN").mScheme);
        assertEquals("T", info.getAppInfo("SMTMPB").mUseSSO);
        assertEquals(Constants.SITE_DOMAIN_URL + "/dep.do", info.getWebPageUrl("LINK_DROPDOWN_1"));
        assertNull(info.getIWebAction("LINK_DROPDOWN_2"));
        assertEquals("", info.getWebPageUrl("LINK_UNKNOWN"));
        assertEquals(Constants.SITE_DOMAIN_URL + "/event.do", info.getBannerInfo("B1").getWebPageURL());
        assertTrue(info.isBankSignAvailable());
        assertFalse(info.isV3RunningCheck());
        assertFalse(info.isEversafeAvailable());

        // Quick menu: LINK_QUICK_<n> in numeric order; a non-numeric suffix is left out.
        List<String> ids = new ArrayList<>();
        for (LinkInfo link : info.getQuickMenuList()) ids.add(link.mLinkId);
        assertEquals(List.of("LINK_QUICK_2", "LINK_QUICK_3", "LINK_QUICK_10"), ids);
    }

    @Test
    public void restoreReloadsTheSavedPayloadAndIgnoresBrokenOnes() throws Exception {
        JSONObject json = StartJson.base().put("V3_AVAILABLE", "T");
        Bundle saved = new Bundle();
        saved.putString("extra_starting_info", json.toString());
        StartingInfo.restore(saved);
        assertTrue(StartingInfo.getInstance().isV3RunningCheck());
        assertEquals(json.toString(), StartingInfo.getInstance().mJSONString);

        Bundle broken = new Bundle();
        broken.putString("extra_starting_info", "{");
        StartingInfo.restore(broken);
        assertTrue(StartingInfo.getInstance().isV3RunningCheck());
    }
}
