/*
 * Derives key bytes for the biometric flow. generateKeyBytes passes a seed string and info to an
 * SGPrivateKeyGenerator built on a private key and returns the encoded result. The two derive
 * methods share one scheme: they make three SHA-1 hashes, one per prefix A, BB and CCC, each over
 * the prefix, the certificate bytes, the key id and a fourth part. The three hashes are joined and
 * hashed with SHA-256 into a 32-byte key. deriveBioSecretKey takes the fourth part from the
 * telephony device id and returns null when it is missing, while deriveTaggedBioSecretKey uses the
 * caller's tag.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ellazo.android.exp.fido.asm.Logger2;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

public class KeyDeriver {
    private static final String TAG = KeyDeriver.class.getSimpleName();
    /**
     * Used only to reach TelephonyManager; generateKeyBytes is static and does not use it.
     */
    private Context context = null;

    public KeyDeriver(Context context) {
        this.context = context;
    }

    /**
     * Device Id Bytes Get
     * 
     * @return DeviceId bytes, or null if unavailable
     */
    private byte[] getDeviceIdBytes() {

        // Any exception, such as a missing permission, becomes null, as does a null id. getBytes
        // uses the platform default charset, which is UTF-8 on Android.
        byte deviceIdBytes[] = null;
        try {

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephony.getDeviceId();

            if (deviceId == null) {
                return null;
            }

            deviceIdBytes = deviceId.getBytes();
        } catch (Exception e) {
            deviceIdBytes = null;
        }

        return deviceIdBytes;

    }

    /**
     * Returns null only when the algorithm name is unknown. Otherwise SHA-1 gives a 20-byte array
     * and SHA-256 a 32-byte one.
     */
    private static byte[] digest(String algorithm, byte[] message) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(message);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            digest = null;
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * 
     * @param seedBytes
     *            - Seed Bytes Array (bio or password)
     * @param privateKey
     *            - PrivateKey to encrypt
     * @param info
     *            - Extra input for the key generator
     * @return Encrypted PrivateKey Bytes
     */
    public static byte[] generateKeyBytes(byte[] seedBytes, PrivateKey privateKey, byte[] info) {

        // The seed bytes are turned into a String with the default charset before use, so the
        // generator receives text rather than the raw bytes.
        String seedTxt = new String(seedBytes);
        byte[] ret = null;

        SGPrivateKeyGenerator keyGen = null;

        keyGen = new SGPrivateKeyGenerator(privateKey);
        // Only the encoded form of the generated key is returned. BioKeyRegistrar treats a null
        // result as a failure.
        ret = keyGen.generate(seedTxt, info).getEncoded();

        return ret;
    }

    /**
     * 
     * @param predix
     *            - A, BB, CCC
     * @param certBytes
     *            - Cert Bytes
     * @param keyIdBytes
     *            - BioKeyID
     * @return SHA-1 Hash
     */
    private byte[] hashWithDeviceId(byte[] predix, byte[] certBytes, byte[] keyIdBytes) {
        // Returns null when no device id can be read, and this in turn makes deriveBioSecretKey
        // return null.
        byte[] deviceIdBytes = null;
        byte[] hashBytes = null;
        try {
            deviceIdBytes = getDeviceIdBytes();
            if (deviceIdBytes == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        // The buffer is prefix, then cert, then keyId, then deviceId. E.g. prefix "BB" (2 bytes),
        // a 900-byte cert, a 16-byte key id and a 15-byte id give a 933-byte buffer, which hashes
        // to 20 bytes.
        int ia = predix.length, ib = certBytes.length, ic = keyIdBytes.length, id = deviceIdBytes.length;

        hashBytes = new byte[ia + ib + ic + id];
        int copyIdx = 0;
        System.arraycopy(predix, 0, hashBytes, copyIdx, predix.length);
        copyIdx += ia;
        System.arraycopy(certBytes, 0, hashBytes, copyIdx, certBytes.length);
        copyIdx += ib;
        System.arraycopy(keyIdBytes, 0, hashBytes, copyIdx, keyIdBytes.length);
        copyIdx += ic;
        System.arraycopy(deviceIdBytes, 0, hashBytes, copyIdx, deviceIdBytes.length);

        hashBytes = digest("SHA-1", hashBytes);
        return hashBytes;
    }

    /**
     * Derive Bio Secret Key From Certificate and BioKEyID
     * 
     * @param certBytes
     *            - Certificate DER Encoded Bytes
     * @param keyIdBytes
     *            - Server Created Bio KeyID randomBytes
     * @return SecretKey Bytes, SHA-256
     */
    public final byte[] deriveBioSecretKey(byte[] certBytes, byte[] keyIdBytes) {
        byte[] bioSecretKey = null;

        byte hashes[][] = new byte[3][];
        int[] hashLengths = new int[3];
        int totalLengths = 0, copyIdx = 0;
        String[] identifiers = new String[] { "A", "BB", "CCC" };

        // Any null hash stops the whole derivation, so a key is built only when all three hashes
        // exist.
        for (int i = 0; i < 3; i++) {
            hashes[i] = hashWithDeviceId(identifiers[i].getBytes(), certBytes, keyIdBytes);
            if (hashes[i] == null) {
                return null;
            }
            hashLengths[i] = hashes[i].length;
            totalLengths += hashLengths[i];
        }
        // Three 20-byte SHA-1 outputs make a 60-byte input, which hashes to a 32-byte key; the log
        // line records that length.
        byte[] inputs = new byte[totalLengths];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(hashes[i], 0, inputs, copyIdx, hashLengths[i]);
            copyIdx += hashLengths[i];
        }
        bioSecretKey = digest("SHA-256", inputs);
        Logger2.log("KICA_AUTH", "bioSecretKey Length : " + bioSecretKey.length);

        return bioSecretKey;
    }

    /**
     * Derive Bio Secret Key From Certificate, BioKEyID, With Tag
     * 
     * @param certBytes
     *            - Certificate DER Encoded Bytes
     * @param keyIdBytes
     *            - Server Created Bio KeyID randomBytes
     * @param tag
     *            - Internal tag for discriminate data.
     * @return SecretKey Bytes, SHA-256
     */
    public final byte[] deriveTaggedBioSecretKey(byte[] certBytes, byte[] keyIdBytes, String tag) {
        byte[] bioSecretKey = null;
        byte hashes[][] = new byte[3][];
        int[] hashLengths = new int[3];
        int totalLengths = 0;

        String[] identifiers = new String[] { "A", "BB", "CCC" };

        // Builds the same layout as hashWithDeviceId, with tagBytes where that method puts the
        // device id. Nothing here returns null early, so a null tag, cert or key id throws
        // instead.
        for (int i = 0; i < 3; i++) {
            byte[] hashBytes = null;
            byte[] predix = identifiers[i].getBytes();
            byte[] tagBytes = tag.getBytes();

            int ia = predix.length, ib = certBytes.length, ic = keyIdBytes.length, id = tagBytes.length;

            hashBytes = new byte[ia + ib + ic + id];
            int copyIdx = 0;
            System.arraycopy(predix, 0, hashBytes, copyIdx, predix.length);
            copyIdx += ia;
            System.arraycopy(certBytes, 0, hashBytes, copyIdx, certBytes.length);
            copyIdx += ib;
            System.arraycopy(keyIdBytes, 0, hashBytes, copyIdx, keyIdBytes.length);
            copyIdx += ic;
            System.arraycopy(tagBytes, 0, hashBytes, copyIdx, tagBytes.length);
            hashBytes = digest("SHA-1", hashBytes);
            hashes[i] = hashBytes;
            hashLengths[i] = hashes[i].length;
            totalLengths += hashLengths[i];
        }
        byte[] inputs = new byte[totalLengths];
        int copyIdx = 0;
        for (int i = 0; i < 3; i++) {
            System.arraycopy(hashes[i], 0, inputs, copyIdx, hashLengths[i]);
            copyIdx += hashLengths[i];
        }
        // Does the same 60-byte join and SHA-256 as deriveBioSecretKey. The two results are equal
        // exactly when the tag bytes equal the device id bytes.
        bioSecretKey = digest("SHA-256", inputs);
        Logger2.log("KICA_AUTH", "bioSecretKey Length : " + bioSecretKey.length);

        return bioSecretKey;
    }

}
