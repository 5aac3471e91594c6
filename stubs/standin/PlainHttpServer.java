/*
 * A plain HTTP/1.1 server on 127.0.0.1 for the server stand-ins whose clients read header names in
 * their own case (the JDK's HttpServer rewrites them, e.g. Set-Cookie to Set-cookie): one request
 * a connection, answered by the stand-in's handler.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PlainHttpServer extends LocalTcpServer {
    public interface Handler {
        byte[] answer(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public String client;
        /** header names in lower case */
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;
    }

    public PlainHttpServer(Handler handler) throws IOException {
        super(connection -> connection.getOutputStream().write(handler.answer(read(connection))));
    }

    private static Request read(Socket connection) throws IOException {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        Request request = new Request();
        request.client = connection.getInetAddress().getHostAddress();
        String[] start = line(in).split(" ");
        request.method = start[0];
        request.path = start[1];
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        request.body = new byte[Integer.parseInt(request.headers.getOrDefault("content-length", "0"))];
        in.readFully(request.body);
        return request;
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    /** A whole response: status ("200 OK"), header lines each ending in CRLF, and the body. */
    public static byte[] response(String status, String headers, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: Close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        return out.toByteArray();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }
}
