/*
 * Stand-in for the bank's site (smart.server) with its CIP access log (/cip) and E2E key (/e2ee.do):
 * HTTPS on 127.0.0.1 with the key of localhost.p12 (the pin of res/xml/network_security_config),
 * serving /notice.do, the public key (base64 X.509) of an RSA key pair made at start at /e2ee.do,
 * the Eversafe bypass policy of bank.json (EVERSAFE_POLICY) at /mode/a, where BypassPolicyDownloader reads it,
 * the pages <name>.do from <name>.html beside it, and the JSON requests (form field
 * withyou, data in _JSON_DATA._REQ_DATA) from the data of bank.json: start information, logins of
 * its users, and the other requests, each answered from what it carries and from the session of
 * the device that sent it (_COM_SSAID, the device id that every request carries). Refusals: 610
 * (log in first, action 1000), 611 (session ended, 1002), E100 (wrong ID, password or PIN), E300
 * (no muffins), E400 (bad request), E404 (unknown request id). The CIP log records what it is sent.
 */
package com.cyritro.pot.smart.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kr.or.ixrirel.bankey.messenger.IntegratedAppService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.LocalHttpServer;

public final class BankSite extends LocalHttpServer {

    /** A request as the site received it. */
    public static final class Request {
        public String method;
        public String path;
        /** Its headers, by name in any case. */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public String body;

        /** The form fields before _JSON_DATA (values are sent unencoded). */
        public Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            int json = body.indexOf("_JSON_DATA=");
            for (String pair : (json < 0 ? body : body.substring(0, json)).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return form;
        }

        /** The request id (withyou). */
        public String id() {
            return form().get("withyou");
        }

        /** The request's _REQ_DATA ({} when it sent none). */
        public JSONObject data() {
            int json = body.indexOf("_JSON_DATA=");
            try {
                JSONObject data = json < 0 ? null : new JSONObject(body.substring(json + 11)).optJSONObject("_REQ_DATA");
                return data == null ? new JSONObject() : data;
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** A device's session: its logged-in user, or none (ended: by a logout or SESSION_TIME minutes idle). */
    private static final class Session {
        JSONObject user;
        boolean ended;
        long last = System.currentTimeMillis();
        String lastLogin;
        String encKey;
        String talkId;
        final JSONArray talk = new JSONArray();
    }

    private static final class Refusal extends Exception {
        final String code;
        final int action;

        Refusal(String code, String message, int action) {
            super(message);
            this.code = code;
            this.action = action;
        }
    }

    /** The requests that need a logged-in session. */
    private static final Set<String> MEMBERS_ONLY = Set.of("SCCNT0007", "SCCNT0013", "STCNT0019", "STCNT0033", "SCCOM0068",
            "SCCOM0157", "SCCNT0043", "SCCOM0165", "STLON0085");

    /** The data the site serves from (bank.json), which it also keeps its users' changes in. */
    public final JSONObject data;
    /** What the site received, in order. */
    public final LinkedBlockingQueue<Request> received = new LinkedBlockingQueue<>();
    /** What the CIP log (/cip) received. */
    public final LinkedBlockingQueue<Request> cipLog = new LinkedBlockingQueue<>();
    /** The key pair whose public key /e2ee.do serves. */
    public final KeyPair e2e = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    /** Each user's last login time, by USER_ID. */
    private final Map<String, String> logins = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final TimeZone zone = TimeZone.getDefault();

    private BankSite(int port) throws Exception {
        super(port, keys(), "changeit".toCharArray());
        try (InputStream in = BankSite.class.getResourceAsStream("bank.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server.createContext("/", ex -> serve(ex, received));
        server.createContext("/cip", ex -> serve(ex, cipLog));
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = BankSite.class.getResourceAsStream("localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** Starts the site on the given port of 127.0.0.1 (0: any free port); base() is its URL, for smart.server. */
    public static BankSite start(int port) throws Exception {
        return new BankSite(port);
    }

    /** The next request received (waits up to 10 s), or null. */
    public Request take() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** Records an exchange in the log given and answers it (the CIP log with an empty 200). */
    private void serve(HttpExchange ex, LinkedBlockingQueue<Request> log) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().toString();
        ex.getRequestHeaders().forEach((name, values) -> r.headers.put(name, values.get(0)));
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.add(r);
        byte[] out;
        try {
            // Every request under /cip is only recorded: whatever its path, method or body, it
            // gets an empty 200 and never reaches respond, so it touches no session.
            out = log == cipLog ? new byte[0] : respond(ex, r);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, out == null ? 404 : 200, out == null ? new byte[0] : out);
    }

    /** The body of the answer to a request of the site (null: not found). */
    private synchronized byte[] respond(HttpExchange ex, Request r) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        if (path.equals("/notice.do")) {
            return data.getJSONObject("NOTICE").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/e2ee.do")) {
            // The key pair is made anew at each start, so the public key served here differs from
            // one run to the next and is never stored.
            return Base64.getEncoder().encode(e2e.getPublic().getEncoded());
        } else if (path.equals("/mode/a")) {
            return data.getJSONObject("EVERSAFE_POLICY").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/json.do") || path.equals("/login.do")) {
            return answer(r).toString().getBytes(StandardCharsets.UTF_8);
        }
        InputStream page = path.endsWith(".do")
                ? BankSite.class.getResourceAsStream(path.substring(1, path.length() - 3) + ".html") : null;
        // A path that ends in neither a known name nor .do, or a .do name without a matching .html
        // beside this class, gets an empty 404.
        if (page == null) return null;
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        try (InputStream in = page) {
            return in.readAllBytes();
        }
    }

    /** The JSON answer to a request, in the app's envelope, within the session of the device that sent it. */
    private JSONObject answer(Request r) throws JSONException {
        // Sessions live only in memory and are keyed by _COM_SSAID alone, so all requests that
        // lack it share one session, and a restart forgets every login.
        String device = r.form().getOrDefault("_COM_SSAID", "");
        Session session = sessions.computeIfAbsent(device, d -> new Session());
        // An idle session is ended only when its device's next request arrives, and only if a user
        // was logged in; with SESSION_TIME 10 the limit is 600000 ms.
        long idle = data.getJSONObject("START").getInt("SESSION_TIME") * 60000L;
        if (session.user != null && System.currentTimeMillis() - session.last > idle) {
            session.user = null;
            session.ended = true;
        }
        session.last = System.currentTimeMillis();
        JSONObject reply = new JSONObject().put("H_RETURN_CD", "0000").put("H_RETURN_MSG", "");
        try {
            reply.put("_RES_DATA", service(r.id(), r.data(), session, reply));
        } catch (Refusal refusal) {
            reply = new JSONObject().put("H_RETURN_CD", refusal.code).put("H_RETURN_MSG", refusal.getMessage())
                    .put("H_ACTION_CD", refusal.action);
        }
        return reply;
    }

    private JSONObject service(String id, JSONObject req, Session s, JSONObject reply)
            throws JSONException, Refusal {
        if (id == null) id = "";
        switch (id) {
            case "STCNT0012":
                return startInfo();
            case "SCCOM0071":
                return new JSONObject().put("SERVER_TIME", now("yyyyMMddHHmmss"));
            case "SCLGN0002": case "SCLGN0004": case "SCLGN0005": case "SCLGN0024": case "SCLGN0029":
                return login(req, s, reply);
            case "SCLGN0019":
                s.ended |= s.user != null;
                s.user = null;
                return new JSONObject();
            case "SCCNT0010": case "SCCNT0011": case "SCCNT0012":
                return places(id, req);
            case "SCCOM0158":
                // The key is 32 hex characters from 16 random bytes, and decrypt uses the UTF-8
                // bytes of those characters as a 32-byte AES key.
                s.encKey = hex(16);
                return new JSONObject().put("ENC_KEY", s.encKey);
            case "SCCER0050":
                return bankSign(req);
            default:
                break;
        }
        if (!MEMBERS_ONLY.contains(id)) {
            throw new Refusal("E404", "This service is not available.", 1000);
        }
        JSONObject user = user(s);
        switch (id) {
            case "SCCNT0007":
                String agree = req.optString("PSH_SVC_AGR_YN");
                if (!agree.equals("T") && !agree.equals("F")) throw new Refusal("E400", "Agree (T) or refuse (F).", 1000);
                user.put("PSH_SVC_AGR_YN", agree).put("PUSH_STATUS", "PUSH0000");
                return new JSONObject().put("STATUS", "PUSH0000").put("PSH_SVC_AGR_YN", agree);
            case "SCCNT0013":
                JSONObject info = new JSONObject().put("USER_NAME", user.getString("USER_NM")).put("LAST_LOGIN_TIME", s.lastLogin);
                for (String key : new String[] {"SECU_GRADE", "MESSAGE_TEXT", "MESSAGE_LINK", "PSN_IMG", "USER_MSG_BANNER_YN",
                        "USER_MSG_BANNER_IMG"}) {
                    info.put(key, user.optString(key));
                }
                return info;
            case "STCNT0019":
                return game(req, user);
            case "STCNT0033":
                return new JSONObject().put("data", talk(req, s));
            case "SCCOM0068":
                // Each call makes a new random token, and the shown code neither keeps nor checks
                // any of them.
                return new JSONObject().put("_SSO_TOKEN", hex(16));
            case "SCCOM0157":
                // Gives 21 characters: SSC, 14 digits of local time, then 4 hex characters from 2
                // random bytes.
                return new JSONObject().put("TRNCD", "SSC" + now("yyyyMMddHHmmss") + hex(2));
            case "SCCNT0043":
                // The PIN is random and zero-padded (4521 gives 00004521), and it is kept nowhere,
                // so no later request is checked against it.
                return new JSONObject().put("AUTH_PIN_8", String.format("%08d", random.nextInt(100000000)))
                        .put("OTP_SERIAL_NO", user.getString("OTP_SERIAL_NO"));
            case "SCCOM0165":
                if (!user.getString("PIN").equals(req.optString("PWD"))) throw new Refusal("E100", "The PIN is wrong.", 1000);
                // The device check runs only when _COM_SMT_UNIQUEID_ENC is sent; with no ENC_KEY
                // issued in this session, or a failed decryption, decrypt gives null and the
                // request is refused.
                if (req.has("_COM_SMT_UNIQUEID_ENC")
                        && !req.optString("_COM_SMT_UNIQUEID").equals(decrypt(s.encKey, req.getString("_COM_SMT_UNIQUEID_ENC")))) {
                    throw new Refusal("E400", "This is not the device of the session.", 1000);
                }
                return new JSONObject();
            default: // STLON0085
                if (!user.getString("USER_ID").equals(req.optString("USER_ID"))) throw new Refusal("E400", "Not your data.", 1000);
                return new JSONObject().put("PS_NO", user.getString("PS_NO"));
        }
    }

    /** The logged-in user of the session, or the refusal the app gets without one. */
    private static JSONObject user(Session s) throws Refusal {
        if (s.user != null) return s.user;
        if (s.ended) {
            s.ended = false;
            throw new Refusal("611", "Your session has ended. Log in again.", 1002);
        }
        throw new Refusal("610", "Log in to use this service.", 1000);
    }

    /** The start information (STCNT0012): START of the data with the server's time and the actions as iwebaction URLs. */
    private JSONObject startInfo() throws JSONException {
        JSONObject start = new JSONObject(data.getJSONObject("START").toString());
        start.put("SERVER_TIME", now("yyyyMMddHHmmss"));
        for (String list : new String[] {"LINK_INFO", "BANNER_INFO"}) {
            JSONArray items = start.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject action = items.getJSONObject(i).optJSONObject("IWEB_ACTION");
                if (action != null) items.getJSONObject(i).put("IWEB_ACTION", "iwebaction:" + action);
            }
        }
        return start;
    }

    private JSONObject login(JSONObject req, Session s, JSONObject reply) throws JSONException, Refusal {
        JSONArray users = data.getJSONArray("USERS");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            // Passwords are compared as plain text with PWD in bank.json, and the first user whose
            // ID and password both match is logged in.
            if (user.getString("USER_ID").equals(req.optString("USER_ID")) && user.getString("PWD").equals(req.optString("PWD"))) {
                s.user = user;
                s.ended = false;
                // The previous login time is kept per USER_ID across all devices, so a login from
                // any device counts; it is empty for the first login since start.
                s.lastLogin = logins.getOrDefault(user.getString("USER_ID"), "");
                logins.put(user.getString("USER_ID"), now("yyyy.MM.dd HH:mm"));
                JSONObject answer = new JSONObject(user.toString());
                answer.remove("PWD");
                answer.remove("PIN");
                if (req.optString("target").length() > 0) {
                    reply.put("H_ACTION_CD", 1005)
                            .put("H_RETURN_URL", URLDecoder.decode(req.getString("target"), StandardCharsets.UTF_8));
                }
                return answer;
            }
        }
        throw new Refusal("E100", "The ID or password is wrong.", 1000);
    }

    /** Branches and ATMs (SCCNT0010), apartments (SCCNT0011) or coupons (SCCNT0012) within _range metres. */
    private JSONObject places(String id, JSONObject req) throws JSONException, Refusal {
        double lat;
        double lon;
        double range;
        try {
            lat = Double.parseDouble(req.getString("_map_y_pt"));
            lon = Double.parseDouble(req.getString("_map_x_pt"));
            range = Double.parseDouble(req.getString("_range"));
        } catch (JSONException | NumberFormatException e) {
            throw new Refusal("E400", "A place and a range are needed.", 1000);
        }
        String type = req.optString("_search_type", "1");
        JSONArray all = data.getJSONArray(id.equals("SCCNT0010") ? "BRANCHES" : id.equals("SCCNT0011") ? "APARTMENTS" : "COUPONS");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = new JSONObject(all.getJSONObject(i).toString());
            double dLat = Math.toRadians(Double.parseDouble(p.getString("_map_y_pt")) - lat);
            double dLon = Math.toRadians(Double.parseDouble(p.getString("_map_x_pt")) - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(lat + Math.toDegrees(dLat))) * Math.pow(Math.sin(dLon / 2), 2);
            // Great-circle distance in metres by the haversine formula, compared with the range
            // given.
            boolean near = 2 * 6371000 * Math.asin(Math.sqrt(a)) <= range;
            // types: 1 all, 2 branches, 3 ATMs, 4 global ATMs, 5 24-hour ATMs
            boolean kind = !id.equals("SCCNT0010") || type.equals("1")
                    || (type.equals("2") && p.getString("_map_category").equals("1"))
                    || (type.equals("3") && p.getString("_map_category").equals("2"))
                    || (type.equals("4") && p.getString("_is_global").equals("1"))
                    || (type.equals("5") && p.getString("_is_24atm").equals("1"));
            boolean store = !req.has("_mng_no") || req.getString("_mng_no").equals(p.optString("_mng_no"));
            if (near && kind && store) {
                if (id.equals("SCCNT0010")) p.put("_search_type", type);
                found.put(p);
            }
        }
        return new JSONObject().put("_info_list", found);
    }

    /** The muffin game: R reads the user's muffins and games, D spends muffins on a game, C adds won ones. */
    private static JSONObject game(JSONObject req, JSONObject user) throws JSONException, Refusal {
        String type = req.optString("TYPE");
        if (!type.equals("R")) {
            int point;
            try {
                point = Integer.parseInt(req.optString("ADD_POINT"));
            } catch (NumberFormatException e) {
                throw new Refusal("E400", "ADD_POINT is not a number.", 1000);
            }
            if (type.equals("D") && point < 0 && user.getInt("MUFFIN_COUNT") + point >= 0) {
                // Muffin and game counts are written into the user objects of data, so they last
                // only until the site is restarted.
                user.put("MUFFIN_COUNT", user.getInt("MUFFIN_COUNT") + point).put("GAME_COUNT", user.getInt("GAME_COUNT") + 1);
            } else if (type.equals("C") && point >= 0) {
                user.put("MUFFIN_COUNT", user.getInt("MUFFIN_COUNT") + point);
            } else {
                throw type.equals("D") ? new Refusal("E300", "No muffins left.", 1000)
                        : new Refusal("E400", "Unknown game request.", 1000);
            }
        }
        return new JSONObject().put("MUFFIN_COUNT", user.getInt("MUFFIN_COUNT")).put("GAME_COUNT", user.getInt("GAME_COUNT"));
    }

    /** The session's talk with the bank's agent (STCNT0033), by its command. */
    private JSONObject talk(JSONObject req, Session s) throws JSONException, Refusal {
        JSONObject config = data.getJSONObject("TALK");
        String command = req.optString("command");
        if (command.equals("TalkAvailable") || command.equals("TalkWritingStatus") || command.equals("CallIn")) {
            return new JSONObject();
        } else if (command.equals("TalkConfig")) {
            return new JSONObject().put("messageInterval", config.getString("messageInterval"))
                    .put("readImgFlag", config.getString("readImgFlag"));
        } else if (command.equals("TalkStart")) {
            s.talkId = "T" + hex(4);
            for (int i = s.talk.length() - 1; i >= 0; i--) {
                s.talk.remove(i);
            }
            say(s, "ASS", "A", config.getString("agent"), config.getString("greeting"));
            return new JSONObject().put("talkId", s.talkId);
        }
        if (s.talkId == null || !s.talkId.equals(req.optString("talkId"))) {
            throw new Refusal("E400", "There is no such talk.", 1000);
        }
        if (command.equals("TalkSend")) {
            say(s, "MSG", "C", s.user.getString("USER_NM"), req.optString("message"));
        } else if (command.equals("TalkEnd")) {
            say(s, "CEN", "C", s.user.getString("USER_NM"), "").put("existAfterSurvey", "N");
        } else if (!command.equals("TalkReceive") && !command.equals("TalkContents")) {
            throw new Refusal("E400", "Unknown talk command.", 1000);
        }
        int after = command.equals("TalkContents") ? 0 : req.optInt("seq");
        JSONArray messages = new JSONArray();
        for (int i = 0; i < s.talk.length(); i++) {
            if (s.talk.getJSONObject(i).getInt("seq") > after) messages.put(s.talk.getJSONObject(i));
        }
        return new JSONObject().put("messages", messages);
    }

    private JSONObject say(Session s, String type, String flag, String sender, String msg) throws JSONException {
        JSONObject m = new JSONObject().put("seq", s.talk.length() + 1).put("talkId", s.talkId).put("type", type).put("flag", flag)
                .put("sender", sender).put("msg", msg).put("cdate", now("yyyyMMddHHmmss"));
        s.talk.put(m);
        return m;
    }

    /** A BankSign session (SCCER0050): the key the app sent is handed to the bank app's server side under a new session key. */
    private JSONObject bankSign(JSONObject req) throws JSONException, Refusal {
        byte[] key;
        try {
            key = Base64.getMimeDecoder().decode(URLDecoder.decode(req.getString("encKey"), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            throw new Refusal("E400", "A session key is needed.", 1000);
        }
        String sessionKey = hex(16);
        IntegratedAppService.openSession(sessionKey, key);
        JSONObject bank = data.getJSONObject("BANK");
        return new JSONObject().put("sessionKey", sessionKey).put("bankCd", bank.getString("bankCd"))
                .put("bankNm", bank.getString("bankNm"));
    }

    private String now(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(zone);
        return f.format(new Date());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** The text that the app's AES256Cipher (AES/ECB of the key's characters, hex) sealed with the session's ENC_KEY, or null. */
    private static String decrypt(String key, String hex) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(aes.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
