/*
 * Adapts the cmp TCP connection to the cmp2 engine interface. The constructor builds that
 * connection from the URL's host and port only, and each engine call is passed straight through.
 * Connect, send-and-receive and close therefore follow that connection's own rules and exceptions.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.cmp2.CMPConnection;

import java.io.IOException;

/**
 * CMP over TCP (cmp://host:port), framed as the cmp client's connection frames it: a 4-byte
 * big-endian length (the message length plus one), a flag byte, and the DER message. A CA that
 * closes the connection instead of answering (after a confirmation) gives an empty answer.
 */
public class CMPSocketConnection extends CMPConnection.SPI {
    private final com.sg.welleza.api.cmp.CMPConnection conn;

    public CMPSocketConnection(CMPConnection.URL url) {
        conn = new com.sg.welleza.api.cmp.CMPConnection(url.getHost(), url.getPort());
    }

    public void engineClose() {
        conn.close();
    }

    public void engineConnect() throws IOException {
        conn.connect();
    }

    public byte[] engineSendAndReceive(byte[] message) throws IOException {
        return conn.sendAndReceive(message);
    }
}
