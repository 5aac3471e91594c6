/*
 * Abstract secret key factory whose lazily created singleton is always a DefaultSecretKeyFactory.
 * Subclasses inherit the hash-checked encryption and RSA helpers from CipherFunctions.
 * KDFParameters carries a pre-master secret, two random values, and key and IV lengths as input
 * for key derivation.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

public abstract class KMSecretKeyFactory extends CipherFunctions {

    public static Logger log = Logger.getLogger(KMSecretKeyFactory.class);
    private static KMSecretKeyFactory instance = null;
    KeyStore store = KeyStore.getInstance();

    protected KMSecretKeyFactory() {
    }

    /**
     * Synchronized, so two threads cannot each build an instance.
     */
    public static synchronized KMSecretKeyFactory getInstance() {
        if (instance == null) {
            instance = new DefaultSecretKeyFactory();
        }
        return instance;
    }

    /**
     * The provider argument is ignored; the same singleton comes back.
     */
    public static KMSecretKeyFactory getInstance(String provider) {
        return KMSecretKeyFactory.getInstance();
    }

    public abstract KMSecretKey generateSecretKey();

    public abstract KMSecretKey generateSecretKey(int length);

    public abstract KMSecretKey generateSecretKey(KDFParameters kdfparameter);

    public abstract KMSecretKey generateSecretKey(byte[] masterkeys, byte[] iv, int length) throws SGCryptoException;

    public abstract KMSecretKey unwrapSecretKey(byte[] ciphertext);

    public abstract KMSecretKey unwrapSecretKey(byte[] ciphertext, String encAlias);

    public abstract byte[] wrapSecretKey(SGCertificate cert, KMSecretKey sk);

    /**
     * Plain holder. Arrays are stored and returned as given, and algorithm stays null unless
     * setAlgorithm is called.
     */
    public static class KDFParameters {

        String algorithm;
        /**
         * The only constructor always overwrites these 16 defaults.
         */
        int keyLength = 16;
        int ivLength = 16;
        byte[] preMasterSecret;
        byte[] r1;
        byte[] r2;

        public KDFParameters(byte[] secret, byte[] random1, byte[] random2, int keysize, int ivsize) {
            this.preMasterSecret = secret;
            this.r1 = random1;
            this.r2 = random2;
            this.keyLength = keysize;
            this.ivLength = ivsize;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public int getIvLength() {
            return ivLength;
        }

        public int getKeyLength() {
            return keyLength;
        }

        public byte[] getPreMasterSecret() {
            return preMasterSecret;
        }

        public byte[] getR1() {
            return r1;
        }

        public byte[] getR2() {
            return r2;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public void setIvLength(int ivLength) {
            this.ivLength = ivLength;
        }

        public void setKeyLength(int keyLength) {
            this.keyLength = keyLength;
        }

        public void setPreMasterSecret(byte[] preMasterSecret) {
            this.preMasterSecret = preMasterSecret;
        }

        public void setR1(byte[] r1) {
            this.r1 = r1;
        }

        public void setR2(byte[] r2) {
            this.r2 = r2;
        }
    }
}
