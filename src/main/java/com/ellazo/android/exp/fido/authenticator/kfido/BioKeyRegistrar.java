/*
 * Turns biometric and password secrets into protected private-key bytes, and reads the signing
 * certificate that goes with them. storeEncryptedKeys runs each secret through
 * KeyDeriver.generateKeyBytes and keeps the results in one lazily created KeyMaterial, which
 * getStore hands back. readSignCert gets the DER certificate either from a signCert.der file under
 * the certificate's path or from a Base64URL body. loadCertificate parses those bytes into an
 * NPKICertificate after initialising SGAPI. The two derive methods each build a fresh KeyDeriver
 * on the stored Context and return its SHA-256 secret key.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.Context;

import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificate;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

public class BioKeyRegistrar {

    @SuppressWarnings("unused")
    private static final String TAG = BioKeyRegistrar.class.getSimpleName();

    private byte[] cachedBytes = null;
    private Context context = null;
    /**
     * Created on the first storeEncryptedKeys call and reused after that. It stays null until
     * then, so getStore returns null before any keys are stored.
     */
    private KeyMaterial store = null;

    public BioKeyRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Any exception raised while checking the path is printed and counted as not a file, so
     * callers only ever see true or false.
     */
    private static boolean isRegularFile(String path) {
        boolean ret = false;

        try {
            ret = (new File(path)).isFile();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    public final KeyMaterial getStore() {
        return store;
    }

    /**
     * bioBytes and privateKey are required, but pwBytes may be null, in which case only the bio
     * key is stored and the password slot is set to null. If either derivation returns null, the
     * method throws before store.setBytes, so the store's bytes are left as they were.
     */
    public final void storeEncryptedKeys(byte[] bioBytes, byte[] pwBytes, PrivateKey privateKey, byte[] info) throws Exception {
        KeyDeriver deriver = new KeyDeriver(context);

        if (store == null) {
            Logger2.log("KICA_AUTH", "Reg관련 재 생성!!! 값을 빼오기위해서만 사용");
            store = new KeyMaterial();
        }
        // bio
        byte[] bioKey = deriver.generateKeyBytes(bioBytes, privateKey, info);
        // password
        byte[] pwKey = null;

        if (bioKey == null) {
            throw new Exception("Error BIO PrivateKey Encrypt");
        }

        if (pwBytes != null) {
            pwKey = deriver.generateKeyBytes(pwBytes, privateKey, info);
            if (pwKey == null) {
                throw new Exception("Error PW PrivateKey Encrypt");
            }
        }
        store.setBytes(bioKey, pwKey);
    }

    /**
     * Sign 서명 인증서를 가져오는 부분
     */
    public final byte[] readSignCert(KICACertificate kicaCert) throws IOException {
        String path = "";
        byte[] buf = null;
        // Delivery type 1 reads a file and type 2 decodes the Base64URL body held in signCert. Any
        // other value returns null, and so does a file that does not exist.
        switch (kicaCert.getDeliveryType()) {
            case 1: // File
                path = kicaCert.getCertPath();
                // A trailing slash is stripped so that both "/a/b/" and "/a/b" become
                // "/a/b/signCert.der". lastIndexOf finds that final slash and substring cuts it
                // off before the file name is appended.
                if (path.endsWith("/")) {
                    int posL = path.lastIndexOf("/");
                    path = path.substring(0, posL);
                    path = path + "/signCert.der";
                } else {
                    path = path + "/signCert.der";
                }
                if (isRegularFile(path)) {
                    buf = SGFile.readBytes(path);
                }
                break;
            case 2: // Body
                buf = Base64URLHelper.decode(kicaCert.getSignCert());
                break;
            default:
                break;
        }
        return buf;
    }

    /**
     * Each call builds a new KeyDeriver, so the result depends on cert, keyid and the device id
     * read at call time. It is null when no device id is available.
     */
    public final byte[] deriveKey(byte[] cert, byte[] keyid) {
        KeyDeriver deriver = new KeyDeriver(context);
        byte[] key = deriver.deriveBioSecretKey(cert, keyid);
        return key;
    }

    /**
     * Works like deriveKey, but mixes in the tag string where deriveKey uses the device id, so it
     * never touches telephony.
     */
    public final byte[] deriveKeyWithTag(byte[] cert, byte[] keyid, String tag) {
        KeyDeriver deriver = new KeyDeriver(context);
        byte[] key = deriver.deriveTaggedBioSecretKey(cert, keyid, tag);
        return key;
    }

    /**
     * 인증서를 가져오는 부분
     */
    public final NPKICertificate loadCertificate(KICACertificate kicaCert) throws IOException {

        NPKICertificate npkiCert = null;
        byte[] buf = null;

        // A null result, from an unknown delivery type or a missing file, skips parsing and the
        // method returns null.
        buf = readSignCert(kicaCert);

        try {
            SGAPI.init();

            if (buf != null) {
                npkiCert = new NPKICertificate(buf);
            }

        } catch (SGCertificateException e) {
            e.printStackTrace();
        }

        return npkiCert;
    }
}
