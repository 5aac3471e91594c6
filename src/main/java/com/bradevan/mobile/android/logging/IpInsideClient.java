/*
 * Sends a logged packet to a server and recovers an IP address that the server reports back,
 * through static methods that share nothing but the log tag. sendWasRequest posts the packet as a
 * form field over HttpURLConnection and reduces the outcome to a status number. getNatIp posts a
 * prepared body to a fixed agent path and reads the response_ip header. sendSocketPacket writes
 * raw bytes on a TCP socket and scans the reply text for a RESPONSE_IP line. buildHttpRequest only
 * assembles HTTP/1.1 request text and sends nothing, and no method here calls another, so callers
 * choose the order.
 */
package com.bradevan.mobile.android.logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public final class IpInsideClient {

    /**
     * Tag used by the HTTP methods; sendSocketPacket logs under its own per-site tags instead.
     */
    private static final String logTag = "IPinside";

    /**
     * Returns 0 when the server answers 200, the response code itself for any other status, and -1
     * when any exception is thrown, from a malformed URL through a timeout to a failed status
     * read. nHttpTimeout is in milliseconds and bounds both connecting and reading.
     */
    public static int sendWasRequest(final String smartSender, final String packetLog, final int nHttpTimeout, final String sendUrl) {

        HttpURLConnection nConnection = null;
        StringBuffer reData;
        int nReturn = 0;

        try {
            URL nurl = new URL(sendUrl);

            nConnection = (HttpURLConnection) nurl.openConnection();

            nConnection.setConnectTimeout(nHttpTimeout);
            nConnection.setReadTimeout(nHttpTimeout);
            nConnection.setDefaultUseCaches(false);
            // Output must be enabled before getOutputStream is called, or the body write is
            // rejected.
            nConnection.setDoOutput(true);
            nConnection.setRequestMethod("POST");
            nConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            reData = new StringBuffer();

            // Only packetLog is URL-encoded as UTF-8, so "a b&c" is sent as nip=a+b%26c;
            // smartSender is appended as given and must already be form-safe.
            reData.append("smartSender=").append(smartSender).append("&nip=").append(URLEncoder.encode(packetLog, "UTF-8"));

            // Writing the body and then asking for the response code is what sends the request and
            // waits for the reply.
            nConnection.getOutputStream().write(reData.toString().getBytes());

            Log.i(logTag, "WAS Result:" + nConnection.getResponseCode());

            // The first getResponseCode call stores the status, so these later calls read it again
            // without resending.
            if (nConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                nReturn = nConnection.getResponseCode();
            }

        } catch (Exception ex) {
            Log.i(logTag, "WAS Send Error");
            ex.printStackTrace();
            nReturn = -1;

        } finally {

            // Disconnect runs on every path, including after an exception, before nReturn is
            // returned.
            if (nConnection != null) {
                nConnection.disconnect();
            }

        }

        return nReturn;
    }

    /**
     * Builds header lines joined by CRLF, then a blank line, then the body, and returns them as
     * one string. Any nMode other than 1 takes the second branch. Both branches use POST; mode 1
     * adds Content-Type and Accept, the other adds Connection: close and Accept-Encoding: gzip. A
     * null packetLog gives an empty body and Content-length 0.
     */
    public static String buildHttpRequest(final int nMode, final String path, final String host, final int port, final String packetLog) {
        StringBuffer httpRequest = new StringBuffer();
        StringBuffer httpHeader = new StringBuffer();
        String newLine = "\r\n";
        String requestLine = null;
        String resourceUrl = path;
        String httpVersion = "HTTP/1.1";
        String body = "";
        String accept = null;
        String contentType = "Content-Type: application/x-www-form-urlencoded; charset=utf-8\r\n";
        if (packetLog != null) {
            body = packetLog;
        }
        if (nMode == 1)
        {
            String reqMethod = "POST";
            requestLine = reqMethod + " " + resourceUrl + " " + httpVersion + newLine;
            //Host
            String hostField = host;
            // The port is added to Host only when it is not 80, so host "h" with port 8080 gives
            // "Host: h:8080", while port 80 gives "Host: h".
            if (port != 80) {
                hostField = host + ":" + port;
            }
            httpHeader.append(requestLine);
            httpHeader.append(String.format("Host: %s\r\n", hostField));
            //Content-length
            int contentLength = body.getBytes().length;
            httpHeader.append("Content-length: ").append(contentLength).append(newLine);
            httpHeader.append(contentType);
            accept = "Accept: */*\r\n";
            httpHeader.append(accept);

            newLine = "\r\n";
            httpHeader.append(newLine);
        } else
        {
            requestLine = "POST " + resourceUrl + " " + httpVersion + newLine;
            //Host
            String hostField = host;
            if (port != 80) {
                hostField = host + ":" + port;
            }
            httpHeader.append(requestLine);
            httpHeader.append(String.format("Host: %s\r\n", hostField));
            //Content-length
            int contentLength = body.getBytes().length;
            httpHeader.append("Content-length: ").append(contentLength).append(newLine);
            httpHeader.append("Connection:").append("close").append(newLine);
            // The doubled CRLF ends this header line and also supplies the blank line that
            // separates headers from the body.
            httpHeader.append("Accept-Encoding:").append("gzip").append("\r\n\r\n");
        }

        httpRequest.append(httpHeader);

        if (body != null) {
            httpRequest.append(body);
        }

        return httpRequest.toString();
    }
    //Recv IP Request
    public static String getNatIp(final String decodedMeta, final int decodedMetaPort, final int timeout, final String sendRequest) {
        // Returns the response_ip header for a 200 answer, or an empty string when the host is
        // null or empty, the port is negative, the status is not 200, the header is absent, or any
        // exception occurs.
        String resHeader = "";
        String key = "";

        HttpURLConnection connection = null;
        URL url = null;
        StringBuilder tmp = new StringBuilder();

        if(decodedMeta == null || decodedMeta.isEmpty() || decodedMetaPort < 0) {
            new StringBuilder("Nat Malformed ip=").append(decodedMeta).append(", port=").append(decodedMetaPort);
            return resHeader;
        }

        // Timeouts under one second fall back to 3000 ms, so 500 becomes 3000 while 1500 stays
        // 1500.
        int tm = 3000;
        if(timeout >= 1000) {
            tm = timeout;
        }

        try {
            tmp.append("http://" + decodedMeta);
            if(decodedMetaPort != 80) {
                tmp.append(String.format(":%d", decodedMetaPort));
            }
            tmp.append("/androidagent.jsc");

            new StringBuilder("URL: ").append(tmp.toString());

            url = new URL(tmp.toString());
            connection = (HttpURLConnection)url.openConnection();
            if( connection != null ) {
                connection.setConnectTimeout( tm );
                connection.setReadTimeout( tm );
                connection.setRequestMethod( "POST" );

                // Only a non-empty sendRequest is written; otherwise the POST goes out with no
                // body.
                if( sendRequest != null && ! sendRequest.isEmpty() ) {
                    connection.setDoOutput( true );
                    OutputStream os = connection.getOutputStream();
                    os.write( sendRequest .getBytes() );
                }

                if( connection.getResponseCode() == 200 ) {
                    // The assignment inside the condition sets key, so the second lookup reads the
                    // same header; a missing header yields an empty string rather than null.
                    resHeader = connection.getHeaderField( key = "response_ip" ) == null ? "" : connection.getHeaderField( key );
                }

                Log.i(logTag, "getNatIP responseCode="+connection.getResponseCode());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if( connection != null ) {
                connection.disconnect();
            }
        }

        return resHeader;
    }

    /**
     * Connects with a timeout in milliseconds, writes the first packetLogLen bytes of packetLog,
     * reads the reply lines and returns the text after the first RESPONSE_IP: marker. It returns
     * an empty string when connecting fails, nothing matches, or reading fails. Each stage is
     * guarded on its own, so a failed connect leaves both streams null and the later stages are
     * skipped instead of throwing.
     */
    public static String sendSocketPacket(final byte[] packetLog, final int packetLogLen, final String host, final int port, final int timeout) {
        Socket socket = null;
        String result = "";
        OutputStream socket_out = null;
        InputStream socket_in = null;
        StringBuilder tmp = new StringBuilder();
        InetSocketAddress socketAddress = null;

        tmp.append(host).append(":").append(port);

        try {
            socketAddress = new InetSocketAddress(host, port);
            socket = new Socket();
            socket.connect(socketAddress, timeout);
            // The same timeout bounds each blocking read, which ends the read loop below when the
            // peer keeps the connection open.
            socket.setSoTimeout(timeout);

            socket_out = socket.getOutputStream();
            socket_in = socket.getInputStream();
        } catch (IOException ex) {
            Log.e("SocketEx1", ex.toString(), ex.fillInStackTrace());
        } catch (Exception ex) {
            Log.e("SocketEx2", ex.toString(), ex.fillInStackTrace());
        }

        Log.i("Socket", "packetLen: " + packetLogLen);

        try {
            if (socket_out != null) {
                // packetLogLen must not exceed packetLog.length; otherwise write throws, the error
                // is logged, and reading still goes ahead.
                socket_out.write(packetLog, 0, packetLogLen);
                socket_out.flush();
            }
        } catch (SocketException se) {
            Log.e("SocketEx3", se.toString(), se.fillInStackTrace());
        } catch (IOException ex) {
            Log.e("SocketEx4", ex.toString(), ex.fillInStackTrace());
        } catch (Exception e) {
            Log.e("SocketEx5", e.toString(), e.fillInStackTrace());
        }

        StringBuffer readBuffer = new StringBuffer();
        String inputLine = "";
        String strTmp;
        
        try {
            if (socket_in != null) {
                // Bytes are decoded with the platform default charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket_in));

                // Read until the end of the stream or the closing header line
                try {
                    while ((inputLine = in.readLine()) != null) {
                        readBuffer.append(inputLine);
                        readBuffer.append("\n");

                        // Only the exact line "Connection: Close" stops reading early; other
                        // casing does not match, so the loop then runs until end of stream or
                        // timeout.
                        if("Connection: Close".equals(inputLine)) {
                            break;
                        }
                    }
                } catch (SocketTimeoutException te) {
                    // the lines read before the timeout are still scanned below
                }

                result = "";
                StringTokenizer tokenizer = new StringTokenizer(readBuffer.toString(), "\n");;
                while (tokenizer.hasMoreTokens()) {
                    inputLine = tokenizer.nextToken().trim();
                    // The marker may sit anywhere in a line, and only the first matching line
                    // counts. The value starts one character past the colon to skip the space, so
                    // "RESPONSE_IP: v" gives "v".
                    int index = inputLine.indexOf("RESPONSE_IP:");
                    if (index >= 0) {
                        strTmp = inputLine.substring(index + "RESPONSE_IP: ".length());
                        result = strTmp.trim();
                        break;
                    }
                }
            }
        } catch (SocketException se) {
            Log.e("SocketEx6", se.toString(), se.fillInStackTrace());
        } catch (IOException ex) {
            Log.e("SocketEx7", ex.toString(), ex.fillInStackTrace());
        } catch (Exception ex) {
            Log.e("SocketEx8", ex.toString(), ex.fillInStackTrace());
        } finally {
            // Streams are closed before the socket, each in its own try, so one failed close does
            // not stop the others.
            if (socket_out != null) {
                try {
                    socket_out.close();
                } catch (IOException ex) {
                    Log.e("SocketEx29", ex.toString(), ex.fillInStackTrace());
                } catch (Exception ex) {
                    Log.e("SocketEx210", ex.toString(), ex.fillInStackTrace());
                }
            }

            if (socket_in != null) {
                try {
                    socket_in.close();
                } catch (IOException ex) {
                    Log.e("SocketEx11", ex.toString(), ex.fillInStackTrace());
                } catch (Exception ex) {
                    Log.e("SocketEx12", ex.toString(), ex.fillInStackTrace());
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    Log.e("SocketEx13", ex.toString(), ex.fillInStackTrace());
                } catch (Exception ex) {
                    Log.e("SocketEx14", ex.toString(), ex.fillInStackTrace());
                }
            }
        }

        return result;
    }
}
