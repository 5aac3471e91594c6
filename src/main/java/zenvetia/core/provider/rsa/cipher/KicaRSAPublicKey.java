/*
 * RSA public key built from a modulus and an exponent, whose byte form is produced and parsed by
 * RSAKeyPairRawCodec; only format 1 is accepted.
 */
package zenvetia.core.provider.rsa.cipher;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class KicaRSAPublicKey extends KicaRSAKey implements PublicKey, RSAPublicKey {
	private static final byte[] MAGIC_RAW_RSA_PUBLIC_KEY = new byte[] { 'G', 1, 'R', 'P' };
	
	public KicaRSAPublicKey(BigInteger n, BigInteger e) {
		super(n, e);
	}
	
	/**
	 * Only the first byte is compared with the marker; the codec parses the rest.
	 */
	public static KicaRSAPublicKey valueOf(byte[] data) {
		if(data[0] != MAGIC_RAW_RSA_PUBLIC_KEY[0]) {
			throw new IllegalArgumentException("magic");
		}
		
		return new RSAKeyPairRawCodec().decodePublicKey(data);
	}
	
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		
		if(!(obj instanceof RSAPublicKey)) {
			return false;
		}
		
		RSAPublicKey key = (RSAPublicKey) obj;
		
		// Equal only when the modulus (checked by the base class) and the public exponent both
		// match.
		return super.equals(key) && this.getPublicExponent().equals(key.getPublicExponent());
	}

	@Override
	public byte[] getEncoded(int format) {
		if(format != 1) {
			throw new IllegalArgumentException("format");
		}
		
		return new RSAKeyPairRawCodec().encodePublicKey(this);
	}
	
	@Override
	public int hashCode() {
		return 42;
	}
}
