/*
 * Stand-in for the TMS push API server, on 127.0.0.1: it serves the registration (POST deviceCert.m,
 * form field d, SA2Enc under the SDK's default key), issues each device an id derived from the app
 * key and UUID it sent and a key of its own, and holds no licence for any app key, so it answers
 * every registration with licence "E" (expired) and no private MQTT broker, and the SDK refuses its
 * other calls (907).
 */
package com.tms.standin;

import com.sun.net.httpserver.HttpExchange;
import com.tms.sdk.common.security.SA2Dec;
import com.tms.sdk.common.security.SA2Enc;

import org.json.JSONObject;

import standin.LocalHttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TmsApiServer extends LocalHttpServer {
    private static final String DEFAULT_KEY = "YOUR_API_ENC_KEY";
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();

    /** Listens on the port given (0: any free one); the SDK's DB key server_url or api_server_url names it. */
    public TmsApiServer(int port) throws IOException {
        super(port);
        server.createContext("/deviceCert.m", this::deviceCert);
    }

    public String url() {
        return base() + "/";
    }

    /** The registrations received, decrypted. */
    public List<JSONObject> registrations() {
        return registrations;
    }

    private void deviceCert(HttpExchange ex) throws IOException {
        String reply = null;
        try {
            JSONObject sent = new JSONObject(SA2Dec.decrypt(form(read(ex.getRequestBody())).get("d"), DEFAULT_KEY));
            String id = "U" + UUID.nameUUIDFromBytes((sent.getString("appKey") + "/" + sent.getString("uuid")).getBytes("UTF-8"))
                    .toString().replace("-", "").substring(0, 16);
            JSONObject res = new JSONObject().put("code", "000").put("msg", "success").put("appUserId", id)
                    .put("encKey", keys.computeIfAbsent(id, k -> UUID.randomUUID().toString().replace("-", "").substring(0, 16)))
                    .put("license", "E").put("sdkHalt", "N").put("collectApiLogFlag", "N").put("collectPrivateLogFlag", "N")
                    .put("notiFlag", "Y").put("mktFlag", "Y").put("privateFlag", "N");
            registrations.add(sent);
            reply = SA2Enc.encode(res.toString(), DEFAULT_KEY);
        } catch (Exception e) {
            // not a registration under the SDK's key
        }
        reply(ex, reply == null ? 400 : 200, reply == null ? new byte[0] : reply.getBytes("UTF-8"));
    }
}
