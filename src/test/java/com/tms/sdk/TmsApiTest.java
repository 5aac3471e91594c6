package com.tms.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tms.sdk.api.request.DeviceCert;
import com.tms.sdk.api.request.SetConfig;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.TMSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmsApiTest extends TmsTestBase {

    @Test
    public void settingsAreStoredThroughDataKeyUtil() {
        TMS tms = TMS.getInstance(ctx);
        assertEquals("Y", DataKeyUtil.getDBKey(ctx, "ring_flag"));
        tms.setPopupNoti(true);
        tms.setRingMode(false);
        tms.setVibeMode(false);
        tms.setCustId("cust-1");
        DataKeyUtil.setDBKey(ctx, "noti_flag", "N");
        assertTrue(tms.isPopupNoti());
        assertEquals(false, tms.getRingMode());
        assertEquals("N", DataKeyUtil.getDBKey(ctx, "vibe_flag"));
        assertEquals("cust-1", tms.getCustId());
        assertEquals("N", tms.getNotiFlag());
        assertEquals("", tms.getMktFlag());
    }

    @Test
    public void deviceCertStoresIdentityAndChainsTheQueuedReports() throws Exception {
        server.notiFlag = "N";
        server.logFlag = "Y";
        DataKeyUtil.setDBKey(ctx, "noti_flag", "Y");
        TMSUtil.arrayToPrefs(ctx, "read_list", TMSUtil.getReadParam("m-read"));
        TMSUtil.arrayToPrefs(ctx, "click_list", TMSUtil.getReadParam("m-click"));

        assertEquals("000", register());
        assertEquals(TMSUtil.getGCMToken(ctx), server.got("deviceCert.m").get(0).getString("pushToken"));
        assertTrue(TMSUtil.getAppUserId(ctx).startsWith("U"));
        assertEquals(16, TMSUtil.getEncKey(ctx).length());
        assertEquals("Y", TMSUtil.getLicenseFlag(ctx));
        assertEquals("devicecert_complete", TMSUtil.getDeviceCertStatus(ctx));
        await(() -> server.got("setConfig.m").size() == 1 && server.got("readMsg.m").size() == 1
                && server.got("clickMsg.m").size() == 1);
        // the local flag differs from the server's, so the server's value is sent back
        assertEquals("N", server.got("setConfig.m").get(0).getString("notiFlag"));
        await(() -> TMSUtil.arrayFromPrefs(ctx, "read_list").length() == 0
                && TMSUtil.arrayFromPrefs(ctx, "click_list").length() == 0);
    }

    @Test
    public void callBeforeRegistrationRegistersFirst() throws Exception {
        Object[] r = call(cb -> new SetConfig(ctx).request("Y", "N", cb));
        assertEquals("000", r[0]);
        assertEquals(1, server.got("deviceCert.m").size());
        assertEquals("N", server.mktFlag);
        assertEquals("N", DataKeyUtil.getDBKey(ctx, "mkt_flag"));
    }

    @Test
    public void licenceExpiredOrSdkLockRefusesEveryCall() throws Exception {
        server.license = "E";
        assertEquals("000", register());
        assertEquals("E", TMSUtil.getLicenseFlag(ctx));
        Object[] r = call(cb -> new SetConfig(ctx).request("Y", "Y", cb));
        assertEquals("907", r[0]);
        assertEquals("907", call(cb -> new DeviceCert(ctx).request(cb))[0]);

        TMSUtil.setLicenseFlag(ctx, "Y");
        TMSUtil.setSDKLockFlag(ctx, "Y");
        assertEquals("907", call(cb -> new SetConfig(ctx).request("Y", "Y", cb))[0]);
        assertEquals(0, server.got("setConfig.m").size());
        assertEquals(1, server.got("deviceCert.m").size());
    }

    @Test
    public void pendingLicenceAllowsOnlyOneDeviceCertADay() throws Exception {
        assertEquals("000", register());
        TMSUtil.setLicenseFlag(ctx, "P");
        assertEquals("906", call(cb -> new SetConfig(ctx).request("Y", "Y", cb))[0]);
        DataKeyUtil.setDBKey(ctx, "license_yesterday", "20000101");
        server.license = "P";
        assertEquals("000", register());
        assertEquals("906", register());
        assertEquals(2, server.got("deviceCert.m").size());
    }

    @Test
    public void expiredSessionReRegistersAndRepeatsTheCall() throws Exception {
        assertEquals("000", register());
        new com.tms.sdk.common.util.Prefs(ctx).putString("pref_last_api_time",
                String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000L));
        new SetConfig(ctx).request("N", "N", null);
        await(() -> server.got("setConfig.m").size() >= 2);
        assertEquals(2, server.got("deviceCert.m").size());
        assertNotEquals("", DataKeyUtil.getDBKey(ctx, "app_user_id"));
    }
}
