package com.tms.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.security.SA2Enc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small TMS API server for tests on 127.0.0.1: POST name.m with form field d, SA2Enc-encrypted
 * with the default key (deviceCert.m) or wrapping {id, data} with the device's own key. It issues
 * device keys, keeps the flags it is sent, and answers with what it stored.
 */
public class TmsServer {
    static final String DEFAULT_KEY = "YOUR_API_ENC_KEY";
    private final HttpServer server;
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    public volatile String license = "Y";
    public volatile String privateFlag = "N";
    public volatile String logFlag = "N";
    public volatile String notiFlag = "Y";
    public volatile String mktFlag = "Y";
    public final JSONArray inbox = new JSONArray();

    public TmsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> got(String name) {
        return received.getOrDefault(name, new ArrayList<>());
    }

    private void handle(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            String d = null;
            for (String kv : read(ex.getRequestBody()).split("&")) {
                if (kv.startsWith("d=")) d = URLDecoder.decode(kv.substring(2), "UTF-8");
            }
            String key = DEFAULT_KEY;
            JSONObject params;
            JSONObject res = new JSONObject().put("code", "000").put("msg", "success");
            if ("deviceCert.m".equals(name)) {
                params = new JSONObject(SA2Dec.decrypt(d, DEFAULT_KEY));
                String id = "U" + Math.abs(params.getString("uuid").hashCode());
                String encKey = keys.computeIfAbsent(id, k -> UUID.randomUUID().toString().substring(0, 16));
                res.put("appUserId", id).put("encKey", encKey).put("license", license).put("sdkHalt", "N")
                        .put("collectApiLogFlag", logFlag).put("collectPrivateLogFlag", "N")
                        .put("notiFlag", notiFlag).put("mktFlag", mktFlag)
                        .put("privateFlag", privateFlag).put("privateProtocol", "T");
            } else {
                JSONObject outer = new JSONObject(SA2Dec.decrypt(d, DEFAULT_KEY));
                key = keys.get(outer.getString("id"));
                params = new JSONObject(SA2Dec.decrypt(outer.getString("data"), key));
                if ("setConfig.m".equals(name)) {
                    notiFlag = params.getString("notiFlag");
                    mktFlag = params.getString("mktFlag");
                } else if ("recentMsg.m".equals(name) || "recentMsgNew.m".equals(name)) {
                    res.put("maxUserMsgId", String.valueOf(inbox.length())).put("msgs", inbox);
                }
                if (name.startsWith("log") || "setConfig.m".equals(name)) res.put("notiFlag", notiFlag).put("mktFlag", mktFlag);
            }
            received.computeIfAbsent(name, k -> new ArrayList<>()).add(params);
            byte[] body = SA2Enc.encode(res.toString(), key).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
