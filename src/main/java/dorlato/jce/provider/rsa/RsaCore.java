/*
 * Static RSA exponentiations used by the signature classes: a public one with a range check, and a
 * private one that uses CRT when p, q and u are all given.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;

/**
 * The RSA primitives.
 */
final class RsaCore {

    private RsaCore() {
    }

    /** m^e mod n. */
    static BigInteger doRsa(BigInteger m, BigInteger n, BigInteger e) {
        if (m.signum() < 0 || m.compareTo(n) >= 0)
            throw new IllegalArgumentException("input out of range");
        return m.modPow(e, n);
    }

    /**
     * c^d mod n, through the Chinese remainder theorem when p, q and u (q^-1 mod p) are given.
     */
    static BigInteger doRsa(BigInteger c, BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
            BigInteger u) {
        if (c.signum() < 0 || c.compareTo(n) >= 0)
            throw new IllegalArgumentException("input out of range");
        if (p == null || q == null || u == null)
            return c.modPow(d, n);
        // Reducing d modulo p-1 and q-1 lets each half use a smaller exponent and modulus.
        BigInteger m1 = c.modPow(d.mod(p.subtract(BigInteger.ONE)), p);
        BigInteger m2 = c.modPow(d.mod(q.subtract(BigInteger.ONE)), q);
        // Garner recombination: h lies in [0, p), so m2 + h*q lies in [0, pq).
        BigInteger h = m1.subtract(m2).multiply(u).mod(p);
        return m2.add(h.multiply(q));
    }
}
