/*
 * Plain RSA private key that is also an ASN.1 Sequence of nine integers when it is built from all
 * five values. Only n, e, d, p and q are kept as fields. The three CRT values are computed and
 * encoded but not stored. The byte-array constructor accepts only the bare sequence, and
 * getEncoded always wraps that sequence in a PrivateKeyInfo.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.pkcs.PrivateKeyInfo;
import zenvetia.core.crypto.x509.AlgorithmId;

public class RSAPrivateKey extends Sequence implements PrivateKey,
		java.security.interfaces.RSAPrivateKey {

	private static BigInteger one = BigInteger.valueOf(1);

	private BigInteger modulus; // n

	private BigInteger privateExponent; // d

	private BigInteger publicExponent; // e

	private BigInteger p; // prime1

	private BigInteger q; // prime2

	protected RSAPrivateKey(BigInteger n, BigInteger d) {
		// No components are added and p remains null, so getEncoded yields null for this key.
		this.modulus = n;
		this.privateExponent = d;
	}

	protected RSAPrivateKey(BigInteger n, BigInteger e, BigInteger d,
			BigInteger prime1, BigInteger prime2) {
		addComponent(new Asn1Integer(BigInteger.valueOf(0)));

		modulus = n;
		addComponent(new Asn1Integer(n));

		publicExponent = e;
		addComponent(new Asn1Integer(e));

		privateExponent = d;
		addComponent(new Asn1Integer(d));

		p = prime1;
		addComponent(new Asn1Integer(prime1));

		q = prime2;
		addComponent(new Asn1Integer(prime2));

		// exp1, exp2 and coef are computed only to fill the encoding and are not kept, so callers
		// can reach only the modulus and the private exponent.
		BigInteger exp1 = privateExponent.mod(p.subtract(one));
		addComponent(new Asn1Integer(exp1));

		BigInteger exp2 = privateExponent.mod(q.subtract(one));
		addComponent(new Asn1Integer(exp2));

		BigInteger coef = q.modInverse(p);
		addComponent(new Asn1Integer(coef));
	}

	protected RSAPrivateKey(byte[] data) {
		doDecode(data);

		// Expects the bare sequence: index 0 is the version, and indices 1 to 5 hold n, e, d, p
		// and q.
		modulus = ((Asn1Integer) components.elementAt(1)).getBigInteger();
		publicExponent = ((Asn1Integer) components.elementAt(2))
				.getBigInteger();
		privateExponent = ((Asn1Integer) components.elementAt(3))
				.getBigInteger();

		p = ((Asn1Integer) components.elementAt(4)).getBigInteger();
		q = ((Asn1Integer) components.elementAt(5)).getBigInteger();
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public byte[] getEncoded() {
		if (p == null) {
			return null;
		}
		try {
			// The whole nine-integer sequence is encoded and placed inside a PrivateKeyInfo with
			// the fixed algorithm identifier.
			return new PrivateKeyInfo(
					new AlgorithmId("1.2.840.113549.1.1.1", null),
					super.encode()).encode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	@Override
	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

}
