package com.quarira.transkey.jce;

import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.Security;

/** The key factory and cipher names of the RSA wrapping are hidden strings: both helpers fail, and answer null rather than the error text. */
@RunWith(RobolectricTestRunner.class)
public class RsaWrapTest {

    @After
    public void removeProviderAddedByTheHelper() {
        Security.removeProvider("SC");
    }

    @Test
    public void sessionKeyIsNotWrappedWhileTheAlgorithmNamesAreHidden() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        byte[] sessionKey = new byte[16];

        assertNull(RsaCipher.encryptWithPadding(publicKey, "cipherDataEx", sessionKey));
        assertNull(RsaEncryptionHelper.encrypt(publicKey, "cipherDataEx", sessionKey));
    }
}
