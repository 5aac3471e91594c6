/*
 * Round-trips one certificate and its private key through SGPKCS12. The pair is stored at index 0
 * and encoded under a password, then loaded into a fresh object and compared field by field with
 * the source. The loaded key must open with the same password. Index 1 was never filled, so its
 * getters return null. A wrong password makes load throw SGPKCS12Exception.
 */
package com.sg.welleza.api.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import org.junit.Test;

/** PKCS#12 export and import of the signing pair. */
public class SGPKCS12Test {

    @Test
    public void exportsAndImportsTheSigningPair() throws Exception {
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(TestPki.userCertificate());
        SGPrivateKey key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
        SGPKCS12 p12 = new SGPKCS12();
        p12.setCertificate(0, cert, key);
        byte[] pfx = p12.encode(TestPki.PASSWORD);

        SGPKCS12 loaded = new SGPKCS12();
        loaded.load(pfx, TestPki.PASSWORD);
        // The certificate bytes come back byte for byte, and its subject matches when the
        // certificate is parsed again.
        assertArrayEquals(cert.getEncoded(), loaded.getCertificateBytes(0));
        assertEquals(cert.getSubjectDN(), loaded.getCertificate(0).getSubjectDN());
        SGPrivateKey k = loaded.getPrivateKey(0, TestPki.PASSWORD);
        // The random value kept beside the key survives export and import, and so does the encoded
        // private key.
        assertArrayEquals(TestPki.RANDOM, k.getRandom());
        assertArrayEquals(key.getPrivateKey().getEncoded(), k.getPrivateKey().getEncoded());
        assertNull(loaded.getCertificateBytes(1));
        assertNull(loaded.getPrivateKeyBytes(1, TestPki.PASSWORD));

        try {
            new SGPKCS12().load(pfx, "wrong-password");
            fail("opened with a wrong password");
        } catch (SGPKCS12Exception expected) {
        }
    }
}
