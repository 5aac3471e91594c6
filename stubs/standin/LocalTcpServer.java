/*
 * The TCP server on 127.0.0.1 that the server stand-ins speak their protocols on: it serves one
 * connection at a time (or each on its own thread) with the stand-in's handler, then closes it.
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
        this(handler, false);
    }

    /** parallel: each connection on a thread of its own (for stand-ins that pair two clients). */
    public LocalTcpServer(Handler handler, boolean parallel) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Runnable serve = () -> {
                        try (connection) {
                            handler.serve(connection);
                        } catch (Exception ignored) {
                            // a broken request or a closed server
                        }
                    };
                    if (parallel) {
                        daemon(serve);
                    } else {
                        serve.run();
                    }
                } catch (IOException ignored) {
                    // the server is stopped
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "stand-in");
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
