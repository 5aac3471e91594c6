/*
 * Checks the TMS SDK against the test server and context supplied by TmsTestBase. It covers
 * settings stored through DataKeyUtil, the registration a call triggers first, the licence and
 * SDK-lock flags that stop calls, and how collected logs are grouped per day. call runs a request
 * and returns its callback values with the result code at index 0, while register performs a
 * registration directly. The expected codes are 000, 902, 906 and 907.
 */
package com.tms.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tms.sdk.api.request.CollectLog;
import com.tms.sdk.api.request.SetConfig;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.PhoneState;
import com.tms.sdk.common.util.Prefs;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmsApiTest extends TmsTestBase {

    @Test
    public void settingsAreStoredThroughDataKeyUtil() {
        TMS tms = TMS.getInstance(ctx);
        // ring_flag already reads "Y" before any setter runs.
        assertEquals("Y", DataKeyUtil.getDBKey(ctx, "ring_flag"));
        tms.setPopupNoti(true);
        tms.setRingMode(false);
        tms.setVibeMode(false);
        tms.setCustId("cust-1");
        // noti_flag is written straight through DataKeyUtil, and getNotiFlag reads that same key.
        DataKeyUtil.setDBKey(ctx, "noti_flag", "N");
        assertTrue(tms.isPopupNoti());
        assertEquals(false, tms.getRingMode());
        // setVibeMode(false) is stored as the text "N" under vibe_flag.
        assertEquals("N", DataKeyUtil.getDBKey(ctx, "vibe_flag"));
        assertEquals("cust-1", tms.getCustId());
        assertEquals("N", tms.getNotiFlag());
        // The marketing flag was never set, so it reads as an empty string.
        assertEquals("", tms.getMktFlag());
    }

    /** A call before registration registers first; the server holds no licence, so every call after it stops at 907. */
    @Test
    public void registrationStoresTheIdentityAndTheRefusedLicenceStopsEveryCall() throws Exception {
        // A read event is queued in prefs first, so the test can later confirm that a refused
        // licence leaves it queued.
        TMSUtil.arrayToPrefs(ctx, "read_list", TMSUtil.getReadParam("m-read"));
        assertEquals("907", call(cb -> new SetConfig(ctx).request("Y", "N", cb))[0]);
        // The first registration the server recorded carries this device's push token and UUID.
        JSONObject sent = server.registrations().get(0);
        assertEquals(TMSUtil.getGCMToken(ctx), sent.getString("pushToken"));
        assertEquals(PhoneState.generateUUID(ctx), sent.getString("uuid"));
        assertTrue(TMSUtil.getAppUserId(ctx).startsWith("U"));
        // After registration the app user ID starts with "U" and the stored encryption key is 16
        // characters long.
        assertEquals(16, TMSUtil.getEncKey(ctx).length());
        assertEquals("devicecert_complete", TMSUtil.getDeviceCertStatus(ctx));
        // The licence that the server refused is stored as flag "E".
        assertEquals("E", TMSUtil.getLicenseFlag(ctx));
        // the queued read stays queued, and registering again is refused too
        assertEquals(1, TMSUtil.arrayFromPrefs(ctx, "read_list").length());
        assertEquals("907", register());
        // The second register returned 907 without reaching the server, so the server still holds
        // one registration.
        assertEquals(1, server.registrations().size());
    }

    /** The SDK lock stops a call before it registers; a pending licence lets one registration a day through. */
    @Test
    public void sdkLockAndPendingLicenceStopCalls() throws Exception {
        // With the lock set, the call stops at 907 before any registration happens.
        TMSUtil.setSDKLockFlag(ctx, "Y");
        assertEquals("907", call(cb -> new SetConfig(ctx).request("Y", "Y", cb))[0]);
        TMSUtil.setSDKLockFlag(ctx, "N");
        TMSUtil.setLicenseFlag(ctx, "P");
        // With license_yesterday set to today, registration returns 906 and nothing reaches the
        // server. A past date lets one registration through, and it returns 000.
        DataKeyUtil.setDBKey(ctx, "license_yesterday", DateUtil.getNowDateMo());
        assertEquals("906", register());
        assertEquals(0, server.registrations().size());
        DataKeyUtil.setDBKey(ctx, "license_yesterday", "20000101");
        assertEquals("000", register());
        assertEquals(1, server.registrations().size());
    }

    /** An expired session whose re-registration fails still answers the caller. */
    @Test
    public void expiredSessionWithFailedRegistrationAnswersTheCaller() throws Exception {
        assertEquals("000", register());
        TMSUtil.setLicenseFlag(ctx, "Y");
        // A last API time of 0 makes the session count as expired, so the next call registers
        // again. Port 1 on localhost is given as the server, that registration fails, and the
        // caller still receives 902 along with device cert status "devicecert_fail".
        new Prefs(ctx).putString("pref_last_api_time", "0");
        TMSUtil.setServerUrl(ctx, "http://127.0.0.1:1/");
        assertEquals("902", call(cb -> new SetConfig(ctx).request("Y", "N", cb))[0]);
        assertEquals("devicecert_fail", TMSUtil.getDeviceCertStatus(ctx));
    }

    /** Logs of two days: each day gets its own API rows and its own private-log summary. */
    @Test
    public void collectedLogsAreKeptPerDay() throws Exception {
        DataKeyUtil.setDBKey(ctx, "api_log_flag", "Y");
        DataKeyUtil.setDBKey(ctx, "private_log_flag", "Y");
        // Both days are dates in the Asia/Seoul zone, two days and one day ago, written as basic
        // ISO yyyyMMdd text.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        String day1 = today.minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE);
        String day2 = today.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        for (String day : new String[] {day1, day2}) {
            // Each day gets one API row with flag A and two private rows with flag P, whose
            // privateLog values are 0 and 1.
            for (String[] row : new String[][] {{"A", "100000", ""}, {"P", "100000", "0"}, {"P", "100500", "1"}}) {
                Logs log = new Logs();
                log.date = day;
                log.time = row[1];
                log.logFlag = row[0];
                log.api = "setConfig";
                log.privateLog = row[2];
                TMSDB.getInstance(ctx).insertLog(log);
            }
        }
        // getParam(day1) returns both days, each with its single API row and with identical
        // private-log summaries that contain the key "S".
        JSONObject param = new CollectLog(ctx).getParam(day1);
        assertEquals(1, param.getJSONObject("apiLogs").getJSONArray(day1).length());
        assertEquals(1, param.getJSONObject("apiLogs").getJSONArray(day2).length());
        assertEquals(param.getJSONObject("privateLogs").getJSONObject(day1).toString(),
                param.getJSONObject("privateLogs").getJSONObject(day2).toString());
        assertTrue(param.getJSONObject("privateLogs").getJSONObject(day2).has("S"));
    }
}
