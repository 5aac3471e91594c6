/*
 * Stand-in for the TMS push API server, on 127.0.0.1: it serves the registration (POST deviceCert.m,
 * form field d, SA2Enc under the SDK's default key), issues each device an id derived from the app
 * key and UUID it sent and a key of its own, and holds no licence for any app key, so it answers
 * every registration with licence "E" (expired) and the SDK refuses its other calls (907).
 */
package com.tms.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.security.SA2Enc;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TmsApiServer {
    private static final String DEFAULT_KEY = "YOUR_API_ENC_KEY";
    private final HttpServer server;
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    /** Protocol of the private MQTT broker that devices are told to use ("T" tcp, "S" ssl); null: none. */
    public volatile String privateProtocol;

    /** Listens on the port given (0: any free one); the SDK's DB key server_url or api_server_url names it. */
    public TmsApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/deviceCert.m", this::deviceCert);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The registrations received, decrypted. */
    public List<JSONObject> registrations() {
        return registrations;
    }

    private void deviceCert(HttpExchange ex) throws IOException {
        String reply = null;
        try {
            String d = null;
            for (String kv : read(ex.getRequestBody()).split("&")) {
                if (kv.startsWith("d=")) d = URLDecoder.decode(kv.substring(2), "UTF-8");
            }
            JSONObject sent = new JSONObject(SA2Dec.decrypt(d, DEFAULT_KEY));
            String id = "U" + UUID.nameUUIDFromBytes((sent.getString("appKey") + "/" + sent.getString("uuid")).getBytes("UTF-8"))
                    .toString().replace("-", "").substring(0, 16);
            JSONObject res = new JSONObject().put("code", "000").put("msg", "success").put("appUserId", id)
                    .put("encKey", keys.computeIfAbsent(id, k -> UUID.randomUUID().toString().replace("-", "").substring(0, 16)))
                    .put("license", "E").put("sdkHalt", "N").put("collectApiLogFlag", "N").put("collectPrivateLogFlag", "N")
                    .put("notiFlag", "Y").put("mktFlag", "Y").put("privateFlag", privateProtocol == null ? "N" : "Y")
                    .putOpt("privateProtocol", privateProtocol);
            registrations.add(sent);
            reply = SA2Enc.encode(res.toString(), DEFAULT_KEY);
        } catch (Exception e) {
            // not a registration under the SDK's key
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
        ex.sendResponseHeaders(reply == null ? 400 : 200, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
