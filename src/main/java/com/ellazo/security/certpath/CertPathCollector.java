/*
 * Walks a certificate's chain upward by reading each issuer's entry from an LDAP directory, then
 * gathers the CRLs of every certificate in the chain. Results live in the chain and crls lists,
 * which each downloadCertPath call clears and refills, so an instance holds only the outcome of
 * its last call. Every directory read opens a JNDI context, reads one binary attribute and closes
 * it again. Reads that succeed are copied to the cache folder when CollectorParameter names one,
 * and failures surface as CertPathBuilderException.
 */
package com.ellazo.security.certpath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.NoSuchStoreException;

/**
 * Collects a certificate's chain and CRLs from an LDAP directory (the NPKI directory layout: a
 * CA entry holds cACertificate;binary and certificateRevocationList;binary, a user entry
 * userCertificate;binary). Uses JNDI, which the JVM has and Android lacks.
 */
public class CertPathCollector {
    private final CollectorParameter param;
    /**
     * getCertificateChain returns this list itself, so callers see it cleared and refilled by
     * later calls.
     */
    private final List chain = new ArrayList();
    private final List crls = new ArrayList();

    public CertPathCollector() {
        this.param = new CollectorParameter();
    }

    public CertPathCollector(CollectorParameter param) throws NoSuchProviderException, NoSuchStoreException {
        this.param = param;
    }

    /** The certificates of the collected chain (end entity first). */
    public List getCertificateChain() {
        return chain;
    }

    /** The CRLs collected for the chain. */
    public Collection getCRLs() {
        return crls;
    }

    /**
     * The certificates in the userCertificate (or cACertificate) attribute of the entry dn; ldapUrl
     * is "ldap://host:port" (or empty for the configured directory).
     */
    public Collection downloadCert(String ldapUrl, String dn) throws CertPathBuilderException {
        List certs = new ArrayList();
        // An entry without user certificates is tried again as a CA entry.
        byte[][] values = read(ldapUrl, dn, "userCertificate;binary");
        if (values.length == 0)
            values = read(ldapUrl, dn, "cACertificate;binary");
        for (int i = 0; i < values.length; i++)
            certs.add(toCertificate(values[i]));
        return certs;
    }

    /** The certificate of the issuer of cert, from the issuer's directory entry. */
    public X509Certificate downloadIssuerCert(X509Certificate cert) throws CertPathBuilderException {
        // The issuer's RFC 2253 name is used as the entry name in the configured directory.
        String issuer = cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
        byte[][] values = read(null, issuer, "cACertificate;binary");
        for (int i = 0; i < values.length; i++) {
            X509Certificate ca = toCertificate(values[i]);
            try {
                // A candidate counts only if its subject equals the issuer name and its key
                // verifies cert's signature; the first value that passes both checks is returned.
                if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    cert.verify(ca.getPublicKey());
                    return ca;
                }
            } catch (Exception e) {
                // another key of the same CA: try the next one
            }
        }
        throw new CertPathBuilderException("issuer certificate not found: " + issuer);
    }

    /**
     * Collects the chain of cert up to a self-signed certificate. Mode 0 collects the CRLs of the
     * issuers too; mode 1 only the certificates. Returns the chain.
     */
    public List downloadCertPath(int mode, X509Certificate cert) throws CertPathBuilderException {
        chain.clear();
        crls.clear();
        X509Certificate current = cert;
        chain.add(current);
        while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            // The chain holds at most 11 certificates: once ten issuers have been added its size
            // is 11, and one more step that is not self-signed throws.
            if (chain.size() > 10)
                throw new CertPathBuilderException("certificate chain too long");
            current = downloadIssuerCert(current);
            chain.add(current);
        }
        // Any mode other than 0 skips the CRLs, so getCRLs stays empty.
        if (mode == 0)
            collectCRLs();
        return chain;
    }

    /** Takes the given chain (end entity first) and collects the CRLs of its issuers. */
    public List downloadCertPath(List certs) throws CertPathBuilderException {
        chain.clear();
        crls.clear();
        // The given list is taken as it is; its order becomes the chain order.
        chain.addAll(certs);
        collectCRLs();
        return chain;
    }

    private void collectCRLs() throws CertPathBuilderException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < chain.size(); i++) {
                X509Certificate c = (X509Certificate) chain.get(i);
                String location = new CRLDistPointUtillities(c).getLdapLocation();
                byte[][] values;
                if (location != null) {
                    String url = location.substring(0, location.indexOf('/', 7) < 0 ? location.length() : location.indexOf('/', 7));
                    // dn is the text after that slash, or empty when nothing follows it.
                    String dn = location.length() > url.length() + 1 ? location.substring(url.length() + 1) : "";
                    int q = dn.indexOf('?');
                    if (q >= 0)
                        dn = dn.substring(0, q);
                    // The distinguished name in the URI may be percent-encoded, so it is decoded
                    // as UTF-8 before the read.
                    values = read(url, URLDecoder.decode(dn, "UTF-8"), "certificateRevocationList;binary");
                } else {
                    // Without an ldap location, the CRL is read from the issuer's entry in the
                    // configured directory.
                    values = read(null, c.getIssuerX500Principal().getName(X500Principal.RFC2253), "certificateRevocationList;binary");
                }
                for (int j = 0; j < values.length; j++) {
                    CRL crl = cf.generateCRL(new ByteArrayInputStream(values[j]));
                    // A CRL already collected, such as one shared by two certificates from the
                    // same issuer, is added only once; X509CRL equality compares the encoded form.
                    if (!crls.contains(crl))
                        crls.add(crl);
                }
            }
        } catch (CertPathBuilderException e) {
            // Rethrown unwrapped so the exceptions from read and CRLDistPointUtillities keep their
            // own messages.
            throw e;
        } catch (Exception e) {
            throw new CertPathBuilderException("CRL download failure", e);
        }
    }

    private X509Certificate toCertificate(byte[] der) throws CertPathBuilderException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CertPathBuilderException("bad certificate in the directory", e);
        }
    }

    /** The values of the binary attribute of the entry dn. */
    private byte[][] read(String ldapUrl, String dn, String attribute) throws CertPathBuilderException {
        // A null or empty ldapUrl means the directory address and port from the parameters.
        String url = (ldapUrl != null && ldapUrl.length() > 0) ? ldapUrl
                : "ldap://" + param.getLdapAddress() + ":" + param.getLdapPort();
        if (ldapUrl == null && param.getLdapAddress() == null)
            throw new CertPathBuilderException("no LDAP directory configured");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // Declares the attribute, without its ;binary option, as binary so that JNDI returns its
        // values as byte arrays rather than strings.
        env.put("java.naming.ldap.attributes.binary", attribute.substring(0, attribute.indexOf(';')));
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                Attributes attrs = ctx.getAttributes(dn, new String[] { attribute });
                Attribute attr = attrs.get(attribute);
                // A missing attribute is not an error: it yields an empty array, which callers
                // treat as no values.
                if (attr == null)
                    return new byte[0][];
                List out = new ArrayList();
                for (NamingEnumeration en = attr.getAll(); en.hasMore();)
                    out.add(en.next());
                // Values arrive as byte arrays because of the binary setting above; a value of any
                // other type fails here and is reported as an LDAP read failure.
                byte[][] values = (byte[][]) out.toArray(new byte[out.size()][]);
                cache(dn, attribute, values);
                return values;
            } finally {
                // The context is closed on every path, including the early empty return.
                ctx.close();
            }
        } catch (Exception e) {
            throw new CertPathBuilderException("LDAP read failure: " + dn + " (" + url + ")", e);
        }
    }

    /** Keeps a copy of what was downloaded in the cache folder, when one is set. */
    private void cache(String dn, String attribute, byte[][] values) {
        if (param.getCachePath() == null)
            return;
        File dir = new File(param.getCachePath());
        dir.mkdirs();
        for (int i = 0; i < values.length; i++) {
            // Files are named by the hex hash code of dn plus attribute and by the value index, so
            // reading the same entry and attribute again overwrites the same files.
            String name = Integer.toHexString((dn + attribute).hashCode()) + "_" + i + ".der";
            try {
                FileOutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    out.write(values[i]);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                // the cache is a copy only
            }
        }
    }
}
