/*
 * Generates an RSA key pair from the parameters stored by init, which must run before
 * generateKeyPair. It draws a prime p, then draws primes q until p*q has exactly the requested bit
 * strength. It then derives the private exponent d and the CRT values. It returns the public key
 * (n, e) and a CRT private key that lists the larger prime first.
 */
package com.ellazo.security.crypto.generator;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

public class RSAKeyPairGenerator implements AsymmetricCipherKeyPairGenerator {
    private static final BigInteger ONE = BigInteger.valueOf(1);
    private RSAKeyGenerationParameters param;

    public AsymmetricCipherKeyPair generateKeyPair() {
        // p Size = q Size = |n|/2 비트
        int strength = this.param.getStrength();
        // For strength 2047, p gets 1024 bits and q gets 1023 bits, so their product usually has
        // 2047 bits.
        int pbitlength = (strength + 1) / 2;
        int qbitlength = strength - pbitlength;

        // q is accepted only if |q - p| has at least this many bits, for example 682 for a
        // strength of 2048.
        int mindiffbits = strength / 3;

        BigInteger e = this.param.getPublicExponent();
        BigInteger p = null;
        BigInteger q = null;
        BigInteger n = null;

        // p 생성
        do {
            p = new BigInteger(pbitlength, 1, this.param.getRandom());
        }
        // Requiring gcd(e, p-1) = 1 here, and gcd(e, q-1) = 1 for q, makes e invertible modulo phi
        // when d is computed.
        while (p.mod(e).equals(ONE) || !p.isProbablePrime(param.getCertainty())
                || !e.gcd(p.subtract(ONE)).equals(ONE));

        while (true) {
            // q 생성
            while (true) {
                q = new BigInteger(qbitlength, 1, this.param.getRandom());
                if (q.subtract(p).abs().bitLength() >= mindiffbits && !q.mod(e).equals(ONE)
                        && q.isProbablePrime(param.getCertainty())
                        && e.gcd(q.subtract(ONE)).equals(ONE)) {
                    break;
                }
            }

            // n 생성
            n = p.multiply(q);
            if (n.bitLength() != this.param.getStrength()) {
                // n의 bit 길이가 strength와 같아질 때까지 q를 다시 생성
                p = p.max(q);
            } else {
                break;
            }
        }

        // private key
        // private exponent d
        BigInteger pSub1 = p.subtract(ONE);
        BigInteger qSub1 = q.subtract(ONE);
        BigInteger phi = qSub1.multiply(pSub1);
        BigInteger d = e.modInverse(phi);

        // p, q는 내부에서 max, min 함수를 통해 swap 한다
        BigInteger max = p.compareTo(q) < 0 ? q : p;
        BigInteger min = p.compareTo(q) < 0 ? p : q;
        // The larger prime acts as the CRT p, so dP, dQ and qInv are computed against max and min,
        // not the original p and q.
        BigInteger dP = d.remainder(max.subtract(ONE));
        BigInteger dQ = d.remainder(min.subtract(ONE));
        BigInteger qInv = min.modInverse(max);

        return new AsymmetricCipherKeyPair(new RSAKeyParameters(false, n, e),
                new RSAPrivateCrtKeyParameters(n, e, d, max, min, dP, dQ, qInv));
    }

    public void init(KeyGenerationParameters param) {
        // Parameters of any other type fail here with a ClassCastException.
        this.param = (RSAKeyGenerationParameters) param;
    }
}
