/*
 * Reads the RESPONSE_IP header from a URL fixed at construction and records the outcome in the
 * public status field, which callers read after fetchResponseIp returns.
 */
package com.bradevan.mobile.android.logging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class IpResponseFetcher {

    private int    timeoutMillis;
    private String url;
    public  String status;

    public IpResponseFetcher(final String url, final int timeoutMillis) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }

    private String getStatus() {
        return status;
    }

    /**
     * Sets only a connect timeout. status becomes "0" for a non-empty value, "1" when the header
     * is missing or has no values, and "2" on any exception; an empty value is returned with
     * status left unchanged.
     */
    public final String fetchResponseIp() {
        try {
            final URL nurl = new URL(this.url);

            final HttpURLConnection connection = (HttpURLConnection)nurl.openConnection();
            connection.setConnectTimeout(this.timeoutMillis);

            final Map<String, List<String>> headers = connection.getHeaderFields();
            if(headers.containsKey("RESPONSE_IP")) {
                final List<String> list = headers.get("RESPONSE_IP");
                if(list.size() > 0) {
                    final String ip = list.get(0);
                    if(ip.length() > 0) {
                        status = "0";
                    }
                    return ip;
                }
            }
            status = "1";
        } catch(final Exception ex) {
            status = "2";
            ex.printStackTrace();
        }
        return "";
    }
}
