/*
 * Enforces public-key pinning on HTTPS connections, using pins read from the app's network
 * security configuration XML. checkSSLPinning builds a static domain map from that resource on its
 * first successful call, looks up the connection's host, and calls validatePinning when the entry
 * has pins. validatePinning asks the platform's default trust manager, through trustedChain, for
 * the verified chain. It accepts the connection as soon as one certificate's public-key hash is
 * among the pins, and otherwise throws SSLPeerUnverifiedException.
 */
package com.cyritro.smart.common.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import com.cyritro.smart.common.R;
import com.cyritro.smart.common.network.SecurityDomainObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SSLSecurityUtil {

    private static final String TAG = "SSLSecurityUtil";

    /**
     * Filled by createSecurityDomainMap and shared by all later calls. Keys are the domain texts
     * from the XML, and when a domain repeats, the last registered entry wins.
     */
    private static HashMap<String,SecurityDomainObject>  securityDomainMap;

    /**
     * The connection must already be established, since its server certificates cannot be read
     * before that. XML parse and I/O errors propagate to the caller, as does the SSLException
     * thrown on a pin mismatch.
     */
    public static void checkSSLPinning(
            HttpsURLConnection connection, Context context
    ) throws IOException, ParseException, XmlPullParserException { 
       
        createSecurityDomainMap( context.getResources().getXml(R.xml.network_security_config ));
        
        String host1 = connection.getURL().getHost();

        Log.d( TAG, "host1=" +  host1);

        SecurityDomainObject domainObj = findSecurityDomain(host1);
        // A host with no registered domain, or whose entry has no pin list, returns without any
        // pinning check.
        if (domainObj != null && domainObj.getPinList() != null) {
            validatePinning(defaultTrustManagerExtensions(), connection, domainObj.getPinList());
        }
    }

    /**
     * The lookup tries the full host, then drops leading labels one by one, e.g. "a.b.com" tries
     * "a.b.com", then "b.com", then "com". The host's own domain, else the nearest registered
     * parent domain that includes subdomains, wins.
     */
    private static SecurityDomainObject findSecurityDomain(String host) {
        String name = host;
        while (name != null && name.length() > 0) {
            SecurityDomainObject obj = securityDomainMap.get(name);
            if (obj != null && (name.equals(host) || obj.isIncluded())) {
                return obj;
            }
            int dot = name.indexOf('.');
            name = dot < 0 ? null : name.substring(dot + 1);
        }
        return null;
    }

    private static X509TrustManagerExtensions defaultTrustManagerExtensions() throws SSLException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory with the system's default trusted roots.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    // Only the first X509 trust manager is used; the extensions wrapper is what
                    // can return the verified chain for a given host.
                    return new X509TrustManagerExtensions((X509TrustManager) tm);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        throw new SSLException("No X509TrustManager available");
    }
    
    /**
     * Synchronized so that concurrent first calls cannot build the map twice.
     */
    private static synchronized void createSecurityDomainMap( XmlResourceParser parser) throws IOException, ParseException, XmlPullParserException {

        boolean isBeforeExpiration = false;
        boolean isIncluded = false;

        HashMap<String, SecurityDomainObject> domainMap;
        // After a complete parse the field is non-null, so later calls return here without
        // touching the parser. The field is assigned only after the loop, so a parse that throws
        // leaves it null and the next call tries again.
        if(securityDomainMap == null) {
            domainMap = new HashMap<String, SecurityDomainObject>();
        } else {
           return;
        }

        SecurityDomainObject securityDomainObj = null;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    System.out.println("Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if("domain-config".equals(tagName)){

                        securityDomainObj = new SecurityDomainObject();

                    }else if("domain".equals(tagName)){
                        // The subdomain flag is read from the first attribute by index, so it must
                        // be the first attribute on the domain tag.
                        isIncluded = parser.getAttributeBooleanValue(0,false);
                        securityDomainObj.setIncluded(isIncluded);
                    }else if("pin-set".equals(tagName)){
                        // The expiration is likewise read from the first attribute and must use
                        // the yyyy-MM-dd form, otherwise parse throws a ParseException out of
                        // checkSSLPinning.
                        String expirationDate = parser.getAttributeValue(0);

                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd",Locale.KOREA);
                        Date nowDate = new Date();
                        String strToday = f.format(nowDate);
                        Date expDate = f.parse(expirationDate);
                        f.parse(strToday);
                        // expDate is midnight at the start of the expiration day, while nowDate
                        // carries the current time. The expiration day itself therefore already
                        // counts as expired: at noon on that day compare is 1 and the domain is
                        // not registered.
                        int compare = nowDate.compareTo(expDate);

                        System.out.println("compare " + compare);

                        if(compare == -1){
                            isBeforeExpiration = true;
                        }

                        securityDomainObj.setExpirationDate(expirationDate);
                    }else if("pin".equals(tagName)){
                        // pin values are collected from the TEXT events
                    }

                    System.out.println("Start tag " + parser.getName());
                    break;
                case XmlPullParser.END_TAG:

                    if("domain-config".equals(parser.getName())){

                        // only domains whose pin set has not expired yet are registered
                        if(isBeforeExpiration){
                            domainMap.put(securityDomainObj.getDomain(),securityDomainObj);
                        }
                        // Both flags are reset at the end of each domain-config, so one block's
                        // expiration result never carries into the next.
                        isBeforeExpiration = false;
                        isIncluded = false;
                    }
                    Log.d( TAG, "End tag " + parser.getName());
                    break;

                case XmlPullParser.TEXT:
                    ArrayList<String> keyList = null;
                    // the first text of a domain config is the domain, the following ones are pins
                    if(securityDomainObj.getPinList() == null){
                        securityDomainObj.setDomain(parser.getText());
                        keyList = new ArrayList<String>();
                    }else {
                        keyList = securityDomainObj.getPinList();
                        keyList.add(parser.getText());
                    }
                    // After the first text the pin list is empty but non-null, and that is what
                    // switches later text events to pin collection.
                    securityDomainObj.setPinList(keyList);
                    Log.d( TAG, "Text " + parser.getText());

                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }

        securityDomainMap = domainMap;

        Log.d( TAG, "securityDomainMap.size: " + securityDomainMap.size());
        Log.d( TAG,"SecurityDomainObject : " +  securityDomainObj.toString());
    }

    /**
     * Returns the chain that the platform trust manager builds from the server certificates for
     * this host, checked against the default roots. A chain that fails the check is rethrown as
     * SSLException, and the RSA auth type is passed for every connection.
     */
    public static List<X509Certificate> trustedChain(
            X509TrustManagerExtensions trustManagerExt,
            HttpsURLConnection connection
    ) throws SSLException {
        Certificate[] serverCerts = connection.getServerCertificates();
        // checkServerTrusted takes an X509Certificate array, so the plain Certificate array is
        // copied into that type.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts,
                serverCerts.length, X509Certificate[].class);
        String host = connection.getURL().getHost();
        try {
            return trustManagerExt.checkServerTrusted(
                    untrustedCerts, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Pins are compared as bare Base64 strings with no sha256/ prefix, so an empty pin list makes
     * every connection fail.
     */
    public static void validatePinning(
            X509TrustManagerExtensions trustManagerExt,
            HttpsURLConnection connection, ArrayList<String> pins
    ) throws SSLException {
        String certChainMsg = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            int count = 0;

            // Certificates are tried in chain order, so a matching pin for the leaf, an
            // intermediate or the root is enough to accept the connection.
            for (Certificate cert : trustedChain(trustManagerExt, connection)) {

                try {
                    Log.d( TAG,"Certificate.count =" +  count++ );
                    cert.verify(cert.getPublicKey());
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (SignatureException e) {
                    e.printStackTrace();
                }

                // getEncoded yields the DER SubjectPublicKeyInfo bytes, so each pin is the Base64
                // of their SHA-256 hash, which is 32 bytes and becomes 44 characters including
                // padding.
                byte[] publickey = cert.getPublicKey().getEncoded();
                digest.update(publickey, 0, publickey.length);
                // digest() resets the MessageDigest, so each certificate is hashed on its own even
                // though the instance is reused.
                String pin = Base64.encodeToString(digest.digest(),
                        Base64.NO_WRAP);

                // These lines only feed the failure message, which lists every checked key
                // together with its hash.
                certChainMsg += "    sha256/" + pin + " : "
                        + cert.getPublicKey().toString() + "\n";

                Log.d( TAG, "certChainMsg =" + certChainMsg);

                if (pins.contains(pin)) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        // Reached only when no certificate in the trusted chain matched any pin.
        throw new SSLPeerUnverifiedException(
                "Certificate pinning failure\n"
                        + "  Peer certificate chain:\n" + certChainMsg);
    }

    /**
     * Runs the same check as the list overload, for callers that hold their pins in a Set, where
     * contains is a hash lookup.
     */
    public static void validatePinning(
            X509TrustManagerExtensions trustManagerExt,
            HttpsURLConnection connection, Set<String> pins
    ) throws SSLException {
        String certChainMsg = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            int count = 0;

            for (Certificate cert : trustedChain(trustManagerExt, connection)) {

                try {
                    Log.d( TAG,"Certificate.count =" +  count++ );
                    cert.verify(cert.getPublicKey());
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (SignatureException e) {
                    e.printStackTrace();
                }

                byte[] publickey = cert.getPublicKey().getEncoded();
                digest.update(publickey, 0, publickey.length);
                String pin = Base64.encodeToString(digest.digest(),
                        Base64.NO_WRAP);

                certChainMsg += "    sha256/" + pin + " : "
                        + cert.getPublicKey().toString() + "\n";

                Log.d( TAG, "certChainMsg =" + certChainMsg);

                if (pins.contains(pin)) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        throw new SSLPeerUnverifiedException(
                "Certificate pinning failure\n"
                        + "  Peer certificate chain:\n" + certChainMsg);
    }
}
