/*
 * Stand-in for Twitter's OAuth 1.0a and REST service (not reachable here), on 127.0.0.1, for one
 * registered app (consumer key and secret, callback URL): it checks each request's HMAC-SHA1
 * signature, issues request tokens, lets a user approve one at /oauth/authorize (screen_name
 * given: redirect to the callback with a verifier), trades it for an access token, and posts
 * statuses for the token's user (1.1/statuses/update.json). twitter4j's OAuth and REST base URLs
 * point at it (url(path)).
 */
package twitter4j.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import standin.LocalHttpServer;

public class TwitterServer extends LocalHttpServer {
    private final String consumerKey;
    private final String consumerSecret;
    private final String callback;
    /** token to {secret, verifier or user} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** token to {secret, user} */
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> userIds = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    /** the statuses posted, as "screen_name: text" */
    public final List<String> statuses = new CopyOnWriteArrayList<>();

    public TwitterServer(String consumerKey, String consumerSecret, String callback) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callback = callback;
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                reply(exchange, 500, new byte[0]);
            }
        });
    }

    public String url(String path) {
        return base() + path;
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
    }

    /** The request's parameters if its signature is good under the token secret, else null. */
    private static Map<String, String> signed(HttpExchange exchange, Map<String, String> params, String consumerSecret,
                                              Map<String, String[]> tokens) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return null;
        }
        // The oauth_timestamp and oauth_nonce only enter the signature base string and are never
        // checked here, unlike Twitter, which rejects a request whose timestamp is far from its
        // clock.
        Map<String, String> signing = new TreeMap<>(params);
        for (String part : auth.substring(6).split(",")) {
            String[] pair = part.trim().split("=", 2);
            signing.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
        }
        String signature = signing.remove("oauth_signature");
        signing.remove("realm");
        String token = signing.get("oauth_token");
        String tokenSecret = token == null ? "" : tokens.containsKey(token) ? tokens.get(token)[0] : null;
        if (signature == null || tokenSecret == null) {
            return null;
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> param : signing.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature) ? signing : null;
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = new TreeMap<>();
        params.putAll(form(exchange.getRequestURI().getRawQuery()));
        params.putAll(form(read(exchange.getRequestBody())));
        if (path.equals("/oauth/authorize")) {
            // Here any screen_name is approved with no login or password, unlike Twitter's
            // authorize page, which makes the user sign in before it redirects with a verifier.
            String[] request = requestTokens.get(params.getOrDefault("oauth_token", ""));
            if (request == null) {
                reply(exchange, 404, new byte[0]);
            } else if (params.containsKey("screen_name")) {
                // the user approves: the verifier stands for the user until the token is traded
                String verifier = UUID.randomUUID().toString();
                request[1] = verifier + " " + params.get("screen_name");
                exchange.getResponseHeaders().add("Location", callback + "?oauth_token=" + params.get("oauth_token")
                        + "&oauth_verifier=" + verifier);
                reply(exchange, 302, new byte[0]);
            } else {
                reply(exchange, 200, ("<form action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                        + params.get("oauth_token") + "\"><input name=\"screen_name\"><input type=\"submit\" value=\"Authorize app\"></form>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> oauth = signed(exchange, params, consumerSecret,
                path.equals("/oauth/access_token") ? requestTokens : accessTokens);
        if (oauth == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            reply(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/oauth/request_token")) {
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            // Any oauth_callback sent with the request is ignored, and the approval always
            // redirects to the callback given to the constructor, while Twitter redirects to the
            // oauth_callback of the request token.
            requestTokens.put(token, new String[]{secret, ""});
            reply(exchange, 200, ("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/oauth/access_token")) {
            String[] request = requestTokens.get(oauth.get("oauth_token"));
            String[] approval = request[1].split(" ", 2);
            if (approval.length < 2 || !approval[0].equals(oauth.get("oauth_verifier"))) {
                reply(exchange, 401, new byte[0]);
                return;
            }
            requestTokens.remove(oauth.get("oauth_token"));
            String token = userIds.computeIfAbsent(approval[1], name -> ids.incrementAndGet()) + "-" + UUID.randomUUID();
            String secret = UUID.randomUUID().toString();
            accessTokens.put(token, new String[]{secret, approval[1]});
            reply(exchange, 200, ("oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + userIds.get(approval[1])
                    + "&screen_name=" + approval[1]).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/1.1/statuses/update.json") && params.containsKey("status")) {
            String user = accessTokens.get(oauth.get("oauth_token"))[1];
            // Any status text is taken here, even a repeat or a long one, unlike Twitter, which
            // refuses a duplicate status or one over its length limit.
            statuses.add(user + ": " + params.get("status"));
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            long id = ids.incrementAndGet();
            reply(exchange, 200, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", params.get("status"))
                    .put("created_at", now).put("user", new JSONObject().put("id", userIds.get(user)).put("screen_name", user)
                            .put("name", user).put("created_at", now)).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }
}
