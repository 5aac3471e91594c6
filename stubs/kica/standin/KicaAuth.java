/*
 * Stand-in for the native library libkica-auth.so (its three JNI functions, called by
 * authenticator.kernel.KernelUtil): stubs/native/kica-auth.c hands each call to the static method
 * of the same name here.
 * - getWooriSecretKey / getWooriSecretKeyDevice: the PKCS#12 protection key, HMAC-SHA256 keyed
 *   with the password over the app's signing certificate (and the device id).
 * - getAttPriKey: the attestation private key (PKCS#8) of the authenticator's attestation
 *   certificate. The genuine key is inside the missing library; this one is read from the file
 *   named by the system property "kica.auth.attestationKey" (PKCS#8 DER; the key whose
 *   certificate the RP stand-in trusts ships beside it, com/ellazo/android/standin/attestation.pk8),
 *   and without it the call fails, so registration answers status 1.
 */
package kica.standin;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KicaAuth {

    public static final String ATTESTATION_KEY_PROPERTY = "kica.auth.attestationKey";

    private KicaAuth() {
    }

    public static byte[] getWooriSecretKey(Context context, byte[] key, byte[] data) throws GeneralSecurityException {
        return hmac(key, data);
    }

    public static byte[] getWooriSecretKeyDevice(Context context, byte[] key, byte[] data, String deviceId)
            throws GeneralSecurityException {
        byte[] did = deviceId == null ? new byte[0] : deviceId.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[data.length + did.length];
        System.arraycopy(data, 0, message, 0, data.length);
        System.arraycopy(did, 0, message, data.length, did.length);
        return hmac(key, message);
    }

    public static byte[] getAttPriKey(byte[] certificate, byte[] aaid) throws IOException {
        String path = System.getProperty(ATTESTATION_KEY_PROPERTY);
        if (path == null) {
            throw new IOException("no attestation key: set " + ATTESTATION_KEY_PROPERTY);
        }
        return Files.readAllBytes(Paths.get(path));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
