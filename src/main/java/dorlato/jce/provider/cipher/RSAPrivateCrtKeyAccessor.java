/*
 * Extends EnhancedRSAPrivateCrtKeyDorlato and re-exposes its modulus, exponents, primes and ASN.1
 * encoding through package-private getters. Code in this cipher package can then read the CRT
 * components that the inherited accessors provide.
 */
package dorlato.jce.provider.cipher;

import dorlato.jce.provider.rsa.EnhancedRSAPrivateCrtKeyDorlato;

import java.math.BigInteger;

public class RSAPrivateCrtKeyAccessor extends EnhancedRSAPrivateCrtKeyDorlato {
    private static final long serialVersionUID = 6515032614493237578L;

    /**
     * Builds from an existing key object or from encoded bytes; both forms are handled entirely by
     * the superclass constructors.
     */
    public RSAPrivateCrtKeyAccessor(EnhancedRSAPrivateCrtKeyDorlato rsaPrivKey) {
        super(rsaPrivKey);
    }

    public RSAPrivateCrtKeyAccessor(byte[] encoded) throws CloneNotSupportedException {
        super(encoded);
    }

    BigInteger getE() {
        return getPublicExponent();
    }

    BigInteger getPrimeQ() {
        return getQ();
    }

    BigInteger getPrimeP() {
        return getP();
    }

    BigInteger getPrivateD() {
        return getD();
    }

    BigInteger getExponentDQ() {
        return getDQ();
    }

    byte[] getEncodedAsn1() {
        return getASN1Encoded();
    }

    BigInteger getModulusN() {
        return getModulus();
    }

    BigInteger getExponentDP() {
        return getDP();
    }
}
