/*
 * The TCP server on 127.0.0.1 that the server stand-ins speak their protocols on: it serves one
 * connection at a time (or each on its own thread) with the stand-in's handler, then closes it.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalTcpServer {
    public interface Handler {
        void serve(Socket connection) throws Exception;
    }

    private final ServerSocket socket;
    private final ExecutorService serving;
    private final Thread accepting;

    public LocalTcpServer(Handler handler) throws IOException {
        this(handler, false);
    }

    /** parallel: each connection on a thread of its own (for stand-ins that pair two clients). */
    public LocalTcpServer(Handler handler, boolean parallel) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        serving = parallel ? Executors.newCachedThreadPool(LocalTcpServer::daemon)
                : Executors.newSingleThreadExecutor(LocalTcpServer::daemon);
        accepting = daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    serving.execute(() -> {
                        try (connection) {
                            handler.serve(connection);
                        } catch (Exception ignored) {
                            // a broken request or a closed server
                        }
                    });
                } catch (IOException ignored) {
                    // the server is stopped
                }
            }
        });
        accepting.start();
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "stand-in");
        thread.setDaemon(true);
        return thread;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** When it returns, the port takes no more connections; connections being served run on. */
    public void stop() throws IOException {
        socket.close();
        try {
            accepting.join(); // the socket closes for good only when the thread leaves accept()
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serving.shutdown();
    }
}
