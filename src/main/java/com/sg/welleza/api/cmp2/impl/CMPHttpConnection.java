/*
 * Implements the cmp2 connection engine over HTTP, with one HttpURLConnection per message, opened
 * and disconnected inside engineSendAndReceive; connect and close have nothing to hold and do
 * nothing.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.cmp2.CMPConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * CMP over HTTP (RFC 6712): each message is POSTed as application/pkixcmp to the URL and the
 * answer is the response body.
 */
public class CMPHttpConnection extends CMPConnection.SPI {
    private final CMPConnection.URL url;

    public CMPHttpConnection(CMPConnection.URL url) {
        this.url = url;
    }

    public void engineClose() {
    }

    public void engineConnect() throws IOException {
    }

    public byte[] engineSendAndReceive(byte[] message) throws IOException {
        // The cmp2 URL's string form must be one that java.net.URL accepts; otherwise
        // MalformedURLException, an IOException, is thrown.
        java.net.URL u = new java.net.URL(url.toString());
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/pkixcmp");
            OutputStream out = conn.getOutputStream();
            out.write(message);
            out.close();
            // Any status other than 200, including other 2xx codes, becomes an IOException
            // carrying the code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("CMP server answered HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The body is read to the end in 4096-byte chunks and returned whole.
            while ((n = in.read(buf)) > 0)
                body.write(buf, 0, n);
            in.close();
            return body.toByteArray();
        } finally {
            // Runs even when writing or the status check throws, so no connection is left open.
            conn.disconnect();
        }
    }
}
