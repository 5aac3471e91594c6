/*
 * Stand-in for a site that a SAS scraping job logs into (public sites such as NHIS, not reachable
 * here), on 127.0.0.1: POST /login (form id, pw) checks the user list it is given, opens a session
 * (cookie JSESSIONID) and redirects to /home, which greets the session's user; its other pages are
 * sent gzip-compressed to a client that accepts gzip; any other path is 404.
 */
package kr.co.solledor.sasapi.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import standin.LocalHttpServer;
import standin.PlainHttpServer;

public class LoginSite {
    private final Map<String, String> users;
    private final Map<String, String> pages;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final PlainHttpServer server;

    /** users: id to password; pages: path to HTML */
    public LoginSite(Map<String, String> users, Map<String, String> pages) throws IOException {
        this.users = users;
        this.pages = pages;
        server = new PlainHttpServer(this::answer);
    }

    private byte[] answer(PlainHttpServer.Request request) throws IOException {
        if (request.path.equals("/login") && request.method.equals("POST")) {
            Map<String, String> form = LocalHttpServer.form(new String(request.body, StandardCharsets.UTF_8));
            String id = form.get("id");
            if (id == null || !users.containsKey(id) || !users.get(id).equals(form.get("pw"))) {
                return page("401 Unauthorized", "login failed", false);
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, id);
            return PlainHttpServer.response("302 Found", "Set-Cookie: JSESSIONID=" + session + "; Path=/\r\nLocation: "
                    + base() + "/home\r\n", new byte[0]);
        }
        if (request.path.equals("/home")) {
            String cookie = request.headers.getOrDefault("cookie", "");
            String user = sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
            return user == null ? page("401 Unauthorized", "login required", false) : page("200 OK", "welcome " + user, false);
        }
        if (pages.containsKey(request.path)) {
            return page("200 OK", pages.get(request.path), request.headers.getOrDefault("accept-encoding", "").contains("gzip"));
        }
        return page("404 Not Found", "not here", false);
    }

    private static byte[] page(String status, String text, boolean gzip) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
        }
        return PlainHttpServer.response(status, "Content-Type: text/html; charset=UTF-8\r\n"
                + (gzip ? "Content-Encoding: gzip\r\n" : ""), body);
    }

    public String base() {
        return server.base();
    }

    public void stop() throws IOException {
        server.stop();
    }
}
