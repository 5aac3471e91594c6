/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * It holds AES secret keys made by KeyGenerator "AES" from a KeyGenParameterSpec, per app (the
 * app's data directory, so a fresh Robolectric app starts with an empty store), in memory. The
 * key material never leaves it: the keys are opaque and AES/CBC/PKCS7Padding ciphers for them
 * come from a second provider, "AndroidKeyStoreBCWorkaround", placed first as on the device.
 * A key made with setUserAuthenticationRequired(true) needs an enrolled fingerprint and is
 * permanently invalidated (KeyPermanentlyInvalidatedException at Cipher.init) once a new
 * fingerprint is enrolled or none is left, as on the device.
 * install() registers both providers (as the platform does at start).
 */
package kica.standin;

import android.app.Application;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final String WORKAROUND = "AndroidKeyStoreBCWorkaround";
    private static final Map<String, Map<String, StoredKey>> STORES = new ConcurrentHashMap<>();

    /** Registers both providers (again, when those registered come from another class loader). */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (!(Security.getProvider(WORKAROUND) instanceof Workaround)) {
            Security.removeProvider(WORKAROUND);
            Security.insertProviderAt(new Workaround(), 1);
        }
    }

    /** Ciphers for keys of the store; it claims no other key (SupportedKeyClasses). */
    private static final class Workaround extends Provider {
        Workaround() {
            super(WORKAROUND, "1.0", "Ciphers for AndroidKeyStore keys");
            Map<String, String> attrs = new HashMap<>();
            attrs.put("SupportedKeyClasses", StoredKey.class.getName());
            // Only AES/CBC/PKCS7Padding is served, whereas the device's workaround provider also
            // has other AES modes, such as GCM and CTR, and RSA ciphers for keystore keys.
            putService(new Provider.Service(this, "Cipher", "AES/CBC/PKCS7Padding", KeyStoreCipher.class.getName(),
                    null, attrs) {
                @Override
                public Object newInstance(Object param) {
                    return new KeyStoreCipher();
                }
            });
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in AndroidKeyStore");
        putService(new Provider.Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        // Only AES keys can be made here; the device's provider also makes HMAC keys and RSA and
        // EC key pairs.
        putService(new Provider.Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesGenerator();
            }
        });
    }

    /** The current app's key entries. */
    static Map<String, StoredKey> store() {
        Application app = android.app.ActivityThread.currentApplication();
        String owner = app == null ? "" : app.getApplicationInfo().dataDir;
        return STORES.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
    }

    /** Ids of the fingerprints enrolled now (none when there is no fingerprint hardware). */
    static Set<Integer> enrolledFingerprints() {
        Set<Integer> ids = new HashSet<>();
        Application app = android.app.ActivityThread.currentApplication();
        FingerprintManager fm = app == null ? null : app.getSystemService(FingerprintManager.class);
        if (fm != null && fm.isHardwareDetected() && fm.getEnrolledFingerprints() != null) {
            for (Fingerprint f : fm.getEnrolledFingerprints()) {
                ids.add(f.getBiometricId());
            }
        }
        return ids;
    }

    /** An opaque AES key held by the store. */
    static final class StoredKey implements SecretKey {
        private final byte[] material;
        private final Set<Integer> fingerprints; // null when no user authentication is required
        private final Date created = new Date();

        StoredKey(byte[] material, Set<Integer> fingerprints) {
            this.material = material;
            this.fingerprints = fingerprints;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }

        boolean isInvalidated() {
            if (fingerprints == null) {
                return false;
            }
            Set<Integer> now = enrolledFingerprints();
            return now.isEmpty() || !fingerprints.containsAll(now);
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no stream");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return store().get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredKey key = store().get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredKey key = store().get(alias);
            return key == null ? null : key.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // No key can be imported here, whereas the device's store also takes a secret key
            // given to KeyStore.setEntry with a KeyProtection.
            throw new UnsupportedOperationException("keys are made with KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made with KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The device's store can also hold trusted certificate entries; this one holds none.
            throw new UnsupportedOperationException("certificates are not held");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            store().remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(store().keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return store().containsKey(alias);
        }

        @Override
        public int engineSize() {
            return store().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return store().containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            Set<Integer> fingerprints = null;
            // Unlike the device, any key that needs user authentication demands an enrolled
            // fingerprint here, whatever its validity duration; on the device, a key with a
            // positive duration needs only a secure lock screen.
            if (spec.isUserAuthenticationRequired()) {
                fingerprints = enrolledFingerprints();
                if (fingerprints.isEmpty()) {
                    throw new IllegalStateException("At least one fingerprint must be enrolled to create keys requiring"
                            + " user authentication for every use");
                }
            }
            byte[] material = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(material);
            StoredKey key = new StoredKey(material, fingerprints);
            // The spec's purposes, block modes, paddings and randomized-encryption rule are not
            // recorded, so nothing limits how the key is later used, unlike on the device.
            store().put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** AES/CBC/PKCS7Padding with a key of the store (PKCS7 padding of 16-byte blocks is PKCS5 padding). */
    public static final class KeyStoreCipher extends CipherSpi {
        private Cipher cipher;

        private void init(int opmode, Key key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("Not an AndroidKeyStore key");
            }
            StoredKey stored = (StoredKey) key;
            // Every user-authentication key is invalidated by a new enrollment, as if
            // setInvalidatedByBiometricEnrollment were always true, and the cipher never waits for
            // an authentication before it works, which the device requires for such keys.
            if (stored.isInvalidated()) {
                throw new KeyPermanentlyInvalidatedException();
            }
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
        }

        private static SecretKeySpec spec(Key key) {
            return new SecretKeySpec(((StoredKey) key).material, "AES");
        }

        @Override
        protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) {
                throw new java.security.NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher == null ? null : cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher == null ? null : cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            init(opmode, key);
            cipher.init(opmode, spec(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key);
            // A caller's IV is accepted even for encryption, where the device refuses it unless
            // the key was made with setRandomizedEncryptionRequired(false).
            cipher.init(opmode, spec(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key);
            cipher.init(opmode, spec(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outOffset);
        }
    }
}
