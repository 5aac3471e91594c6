/*
 * The TCP server on 127.0.0.1 that the server stand-ins speak their protocols on: it serves one
 * connection at a time with the stand-in's handler, then closes it.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LocalTcpServer {
    public interface Handler {
        void serve(Socket connection) throws Exception;
    }

    private final ServerSocket socket;

    public LocalTcpServer(Handler handler) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    handler.serve(connection);
                } catch (Exception ignored) {
                    // a broken request or a closed server
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }
}
