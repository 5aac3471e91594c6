/*
 * Stand-in for a Samsung Pass partner's TID callback server (the callback URL of a TID app
 * authentication), on 127.0.0.1: it checks the signature over the nonce with the device root key
 * it is sent and answers {"result":"verified","nonce":...}, or 403 when the signature fails.
 */
package com.samsung.android.authfw.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import standin.LocalHttpServer;

public class TidPartner extends LocalHttpServer {
    public TidPartner() throws Exception {
        server.createContext("/tid", this::handle);
    }

    /** The callback URL. */
    public String url() {
        return base() + "/tid";
    }

    private void handle(HttpExchange ex) {
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("deviceRootKeyCert")))));
            s.update(req.getString("nonce").getBytes("UTF-8"));
            if (!s.verify(Base64.getDecoder().decode(req.getString("signature")))) {
                reply(ex, 403, new byte[0]);
                return;
            }
            reply(ex, 200, new JSONObject().put("result", "verified").put("nonce", req.getString("nonce")).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            try {
                reply(ex, 500, new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }
}
