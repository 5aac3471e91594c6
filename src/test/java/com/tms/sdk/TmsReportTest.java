package com.tms.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tms.sdk.api.request.CollectLog;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;
import com.tms.sdk.push.TMSWebViewBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TmsReportTest extends TmsTestBase {

    @Test
    public void richLinkClickReportsReadAndClick() throws Exception {
        assertEquals("000", register());
        new TMSWebViewBridge(ctx).addRichClick("m-7", "2", "https://example.org/a", "T");
        await(() -> server.got("readMsg.m").size() == 1 && server.got("clickMsg.m").size() == 1);
        JSONObject click = server.got("clickMsg.m").get(0).getJSONArray("clicks").getJSONObject(0);
        assertEquals("m-7", click.getString("msgId"));
        assertEquals("https://example.org/a", click.getString("linkUrl"));
        assertEquals("m-7", server.got("readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));
        await(() -> TMSUtil.arrayFromPrefs(ctx, "click_list").length() == 0);
    }

    /** Registration on a new day uploads the logs of the days before today, once. */
    @Test
    public void collectLogSendsTheDaysBeforeTodayOnce() throws Exception {
        server.logFlag = "Y";
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String yesterday = f.format(new Date(System.currentTimeMillis() - 86400000L));
        Logs log = new Logs();
        log.date = yesterday;
        log.time = "101500";
        log.logFlag = "A";
        log.api = "readMsg";
        log.param = "{}";
        log.result = "{\"code\":\"000\"}";
        TMSDB.getInstance(ctx).insertLog(log);
        // yesterday's upload was done
        DataKeyUtil.setDBKey(ctx, "yesterday", yesterday);
        DataKeyUtil.setDBKey(ctx, "oneday_log", "Y");

        assertEquals("000", register());
        await(() -> DateUtil.getNowDateMo().equals(DataKeyUtil.getDBKey(ctx, "yesterday")));
        assertEquals(1, server.got("collectLog.m").size());
        String sent = server.got("collectLog.m").get(0).toString();
        assertEquals(true, sent.contains(yesterday) && sent.contains("readMsg"));
        assertEquals("Y", DataKeyUtil.getDBKey(ctx, "oneday_log"));
        // nothing older than today is left, so a second run sends nothing
        assertNull(new CollectLog(ctx).getParam(DateUtil.getNowDateMo()));
    }
}
