/*
 * Static wrappers over the KSNative singleton that produce CMS, brief, koscom and gpki signatures
 * and VID envelopes, each with a password from one of three sources. Plain overloads take the
 * password directly as a String or byte[]. The _T overloads first recover it from two encrypted
 * seeds through KSUtil.getPasswdFromTranskeyEncData and then wipe it with KSUtil.removeBytes. The
 * _s overloads take it from an RSSecureData holder and call clearPlain afterwards. The
 * int-returning methods fill a caller-supplied buffer and pass the native result straight back.
 * The byte[] wrappers allocate that buffer themselves, turn a negative result into a KSException,
 * and return only the bytes written.
 */
package com.selvetra.ks;

import com.dalleria.securedata.RSSecureData;

import java.io.IOException;

/**
 * Has no fields, so no state is shared between calls; every member is static and fetches
 * KSNative.getInstance() on each call.
 */
public final class KSSign {
    /*** DataSign ***/
    public static int CMSSign(byte[] result, byte[] data, String certPath, String pwd) {
        // The String password is encoded with String.getBytes(), which uses the platform default
        // charset, so a non-ASCII password can yield different bytes on different platforms.
        return KSNative.getInstance().CMSByteSign(result, data, certPath, pwd.getBytes());
    }

    /**
     * The caller keeps ownership of pwd; this overload neither copies nor wipes it.
     */
    public static int CMSSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
        return KSNative.getInstance().CMSByteSign(result, data, certPath, pwd);
    }

    /**
     * Takes the certificate content instead of a path and maps to the native CMSSign entry rather
     * than CMSByteSign.
     */
    public static int CMSSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
        return KSNative.getInstance().CMSSign(result, data, cert, pwd);
    }


    /*** FileSign ***/
    public static int CMSSignFile(byte[] result, String keyFilePath, byte[] cert, byte[] key, byte[] pwd, byte[] source) {
        // The caller supplies the output buffer, which must be large enough for whatever the
        // native call writes.
        return KSNative.getInstance().CMSSignFile(result, keyFilePath, cert, key, pwd, source);
    }

    public static int CMSSignFile(byte[] result, byte[] cert, byte[] key, byte[] pwd, byte[] hashAlgOID, byte[] source) {
        // cmsByteSignFile and cmsByteSignFile_T use this overload, passing as key the result of
        // getPureKey.
        return KSNative.getInstance().CMSSignFile(result, cert, key, pwd, hashAlgOID, source);
    }


    /*** returns KSError Code(<0) or retured signatureLen(>0) ***/

    ////////////////////////////////////////////////////////////////
    /**
     * @exclude
     **/
    public static int CMSSignWithSigningTime(byte[] result, byte[] data, String certPath, byte[] pwd, byte[] contentType) {
        // This is the path-based signing-time variant; contentType is handed to the native call as
        // given.
        return KSNative.getInstance().CMSByteSignWithSigningTime(result, data, certPath, pwd, contentType);
    }

    /**
     * The sequence is to recover the password from the two seeds, sign by certificate path, wipe
     * the password, and return the native code.
     */
    public static int CMSSignWithSigningTime_T(byte[] result, byte[] data, String certPath, byte[] encSeed, byte[] hsmEncSeed, byte[] contentType) {
        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                // This throw is never executed. It only gives the try block a visible source of
                // the checked KSException, so the catch clause below is legal.
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            // A failed seed decryption is reported as this code, which keeps the int-return
            // convention instead of propagating an exception.
            return KSException.FAIL_TRANSKEY_DECRYPT;
        }
        int res = KSNative.getInstance().CMSByteSignWithSigningTime(result, data, certPath, pwd, contentType);
        // The password is wiped after the native call whatever res holds, so a failed signature
        // still clears it.
        KSUtil.removeBytes(pwd);
        return res;
    }

    public static int CMSSignWithSigningTime(byte[] result, byte[] data, byte[] cert, byte[] pwd, byte[] contentType) {
        return KSNative.getInstance().CMSByteSignWithSigningTime(result, data, cert, pwd, contentType);
    }

    public static int CMSSignWithSigningTime_NoContentType(byte[] result, byte[] data, String certPath, byte[] pwd, byte[] contentType) {
        // Both branches forward contentType unchanged, so a null and a non-null content type reach
        // the same native entry point.
        return contentType == null
                ? KSNative.getInstance().CMSByteSignWithSigningTime_NoContentType(result, data, certPath, pwd, null)
                : KSNative.getInstance().CMSByteSignWithSigningTime_NoContentType(result, data, certPath, pwd, contentType);
    }

    public static int CMSSignWithSigningTime_NoContentType(byte[] result, byte[] data, byte[] cert, byte[] pwd, byte[] contentType) {
        // This is the certificate-bytes counterpart of the overload above; contentType passes
        // through the same way.
        return contentType == null
                ? KSNative.getInstance().CMSByteSignWithSigningTime_NoContentType(result, data, cert, pwd, null)
                : KSNative.getInstance().CMSByteSignWithSigningTime_NoContentType(result, data, cert, pwd, contentType);
    }


    public static int CMSSign_T(byte[] result, byte[] data, String certPath, byte[] encSeed, byte[] hsmEncSeed) {
        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            return KSException.FAIL_TRANSKEY_DECRYPT;
        }
        // The decrypted password is handed to the path-based native CMS signer, and the wipe
        // follows.
        int res = KSNative.getInstance().CMSByteSign(result, data, certPath, pwd);
        KSUtil.removeBytes(pwd);
        return res;

    }


    /*** LHSM ***/
    public static int CMSSign_s(byte[] result, byte[] data, String certPath, RSSecureData secureData) {
        byte[] pwd;
        // The password has to come from the secure holder. The native call is skipped entirely
        // when it is absent.
        if (secureData.hasSecureData()) {
            if ((pwd = secureData.getData()) == null) {
                // The codes -1 (holder claims data but getData yields null) and -2 (no secure
                // data) are produced here, not by the native layer.
                return -1;
            }
        } else {
            return -2;
        }

        int res = KSNative.getInstance().CMSByteSign(result, data, certPath, pwd);
        // clearPlain runs only after the native call has used pwd. The early returns above never
        // obtained a plain password, so they skip it.
        secureData.clearPlain();
        return res;
    }


    /*** BriefCMSSign  ***/
    public static byte[] briefByteSign(KSCertificate ksCertificate, byte[] data, byte[] pwd) throws KSException {
        // The output buffer is the input length plus 4096 bytes of headroom. For 1000 data bytes
        // it is 5096 bytes, and a native result of 1400 yields a 1400-byte array.
        byte[] totalData = new byte[data.length + 4096];
        int rv = briefSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            // The KSException carries the negative native code unchanged, so callers can tell
            // failures apart by code.
            throw new KSException(rv);
        }

        // Only the first rv bytes are meaningful; the rest of the oversized buffer is dropped.
        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);
        return returnValue;
    }

    /**
     * Declares no checked exception but can still throw KSException through sneakyThrow. Callers
     * that want to catch it must catch Exception or Throwable.
     */
    public static byte[] briefByteSign(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            int rv = briefSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The wipe happens before the rv check, so the password is cleared on native failure
            // as well as on success.
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);
            return returnValue;
        } catch (Throwable t) {
            // Rethrows the caught Throwable as it is, so a KSException keeps its type and code
            // instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    public static int briefSign(byte[] result, byte[] data, String certPath, String pwd) {
        // Uses the same default-charset password encoding as the String CMSSign overload.
        return KSNative.getInstance().BriefByteSign(result, data, certPath, pwd.getBytes());
    }

    public static int briefSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
        return KSNative.getInstance().BriefByteSign(result, data, certPath, pwd);
    }

    public static int briefSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
        // Takes certificate bytes and maps to the native BriefSign entry rather than
        // BriefByteSign.
        return KSNative.getInstance().BriefSign(result, data, cert, pwd);
    }


    public static byte[] briefSign(KSCertificate ksCertificate, String data, String pwd) throws KSException {
        // The data string is encoded with the platform default charset before signing.
        return briefSign(ksCertificate, data.getBytes(), pwd);
    }

    public static byte[] briefSign(KSCertificate ksCertificate, byte[] data, String pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the String-password int overload, which encodes pwd itself.
        int rv = briefSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);
        return returnValue;
    }


    /**
     * Follows the same decrypt, sign and wipe order as CMSSign_T, with the brief native signer.
     */
    public static int briefSign_T(byte[] result, byte[] data, String certPath, byte[] encSeed, byte[] hsmEncSeed) {
        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            return KSException.FAIL_TRANSKEY_DECRYPT;
        }
        int res = KSNative.getInstance().BriefByteSign(result, data, certPath, pwd);
        KSUtil.removeBytes(pwd);
        return res;

    }

    /**
     * Works like CMSSign_s, with the same -1 and -2 local codes, but produces a brief signature.
     */
    public static int briefSign_s(byte[] result, byte[] data, String certPath, RSSecureData secureData) {
        byte[] pwd;
        if (secureData.hasSecureData()) {
            if ((pwd = secureData.getData()) == null) {
                return -1;
            }
        } else {
            return -2;
        }

        int res = KSNative.getInstance().BriefByteSign(result, data, certPath, pwd);
        secureData.clearPlain();
        return res;
    }


    /*** ByteSign ***/
    public static byte[] cmsByteSign(KSCertificate ksCertificate, byte[] data, byte[] pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the path-based byte[] password CMSSign overload.
        int rv = CMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] cmsByteSignFile(KSCertificate ksCertificate, byte[] pwd, byte[] filePwd, byte[] hashAlgOID, byte[] source) throws KSException {
        // The buffer is a fixed 4096 bytes, independent of source length, so the native result
        // must fit in it.
        byte[] totalData = new byte[4096];
        String certPath = ksCertificate.getCertPath();
        byte[] cert;
        byte[] key;
        try {
            // The certificate and key file names are both derived from the certificate path.
            // Either read failing leads to the same error code.
            cert = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
            key = KSUtil.readFile(KSUtil.makeKeyFilePath(certPath));
        } catch (IOException e) {
            // The IOException detail is dropped; only FAIL_PKCS_IO reaches the caller.
            throw new KSException(KSException.FAIL_PKCS_IO);
        }
        // pwd unlocks the stored key through getPureKey, while filePwd is passed separately to the
        // file signer.
        int rv = CMSSignFile(totalData, cert, KSNative.getInstance().getPureKey(key, pwd), filePwd, hashAlgOID, source);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    /**
     * Same flow as cmsByteSignFile, but the key password comes from the two encrypted seeds.
     */
    public static byte[] cmsByteSignFile_T(KSCertificate ksCertificate, byte[] encSeed, byte[] hsmEncSeed, byte[] filePwd, byte[] hashAlgOID, byte[] source) {
        try {
            byte[] totalData = new byte[4096];
            String certPath = ksCertificate.getCertPath();
            byte[] cert;
            byte[] key;
            try {
                cert = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
                key = KSUtil.readFile(KSUtil.makeKeyFilePath(certPath));
            } catch (IOException e) {
                throw new KSException(KSException.FAIL_PKCS_IO);
            }
            // The seeds are decrypted only after both files were read, so a missing file fails
            // before any password is recovered.
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);
            byte[] pure_key = KSNative.getInstance().getPureKey(key, pwd);
            // The recovered password is wiped as soon as the key has been unwrapped; the signing
            // call needs only pure_key.
            KSUtil.removeBytes(pwd);
            int rv = CMSSignFile(totalData, cert, pure_key, filePwd, hashAlgOID, source);
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] cmsByteSignWithSigningTime(KSCertificate ksCertificate, byte[] data, byte[] pwd, byte[] contentType) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the path-based signing-time overload.
        int rv = CMSSignWithSigningTime(totalData, data, ksCertificate.getCertPath(), pwd, contentType);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] cmsByteSignWithSigningTime_T(KSCertificate ksCertificate, byte[] data, byte[] contentType, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            // The password is recovered from the seeds before the output buffer is allocated.
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            int rv = CMSSignWithSigningTime(totalData, data, ksCertificate.getCertPath(), pwd, contentType);
            if (rv < 0) {
                throw new KSException(rv);
            }
            KSUtil.removeBytes(pwd);


            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] cmsByteSign_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            // Same path as cmsByteSign, with the password recovered from the seeds.
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            int rv = CMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The password is wiped before the result is checked, so it is cleared even when rv is
            // negative.
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public static byte[] cmsSign(KSCertificate ksCertificate, String data, String pwd) throws KSException {

        // The data string is encoded with the platform default charset, then delegated to the
        // byte[] overload.
        return cmsSign(ksCertificate, data.getBytes(), pwd);
    }

    public static byte[] cmsSign(KSCertificate ksCertificate, byte[] data, String pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the String-password CMSSign overload, which does the encoding.
        int rv = CMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] cmsSignDetached(KSCertificate ksCertificate, byte[] data, byte[] pwd, byte[] contentType, boolean useCert) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        int rv;
        // useCert selects how the certificate is supplied: its bytes from getCertByteArray, or its
        // path from getCertPath.
        if (useCert) {
            rv = CMSSignWithSigningTime_NoContentType(totalData, data, ksCertificate.getCertByteArray(), pwd, contentType);
        } else {
            rv = CMSSignWithSigningTime_NoContentType(totalData, data, ksCertificate.getCertPath(), pwd, contentType);
        }

        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] cmsSignDetached_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed, byte[] contentType) {
        try {
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            // Always signs by certificate path; this seed-based variant has no useCert choice.
            int rv = CMSSignWithSigningTime_NoContentType(totalData, data, ksCertificate.getCertPath(), pwd, contentType);
            if (rv < 0) {
                throw new KSException(rv);
            }

            KSUtil.removeBytes(pwd);
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] cmsSign_TEST_s(KSCertificate ksCertificate, byte[] data, RSSecureData secureData) {
        try {
            byte[] pwd;
            byte[] totalData = new byte[data.length + 4096];
            // The buffer is allocated before the holder is checked, and both missing-password
            // cases return null instead of a code.
            if (secureData.hasSecureData()) {
                if ((pwd = secureData.getData()) == null) {
                    return null;
                }
            } else {
                return null;
            }

            int rv = CMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The holder is cleared before the result is checked, so a native failure still clears
            // it.
            secureData.clearPlain();
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);
            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] cmsSign_s(KSCertificate ksCertificate, byte[] data, RSSecureData secureData) {
        try {
            byte[] pwd;
            // Both missing-password cases return null, so a null result here is distinct from a
            // signing failure, which throws.
            byte[] totalData = new byte[data.length + 4096];
            if (secureData.hasSecureData()) {
                if ((pwd = secureData.getData()) == null) {
                    return null;
                }
            } else {
                return null;
            }

            int rv = CMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // clearPlain comes after signing and before the rv check, so it runs on success and on
            // native failure.
            secureData.clearPlain();
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);
            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public static byte[] testFunc_1_s(KSCertificate ksCertificate, byte[] data, RSSecureData secureData) {

        return null;
    }


    public static byte[] testFunc_2(KSCertificate ksCertificate, byte[] data) {

        return null;
    }


    /*** EnvIDNandRandom ***/
    public static int envIDNandRandom(byte[] vid_out, byte[] idn, int idnLen, byte[] rand, int randLen, byte[] ssn, int ssnLen) {
        // Lengths are passed explicitly beside the arrays, so they must not exceed the
        // corresponding array sizes.
        return KSNative.getInstance().EnvIDNandRandom(vid_out, idn, idnLen, rand, randLen, ssn, ssnLen);
    }

    public static int envIDNandRandomWhitoutIDN(byte[] vid_out, byte[] rand, int randLen, byte[] ssn, int ssnLen) {
        // This is the variant without the idn input, chosen by xwVid when no public idn string is
        // given.
        return KSNative.getInstance().EnvIDNandRandomWhitoutIDN(vid_out, rand, randLen, ssn, ssnLen);
    }


    /*** BriefSign  ***/
    public static byte[] gpkiSign(KSCertificate ksCertificate, byte[] data, byte[] pwd) throws KSException {
        // The buffer here is also data length plus 4096.
        byte[] totalData = new byte[data.length + 4096];
        byte[] cert;
        byte[] key;
        String certPath = ksCertificate.getCertPath();
        try {
            cert = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
            key = KSUtil.readFile(KSUtil.makeKeyFilePath(certPath));
        } catch (IOException e) {
            throw new KSException(KSException.FAIL_PKCS_IO);
        }
        // The stored key is unwrapped with pwd before signing; the native signer receives the
        // plain key bytes.
        byte[] pure_key = KSNative.getInstance().getPureKey(key, pwd);
        // All lengths are passed explicitly, and the signature algorithm is read from the
        // certificate itself through getSignAlg.
        int rv = KSNative.getInstance().GpkiBriefSign(totalData, data, data.length, cert, cert.length, pure_key,
                pure_key.length, KSNative.getInstance().getSignAlg(cert));

        // The unwrapped key is wiped before the rv check, so it is cleared whether signing
        // succeeds or fails.
        KSUtil.removeBytes(pure_key);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] gpkiSign_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        byte[] pwd = null;
        try {
            byte[] totalData = new byte[data.length + 4096];
            byte[] cert;
            byte[] key;
            String certPath = ksCertificate.getCertPath();
            try {
                cert = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
                key = KSUtil.readFile(KSUtil.makeKeyFilePath(certPath));
            } catch (IOException e) {
                throw new KSException(KSException.FAIL_PKCS_IO);
            }
            // File reads come first, so an I/O failure throws before any password is recovered.
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);
            byte[] pure_key = KSNative.getInstance().getPureKey(key, pwd);
            // The recovered password is wiped as soon as the key has been unwrapped.
            KSUtil.removeBytes(pwd);
            int rv = KSNative.getInstance().GpkiBriefSign(totalData, data, data.length, cert, cert.length, pure_key,
                    pure_key.length, KSNative.getInstance().getSignAlg(cert));

            KSUtil.removeBytes(pure_key);
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);
            return returnValue;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] gpkiSign_s(KSCertificate ksCertificate, byte[] data, RSSecureData secureData) {
        try {
            byte[] pwd;
            byte[] cert;
            byte[] key;
            byte[] totalData = new byte[data.length + 4096];
            String certPath = ksCertificate.getCertPath();
            try {
                cert = KSUtil.readFile(KSUtil.makeCertFilePath(certPath));
                key = KSUtil.readFile(KSUtil.makeKeyFilePath(certPath));
            } catch (IOException e) {
                throw new KSException(KSException.FAIL_PKCS_IO);
            }

            // The secure holder is checked only after both files were read. A missing password
            // returns null, while a file failure throws.
            if (secureData.hasSecureData()) {
                if ((pwd = secureData.getData()) == null) {
                    return null;
                }
            } else {
                return null;
            }

            byte[] pure_key = KSNative.getInstance().getPureKey(key, pwd);
            // The holder is cleared right after unwrapping the key, before signing, because only
            // pure_key is needed from here on.
            secureData.clearPlain();
            int rv = KSNative.getInstance().GpkiBriefSign(totalData, data, data.length, cert, cert.length, pure_key,
                    pure_key.length, KSNative.getInstance().getSignAlg(cert));
            KSUtil.removeBytes(pure_key);
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /*** KoscomBriefbyteSign****/
    public static int koscomBriefSign(byte[] result, byte[] data, String certPath, String pwd) {
        // Encodes the password with the default charset and delegates to the byte[] overload.
        return koscomBriefSign(result, data, certPath, pwd.getBytes());
    }

    public static int koscomBriefSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
        return KSNative.getInstance().KoscomByteBriefSign(result, data, certPath, pwd);
    }

    public static int koscomBriefSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
        // Takes certificate bytes and maps to the native KoscomBriefSign entry.
        return KSNative.getInstance().KoscomBriefSign(result, data, cert, pwd);
    }


    public static byte[] koscomBriefSign(KSCertificate ksCertificate, String data, String pwd) throws KSException {

        // The data string is encoded with the default charset before delegating.
        return koscomBriefSign(ksCertificate, data.getBytes(), pwd);
    }

    public static byte[] koscomBriefSign(KSCertificate ksCertificate, byte[] data, String pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the String-password koscomBriefSign overload.
        int rv = koscomBriefSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }


    /**
     * Same decrypt, sign and wipe order as CMSSign_T, applied to the koscom brief signer.
     */
    public static int koscomBriefSign_T(byte[] result, byte[] data, String certPath, byte[] encSeed, byte[] hsmEncSeed) {
        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            return KSException.FAIL_TRANSKEY_DECRYPT;
        }
        int res = KSNative.getInstance().KoscomByteBriefSign(result, data, certPath, pwd);
        KSUtil.removeBytes(pwd);
        return res;
    }

    /**
     * The password comes from the secure holder, with the same -1 and -2 local codes as CMSSign_s.
     */
    public static int koscomBriefSign_s(byte[] result, byte[] data, String certPath, RSSecureData secureData) {
        byte[] pwd;
        if (secureData.hasSecureData()) {
            if ((pwd = secureData.getData()) == null) {
                return -1;
            }
        } else {
            return -2;
        }

        int res = KSNative.getInstance().KoscomByteBriefSign(result, data, certPath, pwd);
        // The plain password array obtained from getData is wiped here with removeBytes.
        KSUtil.removeBytes(pwd);
        return res;
    }


    /*** KoscombyteBriefSign***/
    public static byte[] koscomByteBriefSign(KSCertificate ksCertificate, byte[] data, byte[] pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the byte[] password path overload of koscomBriefSign.
        int rv = koscomBriefSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] koscomByteBriefSign_T(KSCertificate ksCertificate, String data, byte[] encSeed, byte[] hsmEncSeed) {

        // The data string is encoded with the default charset, then the byte[] overload is used.
        return koscomByteBriefSign_T(ksCertificate, data.getBytes(), encSeed, hsmEncSeed);
    }

    public static byte[] koscomByteBriefSign_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            int rv = koscomBriefSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The password is wiped before the rv check, so it is cleared on failure as well.
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /*** KoscombyteSign***/
    public static byte[] koscomByteSign(KSCertificate ksCertificate, byte[] data, byte[] pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the path-based byte[] password koscomCMSSign overload.
        int rv = koscomCMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] koscomByteSign_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            // The password is wiped before the rv check, clearing it in both outcomes.
            int rv = koscomCMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int koscomCMSSign(byte[] result, byte[] data, String certPath, String pwd) {
        // The String password is encoded with the default charset.
        return KSNative.getInstance().KoscomByteSign(result, data, certPath, pwd.getBytes());
    }

    public static int koscomCMSSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
        return KSNative.getInstance().KoscomByteSign(result, data, certPath, pwd);
    }

    public static int koscomCMSSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
        // Takes certificate bytes and maps to the native KoscomSign entry.
        return KSNative.getInstance().KoscomSign(result, data, cert, pwd);
    }

    /**
     * Same decrypt, sign and wipe order as CMSSign_T, applied to the koscom CMS signer.
     */
    public static int koscomCMSSign_T(byte[] result, byte[] data, String certPath, byte[] encSeed, byte[] hsmEncSeed) {
        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            return KSException.FAIL_TRANSKEY_DECRYPT;
        }
        int res = KSNative.getInstance().KoscomByteSign(result, data, certPath, pwd);
        KSUtil.removeBytes(pwd);
        return res;

    }

    /**
     * The password comes from the secure holder, returning -1 or -2 locally when it is
     * unavailable.
     */
    public static int koscomCMSSign_s(byte[] result, byte[] data, String certPath, RSSecureData secureData) {
        byte[] pwd;
        if (secureData.hasSecureData()) {
            if ((pwd = secureData.getData()) == null) {
                return -1;
            }
        } else {
            return -2;
        }

        int res = KSNative.getInstance().KoscomByteSign(result, data, certPath, pwd);
        secureData.clearPlain();
        return res;
    }


    /*** Koscomsign***/
    public static byte[] koscomSign(KSCertificate ksCertificate, String data, String pwd) throws KSException {
        // Encodes the data with the default charset and delegates to the byte[] overload.
        return koscomSign(ksCertificate, data.getBytes(), pwd);
    }

    public static byte[] koscomSign(KSCertificate ksCertificate, byte[] data, String pwd) throws KSException {
        byte[] totalData = new byte[data.length + 4096];
        // Resolves to the String-password koscomCMSSign overload.
        int rv = koscomCMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
        if (rv < 0) {
            throw new KSException(rv);
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(totalData, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] koscomSign_T(KSCertificate ksCertificate, String data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            // The data is encoded with the default charset before any password work, so a null
            // data string fails before decryption.
            byte[] dataToSign = data.getBytes();

            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[dataToSign.length + 4096];
            int rv = koscomCMSSign(totalData, dataToSign, ksCertificate.getCertPath(), pwd);
            // The password is wiped before the result is checked.
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }
            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public static byte[] koscomSign_T(KSCertificate ksCertificate, byte[] data, byte[] encSeed, byte[] hsmEncSeed) {
        try {
            byte[] pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

            byte[] totalData = new byte[data.length + 4096];
            int rv = koscomCMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The password is wiped before the rv check, so it is cleared in both outcomes.
            KSUtil.removeBytes(pwd);

            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    public static byte[] koscomSign_s(KSCertificate ksCertificate, byte[] data, RSSecureData secureData) {
        try {
            byte[] pwd;
            // Both missing-password cases return null; only native failures throw.
            byte[] totalData = new byte[data.length + 4096];
            if (secureData.hasSecureData()) {
                if ((pwd = secureData.getData()) == null) {
                    return null;
                }
            } else {
                return null;
            }

            int rv = koscomCMSSign(totalData, data, ksCertificate.getCertPath(), pwd);
            // The holder is cleared after signing and before the rv check.
            secureData.clearPlain();
            if (rv < 0) {
                throw new KSException(rv);
            }

            byte[] returnValue = new byte[rv];
            System.arraycopy(totalData, 0, returnValue, 0, rv);

            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /*** XwVid ***/
    public static byte[] xwVid(KSCertificate certificate, String idn, String idnPublic, byte[] ssn) throws KSException {
        // Checks run before any native work; ssn must also be non-null, because its length is read
        // below.
        if (certificate == null)
            throw new KSException(KSException.KSCERTIFICATE_IS_NULL);
        if (idn == null) {
            throw new KSException(-3602);
        }

        // The random value depends on both the certificate and idn, and its length is passed to
        // the native call.
        byte[] random = KSCertificateManager.getRandom(certificate, idn);

        // The output buffer is a fixed 10000 bytes, regardless of input sizes.
        byte[] vid_out = new byte[10000];
        int rv;
        // A null or empty idnPublic selects the variant without idn; any other value is encoded
        // and passed with its byte length. For example, "" takes the first branch.
        if (idnPublic == null || idnPublic.equals("")) {
            rv = envIDNandRandomWhitoutIDN(vid_out, random, random.length, ssn, ssn.length);
        } else {
            rv = envIDNandRandom(vid_out, idnPublic.getBytes(), idnPublic.getBytes().length, random, random.length, ssn,
                    ssn.length);
        }

        if (rv < 0) {
            // Unlike the signing wrappers, the negative code is passed as the exception's message
            // string, not as a numeric code.
            throw new KSException(Integer.toString(rv));
        }

        byte[] returnValue = new byte[rv];
        // Only the rv bytes the native call wrote are returned.
        System.arraycopy(vid_out, 0, returnValue, 0, rv);

        return returnValue;
    }

    public static byte[] xwVid_T(KSCertificate certificate, byte[] encSeed, byte[] hsmEncSeed, String pviPublic, byte[] ssn) throws KSException {
        if (certificate == null)
            throw new KSException(KSException.KSCERTIFICATE_IS_NULL);
        // Both seeds are required, and a missing one is rejected with the same code that xwVid
        // uses for a missing idn.
        if (encSeed == null || hsmEncSeed == null) {
            throw new KSException(-3602);
        }

        byte[] pwd = null;
        try {
            // KSException is thrown here without being declared
            if (false) {
                throw (KSException) null;
            }
            pwd = KSUtil.getPasswdFromTranskeyEncData(encSeed, hsmEncSeed);

        } catch (KSException kse) {
            // A failed seed decryption yields null here rather than an exception.
            return null;
        }


        // The decrypted bytes stand in for idn and are passed to getRandom as a byte[].
        byte[] random = KSCertificateManager.getRandom(certificate, pwd);

        byte[] vid_out = new byte[10000];
        int rv;
        // Chooses the envelope variant as xwVid does: a null or empty pviPublic uses the variant
        // without idn.
        if (pviPublic == null || pviPublic.equals("")) {
            rv = envIDNandRandomWhitoutIDN(vid_out, random, random.length, ssn, ssn.length);
        } else {
            rv = envIDNandRandom(vid_out, pviPublic.getBytes(), pviPublic.getBytes().length, random, random.length,
                    ssn, ssn.length);
        }

        if (rv < 0) {
            // The negative code is again reported as the exception message.
            throw new KSException(Integer.toString(rv));
        }

        byte[] returnValue = new byte[rv];
        System.arraycopy(vid_out, 0, returnValue, 0, rv);

        return returnValue;

    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so any Throwable, checked or not, leaves
        // with its original type.
        throw (T) thrown;
    }
}
