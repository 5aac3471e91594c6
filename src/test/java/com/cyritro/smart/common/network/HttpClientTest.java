package com.cyritro.smart.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.smart.common.util.SSLSecurityUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import standin.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Builds a fresh client for each call and posts a fixed form body to the server's /json.do
     * path, then returns the response body as a string.
     */
    private String post(String base) throws Exception {
        HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
        client.setUserAgentString("test-agent");
        return client.requestPost(base + "/json.do", "withyou=SCCOM0071&_JSON_DATA={}");
    }

    @Test
    public void postToThePinnedServerReturnsItsAnswer() throws Exception {
        // Installs the platform trust first, so a failure here could only come from pinning.
        LocalServer.trustTestKeys();
        BankSite site = BankSite.start(0);
        try {
            assertEquals("0000", new JSONObject(post(site.base())).getString("H_RETURN_CD"));
            BankSite.Request request = site.take();
            assertEquals("POST", request.method);
            assertEquals("withyou=SCCOM0071&_JSON_DATA={}", request.body);
            assertEquals("test-agent", request.headers.get("User-agent"));
        } finally {
            site.stop();
        }
    }

    @Test
    public void aKeyOutsideThePinSetIsRefused() throws Exception {
        // other.p12 is trusted by the platform but its key is not in network_security_config.
        LocalHttpServer server = LocalServer.https("other.p12");
        try {
            post(server.base());
            fail("pin check passed");
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage().startsWith("Certificate pinning failure"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPinnedDomainWithoutIncludeSubdomainsIsCheckedToo() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<network-security-config><domain-config><domain>127.0.0.1</domain>"
                + "<pin-set expiration=\"2099-12-31\"><pin digest=\"SHA-256\">JPblLKnaYEcKbqIAZ2FjZEGyInsONNLxxSsCvzzb5Z8=</pin>"
                + "</pin-set></domain-config></network-security-config>"));
        // Wraps the plain pull parser as an XmlResourceParser. getAttributeBooleanValue(index,
        // default) parses the attribute at that index, or returns the default when the index is
        // past the attribute count, as it is for the attribute-less domain element. Every other
        // call is forwarded to the pull parser.
        XmlResourceParser config = (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (p, m, args) -> m.getName().equals("getAttributeBooleanValue")
                        ? (xml.getAttributeCount() > (int) args[0] ? Boolean.valueOf(xml.getAttributeValue((int) args[0])) : args[1])
                        : m.invoke(xml, args));
        // The map and its builder are private and static, so reflection is used to rebuild the
        // pins from this config alone.
        Field map = SSLSecurityUtil.class.getDeclaredField("securityDomainMap");
        map.setAccessible(true);
        Method create = SSLSecurityUtil.class.getDeclaredMethod("createSecurityDomainMap", XmlResourceParser.class);
        create.setAccessible(true);
        LocalHttpServer server = LocalServer.https("other.p12");
        try {
            // Clearing the map first makes the builder's output the only pin configuration in
            // force for this request.
            map.set(null, null);
            create.invoke(null, config);
            post(server.base());
            fail("pin check passed");
        } catch (SSLPeerUnverifiedException e) {
            assertTrue(e.getMessage().startsWith("Certificate pinning failure"));
        } finally {
            // Clears the map again so this config does not carry into later tests.
            map.set(null, null);
            server.stop();
        }
    }

    @Test
    public void aKeyOutsideThePinSetGetsNoBodyAndNoRedirectIsFollowed() throws Exception {
        LocalServer.trustTestKeys();
        List<String> bodies = new ArrayList<>();
        // Every request to this server records its body and answers 302 with a Location on the
        // same server.
        LocalHttpServer server = new LocalHttpServer(0, LocalServer.load(LocalServer.class, "other.p12"), "changeit".toCharArray()) {{
            this.server.createContext("/", e -> {
                bodies.add(read(e.getRequestBody()));
                e.getResponseHeaders().set("Location", base() + "/moved");
                reply(e, 302, new byte[0]);
            });
        }};
        try {
            post(server.base());
            fail("pin check passed");
        } catch (SSLPeerUnverifiedException e) {
            // No body was recorded, so the pin check failed before the request was sent, and no
            // redirect was followed either.
            assertEquals(List.of(), bodies);
        } finally {
            server.stop();
        }
    }
}
