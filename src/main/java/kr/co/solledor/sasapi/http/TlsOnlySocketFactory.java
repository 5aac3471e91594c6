/*
 * Wraps the default HttpsURLConnection socket factory so that every socket it makes gets the
 * delegate's default cipher suites and every supported protocol whose name lacks "SSL". Each
 * createSocket variant delegates and then applies the same two settings before returning the
 * socket. HttpManager installs it when it retries after a failed handshake.
 */
package kr.co.solledor.sasapi.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsOnlySocketFactory extends SSLSocketFactory {
    /**
     * Captured once in the constructor, so a later change to the default factory does not reach
     * this instance.
     */
    private SSLSocketFactory delegate;

    public TlsOnlySocketFactory() {
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Starts from the socket's supported protocols, not its enabled ones, so the result can enable
     * protocols the default set left off. {"SSLv3", "TLSv1.2", "SSLv2Hello"} becomes {"TLSv1.2"}.
     */
    private static String[] removeSslProtocols(SSLSocket socket) {
        List<String> protocols = new ArrayList<>(Arrays.asList(socket.getSupportedProtocols()));
        Iterator<String> iterator = protocols.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().contains("SSL")) {
                iterator.remove();
            }
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port);
        // Setting the suites replaces what the delegate enabled with the delegate's default list.
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
        socket.setEnabledProtocols(removeSslProtocols(socket));
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port, localHost, localPort);
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
        socket.setEnabledProtocols(removeSslProtocols(socket));
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port);
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
        socket.setEnabledProtocols(removeSslProtocols(socket));
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) this.delegate.createSocket(address, port, localAddress, localPort);
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
        socket.setEnabledProtocols(removeSslProtocols(socket));
        return socket;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        SSLSocket addr = (SSLSocket) this.delegate.createSocket(socket, host, port, autoClose);
        addr.setEnabledCipherSuites(getDefaultCipherSuites());
        addr.setEnabledProtocols(removeSslProtocols(addr));
        return addr;
    }

    /**
     * Both cipher lists come straight from the delegate, so the suites enabled on each socket
     * match its defaults.
     */
    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
}
