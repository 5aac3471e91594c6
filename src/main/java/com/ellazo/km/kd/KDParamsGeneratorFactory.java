/*
 * Hands out PBKDF2 generators. getParameterGenerator checks the type and digest name. Generator
 * loads the password, salt and count into bouncycastle's PKCS5S2ParametersGenerator once.
 * generateDerivedParameters then turns byte lengths into the bit lengths that generator expects.
 */
package com.ellazo.km.kd;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

/**
 * Password based key derivation for the key manager. Type 0 is PKCS#5 v2 (PBKDF2 with
 * HMAC-SHA1); generateDerivedParameters takes the key and IV lengths in bytes and gives a
 * ParametersWithIV holding a KeyParameter.
 */
public class KDParamsGeneratorFactory {
    private static final KDParamsGeneratorFactory instance = new KDParamsGeneratorFactory();

    public static KDParamsGeneratorFactory getInstance() {
        return instance;
    }

    /** Password (null for none), salt and iteration count. */
    public static class DerivationParameters {
        final byte[] password;
        final byte[] salt;
        final int iterationCount;

        public DerivationParameters(byte[] password, byte[] salt, int iterationCount) {
            // A null password is treated as empty. The salt array is kept as given, not copied.
            this.password = password == null ? new byte[0] : password;
            this.salt = salt;
            this.iterationCount = iterationCount;
        }
    }

    public static class Generator {
        private final PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();

        /**
         * Package-private, so generators come only through getParameterGenerator. Each one holds
         * its own initialized generator.
         */
        Generator(DerivationParameters p) {
            gen.init(p.password, p.salt, p.iterationCount);
        }

        public CipherParameters generateDerivedParameters(int keyLength, int ivLength) {
            // Lengths arrive in bytes but the generator wants bits: a 16-byte key and a 16-byte IV
            // ask for 128 and 128.
            return gen.generateDerivedParameters(keyLength * 8, ivLength * 8);
        }
    }

    public Generator getParameterGenerator(int type, String digest, DerivationParameters params)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (type != 0)
            throw new NoSuchAlgorithmException("key derivation type " + type);
        // Hyphens and case are ignored, so SHA-1, sha1 and SHA1 pass and every other name is
        // rejected. digest must not be null.
        if (!digest.replace("-", "").equalsIgnoreCase("SHA1"))
            throw new NoSuchAlgorithmException(digest);
        return new Generator(params);
    }
}
