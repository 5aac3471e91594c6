package com.cyritro.smart.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.SSLPeerUnverifiedException;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private String post(LocalServer server) throws Exception {
        HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
        client.setUserAgentString("test-agent");
        return client.requestPost(server.url("/json.do"), "withyou=SCCOM0001&_JSON_DATA={}");
    }

    @Test
    public void postToThePinnedServerReturnsItsAnswer() throws Exception {
        LocalServer server = LocalServer.https(r -> "{\"H_RETURN_CD\":\"0000\"}");
        try {
            assertEquals("{\"H_RETURN_CD\":\"0000\"}", post(server));
            LocalServer.Request request = server.take();
            assertEquals("POST", request.method);
            assertEquals("withyou=SCCOM0001&_JSON_DATA={}", request.body);
            assertEquals("test-agent", request.headers.get("User-agent"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aKeyOutsideThePinSetIsRefused() throws Exception {
        // other.p12 is trusted by the platform but its key is not in network_security_config.
        LocalServer server = LocalServer.https("other.p12", r -> "{}");
        try {
            post(server);
            fail("pin check passed");
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage().startsWith("Certificate pinning failure"));
        } finally {
            server.stop();
        }
    }
}
