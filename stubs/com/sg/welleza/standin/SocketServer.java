/*
 * The TCP side of the SG server stand-ins (CmpCa, LdapDirectory, CgiGateway): listens on a free
 * port of 127.0.0.1 and serves each connection in turn.
 */
package com.sg.welleza.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketServer implements Runnable {
    private final ServerSocket server;

    protected SocketServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts serving, once the server is made. */
    protected void start(String name) {
        Thread t = new Thread(this, name);
        t.setDaemon(true);
        t.start();
    }

    /** Serves one connection. */
    protected abstract void serve(InputStream in, OutputStream out) throws Exception;

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (Exception e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
