/*
 * Sends HTTP GET and POST requests over HttpURLConnection and returns the response body as one
 * string, sharing cookies with the WebView CookieManager in both directions. Each request applies
 * the instance's timeouts, User-Agent and extra header map, attaches any stored cookie for the
 * URL, follows 301 and 302 by calling itself again with the Location header, picks UTF-8 or euc-kr
 * from the Content-Type, reads the body, and only then stores the response's Set-Cookie headers.
 * The POST path casts the connection to HttpsURLConnection and passes it with the context to
 * SSLSecurityUtil.checkSSLPinning before it writes the body and again before it reads the reply. A
 * static map, built once from an XML resource, keeps per-domain pin lists whose expiry date is
 * still ahead, and a private pin check consults it on API levels 17 to 23.
 */
package com.cyritro.smart.common.network;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.cyritro.smart.common.R;
import com.cyritro.smart.common.util.SSLSecurityUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private Context mContext;
    /**
     * Both timeouts are in milliseconds and default to 60 seconds; setConnectTime and setReadTime
     * replace them for requests started later.
     */
    private int mConnectTimeout = 60 * 1000;
    private int mReadTimeout = 60 * 1000;
    /**
     * Extra headers are applied after User-Agent and Content-Type, so a key such as Content-Type
     * here overwrites the default value; null or an empty map adds nothing.
     */
    private HashMap<String, String> mRequestPropertyMap;
    /**
     * Starts as the http.agent system property, which may be null; setUserAgentString replaces it.
     */
    private String mUserAgentString = System.getProperties().getProperty(
            "http.agent");

    public HttpClient(Context context) {
        mContext = context;
    }

    /**
     * Static, so one map is shared by every HttpClient instance; it stays null until
     * createSecurityDomainMap builds it, and checkSSLPinning skips the pin check while it is null.
     */
    private static HashMap<String, SecurityDomainObject> securityDomainMap = null;

    /**
     * Builds a query string from the pairs in list order, with '?' before the first and '&' before
     * the rest, e.g. [(a,1),(b,2)] gives ?a=1&b=2. Names and values are appended verbatim, and a
     * null list gives an empty string.
     */
    private String getParamString(List<NameValuePair> params) {
        StringBuilder sbParams = new StringBuilder();
        if (params != null) {
            for (NameValuePair param : params) {
                sbParams.append((sbParams.length() == 0 ? "?" : "&")).append(
                        param.getName()).append("=").append(param.getValue());
            }
        }
        return sbParams.toString();
    }


    /**
     * Returns the cookie string the CookieManager holds for the URL, or null when there is none;
     * both callers add a Cookie header only when the result is non-null.
     */
    private String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }

    /**
     * Stores each Set-Cookie header of the response in the shared CookieManager under the full
     * connection URL, so a later getCookie for that URL, or a WebView loading it, sends them back.
     * A response without Set-Cookie leaves the store unchanged.
     */
    private void setCookie(HttpURLConnection conn) {
        CookieManager cookieManager = CookieManager.getInstance();
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> cookies = headerFields.get("Set-Cookie");
        String domain = conn.getURL().toString();

        if (cookies != null) {
            for (String cookie : cookies) {
                cookieManager.setCookie(domain, cookie);
            }
        }
    }

    /**
     * Same as requestGet with null params, so the URL is used unchanged.
     */
    public String requestGet(String urlBase) throws IOException {
        return requestGet(urlBase, null);
    }


    public String requestGet(String urlBase, List<NameValuePair> params) throws IOException {

        String urlFull = params == null ? urlBase : urlBase + getParamString(params);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        StringBuilder buffer = new StringBuilder();

        // openConnection does not connect yet; every request setting below must be made before
        // getResponseCode sends the request, or HttpURLConnection rejects it with
        // IllegalStateException.
        urlConnection = ((HttpURLConnection) new URL(urlFull).openConnection());

        try {
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", mUserAgentString);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (mRequestPropertyMap != null && mRequestPropertyMap.size() > 0) {
                for (String key : mRequestPropertyMap.keySet()) {
                    urlConnection.setRequestProperty(key, mRequestPropertyMap.get(key));
                }
            }
            // Cookies are looked up by the base URL, without the query string.
            String cookie = getCookie(urlBase);
            if (cookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);
            // Sends the request and blocks until the status line arrives or a timeout fires, which
            // surfaces as SocketTimeoutException.
            int responseCode = urlConnection.getResponseCode();
            // HTTP Redirect
            switch (responseCode) {
                // On 301 or 302 the method calls itself with the Location URL and the same params;
                // the finally block still closes this connection before the redirected result is
                // returned.
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return requestGet(
                            urlConnection.getHeaderField("Location"), params);
                default:
                    break;
            }
            // Encoding
            String charset = "UTF-8";
            // A Content-Type such as 'text/html; charset=EUC-KR' switches decoding to euc-kr; only
            // the spellings EUC-KR and euc-kr match, and any other value, or none, keeps UTF-8.
            String contentType = urlConnection.getContentType();
            if (contentType != null
                    && (contentType.indexOf("EUC-KR") > 0 || contentType
                    .indexOf("euc-kr") > 0)) {
                charset = "euc-kr";
            }
            reader = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream(), charset));
            String line;
            // readLine drops line terminators, so a body of several lines comes back joined with
            // no separators between them.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            // Response cookies are stored only after the whole body was read; an exception during
            // reading skips this step.
            setCookie(urlConnection);
            return buffer.toString();
        } finally {
            // The reader may already be closed above, and closing it again has no effect;
            // disconnect runs on every path, including the redirect return and thrown exceptions.
            if (reader != null)
                reader.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Posts params as a form body and returns the decoded response. Because of the
     * HttpsURLConnection cast, an http URL fails with ClassCastException before any request is
     * made.
     */
    public String requestPost(String urlFull, String params)
            throws IOException, ParseException, XmlPullParserException {
        HttpsURLConnection urlConnection = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        StringBuilder buffer = new StringBuilder();

        urlConnection = ((HttpsURLConnection) new URL(urlFull).openConnection());

        try {
            Log.d(TAG, "requestPost url=" + urlFull);

            // Content-Length counts UTF-8 bytes, not characters: 'a=가' is 3 characters but 5
            // bytes.
            int paramSize = 0;
            if (params != null) {
                paramSize = params.getBytes("UTF-8").length;
            }

            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", mUserAgentString);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(paramSize));


            if (mRequestPropertyMap != null && mRequestPropertyMap.size() > 0) {
                for (String key : mRequestPropertyMap.keySet()) {
                    urlConnection.setRequestProperty(key, mRequestPropertyMap.get(key));
                }
            }
            String cookie = getCookie(urlFull);
            if (cookie != null) {
                urlConnection.setRequestProperty("Cookie", cookie);
            }
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(mConnectTimeout);
            urlConnection.setReadTimeout(mReadTimeout);

            // With a null or empty body no output stream is opened and the first pin check is
            // skipped; the request then goes out on getResponseCode with Content-Length 0.
            if (paramSize > 0) {
                urlConnection.setDoOutput(true);
                // The server's key pin is checked once connected, before the body is sent.
                urlConnection.connect();
                SSLSecurityUtil.checkSSLPinning(urlConnection, mContext);
                // OutputStreamWriter uses the platform default charset, which on Android is UTF-8
                // and so agrees with the byte count sent as Content-Length.
                writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(params);
                writer.flush();
                writer.close();
            }

            int responseCode = urlConnection.getResponseCode();

            // HTTP Redirect
            switch (responseCode) {
                // A redirect re-posts the same params to the Location URL through a fresh call,
                // which repeats the header setup and both pin checks for the new host.
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return requestPost(
                            urlConnection.getHeaderField("Location"), params);
                default:
                    break;
            }

            // Encoding
            String charset = "UTF-8";
            String contentType = urlConnection.getContentType();
            if (contentType != null
                    && (contentType.indexOf("EUC-KR") > 0 || contentType
                    .indexOf("euc-kr") > 0)) {
                charset = "euc-kr";
            }

            // 응답을 읽기 전에 SSL pinning 검증
            SSLSecurityUtil.checkSSLPinning(urlConnection, mContext);

            reader = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream(), charset));

            String line;

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();

            setCookie(urlConnection);

            return buffer.toString();

        } finally {
            // Writer and reader may already be closed inline; closing again has no effect, and
            // disconnect runs on every path.
            if (writer != null)
                writer.close();
            if (reader != null)
                reader.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Milliseconds; 0 means no timeout, as HttpURLConnection defines. Only requests started after
     * the call use the new value.
     */
    public void setConnectTime(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTime(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Stores the caller's map reference, so changes the caller makes to that map later show up in
     * later requests.
     */
    public void setRequestProperty(HashMap<String, String> requestPropertyMap) {
        mRequestPropertyMap = requestPropertyMap;
    }

    public void setUserAgentString(String userAgent) {
        mUserAgentString = userAgent;
    }

    /**
     * Replaces the process-wide default SSL socket factory, used by every HttpsURLConnection
     * opened afterwards, with one built from the platform default trust managers. A failure is
     * printed and leaves the previous default in place.
     */
    public void trustAllCertificates() {
        // Use the platform's trust managers to validate certificate chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system CA store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * XML 파싱을 통한 도메인별 퍼블릭 키 생성
     *
     * @throws IOException
     * @throws ParseException
     * @throws XmlPullParserException
     */
    private void createSecurityDomainMap() throws IOException, ParseException, XmlPullParserException {
        // Reads R.xml.network_security_config. Only domain-config blocks whose pin-set has not
        // expired end up in the map.
        final XmlResourceParser xrp = mContext.getResources().getXml(R.xml.network_security_config);

        SecurityDomainObject securityDomainObject = null;

        // Set by each pin-set tag from its expiry date; read at the end of a domain-config to
        // decide whether that object enters the map, then reset for the next block.
        boolean isValidNotyfyPin = false;

        boolean isIncluded = false;

        // The map is built only on the first call; any later call, from any instance, finds it
        // non-null and parses nothing.
        if (securityDomainMap == null) {
            securityDomainMap = new HashMap<String, SecurityDomainObject>();

            int eventType = xrp.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if (eventType == XmlResourceParser.START_TAG) {
                    String tagName = xrp.getName();

                    if ("domain-config".equals(tagName)) {
                        // Each domain-config starts a fresh object, which the domain, pin-set and
                        // text events that follow fill in until its end tag.
                        securityDomainObject = new SecurityDomainObject();
                    } else if ("domain".equals(tagName)) {
                        // the second param means
                        // "return a default value here if 'includeSubdomains' not found"
                        isIncluded = xrp.getAttributeBooleanValue(0, false);
                        // Attribute index 0 is read, so includeSubdomains must be the first
                        // attribute of the domain tag.
                        securityDomainObject.setIncluded(isIncluded);
                    } else if ("pin-set".equals(tagName)) {
                        // Attribute 0 of pin-set is taken as the expiry date in yyyy-MM-dd form;
                        // any other form makes sdf.parse throw ParseException, which ends the
                        // build with the map already non-null, so later calls do not retry.
                        String expDate = xrp.getAttributeValue(0);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);

                        Date curDate = new Date();

                        String curTime = sdf.format(curDate);

                        // The parsed date is midnight at the start of that day in the device time
                        // zone, so a pin-set stops counting from the first moment of its expiry
                        // day.
                        Date expTime = sdf.parse(expDate);
                        sdf.parse(curTime);

                        // compareTo gives -1 while now is before the expiry instant, 0 at it and 1
                        // after, so only strictly earlier times mark the pin-set valid.
                        int compare = curDate.compareTo(expTime);

                        System.out.println("compare " + compare);

                        isValidNotyfyPin = (compare == -1);

                        securityDomainObject.setExpirationDate(expDate);
                    } else if ("pin".equals(tagName)) {
                        // pin 값은 TEXT 이벤트에서 처리
                    }

                    System.out.println("Start tag " + xrp.getName());
                } else if (eventType == XmlResourceParser.END_TAG) {
                    if ("domain-config".equals(xrp.getName())) {
                        if (isValidNotyfyPin) {
                            // Keyed by the domain text taken from the first TEXT event; a later
                            // domain-config with the same domain replaces the earlier entry.
                            securityDomainMap.put(securityDomainObject.getDomain(), securityDomainObject);
                        }

                        isValidNotyfyPin = false;
                        isIncluded = false;
                    }

                    Log.d(TAG, "End tag " + xrp.getName());
                } else if (eventType == XmlResourceParser.TEXT) {
                    // While the object has no pin list yet, the text is taken as the domain name
                    // and an empty list is created; every text after that is appended to the list
                    // as a pin.
                    ArrayList<String> pinList = null;
                    if (securityDomainObject.getPinList() == null) {
                        securityDomainObject.setDomain(xrp.getText());
                        pinList = new ArrayList<String>();
                    } else {
                        pinList = securityDomainObject.getPinList();
                        pinList.add(xrp.getText());
                    }

                    securityDomainObject.setPinList(pinList);

                    Log.d(TAG, "Text " + xrp.getText());
                }

                eventType = xrp.next();
            }

            Log.d(TAG, "securityDomainMap.size: " + securityDomainMap.size());
            Log.d(TAG, "SecurityDomainObject : " + securityDomainObject.toString());
        }

    }

    /**
     * ssl pinning
     *
     * @param conn
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws SSLException
     */
    private void checkSSLPinning(HttpsURLConnection conn) throws KeyStoreException, NoSuchAlgorithmException, SSLException {
        // Map keys are compared with the host alone, so an entry must hold the bare host name
        // without scheme, port or path.
        String host1 = conn.getURL().getHost();

        Log.d(TAG, "host1=" + host1);


        // API 17 이상 24 미만에서는 도메인별 핀을 직접 검증
        if (Build.VERSION.SDK_INT < 24) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // With no map, or no entry for this host, the method returns without any pin
                // check.
                if (securityDomainMap != null) {
                    if (securityDomainMap.containsKey(host1)) {
                        Log.d(TAG, "host2=" + host1);

                        // SystemCA 획득
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init((KeyStore) null);

                        X509TrustManager x509TrustManager = null;

                        // The loop stops at the first X509TrustManager from the system store,
                        // which X509TrustManagerExtensions then wraps for chain checks.
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            if (trustManager instanceof X509TrustManager) {
                                x509TrustManager = (X509TrustManager) trustManager;
                                break;
                            }
                        }

                        X509TrustManagerExtensions trustManagerExt = null;

                        trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);

                        // 도메인별 퍼블릭 키 검증
                        SSLSecurityUtil.validatePinning(trustManagerExt, conn, securityDomainMap.get(host1).getPinList());
                    }
                }
            }
        }
    }

}
