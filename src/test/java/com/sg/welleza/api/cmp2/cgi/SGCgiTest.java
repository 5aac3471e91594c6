/*
 * Tests SGCgiConnection against a CgiGateway that is started once for the class on a local port.
 * Each test opens a fresh connection and sends a dollar-separated request through doOperation. It
 * then checks either the parsed CertIssueResponse or the SGCryptoException that comes back. The
 * gateway must exist before any connect call, and it is closed after all tests.
 */
package com.sg.welleza.api.cmp2.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.standin.CgiGateway;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issues a certificate through the CA CGI gateway, the stand-in on 127.0.0.1. */
public class SGCgiTest {
    private static CgiGateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        gateway = new CgiGateway();
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.close();
    }

    /**
     * Opens a new connection to the gateway's port on the loopback address, because doOperation
     * needs connect to have run first.
     */
    private static SGCgiConnection connect() throws Exception {
        SGCgiConnection con = new SGCgiConnection("127.0.0.1", gateway.getPort());
        con.connect();
        return con;
    }

    @Test
    public void issuesCertificateThroughGateway() throws Exception {
        SGKeyPair subject = TestPki.keyPair();
        String dn = "CN=hong,OU=personal,O=yessign,C=kr";
        // The request joins three parts with '$': the operation name, the subject DN, and the hex
        // of the subject's encoded public key.
        String reply = connect().doOperation("issue$" + dn + "$" + new String(Hex.encode(subject.getPublic().getEncoded())));

        CertIssueResponse issued = new CertIssueResponse(reply);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(issued.getCert())));
        // The serial in the reply must match the serial inside the returned Base64 DER
        // certificate, and the alt name must equal the DN's CN value.
        assertEquals(cert.getSerialNumber().toString(), issued.getSerialNumber());
        assertEquals("hong", issued.getAltName());
        assertArrayEquals(subject.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        // verify throws if the CA key did not sign the certificate, so a bad signature fails the
        // test without an assertion.
        cert.verify(gateway.ca.keys.getPublic());
    }

    @Test
    public void refusedRequestRaisesServerMessage() throws Exception {
        try {
            // An unknown operation must come back as an SGCryptoException that carries the
            // server's refusal text.
            connect().doOperation("revoke$nobody");
            fail("refused request accepted");
        } catch (SGCryptoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown request"));
        }
    }

    @Test
    public void closeReleasesTheSocket() throws Exception {
        SGCgiConnection con = connect();
        con.close();
        try {
            con.doOperation("revoke$nobody");
            fail("closed connection used");
        } catch (SGCryptoException e) {
            // After close, the failure must wrap the underlying SocketException, which
            // getOriginalException returns.
            assertTrue(String.valueOf(e.getOriginalException()), e.getOriginalException() instanceof java.net.SocketException);
        }
    }
}
