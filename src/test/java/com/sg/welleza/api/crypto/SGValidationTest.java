package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.standin.LdapDirectory;
import com.sg.welleza.standin.OcspResponder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chains from the directory and validation by CRL and OCSP, against the stand-ins on 127.0.0.1. */
public class SGValidationTest {
    /**
     * Written in lower case. TestPki encodes it from c= down, and the directory entry is taken
     * from the encoded certificate rather than from this string.
     */
    static final String CA_DN = "cn=Test Root CA,o=yessign,c=kr";
    static LdapDirectory ldap;
    static SGKeyPair caKeys;
    static byte[] caCert;

    @BeforeClass
    public static void start() throws Exception {
        ldap = new LdapDirectory();
        caKeys = TestPki.keyPair();
        // Self-signed root, serial 1: it is its own issuer and signs itself, its
        // authorityKeyIdentifier names its own key, and ca is true.
        caCert = TestPki.certificate(CA_DN, CA_DN, caKeys.getPublic(), caKeys.getPrivate(), caKeys.getPublic(), 1, null,
                null, true, null);
        ldap.put(entry(), "cACertificate;binary", caCert);
        // An empty CRL is published up front so validation finds a CRL before any test revokes
        // anything.
        publishCrl(Collections.EMPTY_LIST);
    }

    @AfterClass
    public static void stop() throws Exception {
        ldap.close();
    }

    /** The directory entry of the CA: its subject as an LDAP DN. */
    static String entry() throws Exception {
        // Taking the RFC 2253 subject from the parsed certificate makes the LDAP entry match the
        // name exactly as the certificate encodes it.
        return SGCertificateFactory.getInstance().generateCertificate(caCert).getX509Certificate()
                .getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC2253);
    }

    static void publishCrl(List revoked) throws Exception {
        // Replaces the CRL in the CA entry. revoked holds BigInteger serials.
        ldap.put(entry(), "certificateRevocationList;binary", TestPki.crl(CA_DN, caKeys.getPrivate(), revoked));
    }

    static SGCertificate issue(long serial) throws Exception {
        // All users share one public key and one issuer, so only the serial decides whether a
        // certificate is revoked.
        return SGCertificateFactory.getInstance().generateCertificate(TestPki.certificate(
                "CN=user" + serial + ",OU=personal,O=yessign,C=kr", CA_DN, TestPki.user().getPublic(), caKeys.getPrivate(),
                caKeys.getPublic(), serial, null, null, false, null));
    }

    @Test
    public void fetchesTheChainFromTheDirectory() throws Exception {
        SGCertificate user = issue(301);
        List chain = new SGCertPath("127.0.0.1", ldap.getPort()).getCertficateChain(user);
        // The chain is the user certificate followed by the CA, so index 1 must be the root.
        assertEquals(2, chain.size());
        assertEquals(CA_DN, ((SGCertificate) chain.get(1)).getSubjectDN());
    }

    private static void validate(SGCertificate cert) throws Exception {
        CRLValidateParameter param = new CRLValidateParameter(null, "127.0.0.1", ldap.getPort());
        param.addTrustAnchor(SGCertificateFactory.getInstance().generateCertificate(caCert));
        SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_CRL);
        validator.init(param);
        validator.validate(cert);
    }

    @Test
    public void crlRefusesARevokedCertificate() throws Exception {
        SGCertificate good = issue(401);
        SGCertificate bad = issue(402);
        List revoked = new ArrayList();
        // Only serial 402 is revoked. 401 must still validate against the same CRL.
        revoked.add(BigInteger.valueOf(402));
        publishCrl(revoked);
        try {
            validate(good);
            try {
                validate(bad);
                fail("a revoked certificate validated");
            } catch (CertValidatorException expected) {
            }
        } finally {
            // Restores the empty CRL so tests run after this one don't see 402 as revoked.
            publishCrl(Collections.EMPTY_LIST);
        }
    }

    @Test
    public void ocspRefusesARevokedCertificate() throws Exception {
        // the responder's own certificate is checked by CRL in the configured directory
        java.io.File home = java.nio.file.Files.createTempDirectory("crypto").toFile();
        java.io.File ca = new java.io.File(home, "ca.der");
        java.nio.file.Files.write(ca.toPath(), caCert);
        java.io.File conf = new java.io.File(home, "crypto-config.xml");
        java.nio.file.Files.write(conf.toPath(), ("<CryptoConfig><CertValidation revocationEnabled=\"true\""
                + " policyMappingInhibited=\"false\" explicitPolicyRequired=\"false\" anyPolicyInhibited=\"false\">"
                + "<LDAP address=\"127.0.0.1\" port=\"" + ldap.getPort() + "\"/>"
                + "<TrustAnchor><X509Certificate filename=\"" + ca.getPath() + "\"/></TrustAnchor>"
                + "<Cache enable=\"false\"><Path>" + home.getPath() + "</Path></Cache>"
                + "</CertValidation></CryptoConfig>").getBytes("UTF-8"));
        // Loads the config from this path. It must happen before validation, when the responder
        // certificate is checked against it.
        com.ellazo.crypto.config.CryptoConfig.getInstance(conf.getPath());

        SGKeyPair responderKeys = TestPki.keyPair();
        String responderDn = "CN=OCSP Responder,O=yessign,C=kr";
        byte[] responderCert = TestPki.certificate(responderDn, CA_DN, responderKeys.getPublic(), caKeys.getPrivate(),
                caKeys.getPublic(), 500, null, null, false, "1.3.6.1.5.5.7.3.9");
        OcspResponder ocsp = new OcspResponder(responderCert, responderKeys.getPrivate(), responderDn);
        try {
            SGCertificate good = issue(501);
            SGCertificate bad = issue(502);
            // Only the responder's set marks 502 as revoked. The published CRL stays empty.
            ocsp.revoked.add(BigInteger.valueOf(502));
            SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
            validator.init(new OCSPValidateParameter(ocsp.base() + "/"));
            validator.validate(good);
            try {
                validator.validate(bad);
                fail("a revoked certificate validated");
            } catch (CertValidatorException expected) {
            }
        } finally {
            // The responder is stopped even when an assertion fails.
            ocsp.stop();
        }
    }
}
