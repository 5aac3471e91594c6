package com.cyritro.pot.smart.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tms.sdk.TmsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMsgReadServiceTest extends TmsTestBase {

    @Test
    public void readServiceReportsTheMessageReadAndSkipsAnEmptyId() throws Exception {
        PushMsgReadService service = Robolectric.buildService(PushMsgReadService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("msgId", ""));
        service.onHandleIntent(new Intent().putExtra("msgId", "m-5"));
        await(() -> server.got("readMsg.m").size() == 1);
        assertEquals("m-5", server.got("readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));
        // registration ran first, since the device was not yet certified
        assertEquals(1, server.got("deviceCert.m").size());
    }
}
