/*
 * Wraps one encryption session around a shared EversafeContext. setEncryptionContext installs a
 * cert-info encoder, snapshots its bytes as the verification token and then marks it as an encrypt
 * token. setE2eStatus then writes a status and key entity into that encoder. encrypt and decrypt
 * pass the data to EversafeContext with either the encoder's lite key or the crypto-context token.
 * They return the input unchanged in bypass mode and null while no encoder is set. invalidate
 * drops all of this and makes the shared context reinitialise and relaunch.
 */
package kr.co.zalvevik.eversafe;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.log.EversafeLog;

public class EncryptionContext {

    /**
     * Each constant carries an int code: the first six run from 0 to 5, while e_bypass uses 0x10
     * (16).
     */
    public enum Result {
        e_success(0),
        e_emgergency(1),
        e_terminated(2),
        e_timeout(3),
        e_need_new_crypt_context(4),
        e_internal_error(5),
        e_bypass(0x10)
        ;
        public final int value;
        Result(int value) {
            this.value = value;
        }
    }
    private static final String TAG = EncryptionContext.class.getSimpleName();

    /**
     * Token taken from EversafeContext.getCryptoContext, set only on the full SUCCESS path of
     * convertE2eSuccessStatus; while it is null a SUCCESS status counts as lite.
     */
    private String cryptoContext;

    private EversafeCertInfoEncoder encryptionCertInfoEncoder = null;

    private byte [] verificationToken = null;

    private EversafeContext eversafeContext = null;

    private EversafeCertInfo.Status status;

    public Result result;

    EncryptionContext() {
    }

    EncryptionContext(EversafeContext context) {
        this.eversafeContext = context;
    }

    /**
     * Decides what a SUCCESS status writes: basic mode writes BASIC, forced E2E writes EMERGENCY,
     * and both add a key entity. Otherwise a present token keeps SUCCESS and is stored in
     * cryptoContext. A missing token writes TIMEOVER plus a key entity instead.
     */
    private void convertE2eSuccessStatus(EversafeCertInfo.Status e2eStatus) {
        if (eversafeContext.isBasic()) {
            encryptionCertInfoEncoder.put(EversafeCertInfo.Status.BASIC);
            encryptionCertInfoEncoder.putE2eKeyEntity();
        } else if (eversafeContext.isForceE2e()) {
            encryptionCertInfoEncoder.put(EversafeCertInfo.Status.EMERGENCY);
            encryptionCertInfoEncoder.putE2eKeyEntity();
        } else {
            String token = eversafeContext.getCryptoContext();
            if (token != null) {
                encryptionCertInfoEncoder.put(e2eStatus);
                this.cryptoContext = token;
            } else {
                encryptionCertInfoEncoder.put(EversafeCertInfo.Status.TIMEOVER);
                encryptionCertInfoEncoder.putE2eKeyEntity();
            }
        }
    }
    /**
     * The encoder check comes before the bypass check, so without an encoder even bypass mode
     * returns null; with one, bypass returns the input as is.
     */
    public byte[] decrypt(byte[] cipherText) {
        if (encryptionCertInfoEncoder == null) return null;

        if (this.eversafeContext.isBypass()) return cipherText;

        // Lite sessions use the key held by the encoder; only full SUCCESS sessions use the stored
        // cryptoContext token.
        if (isLiteContext()) {
            EversafeLog.i(TAG, "decrypt : lite key");
            return eversafeContext.decrypt(cipherText, encryptionCertInfoEncoder.getLiteCryptoContext());
        }
        return eversafeContext.decrypt(cipherText, cryptoContext);
    }

    /**
     * Same branch order as decrypt: no encoder gives null, bypass returns the input, lite uses the
     * encoder key, otherwise cryptoContext.
     */
    public byte[] encrypt(byte[] cipherText) {
        if (encryptionCertInfoEncoder == null) return null;

        if (this.eversafeContext.isBypass()) return cipherText;

        if (isLiteContext()) {
            EversafeLog.i(TAG, "encryption : lite key");
            return eversafeContext.encrypt(cipherText, encryptionCertInfoEncoder.getLiteCryptoContext());
        }
        return eversafeContext.encrypt(cipherText, cryptoContext);
    }

    /**
     * Returns the encoder's current bytes, which differ from verificationToken: they carry
     * ENCRYPT_TOKEN, lack the package digest and include any status written by setE2eStatus.
     */
    public byte[] getContextDescriptor() {
        if (encryptionCertInfoEncoder == null) return null;

        return encryptionCertInfoEncoder.toByteArray();
    }

    public byte[] getVerificationToken() {
        return verificationToken;
    }

    /**
     * Afterwards encrypt, decrypt and getContextDescriptor return null until setEncryptionContext
     * runs again. Needs a context from the one-argument constructor; the no-argument one leaves
     * eversafeContext null.
     */
    public void invalidate() {
        this.cryptoContext = null;
        this.encryptionCertInfoEncoder = null;
        this.verificationToken = null;
        eversafeContext.initCryptoContext();
        eversafeContext.relaunch();
    }

    /**
     * True if any condition holds. For example, status SUCCESS with no token: the encoder wrote
     * TIMEOVER but the field still says SUCCESS, and the cryptoContext null test catches that
     * case.
     */
    boolean isLiteContext() {
        boolean isLite = eversafeContext.isBasic();
        isLite |= eversafeContext.isForceE2e();
        isLite |= status == EversafeCertInfo.Status.EMERGENCY;
        isLite |= status == EversafeCertInfo.Status.TERMINATED;
        isLite |= status == EversafeCertInfo.Status.TIMEOVER;
        isLite |= status == EversafeCertInfo.Status.SUCCESS && cryptoContext == null;
        return isLite;
    }

    public void setE2eStatus(EversafeCertInfo.Status e2eStatus) {
        if (encryptionCertInfoEncoder == null) {
            EversafeLog.d(TAG, "encryptionCertInfoEncoder is null.");
            return;
        }
        // Stored before the switch, so isLiteContext sees the new status even if writing to the
        // encoder then throws; a null status is stored too, and its switch throws into the catch
        // below.
        this.status = e2eStatus;

        try {
            switch (e2eStatus) {
                case BYPASS:
                    encryptionCertInfoEncoder.put(e2eStatus);
                    encryptionCertInfoEncoder.putE2eBypassKeyEntity();
                    break;
                case SUCCESS:
                    this.convertE2eSuccessStatus(e2eStatus);
                    break;
                default:
                    encryptionCertInfoEncoder.put(e2eStatus);
                    encryptionCertInfoEncoder.putE2eKeyEntity();
                    break;
            }
        } catch (Exception ex) {
            EversafeLog.e(TAG, "Create E2e Token Error!", ex);
        }
    }

    /**
     * The snapshot is taken before ENCRYPT_TOKEN is set and the package digest is removed. So the
     * verification token keeps the digest, while the descriptor from getContextDescriptor does
     * not.
     */
    public void setEncryptionContext(EversafeCertInfoEncoder certInfoEncoder) {
        this.encryptionCertInfoEncoder = certInfoEncoder;
        this.verificationToken = this.encryptionCertInfoEncoder.toByteArray();
        this.encryptionCertInfoEncoder.put(EversafeCertInfo.TokenType.ENCRYPT_TOKEN);
        this.encryptionCertInfoEncoder.remove(EversafeCertInfo.Tag.e_android_package_digest);

    }
}
