package com.cyritro.smart.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.SSLPeerUnverifiedException;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void postGoesThroughThePinCheck() throws Exception {
        LocalServer server = LocalServer.https(r -> "{\"ok\":1}");
        try {
            HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
            client.setUserAgentString("ua");
            String body = client.requestPost(server.url("/json.do"), "a=1");
            assertEquals("{\"ok\":1}", body);
            assertEquals("a=1", server.take().body);
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherKeyFails() throws Exception {
        LocalServer server = LocalServer.https("other.p12", r -> "{\"ok\":1}");
        try {
            HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
            client.setUserAgentString("ua");
            client.requestPost(server.url("/json.do"), "a=1");
            fail();
        } catch (SSLPeerUnverifiedException e) {
            System.out.println("GOOD " + e.getMessage());
        } finally {
            server.stop();
        }
    }
}
