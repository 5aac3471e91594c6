/*
 * Stand-in for a Samsung Pass partner's TID callback server (the callback URL of a TID app
 * authentication), on 127.0.0.1: it checks the signature over the nonce with the device root key
 * it is sent and answers {"result":"verified","nonce":...}, or 403 when the signature fails.
 */
package com.samsung.android.authfw.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class TidPartner {
    private final HttpServer server;

    public TidPartner() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tid", this::handle);
        server.start();
    }

    /** The callback URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tid";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("deviceRootKeyCert")))));
            s.update(req.getString("nonce").getBytes("UTF-8"));
            if (!s.verify(Base64.getDecoder().decode(req.getString("signature")))) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            byte[] answer = new JSONObject().put("result", "verified").put("nonce", req.getString("nonce")).toString().getBytes("UTF-8");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
    }
}
