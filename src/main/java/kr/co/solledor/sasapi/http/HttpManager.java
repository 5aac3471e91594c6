/*
 * Sends HTTP GET and POST requests through HttpURLConnection, keeping its own cookie store,
 * Referer and last-response state between calls. Every public request method funnels into
 * sendPost, which attaches cookies from makeCookie, writes the body, records the response headers
 * as a JSON string and reads the body or error body. It then stores cookies through saveCookie and
 * follows 301/302/303 redirects by calling itself with a GET. Handshake failures are retried with
 * a different socket setup, either a custom trust store or TlsOnlySocketFactory. Results stay in
 * instance fields and are overwritten by the next request, including each redirect hop.
 */
package kr.co.solledor.sasapi.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Convertor;
import kr.co.solledor.sasapi.util.GZip;
import kr.co.solledor.sasapi.util.StringUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpManager {
    /**
     * Taken from the last requested URL with its query removed and sent as Referer on the next
     * request; URLs containing solledor.co.kr leave it unchanged.
     */
    private String refererUrl;
    /**
     * Response body decoded with the charset from Content-Type (UTF-8 when none is given) and
     * trimmed; it is set to an empty string when no body stream is available.
     */
    public String result;
    /**
     * A private store that is never installed as the default handler; saveCookie adds to it and
     * makeCookie reads from it under a bare parent-domain key.
     */
    private CookieManager cookieManager = null;
    /**
     * Each sendPost call adds its own wall-clock time, so nested redirect and retry calls are
     * counted by themselves and again inside their caller's time.
     */
    private long totalElapsedMillis = 0;
    private int retryCount = 0;
    /**
     * Body bytes exactly as read, before any gunzip, used by GetResult(encoding) and getB64Result.
     */
    private byte[] rawResult = null;
    private String responseHeaders = "";
    /**
     * Holds the headers of the request before the latest one; it is shifted only when the latest
     * response had header fields.
     */
    private String prevResponseHeaders = "";
    /**
     * Stays 0 until a response code has been read.
     */
    private int statusCode = 0;
    /**
     * Absolute Location URLs of the redirects still being followed; meeting a URL already in the
     * set ends the chain with false.
     */
    private final Set<String> redirectChain = new HashSet<String>();

    public HttpManager() {
        // The null store argument gives the default in-memory store. The policy only governs
        // CookieManager.put, which is not called here, because saveCookie writes to the store
        // directly.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private static String extractHost(String address) {
        String result = "";
        if (StringUtil.isNull(address)) return result;
        if (!address.startsWith("http") && !address.startsWith("https")) address = "http://" + address;
        try {
            URL url = new URL(address.trim());
            String host = url.getHost();
            String[] parts = host.split("\\.");
            String domain = host;
            if (parts.length > 2) {
                // drop the first label and keep the parent domain
                domain = "";
                // With parts {"www","shop","example","com"}: i=3 gives "com.", i=2 "example.com.",
                // i=1 "shop.example.com."; index 0 is never added.
                for (int i = parts.length - 1; i > 0; i--) {
                    domain = parts[i] + "." + domain;
                }
                // Cuts the trailing dot the loop leaves, e.g. "example.com." becomes
                // "example.com".
                domain = domain.substring(0, domain.length() - 1);
            }
            result = domain;
        } catch (MalformedURLException e) {
            Logger.log("HttpManager getHost - MalformedURLException : " + e.getMessage());
            return address;
        } catch (Exception e) {
            Logger.log("HttpManager getHost - Exception : " + e.getMessage());
            return address;
        }
        return result.trim();
    }

    /**
     * parts[0] is the text and the optional parts[1] a charset name, with UTF-8 otherwise; arrays
     * longer than two keep UTF-8. With encodeAll false each "%3D" is turned back into '=', so
     * "k=v&x" gives "k=v%26x" instead of "k%3Dv%26x". Spaces become '+' either way.
     */
    private static String encodeParts(String[] parts, boolean encodeAll) throws UnsupportedEncodingException {
        String data = parts[0];
        String encoding = "UTF-8";
        if (parts.length == 2) {
            encoding = parts[1];
        }
        String encoded = URLEncoder.encode(data, encoding);
        if (!encodeAll) {
            encoded = encoded.replaceAll("%3D", "=");
        }
        return encoded;
    }

    /**
     * Performs one request plus any nested redirect or retry calls. It returns true when a
     * response was read, even for a 4xx or 5xx status, and false on a redirect loop or any other
     * failure. customHeaders is null, "undefined", a JSON object of header names to values, or a
     * user-agent string; an empty postData means GET; sslHandshakeMode -1 uses the default
     * factory, 0 TlsOnlySocketFactory and 1 the SASManager trust store; rawString marks postData
     * as hex.
     */
    private boolean sendPost(String customHeaders, String url, String postData, int sslHandshakeMode, boolean rawString) {
        long startTime = System.currentTimeMillis();
        String realHost = "";
        CookieHandler lastCookieHandler = CookieHandler.getDefault();
        Map<String, List<String>> headerFields;
        HttpURLConnection connection;
        OutputStream outStream;
        boolean retVal = false;
        TrustManagerFactory tmFactory;
        SSLContext sslContext;

        try {
            // The JVM-wide handler is cleared so HttpURLConnection neither adds nor stores cookies
            // itself; the finally block puts the saved one back.
            CookieHandler.setDefault(null);

            if (customHeaders == null) Logger.log("post(" + url + ")");
            else Logger.log("postWithUserAgent(" + url + ")" + " + data(" + postData + ")");

            if (url.startsWith("http://")) {
                realHost = url.substring(7);
            } else if (url.startsWith("https://")) {
                realHost = url.substring(8);
            }
            long timeMillis = new Date().getTime();

            if (realHost.indexOf("/") > 0) realHost = realHost.substring(0, realHost.indexOf("/"));
            URL privateUrl;
            privateUrl = new URL(url);
            connection = (HttpURLConnection) privateUrl.openConnection();
            // Modes 0 and 1 are requested only by the handshake retries at the end of this method,
            // which arise on HTTPS connections, where the cast holds.
            if (sslHandshakeMode == 0) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsOnlySocketFactory());
            }
            if (sslHandshakeMode == 1) {
                // The TLS context's trust managers come only from what
                // SASManager.getTrustedCertificateAuthority() supplies; key managers and the
                // random source stay at their defaults.
                sslContext = SSLContext.getInstance("TLS");

                tmFactory = TrustManagerFactory.getInstance("X509");
                tmFactory.init(SASManager.getTrustedCertificateAuthority());
                sslContext.init(null, tmFactory.getTrustManagers(), null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // Allows 30 seconds for connecting and 30 seconds for each read.
            connection.setConnectTimeout(30*1000);
            connection.setReadTimeout(30*1000);
            // Redirects are handled below, so each hop's Set-Cookie headers reach saveCookie and
            // the loop check in redirectChain runs.
            connection.setInstanceFollowRedirects(false);
            // Cookies are looked up by realHost, which extractHost then reduces to its parent
            // domain.
            if (!StringUtil.isNull(makeCookie(realHost))) {
                connection.setRequestProperty("Cookie", makeCookie(realHost));
            }
            if (refererUrl != null && refererUrl.length() > 0) {
                connection.setRequestProperty("Referer", refererUrl);
            }
            JSONParser jsonParser = new JSONParser();
            JSONObject headerObject;
            if (customHeaders != null) {
                if (!customHeaders.equals("undefined")) {
                    try {
                        headerObject = (JSONObject)jsonParser.parse(customHeaders);
                        for (String key : (Set<String>)headerObject.keySet()) {
                            connection.setRequestProperty(key, (String)headerObject.get(key));
                        }
                    } catch (Exception e) {
                        // Any parse or cast failure, such as a plain user-agent string, sends the
                        // whole text as User-Agent; headers already set from earlier entries stay.
                        e.printStackTrace();
                        connection.setRequestProperty("User-Agent", customHeaders);
                    }
                }
            }

            // A non-empty body makes this a POST, because setDoOutput(true) switches
            // HttpURLConnection away from its default GET.
            if (postData.equals("")) {
                connection.setRequestMethod("GET");
            } else {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                outStream = connection.getOutputStream();
                // postData is hex text turned into bytes by Convertor.hexToByteArray and written
                // as they are; otherwise the text is written as UTF-8.
                if (rawString) {
                    byte[] buffer = Convertor.hexToByteArray(postData);
                    BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
                    bos.write(buffer, 0, buffer.length);
                    bos.flush();
                    bos.close();
                } else {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                }
                outStream.close();
            }

            // Reading a header field sends the request and waits for the response headers, so
            // every setting of the request must come before this line.
            String contentType = connection.getHeaderField("content-type");
            System.out.println("contenttype1: " + contentType);

            String charset = "";
            if (contentType != null) {
                // For "text/html; charset=EUC-KR" the text after "charset=" up to the next ';', or
                // to the end, gives "EUC-KR".
                if (contentType.indexOf("charset=") > 0) {
                    contentType.replace(" ", "");
                    int idx1 = contentType.indexOf("charset=") + 8;
                    int idx2 = contentType.indexOf(";", idx1);

                    if (idx2 > 0) charset = contentType.substring(idx1, contentType.indexOf(";", idx1));
                    else charset = contentType.substring(idx1);
                }
            }
            if (charset.length() == 0) charset = "UTF-8";
            boolean isGzip = false;
            String hearderEncoding = connection.getHeaderField("Content-Encoding");
            if (hearderEncoding != null) {
                hearderEncoding.replace(" ", "");
                // Any Content-Encoding containing "gzip" gets the body unzipped below; all other
                // encodings are decoded as received.
                if (hearderEncoding.contains("gzip")) isGzip = true;
            }

            headerFields = connection.getHeaderFields();
            if (headerFields != null && headerFields.keySet() != null) {
                Iterator<String> hdrKeyIterator = headerFields.keySet().iterator();
                headerObject = new JSONObject();
                // Each header becomes one JSON entry with its values joined: ["a=1", "b=2"] builds
                // ", a=1, b=2", and substring(2) leaves "a=1, b=2".
                while(hdrKeyIterator.hasNext()) {
                    String key = hdrKeyIterator.next();
                    List values = headerFields.get(key);
                    StringBuffer bufferedStr = new StringBuffer();
                    for (int i=0; i<values.size(); i++) {
                        bufferedStr.append(", " + (String)values.get(i));
                    }
                    headerObject.put(key, bufferedStr.toString().substring(2));
                }
                // After a redirect, prevResponseHeaders holds the redirect response's headers and
                // responseHeaders holds the final ones.
                prevResponseHeaders = responseHeaders;
                responseHeaders = headerObject.toJSONString();
            } else {
                responseHeaders = "";
            }
            Logger.log(responseHeaders);

            InputStream is;
            // getInputStream throws on error statuses, and the getErrorStream fallback below still
            // captures the error body. A handshake failure is rethrown so the outer catch can
            // retry.
            try {
                is = connection.getInputStream();
            } catch (SSLHandshakeException e) {
                Logger.log("SSLHandshakeException : " + e.getMessage());
                throw e;
            } catch (Exception e) {
                Logger.log("Logger var14 : " + e.getMessage());
                is = null;
            }
            try {
                if (is == null) is = connection.getErrorStream();
                if (is != null) {
                    ByteArrayOutputStream writer2 = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];

                    int len;
                    // read returns -1 at the end of the stream; the body is copied in chunks of up
                    // to 1024 bytes.
                    while((len = is.read(bytes)) >= 0) {
                        writer2.write(bytes, 0, len);
                    }
                    writer2.flush();
                    byte[] readBytes = null;
                    // Only result is gunzipped; rawResult keeps the bytes as received.
                    if (isGzip) {
                        readBytes = GZip.unzip(writer2.toByteArray());
                    } else {
                        readBytes = writer2.toByteArray();
                    }
                    result = new String(readBytes, charset).trim();
                    rawResult = writer2.toByteArray();
                    writer2.close();
                } else {
                    result = "";
                }
                if (!url.contains("solledor.co.kr")) {
                    if (url.indexOf("?") > 0) refererUrl = url.substring(0, url.indexOf("?"));
                    else refererUrl = url;
                }
                // Cookies are saved before any redirect is followed, so makeCookie on the next hop
                // sends them.
                saveCookie(connection);
                statusCode = connection.getResponseCode();
                Logger.log("connection.getResponseCode() : " + statusCode);
                Logger.log("connection.getHeaderField(Location) : " + connection.getHeaderField("Location"));
                if ((statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                        || (statusCode == HttpURLConnection.HTTP_MOVED_PERM)
                        || (statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String redirection = connection.getHeaderField("Location");
                    if ((redirection != null) && (redirection.length() > 0)) {
                        retryCount = 0;
                        redirection = new URL(privateUrl, redirection).toString();
                        // A URL already in the set means a loop, e.g. A to B to A, and the request
                        // fails.
                        if (!redirectChain.add(redirection)) return false;
                        try {
                            // Each hop is a GET with no body and the default socket factory,
                            // reusing the same custom headers. The finally removes the entry, so
                            // the set holds only the hops still in progress.
                            return sendPost(customHeaders, redirection, "", -1, rawString);
                        } finally {
                            redirectChain.remove(redirection);
                        }
                    } else {
                        retryCount = 0;
                        return true;
                    }
                } else {
                    retryCount = 0;
                    return true;
                }
            } catch (SSLHandshakeException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (SSLHandshakeException e) {
            // retryCount is shared across the whole chain and reset as each call returns (a retry
            // returns before its caller), so each entry point gets at most two handshake retries.
            retryCount++;
            // A certification path error retries with the SASManager trust store (mode 1); any
            // other handshake error retries with TlsOnlySocketFactory (mode 0).
            if (e.getMessage().contains("certification path") && retryCount<=2) {
                retVal = sendPost(customHeaders, url, postData , 1, rawString);
                return retVal;
            } else {
                if (e.getMessage().toUpperCase().contains("HANDSHAKE") && retryCount<=2) {
                    retVal = sendPost(customHeaders, url, postData, 0, rawString);
                    return retVal;
                } else {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Restores the cookie handler saved at the start on every exit path, nested returns
            // included.
            CookieHandler.setDefault(lastCookieHandler);
            retryCount = 0;
            long endTime = System.currentTimeMillis();
            totalElapsedMillis += (endTime-startTime);
            Logger.log("HttpManager.post elapsed time : [" + (endTime-startTime) + "]" +
                        ", total : [" + totalElapsedMillis + "]");
        }
    }

    /**
     * Decodes rawResult again with the caller's charset, e.g. "EUC-KR". With no raw bytes, a null
     * or blank name, or an unsupported name, it returns result.
     */
    public String GetResult(String encoding){
        if (rawResult != null && !StringUtil.isNull(encoding)) {
            try {
                return new String(rawResult, encoding).trim();
            } catch (UnsupportedEncodingException e1) {
            }
        }
        return result;
    }

    /**
     * Uses the same parts convention as encodeParts; '+' decodes to a space.
     */
    public String URLDecode(String... parts) throws UnsupportedEncodingException {
        String data = parts[0];
        String encoding = "UTF-8";
        if (parts.length == 2) {
            encoding = parts[1];
        }
        String decoded = URLDecoder.decode(data, encoding);
        return decoded;
    }

    /**
     * Leaves '=' unescaped, for building query strings of name=value pairs.
     */
    public String URLEncode(String... parts) throws UnsupportedEncodingException {
        return encodeParts(parts, false);
    }

    /**
     * Escapes '=' as well.
     */
    public String URLEncodeAll(String... parts) throws UnsupportedEncodingException {
        return encodeParts(parts, true);
    }

    /**
     * Empties the whole cookie store, for every host.
     */
    public void clearCookie(String s) {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
    }

    public void clearResult() {
        if (result != null && result.length() > 0) {
            StringUtil.clearString(result);
        }
    }

    /**
     * Issues a GET with no custom headers; the body lands in result and the return value is
     * sendPost's success flag.
     */
    public boolean get(String url) {
        return sendPost(null, url, "", -1, false);
    }

    /**
     * Base64 of the raw body bytes, or an empty string before any body has been read.
     */
    public String getB64Result() {
        if (rawResult == null) return "";
        else return new String(Base64.encode(rawResult));
    }

    public String getPrevResponseHeaders() {
        return prevResponseHeaders;
    }

    public String getResponseHeaders() {
        return responseHeaders;
    }

    public String getResult() {
        return result;
    }

    /**
     * The last status code as text, "0" before any response.
     */
    public String getStatusCode() {
        return String.valueOf(statusCode);
    }

    /**
     * userAgent follows sendPost's customHeaders rules, so a JSON object string sets several
     * headers at once.
     */
    public boolean getWithUserAgent(String userAgent, String url) {
        return sendPost(userAgent, url, "" , -1, false);
    }

    /**
     * Builds a Cookie header value from every stored URI whose key equals the parent domain of
     * the given host, so cookies saved for "a.example.com" are also sent to "b.example.com".
     */
    public String makeCookie(String url) {
        String cookie = "";
        String host;
        Logger.log("makeCookie host : (" + url + ")");
        host = extractHost(url);
        if (cookieManager != null) {
            try {
                List<URI> uriList = cookieManager.getCookieStore().getURIs();
                if (uriList != null && uriList.size()>0) {
                    for(URI uri : uriList) {
                        String uriStr = uri.toString();
                        // Store keys are the bare strings saveCookie writes, so plain string
                        // equality with extractHost's result is the match.
                        if (uriStr.equals(host)) {

                            List<HttpCookie> cookies = cookieManager.getCookieStore().get(new URI(uriStr));
                            if (cookies != null && cookies.size() > 0) {
                                if (cookie.length() > 0) cookie = cookie + "; ";
                                for(HttpCookie cookie_obj : cookies) {
                                    // HttpCookie.toString renders each cookie; for version 0
                                    // cookies "a=1" and "b=2" the loop builds "a=1; b=2; " and the
                                    // cut below leaves "a=1; b=2".
                                    cookie = new StringBuilder(cookie).append(cookie_obj).append("; ").toString();
                                }
                                if (cookie.length() > 1) {
                                    cookie = cookie.substring(0, cookie.length() - 2);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log("HttpCookieManager makeCookie - Exception : " + e.getMessage());
            }
        }
        Logger.log("makeCookie cookie : (" + cookie + ")");
        return cookie;
    }

    /**
     * An empty postData makes this a GET.
     */
    public boolean post(String url, String postData) {
        return sendPost(null, url, postData, -1, false);
    }

    /**
     * postData must be hex text, and customHeaders follows sendPost's rules.
     */
    public boolean postHex(String customHeaders, String url, String postData) {
        return sendPost(customHeaders, url, postData, -1, true);
    }

    public boolean postHexWithUserAgent(String userAgent, String url, String postData) {
        return sendPost(userAgent, url, postData, -1, true);
    }

    /**
     * Sends postData as UTF-8 text, with userAgent handled as in getWithUserAgent.
     */
    public boolean postWithUserAgent(String userAgent, String url, String postData) {
        return sendPost(userAgent, url, postData, -1, false);
    }

    public void saveCookie(HttpURLConnection conn) throws URISyntaxException {
        if (conn == null) return;
        List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");

        if (cookieList != null && cookieList.size() > 0) {
            String uriHost = extractHost(conn.getURL().toString());
            Logger.log("HttpCookieManager saveCookie - uri    : " + uriHost);
            Logger.log("HttpCookieManager saveCookie - header : " + cookieList.toString());
            for (String headerStr : cookieList) {
                try {
                    List<HttpCookie> parsedCookies = HttpCookie.parse(headerStr);
                    if (parsedCookies != null && parsedCookies.size() > 0) {
                        List<HttpCookie> cookies = HttpCookie.parse(headerStr);
                        HttpCookie cookie = cookies.get(0);
                        Logger.log("HttpCookieManager saveCookie - cookie.getName()  : " + cookie.getName());
                        Logger.log("HttpCookieManager saveCookie - cookie.getValue() : " + cookie.getValue());
                        int version = 0;
                        try {version = cookie.getVersion();} catch (Exception e) {}
                        if (cookie != null) {
                            HttpCookie versionRemovedCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                            versionRemovedCookie.setVersion(version);
                            // The key is a bare host with no scheme, matched later by equality in
                            // makeCookie.
                            cookieManager.getCookieStore().add(new URI(uriHost), versionRemovedCookie);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Logger.log("HttpCookieManager saveCookie - NullPointerException : " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("HttpCookieManager saveCookie - Exception : " + e.getMessage());
                }
            }
            // new URI(uriHost) can throw URISyntaxException here; sendPost catches it and returns
            // false.
            Logger.log("cookieManager saveCookie - getCookieStore() : " + cookieManager.getCookieStore().get(new URI(uriHost)));
        }
    }
}
