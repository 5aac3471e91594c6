/*
 * Abstract base that holds an RSA modulus and exponent, exposes them through both the standard
 * RSAKey getters and short n/e getters, and leaves the byte encoding to subclasses, chosen by a
 * format number.
 */
package zenvetia.core.provider.rsa.cipher;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.RSAKey;

public abstract class KicaRSAKey implements Key, RSAKey {
	private final BigInteger n;
	private final BigInteger e;
	
	protected KicaRSAKey(BigInteger n, BigInteger e) {
		this.n = n;
		this.e = e;
	}
	
	/**
	 * Accepts any RSAKey that has the same modulus; the exponent is not compared here.
	 */
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		
		if(!(obj instanceof RSAKey)) {
			return false;
		}
		
		RSAKey key = (RSAKey) obj;
		
		return this.n.equals(key.getModulus());
	}
	
	public String getAlgorithm() {
		return "RSA";
	}
	
	public BigInteger getE() {
		return e;
	}
	
	public byte[] getEncoded() {
		return getEncoded(1);
	}
	
	public abstract byte[] getEncoded(int format);
	
	public String getFormat() {
		return null;
	}
	
	public BigInteger getModulus() {
		return getN();
	}
	
	public BigInteger getN() {
		return n;
	}
	
	public BigInteger getPublicExponent() {
		return getE();
	}
}
