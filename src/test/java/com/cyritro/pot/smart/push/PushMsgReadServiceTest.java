/*
 * Runs PushMsgReadService.onHandleIntent directly, twice. An empty message id must leave the
 * device certificate status untouched. A real id first triggers a device registration with the
 * test server and then stops when the server refuses the licence, leaving the licence flag E and
 * exactly one registration.
 */
package com.cyritro.pot.smart.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tms.sdk.TmsTestBase;
import com.tms.sdk.common.util.TMSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMsgReadServiceTest extends TmsTestBase {

    @Test
    public void readServiceRegistersAndStopsAtTheRefusedLicenceAndSkipsAnEmptyId() throws Exception {
        PushMsgReadService service = Robolectric.buildService(PushMsgReadService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("msgId", ""));
        // an empty id calls nothing, not even the registration
        assertEquals("", TMSUtil.getDeviceCertStatus(ctx));
        service.onHandleIntent(new Intent().putExtra("msgId", "m-5"));
        // registration runs first; the server holds no licence, so the read itself is refused
        await(() -> "E".equals(TMSUtil.getLicenseFlag(ctx)));
        assertEquals(1, server.registrations().size());
    }
}
