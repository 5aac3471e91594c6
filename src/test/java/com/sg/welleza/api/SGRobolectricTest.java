/*
 * Signs one byte through SGSignedDataGenerator with the package's test certificate and NPKI key,
 * then parses and verifies the attached result with SGSignedData under the Robolectric runner.
 */
package com.sg.welleza.api;

import static org.junit.Assert.assertArrayEquals;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/**
 * The SG API in the app's host, Robolectric, in the same JVM as the plain tests: the providers it
 * registers JVM-wide must not hand out classes of another class loader.
 */
public class SGRobolectricTest {
    @Test
    public void signsUnderRobolectric() throws Exception {
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(TestPki.userCertificate());
        NPKIPrivateKey key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
        SGSignedDataGenerator gen = new SGSignedDataGenerator();
        // The generator is initialised before the signer is added and data is fed in; getEncoded
        // comes last.
        gen.init(0);
        gen.addSignerCertificate(cert, key);
        gen.update("x".getBytes());
        SGSignedData sd = new SGSignedData();
        // In attached mode verify returns the encapsulated content, which must equal the signed
        // "x".
        sd.initAttached();
        sd.update(gen.getEncoded());
        assertArrayEquals("x".getBytes(), sd.verify());
    }
}
