/*
 * Raw RSA exponentiation on BigInteger values: private-key decryption, using the CRT parameters
 * with random blinding when they are available, and public-key exponentiation after a range check.
 */
package zenvetia.core.provider.rsa.cipher;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import zenvetia.core.javax.crypto.IllegalBlockSizeException;

public class RSA {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Rejection-samples r in 1..n-1 coprime to n, so r is invertible for unblinding.
	 */
	private static BigInteger blindingFactor(BigInteger n) {
		BigInteger r;
		do {
			r = new BigInteger(n.bitLength(), RANDOM);
		} while (r.signum() == 0 || r.compareTo(n) >= 0 || !r.gcd(n).equals(BigInteger.ONE));
		return r;
	}

	protected static BigInteger rsadp(RSAPrivateKey key, BigInteger c) {      
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtkey = (RSAPrivateCrtKey)key;
            
            BigInteger p = crtkey.getPrimeP();
            BigInteger q = crtkey.getPrimeQ();
            BigInteger dP = crtkey.getPrimeExponentP();
            BigInteger dQ = crtkey.getPrimeExponentQ();
            BigInteger qInv = crtkey.getCrtCoefficient();
            BigInteger n = crtkey.getModulus();
            BigInteger e = crtkey.getPublicExponent();
            BigInteger r = null;
            BigInteger in = c;
            // Blinding turns the input into c·r^e mod n; it needs e, so it is skipped when e is
            // null or not positive.
            if (e != null && e.signum() > 0) {
                r = blindingFactor(n);
                in = c.multiply(r.modPow(e, n)).mod(n);
            }
            BigInteger m1 = in.modPow(dP, p);
            BigInteger m2 = in.modPow(dQ, q);
            // BigInteger.mod keeps h non-negative. Example p=3, q=11, dP=1, dQ=7, qInv=2, in=4:
            // m1=1, m2=5, h=(1-5)·2 mod 3=1, m=5+1·11=16=4^7 mod 33.
            BigInteger h  = m1.subtract(m2).multiply(qInv).mod(p);
            BigInteger m = m2.add(h.multiply(q));
            if (r != null) {
                // Since (c·r^e)^d = c^d·r mod n, multiplying by r's inverse removes the blinding.
                m = m.multiply(r.modInverse(n)).mod(n);
            }

            return m;
		} else {
            return c.modPow(key.getPrivateExponent(), key.getModulus());
		}
	}

	// message case : PublicKey
	protected static BigInteger rsaep(RSAPublicKey key, BigInteger message) {      
		BigInteger e = key.getPublicExponent();
		BigInteger n = key.getModulus();
		BigInteger n_1 = n.subtract(BigInteger.ONE);

		// Input must lie in 0..n-1.
		if (message.compareTo(BigInteger.ZERO) < 0) {
			throw sneakyThrow(new IllegalBlockSizeException("Ciphertext too small."));
		}

		if (message.compareTo(n_1) > 0) {
			throw sneakyThrow(new IllegalBlockSizeException("CipherText too large."));
		}

		return message.modPow(e, n);
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException, so callers need no throws clause.
		throw (T) thrown;
	}
}
