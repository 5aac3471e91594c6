/*
 * Makes 18-byte E2E keys and encrypts data with RSA PKCS#1 v1.5 under the server key, which is
 * read from the app's resources on every call. That key comes through the application context of
 * EversafeHelper, so the helper must have a context before encrypt is used.
 */
package kr.co.zalvevik.eversafe.cert;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kr.co.zalvevik.eversafe.EversafeHelper;

/**
 * The E2E keys of the lite (local) encryption context, and their encryption for the Eversafe
 * server with its RSA public key: string resource es_server_public_key (Base64 of the X.509 key).
 */
public final class EversafeCrypto {

    private static final int KEY_LENGTH = 16;

    /**
     * The key's kind, written as its first byte: T16 for a bypassed module, T2 otherwise.
     */
    public enum Schema {
        T2(0x02),
        T16(0x10);

        public final int code;

        Schema(int code) {
            this.code = code;
        }
    }

    public enum DigestAlg {
        /** one byte: 0xFF plus every byte, inverted */
        CheckSUM
    }

    private EversafeCrypto() {
    }

    /**
     * A new key: the schema byte, 16 random bytes and the check byte.
     */
    public static byte[] genenrateLiteVerE2eKey(Schema schema, DigestAlg digestAlg) {
        byte[] key = new byte[KEY_LENGTH + 2];
        key[0] = (byte) schema.code;
        byte[] random = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, key, 1, KEY_LENGTH);
        // The checksum starts at 0xFF and adds the schema byte and the 16 random bytes modulo 256.
        // Example: T2 with all-zero random bytes gives 0xFF+0x02 = 0x01, which is stored inverted
        // as 0xFE.
        byte checksum = (byte) 0xFF;
        for (int i = 0; i <= KEY_LENGTH; i++) {
            checksum += key[i];
        }
        key[KEY_LENGTH + 1] = (byte) ~checksum;
        return key;
    }

    public static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, serverKey());
        // The data must fit in one RSA block, the modulus length minus 11 bytes; an 18-byte key
        // fits well within the 245 bytes of a 2048-bit key.
        return cipher.doFinal(data);
    }

    private static PublicKey serverKey() throws GeneralSecurityException {
        Context context = EversafeHelper.getInstance().getApplicationContext();
        // Having no context and having no such resource both end in the exception below.
        int id = context == null ? 0
                : context.getResources().getIdentifier("es_server_public_key", "string", context.getPackageName());
        String key = id == 0 ? "" : context.getString(id).trim();
        if (key.isEmpty()) {
            throw new GeneralSecurityException("no Eversafe server public key (es_server_public_key)");
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }
}
