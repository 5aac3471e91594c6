package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.cmp2.CMPConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * CMP over TCP (cmp://host:port): each message is framed as a 4-byte big-endian length (the
 * message length plus one), a flag byte, and the DER message. A CA that closes the connection
 * instead of answering (after a confirmation) gives an empty answer.
 */
public class CMPSocketConnection extends CMPConnection.SPI {
    private final CMPConnection.URL url;
    private Socket socket;

    public CMPSocketConnection(CMPConnection.URL url) {
        this.url = url;
    }

    public void engineClose() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignore) {
        }
    }

    public void engineConnect() throws IOException {
        socket = new Socket(url.getHost(), url.getPort());
    }

    public byte[] engineSendAndReceive(byte[] message) throws IOException {
        if (socket == null || socket.isClosed())
            throw new IllegalStateException("not connected!");
        int total = message.length + 1;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[] { (byte) (total >>> 24), (byte) (total >>> 16), (byte) (total >>> 8), (byte) total, 0 });
        frame.write(message);
        OutputStream out = socket.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();

        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[5];
        try {
            in.readFully(head);
        } catch (EOFException closed) {
            return new byte[0];
        }
        int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        byte[] data = new byte[len - 1];
        in.readFully(data);
        return data;
    }
}
