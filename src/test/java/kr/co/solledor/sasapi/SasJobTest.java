/*
 * Runs the scraping library end to end on Robolectric through four entry points. A job is handed
 * to SASManager with a completion listener. Requests go to the desktop HTTP interface, with
 * HttpTaskSingle serving every path on a loopback HttpServer. Six-digit length-framed messages go
 * to SASEngineTask over a socket. SASImage decodes a Base64 image. A fresh server is started
 * before each test and stopped after it, so the port changes every time and is read back from the
 * server. The scraping checks assert only that a reply arrives whose Output carries
 * SASManager.ERROR_CODE.
 */
package kr.co.solledor.sasapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.crypt.SeedPublic;
import kr.co.solledor.sasapi.crypt.SeedWFIS;
import kr.co.solledor.sasapi.engine.task.HttpTaskSingle;
import kr.co.solledor.sasapi.engine.task.SASEngineTask;
import kr.co.solledor.sasapi.image.SASImage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SasJobTest {
    /** an X.509 certificate (CN=AhnLab, serial 4b84b93a) to stand in the NPKI store */
    private static final String CERT_HEX = "3082019b30820104a00302010202044b84b93a300d06092a864886f70d01010505003011310f300d0603550403130641686e4c61623020170d3130303232343035323933305a180f32303630303231323035323933305a3011310f300d0603550403130641686e4c616230819f300d06092a864886f70d010101050003818d0030818902818100ea026802bd244414697938a78ab685223204cc216bf698619f2428e14e5b3d0de8658d0cd6807480455131a3017718bd0318d59c47edda6b41feaaddb87c8803330640ae87bdf3d521aa3c7c065cdd049d4fa2b76c6047fd3ae7cacebf953bbb1a4e39ab1cace6e5d66d30a49396ca7d3a5e83402054a43b404f7b64060468e70203010001300d06092a864886f70d010105050003818100e0fddd199b6a32462cb12b69c6e10c0fc3fe19629bf6d0d0edc2d25aacc06cd08e1397c241b52be68ba24e02ad2efab799dc919d6dc1c9303d5850dab346a4b254f5692c9a5165c74d599974d895baf88b0de1b9da9309546bf762bc420bca74e8e2dc2087f01a389a03e2916cf2504b3427facf2a1bb4add493324b51dd5192";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick any free port, and a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single handler is bound to the root context, so /SCRAP and /CERTLIST both reach
        // HttpTaskSingle and are told apart there by path.
        server.createContext("/", new HttpTaskSingle());
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, which frees the port
        // before the next test creates its own server.
        server.stop(0);
    }

    /**
     * Sends body as UTF-8 to the given path and returns the whole response body as text. Enabling
     * output turns the request into a POST, and reading the input stream sends it.
     * HttpURLConnection throws from getInputStream on an error status, so every reply checked
     * through this helper, error replies included, must come back with a success status.
     */
    private String call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + server.getAddress().getPort() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void scrapingJobFromWebPageCompletesAsMainWebFragmentRunsIt() throws Exception {
        // Each completion is stored as "id json", so one string keeps both the job id and the
        // reply for the assertions below.
        List<String> completed = new ArrayList<>();
        // MainWebFragment.initSas, then runSasTask
        SASManager.initInstance();
        SASManager.setContext(RuntimeEnvironment.getApplication());
        SASManager.setDebugMode(false);
        SASManager sasManager = SASManager.getInstance();
        sasManager.addSASRunCompletedListener((id, json) -> completed.add(id + " " + json));
        // The cipher is registered under the name "Crypto" before run, so it is in place when the
        // job starts.
        SeedWFIS seedWFIS = new SeedWFIS("scrap-key");
        seedWFIS.setPrefix("|1234SASCRYPTOMSGabc|");
        sasManager.setObject(seedWFIS, "Crypto");

        // The size check right after this call expects exactly one completion, so the listener
        // must have fired before run returns.
        sasManager.run(999, "{\"Module\":\"nhis\",\"Job\":\"login\"}");

        assertEquals(1, completed.size());
        // substring(4) removes "999 ", the three-digit id and the space the listener adds. A job
        // id of another width would need a different offset.
        JSONObject output = (JSONObject) ((JSONObject) new JSONParser().parse(completed.get(0).substring(4))).get("Output");
        assertTrue(completed.get(0).startsWith("999 "));
        assertEquals(SASManager.ERROR_CODE, output.get("ErrorCode"));
    }

    @Test
    public void desktopScrapEncryptsResultListWithTheRandomBytes() throws Exception {
        byte[] random = "0123456789".getBytes();
        // The request is plain JSON carrying the random bytes as Base64, and it is URL-encoded as
        // the form field data before sending.
        String request = "{\"InputList\":[{\"Module\":\"nhis\"}],\"random-bytes\":\"" + Base64.getEncoder().encodeToString(random) + "\"}";
        JSONObject reply = (JSONObject) new JSONParser().parse(call("/SCRAP", "data=" + URLEncoder.encode(request, "UTF-8")));

        assertEquals("00000000", reply.get("ErrorCode"));
        // ResultList arrives as one sealed string, not as a JSON array. To open it, the SeedPublic
        // below must match the sender in all three settings: a key derived from the same random
        // bytes, Base64 output and the |SASAPI_Encrypt| prefix.
        String sealed = (String) ((JSONObject) reply.get("Result")).get("ResultList");
        SeedPublic seed = new SeedPublic();
        seed.driveKeyFromByteArray(random);
        seed.setBinaryMode(SeedPublic.BASE64_MODE);
        seed.setPrefix("|SASAPI_Encrypt|");
        JSONArray results = (JSONArray) new JSONParser().parse(seed.dec(sealed));
        assertEquals(SASManager.ERROR_CODE, ((JSONObject) ((JSONObject) results.get(0)).get("Output")).get("ErrorCode"));
    }

    @Test
    public void desktopRejectsMalformedScrapAndListsCertificates() throws Exception {
        // A body that is neither form data nor JSON still yields a readable JSON reply, with
        // ErrorCode 80000001.
        JSONObject bad = (JSONObject) new JSONParser().parse(call("/SCRAP", "{not json"));
        assertEquals("80000001", bad.get("ErrorCode"));

        // assertTrue requires that mkdirs creates the folder, so the path must not exist yet in
        // this test's storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "NPKI/CA1/USER/cn=user");
        assertTrue(folder.mkdirs());
        // Each pair of hex digits becomes one byte, so the array is half the string's length. For
        // example, the first two characters "30" give the byte 0x30.
        byte[] der = new byte[CERT_HEX.length() / 2];
        for (int i = 0; i < der.length; i++) {
            der[i] = (byte) Integer.parseInt(CERT_HEX.substring(2 * i, 2 * i + 2), 16);
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "signCert.der"))) {
            out.write(der);
        }
        // The listing must find the file just written under NPKI. The assertions fix the output
        // format: the subject as a distinguished name, the serial as lowercase hex, and NotAfter
        // as year-month-day.
        JSONObject list = (JSONObject) new JSONParser().parse(call("/CERTLIST", ""));
        JSONObject cert = (JSONObject) ((JSONArray) ((JSONObject) list.get("Result")).get("CertList")).get(0);
        assertEquals("CN=AhnLab", cert.get("Subject"));
        assertEquals("4b84b93a", cert.get("Serial"));
        assertEquals("2060-02-12", cert.get("NotAfter"));
    }

    @Test
    public void engineTaskAnswersLengthPrefixedFrame() throws Exception {
        // With a backlog of 1, the client's connection waits in the queue, so accept below returns
        // at once even though the client connected first.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", listener.getLocalPort())) {
            // The task gets the server end of the connection and runs on its own thread while the
            // test drives the client end.
            new SASEngineTask(listener.accept()).start();
            byte[] request = "{\"Module\":\"nhis\"}".getBytes(StandardCharsets.UTF_8);
            // The header is the payload length in bytes as exactly six zero-padded decimal digits.
            // This 17-byte request is sent as "000017". A payload over 999999 bytes would not fit
            // the header.
            client.getOutputStream().write(String.format("%06d", request.length).getBytes());
            client.getOutputStream().write(request);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] length = new byte[6];
            // readFully blocks until every requested byte has arrived, unlike read, which may
            // return part of a frame.
            in.readFully(length);
            byte[] reply = new byte[Integer.parseInt(new String(length))];
            in.readFully(reply);
            JSONObject output = (JSONObject) ((JSONObject) new JSONParser().parse(new String(reply, StandardCharsets.UTF_8))).get("Output");
            assertEquals(SASManager.ERROR_CODE, output.get("ErrorCode"));
        }
    }

    @Test
    public void captchaImageFromBase64() throws Exception {
        // A blank 3 by 2 image is encoded as PNG so the decoder has a real file. The getters
        // report the size as strings.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        SASImage sasImage = new SASImage();

        assertTrue(sasImage.setImageFromBase64(Base64.getEncoder().encodeToString(png.toByteArray())));
        assertEquals("3", sasImage.getWidth());
        assertEquals("2", sasImage.getHeight());
    }
}
