/*
 * Robolectric tests for device-info collection and reporting. Before each test, stored WAS
 * settings are cleared, a local I3GServer is started on its own port, and an active Wi-Fi network
 * is faked. The tests check the encrypted protocol string's layout and what the collector and WAS
 * endpoints receive. They also check the NAT IP learned from the collector's reply and how
 * failures are reported. Asynchronous calls report through a delegate, which the tests wait for by
 * idling the main looper.
 */
package com.bradevan.mobile.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.bradevan.mobile.android.info.DeviceInfoMgr;
import com.bradevan.mobile.android.info.DeviceResult;
import com.bradevan.mobile.android.info.WifiInfoManager;
import com.bradevan.mobile.android.logging.IpInsideClient;
import com.bradevan.mobile.android.standin.I3GServer;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.cyritro.pot.smart.common.constant.Constants;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class I3GServiceProcTest {
    /** the device's address as the collector on this machine sees it */
    private static final String NAT_IP = "127.0.0.1";

    /**
     * Application context; the Wi-Fi and connectivity shadows in setUp are attached to its system
     * services.
     */
    private Context context;
    /**
     * A new server per test, so each test's recorded posts start empty; tearDown stops it.
     */
    private I3GServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Removes both keys so a WAS URL or extra params stored by an earlier test cannot change
        // what this test sends.
        SharableStorage.getInstance().remove("WASUrl");
        SharableStorage.getInstance().remove("ExtraParams");
        // Tests build their collector and WAS URLs from this server's port.
        server = new I3GServer();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // a device on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow factory leaves the type name unset, so it is written into the field that
        // backs getTypeName().
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() throws Exception {
        // Without stopping, each test would leave a listening server behind.
        server.stop();
    }

    private int port() {
        return server.port();
    }

    /** The plain packet inside a protocol string: decrypted, and checked against its digest. */
    private static byte[] openProtocol(String protocol) throws Exception {
        // The payload is ciphertext followed by a 32-byte SHA-256 of the plaintext. Example: an
        // 80-byte payload splits into 48 bytes to decrypt and a 32-byte digest. A payload shorter
        // than 32 bytes throws in copyOf.
        byte[] payload = Base64.decode(protocol, Base64.URL_SAFE);
        CryptoUtil cu = new CryptoUtil();
        // The decrypt below is called only after init.
        cu.init();
        byte[] plain = cu.decrypt(Arrays.copyOf(payload, payload.length - 32));
        byte[] digest = Arrays.copyOfRange(payload, payload.length - 32, payload.length);
        // Fails the test when the decrypted bytes do not hash to the trailing digest, so a wrong
        // key or a corrupt split is caught.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(plain), digest);
        return plain;
    }

    @Test
    public void protocolStringCarriesTheDeviceInfo() throws Exception {
        DeviceInfoMgr mgr = new DeviceInfoMgr();
        String protocol = mgr.generateProtocol(context, 7, context.getPackageName(), "svc-1", "app-1", "M", "");

        byte[] plain = openProtocol(protocol);
        // The packet starts with the ASCII tag in bytes 0 to 2; byte 3 is not checked.
        assertEquals("I3G", new String(plain, 0, 3, StandardCharsets.ISO_8859_1));
        // Bytes 4 and 5 hold the whole packet's length, high byte first. Example: a 300-byte
        // packet has 0x01 and 0x2C there.
        assertEquals(plain.length, ((plain[4] & 0xff) << 8) | (plain[5] & 0xff));
        String text = new String(plain, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains(Build.MODEL));
        assertTrue(text.contains("svc-1"));
        // generateProtocol also keeps the string it returns on the manager.
        assertEquals(protocol, mgr.protocol);
    }

    /** With the Wi-Fi MAC forced, a MAC the API no longer gives is the one saved by the collection before. */
    @Test
    public void forcedWifiMacFallsBackToTheSavedOne() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // The flag is set through a throwaway instance, yet WifiInfoManager sees it, so it
        // outlives the instance; finally clears it for later tests.
        new I3GServiceProc().setForceWifiMAC(true);
        try {
            // This first collection reads the real MAC while it is still available.
            new WifiInfoManager(context, "WIFI");
            shadowOf(info).setMacAddress("00:00:00:00:00:00");
            // The API now gives an all-zero MAC, so the expected value is the earlier one, in
            // upper case with hyphens.
            assertEquals("12-34-56-78-9A-BC", new WifiInfoManager(context, "WIFI").getMacAddress());
        } finally {
            new I3GServiceProc().setForceWifiMAC(false);
        }
    }

    @Test
    public void sendWithoutWasInfoReturnsMinusOne() throws Exception {
        DeviceInfoMgr mgr = new DeviceInfoMgr();
        // A collector is configured, but no WAS URL is stored after setUp's removal, which makes
        // send return -1.
        mgr.setCollectionInfo("127.0.0.1", port(), 3000);
        mgr.generateProtocol(context, 7, context.getPackageName(), "svc-1", "app-1", "M", "");

        assertEquals(-1, mgr.send(context));
    }

    @Test
    public void exDataLearnsNatIpFromCollectorAsIntroDoes() throws Exception {
        I3GServiceProc proc = new I3GServiceProc();
        DeviceResult[] finished = new DeviceResult[1];
        // The delegate runs when the asynchronous collection finishes; the one-element array lets
        // the lambda store the result.
        proc.delegate = result -> finished[0] = result;

        // the collector's address is a setting (smart.aifds.host, default 127.0.0.1); its port is the stand-in's
        Constants.AI_FDS_SERVER_PORT = port();
        // as IntroFragment.requestEXData calls it
        DeviceResult started = proc.i3GGetEXData(context,
                Constants.AI_FDS_SERVER_IP,
                Constants.AI_FDS_SERVER_PORT,
                Constants.AI_FDS_SOKECT_IMEOUT,
                "",
                Constants.AI_FDS_CUS_CODE,
                "",
                "",
                "0",
                "");
        // Waits up to 15 seconds, idling the main looper so posted callbacks run, then sleeping 10
        // ms to let the network thread progress.
        long end = System.currentTimeMillis() + 15000;
        while (finished[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull(started.getsDeviceInfo());
        assertNotNull(finished[0]);
        assertEquals("0", finished[0].getResult());
        // The NAT IP is taken from the local server's reply, which sees the device at the loopback
        // address.
        assertEquals(NAT_IP, finished[0].getNatip());
        // The collector gets the protocol string as the I3GAnd form field at /androidagent.jsc.
        assertEquals("I3GAnd=" + finished[0].getResultStr(), server.posts("/androidagent.jsc").get(0));
        openProtocol(finished[0].getResultStr());
    }

    @Test
    public void serviceCallSendsProtocolAndNatIpToWas() throws Exception {
        String was = "http://127.0.0.1:" + port() + "/was";
        // i3GServiceCall returns synchronously, with both the collector and the WAS pointed at the
        // same local server.
        DeviceResult result = new I3GServiceProc().i3GServiceCall(context, "127.0.0.1", "127.0.0.1", was, port(), port(),
                5000, "", 0, "", "", "", "");

        assertEquals("0", result.getResult());
        assertEquals(1, server.posts("/was").size());
        String body = server.posts("/was").get(0);
        assertTrue(body.startsWith("smartSender=" + result.getsDeviceInfo() + "&nip="));
        // The text after the five characters of "&nip=" must be exactly the learned NAT IP.
        assertEquals(NAT_IP, body.substring(body.indexOf("&nip=") + 5));
    }

    @Test
    public void antiFraudReportUsesResponseIpAndPostsToWas() throws Exception {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("userId", "u1");
        I3GServiceProc proc = new I3GServiceProc();
        DeviceResult[] finished = new DeviceResult[1];
        proc.delegate = r -> finished[0] = r;
        // The trailing WAS URL and extras make the call post to the WAS after collecting.
        proc.i3GAFData(context, "127.0.0.1", port(), 3000, "key", 0, "word", "a", "b", "c",
                "http://127.0.0.1:" + port() + "/was", extra);
        long end = System.currentTimeMillis() + 15000;
        while (finished[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        DeviceResult result = finished[0];

        assertEquals(NAT_IP, result.getNatip());
        assertEquals("0", result.getResult());
        // The body is URL-decoded first because the extras are form-encoded into eParams.
        String body = URLDecoder.decode(server.posts("/was").get(0), "UTF-8");
        assertTrue(body.startsWith("smartSender=" + result.getResultStr() + "&eParams="));
        assertTrue(body.endsWith("&nip=" + NAT_IP));
        openProtocol(result.getResultStr());
    }

    @Test
    public void antiFraudReportWithoutDelegateAlsoSendsNatIp() throws Exception {
        DeviceResult result = new I3GServiceProc().i3GAFData(context, "127.0.0.1", port(), 3000,
                "key", 0, "word", "a", "b", "c", "http://127.0.0.1:" + port() + "/was", new HashMap<String, String>());

        assertEquals("0", result.getResult());
        // With empty extras and no delegate, the result comes back directly, and the body has no
        // eParams part between the protocol and nip.
        assertEquals("smartSender=" + result.getResultStr() + "&nip=" + NAT_IP, server.posts("/was").get(0));
    }

    @Test
    public void collectorThatKeepsTheConnectionOpenStillGivesItsNatIp() throws Exception {
        // Port 0 picks a free port, bound to loopback with a backlog of one.
        try (ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = collector.accept()) {
                    // Answers with only a status line and the RESPONSE_IP header, then holds the
                    // socket open for 30 seconds instead of closing it.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nRESPONSE_IP: 10.0.0.7\r\n\r\n".getBytes());
                    s.getOutputStream().flush();
                    Thread.sleep(30000);
                } catch (Exception e) {
                }
            });
            // A daemon thread cannot keep the JVM alive if the interrupt below is never reached.
            peer.setDaemon(true);
            peer.start();
            byte[] request = IpInsideClient.buildHttpRequest(0, "/androidagent.jsc", "127.0.0.1", collector.getLocalPort(), "I3GAnd=x").getBytes();
            long start = System.currentTimeMillis();
            assertEquals("10.0.0.7", IpInsideClient.sendSocketPacket(request, request.length, "127.0.0.1", collector.getLocalPort(), 1000));
            // Finishing well under the peer's 30-second hold shows the IP was read without waiting
            // for the connection to close.
            assertTrue(System.currentTimeMillis() - start < 10000);
            peer.interrupt();
        }
    }

    @Test
    public void unreachableCollectorGivesNoNatIp() throws Exception {
        int port = port();
        // Stopping the server first makes the collector connection fail.
        server.stop();
        DeviceResult result = new I3GServiceProc().i3GAFData(context, "127.0.0.1", port, 1000, "key", 0, "word",
                "a", "b", "c");
        // A failed send yields an empty NAT IP and result "1", but the generated protocol string
        // is still returned.
        assertEquals("", result.getNatip());
        assertEquals("1", result.getResult());
        assertFalse(result.getResultStr().isEmpty());
    }
}
