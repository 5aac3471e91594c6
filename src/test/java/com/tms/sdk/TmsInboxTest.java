package com.tms.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tms.sdk.api.request.Login;
import com.tms.sdk.api.request.Logout;
import com.tms.sdk.api.request.RecentMsg;
import com.tms.sdk.api.request.RecentMsgNew;
import com.tms.sdk.api.request.VerifySend;
import com.tms.sdk.common.util.DataKeyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmsInboxTest extends TmsTestBase {

    private static JSONObject msg(String userMsgId, String grp, String expire) throws Exception {
        return new JSONObject().put("userMsgId", userMsgId).put("msgId", "m" + userMsgId).put("msgGrpCd", grp)
                .put("msgGrpNm", "group " + grp).put("msgType", "T").put("pushTitle", "t" + userMsgId)
                .put("pushMsg", "body " + userMsgId).put("msgText", "text").put("readYn", "N")
                .put("expireDate", expire).put("regDate", "2024010112000" + userMsgId);
    }

    @Test
    public void recentMsgSyncsTheInboxAndTheDbServesIt() throws Exception {
        server.inbox.put(msg("1", "10", "20991231000000")).put(msg("2", "10", "20991231000000"))
                .put(msg("3", "20", "20000101000000"));
        assertEquals("000", call(cb -> new RecentMsg(ctx).request("P", "0", "0", "1", "20", "", cb))[0]);
        TMS tms = TMS.getInstance(ctx);
        assertEquals("3", tms.getMaxUserMsgId());
        assertNotNull(tms.selectMsgWhereUserMsgId("2"));
        // the expired message is not kept, nor its group
        assertNull(tms.selectMsgWhereUserMsgId("3"));
        assertEquals("m2", tms.selectMsGrp("10").msgId);
        assertNull(tms.selectMsGrp("20"));
        assertEquals(2, tms.selectNewMsgCnt());

        tms.updateReadMsgWhereUserMsgId("1");
        assertEquals(1, tms.selectNewMsgCnt());
        // a deleted message is only marked, and hidden from the inbox
        tms.deleteUserMsgId("2");
        assertNull(tms.selectMsgWhereUserMsgId("2"));

        server.inbox.put(msg("4", "10", "20991231000000"));
        assertEquals("000", call(cb -> new RecentMsgNew(ctx).request("P", "3", "0", "1", "20", "", cb))[0]);
        assertEquals("m4", tms.selectMsGrp("10").msgId);
        tms.deleteMsgGrp("10");
        assertNull(tms.selectMsgWhereUserMsgId("4"));
        assertNull(tms.selectMsGrp("10"));
    }

    @Test
    public void loginAndLogoutCarryTheCustomerAndFlags() throws Exception {
        server.mktFlag = "N";
        assertEquals("000", call(cb -> new Login(ctx).request("cust-9", null, cb))[0]);
        assertEquals("cust-9", server.got("login.m").get(0).getString("custId"));
        assertEquals("Y", DataKeyUtil.getDBKey(ctx, "logined_state"));
        assertEquals("cust-9", DataKeyUtil.getDBKey(ctx, "logined_cust_id"));
        assertEquals("N", DataKeyUtil.getDBKey(ctx, "mkt_flag"));

        server.notiFlag = "N";
        assertEquals("000", call(cb -> new Logout(ctx).request(cb))[0]);
        assertEquals(1, server.got("logout.m").size());
        assertEquals("N", DataKeyUtil.getDBKey(ctx, "noti_flag"));

        assertEquals("000", call(cb -> new VerifySend(ctx).request("1,2", cb))[0]);
        assertEquals("1,2", server.got("verifySend.m").get(0).getString("userMsgIds"));
    }
}
