/*
 * Stand-in for the KICA FIDO UAF relying party (the RP server of KicaAuthHelper and the KICA* jobs),
 * on https://localhost (127.0.0.1) with a TLS key made at start, for the one app whose AppID (facet id) it is
 * started with. It holds the metadata of one authenticator, AAID 0100#0010, whose attestation
 * certificate (attestation.der, with its key attestation.pk8 for the kica-auth stand-in) ships
 * beside this class; its policies accept that authenticator (for Auth, with the user's registered
 * keys). It checks what it is sent: final challenge, facet, channel binding to its own TLS
 * certificate, TLV assertions, the attestation signature, user signatures with the registered
 * keys, sign counters.
 * Reg and Auth successes carry postData and the user's X-RSeed; Dereg answers X-DEREG-ConfirmKey.
 */
package com.ellazo.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.LocalHttpServer;
import standin.SelfSigned;

public final class UafRelyingParty extends LocalHttpServer {
    public static final String AAID = "0100#0010";
    /** The app's endpoints (KicaAuthHelper): one request and one response URL for every operation. */
    private static final String REQUEST = "/krp/WR/WBST/processUafRequest.jspx";
    private static final String RESPONSE = "/krp/WR/WBST/processUafResponse.jspx";
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final char[] PASSWORD = "pw".toCharArray();

    private final X509Certificate tlsCert;
    private final X509Certificate attestationCert;
    private final String appId;
    /** userId -> the user's seed (X-RSeed), made at the first registration */
    private final Map<String, byte[]> seeds = new HashMap<>();

    /** keyID -> registered user public key */
    private final Map<String, PublicKey> keys = new LinkedHashMap<>();
    private final Map<String, String> userOfKey = new HashMap<>();
    private final Map<String, Integer> signCounters = new HashMap<>();
    /**
     * Only the challenge of the most recent request is kept, shared by all users, so a response
     * must come before any other request to this RP or it fails the challenge check.
     */
    private String lastChallenge;
    /** The context of the last registration request: only it shows the certificate DN the client sends (doRegistCertDN). */
    public String lastRequestContext;

    /** Starts the RP for the application with this AppID (its facet id). */
    public UafRelyingParty(String appId) throws Exception {
        this(appId, new SelfSigned("localhost"));
    }

    /**
     * The TLS key pair is made afresh at each start, so a client must trust it through trustStore
     * from this run.
     */
    private UafRelyingParty(String appId, SelfSigned tls) throws Exception {
        super(0, keyStore(tls), PASSWORD);
        this.appId = appId;
        tlsCert = tls.certificate;
        try (InputStream in = UafRelyingParty.class.getResourceAsStream("attestation.der")) {
            attestationCert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        server.createContext(REQUEST, ex -> handle(ex, this::appRequest));
        server.createContext(RESPONSE, ex -> handle(ex, this::appResponse));
    }

    private static KeyStore keyStore(SelfSigned tls) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tls", tls.key.getPrivate(), PASSWORD, new X509Certificate[]{tls.certificate});
        return ks;
    }

    /**
     * The RP's base URL (the setting smart.kica.rp.url): named localhost, which its certificate
     * names (the client's HTTPS host check finds no 127.0.0.1 in a certificate without alternative names).
     */
    public String url() {
        return "https://localhost:" + port();
    }

    public String requestUrl() {
        return url() + REQUEST;
    }

    public String responseUrl() {
        return url() + RESPONSE;
    }

    /** The attestation key file that the kica-auth stand-in reads (system property kica.auth.attestationKey). */
    public static String attestationKeyFile() throws Exception {
        return new File(UafRelyingParty.class.getResource("attestation.pk8").toURI()).getPath();
    }

    /** A PKCS#12 trust store holding the RP's TLS certificate. */
    public File trustStore(File dir) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("rp", tlsCert);
        File f = new File(dir, "rp-trust.p12");
        try (OutputStream os = new FileOutputStream(f)) {
            ts.store(os, "changeit".toCharArray());
        }
        return f;
    }

    private interface Handler {
        Reply handle(JsonObject body, HttpExchange ex) throws Exception;
    }

    private static final class Reply {
        final JsonObject json = new JsonObject();
        final Map<String, String> headers = new HashMap<>();
    }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        Reply r;
        try {
            r = h.handle(JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject(), ex);
        } catch (Exception e) {
            r = new Reply();
            r.json.addProperty("statusCode", 1498);
        }
        for (Map.Entry<String, String> h2 : r.headers.entrySet()) {
            ex.getResponseHeaders().add(h2.getKey(), h2.getValue());
        }
        ex.getResponseHeaders().add("Content-Type", "application/fido+uaf");
        reply(ex, 200, r.json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The rpContext that the client sent: {"context":"{\"rpContext\":\"{...}\"}"} with a request,
     * and the whole request JSON as context with a response.
     */
    private static Map<String, String> rpContext(JsonObject body) {
        JsonObject ctx = JsonParser.parseString(body.get("context").getAsString()).getAsJsonObject();
        if (ctx.has("context")) {
            ctx = JsonParser.parseString(ctx.get("context").getAsString()).getAsJsonObject();
        }
        Map<String, String> m = new HashMap<>();
        JsonObject rp = JsonParser.parseString(ctx.get("rpContext").getAsString()).getAsJsonObject();
        for (String k : rp.keySet()) {
            m.put(k, rp.get(k).getAsString());
        }
        return m;
    }

    private JsonObject header(String op) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject h = new JsonObject();
        h.add("upv", upv);
        h.addProperty("op", op);
        h.addProperty("appID", appId);
        // serverData is a fixed value, and the responses are never matched against it; state is
        // kept in lastChallenge and the maps instead.
        h.addProperty("serverData", "kica-rp");
        return h;
    }

    private Reply uafRequest(String op, JsonObject request) {
        JsonArray arr = new JsonArray();
        arr.add(request);
        JsonObject msg = new JsonObject();
        msg.addProperty("uafProtocolMessage", arr.toString());
        Reply r = new Reply();
        r.json.addProperty("statusCode", 1200);
        r.json.addProperty("op", op);
        // lifetimeMillis is advertised, but no response is refused for coming late.
        r.json.addProperty("lifetimeMillis", 60000);
        r.json.addProperty("uafRequest", msg.toString());
        return r;
    }

    private JsonObject policy(List<String> keyIds) {
        JsonObject criteria = new JsonObject();
        JsonArray aaid = new JsonArray();
        aaid.add(AAID);
        criteria.add("aaid", aaid);
        if (keyIds != null) {
            JsonArray ids = new JsonArray();
            keyIds.forEach(ids::add);
            criteria.add("keyIDs", ids);
        }
        JsonArray set = new JsonArray();
        set.add(criteria);
        JsonArray accepted = new JsonArray();
        accepted.add(set);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    private String challenge() {
        byte[] c = new byte[32];
        RANDOM.nextBytes(c);
        lastChallenge = B64URL.encodeToString(c);
        return lastChallenge;
    }

    private Reply regRequest(JsonObject body, HttpExchange ex) {
        Map<String, String> ctx = rpContext(body);
        // Each Reg request overwrites this, so it holds only the latest one.
        lastRequestContext = body.get("context").getAsString();
        JsonObject req = new JsonObject();
        req.add("header", header("Reg"));
        req.addProperty("challenge", challenge());
        req.addProperty("username", ctx.get("userId"));
        req.add("policy", policy(null));
        return uafRequest("Reg", req);
    }

    private List<String> keysOf(String userId) {
        List<String> ids = new ArrayList<>();
        userOfKey.forEach((k, u) -> {
            if (u.equals(userId)) ids.add(k);
        });
        return ids;
    }

    private Reply authRequest(JsonObject body, HttpExchange ex) {
        Map<String, String> ctx = rpContext(body);
        List<String> ids = keysOf(ctx.get("userId"));
        if (ids.isEmpty()) {
            Reply r = new Reply();
            // A user with no registered keys gets statusCode 1404 and no challenge, which leaves
            // lastChallenge unchanged.
            r.json.addProperty("statusCode", 1404);
            return r;
        }
        JsonObject req = new JsonObject();
        req.add("header", header("Auth"));
        req.addProperty("challenge", challenge());
        req.add("policy", policy(ids));
        return uafRequest("Auth", req);
    }

    private Reply deregRequest(JsonObject body, HttpExchange ex) {
        Map<String, String> ctx = rpContext(body);
        List<String> ids = keysOf(ctx.get("userId"));
        JsonArray auths = new JsonArray();
        for (String id : ids) {
            JsonObject a = new JsonObject();
            a.addProperty("aaid", AAID);
            a.addProperty("keyID", id);
            auths.add(a);
            // A user's keys are forgotten as soon as the Dereg request is issued; appResponse
            // refuses a Dereg response, so none is ever awaited.
            keys.remove(id);
            userOfKey.remove(id);
        }
        JsonObject req = new JsonObject();
        req.add("header", header("Dereg"));
        req.add("authenticators", auths);
        Reply r = uafRequest("Dereg", req);
        // The confirm key is derived only from the userId, so it is the same at every call for
        // that user.
        r.headers.put("X-DEREG-ConfirmKey", "confirm-" + ctx.get("userId"));
        return r;
    }

    private Reply appRequest(JsonObject body, HttpExchange ex) throws Exception {
        String op = body.get("op").getAsString();
        return "Reg".equals(op) ? regRequest(body, ex) : "Auth".equals(op) ? authRequest(body, ex) : deregRequest(body, ex);
    }

    private Reply appResponse(JsonObject body, HttpExchange ex) throws Exception {
        JsonObject resp = JsonParser.parseString(body.get("uafResponse").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject();
        String op = resp.getAsJsonObject("header").get("op").getAsString();
        check("Reg".equals(op) || "Auth".equals(op), "op");
        return "Reg".equals(op) ? regResponse(body, resp) : authResponse(resp);
    }

    /** Checks fcParams: challenge, facet and channel binding to this server's certificate. */
    private byte[] checkFinalChallenge(JsonObject resp) throws Exception {
        String fcParams = resp.get("fcParams").getAsString();
        JsonObject fcp = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fcParams),
                StandardCharsets.UTF_8)).getAsJsonObject();
        check(lastChallenge.equals(fcp.get("challenge").getAsString()), "challenge");
        check(appId.equals(fcp.get("facetID").getAsString()), "facetID");
        String endPoint = B64URL.encodeToString(MessageDigest.getInstance("SHA-256").digest(tlsCert.getEncoded()));
        check(endPoint.equals(fcp.getAsJsonObject("channelBinding").get("serverEndPoint").getAsString()),
                "channel binding");
        return MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
    }

    private Reply regResponse(JsonObject body, JsonObject resp) throws Exception {
        byte[] fch = checkFinalChallenge(resp);
        JsonObject assertion = resp.getAsJsonArray("assertions").get(0).getAsJsonObject();
        check("UAFV1TLV".equals(assertion.get("assertionScheme").getAsString()), "assertionScheme");
        Map<Integer, byte[]> outer = tlv(tlv(Base64.getUrlDecoder().decode(assertion.get("assertion").getAsString()))
                .get(0x3E01));
        Map<Integer, byte[]> krd = tlv(outer.get(0x3E03));
        byte[] krdRaw = outer.get(0x3E03 | RAW);
        check(AAID.equals(new String(krd.get(0x2E0B), StandardCharsets.US_ASCII)), "AAID");
        check(MessageDigest.isEqual(fch, krd.get(0x2E0A)), "final challenge hash");
        Map<Integer, byte[]> full = tlv(outer.get(0x3E07));
        // The assertion carries the authenticator's own attestation certificate (from its metadata);
        // the signature is checked with the certificate beside this class, whose key the kica-auth stand-in hands out.
        check(full.get(0x2E05) != null, "attestation certificate");
        check(verifyPss(attestationCert.getPublicKey(), krdRaw, full.get(0x2E06)), "attestation signature");
        String keyId = B64URL.encodeToString(krd.get(0x2E09));
        String user = rpContext(body).get("userId");
        keys.put(keyId, rsaPublicKey(krd.get(0x2E0C)));
        userOfKey.put(keyId, user);
        signCounters.put(keyId, ByteBuffer.wrap(krd.get(0x2E0D)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        Reply r = new Reply();
        r.json.addProperty("statusCode", 1200);
        r.json.addProperty("postData", "registered:" + keyId);
        r.headers.put("X-RSeed", seed(user));
        return r;
    }

    private Reply authResponse(JsonObject resp) throws Exception {
        byte[] fch = checkFinalChallenge(resp);
        JsonObject assertion = resp.getAsJsonArray("assertions").get(0).getAsJsonObject();
        Map<Integer, byte[]> outer = tlv(tlv(Base64.getUrlDecoder().decode(assertion.get("assertion").getAsString()))
                .get(0x3E02));
        Map<Integer, byte[]> signed = tlv(outer.get(0x3E04));
        check(AAID.equals(new String(signed.get(0x2E0B), StandardCharsets.US_ASCII)), "AAID");
        check(MessageDigest.isEqual(fch, signed.get(0x2E0A)), "final challenge hash");
        String keyId = B64URL.encodeToString(signed.get(0x2E09));
        PublicKey key = keys.get(keyId);
        check(key != null, "registered key " + keyId);
        check(verifyPss(key, outer.get(0x3E04 | RAW), outer.get(0x2E06)), "user signature");
        int counter = ByteBuffer.wrap(signed.get(0x2E0D)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // a counter of 0 means none is kept; otherwise it must grow (a clone repeats an old one)
        check(counter == 0 || counter > signCounters.get(keyId), "sign counter");
        signCounters.put(keyId, counter);
        Reply r = new Reply();
        r.json.addProperty("statusCode", 1200);
        r.json.addProperty("postData", "authenticated:" + userOfKey.get(keyId));
        r.headers.put("X-RSeed", seed(userOfKey.get(keyId)));
        return r;
    }

    private String seed(String user) {
        // Seeds are kept only in memory: a user gets the same seed from Reg and Auth within one
        // run and a new one after a restart.
        return B64URL.encodeToString(seeds.computeIfAbsent(user, u -> {
            byte[] s = new byte[16];
            RANDOM.nextBytes(s);
            return s;
        }));
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("bad " + what);
        }
    }

    /** Marks the entry holding a tag's whole TLV (header and value) rather than its value. */
    private static final int RAW = 0x10000;

    /** The TLVs at one level: tag -> value, and tag|RAW -> the whole TLV. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> m = new HashMap<>();
        if (data == null) {
            return m;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Parsing stops once fewer than 4 bytes remain; a length running past the end throws
        // BufferUnderflowException, which handle turns into 1498.
        while (b.remaining() >= 4) {
            int start = b.position();
            int tag = b.getShort() & 0xFFFF;
            int len = b.getShort() & 0xFFFF;
            byte[] v = new byte[len];
            b.get(v);
            m.put(tag, v);
            byte[] raw = new byte[len + 4];
            System.arraycopy(data, start, raw, 0, raw.length);
            m.put(tag | RAW, raw);
        }
        return m;
    }

    /** RSASSA-PSS with SHA-256, MGF1-SHA-256 and a 32-byte salt; the signature is a DER OCTET STRING. */
    private static boolean verifyPss(PublicKey key, byte[] data, byte[] derSignature) throws Exception {
        byte[] sig = derSignature;
        if (sig.length > 2 && sig[0] == 0x04) {
            // Strips the DER header: a short length such as 04 40 skips 2 bytes, while a long form
            // such as 04 82 01 00 skips 2 + 2 = 4.
            int off = (sig[1] & 0x80) == 0 ? 2 : 2 + (sig[1] & 0x7F);
            byte[] raw = new byte[sig.length - off];
            System.arraycopy(sig, off, raw, 0, raw.length);
            sig = raw;
        }
        Signature s = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    /** The user key: DER RSAPublicKey (SEQUENCE of modulus and exponent). */
    private static PublicKey rsaPublicKey(byte[] der) throws Exception {
        org.spongycastle.asn1.pkcs.RSAPublicKey k = org.spongycastle.asn1.pkcs.RSAPublicKey.getInstance(der);
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }
}
