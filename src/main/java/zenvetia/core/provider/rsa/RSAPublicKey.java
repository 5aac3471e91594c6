/*
 * RSA public key that is itself an ASN.1 Sequence of modulus and exponent. The byte-array
 * constructor tells a bare two-integer sequence apart from a wrapper whose second element is a bit
 * string holding one, by checking the type of the first element. getEncoded always rebuilds the
 * bare pair and wraps it in a SubjectPublicKeyInfo, so the output has the same form whatever shape
 * was decoded.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PublicKey;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.SubjectPublicKeyInfo;

public class RSAPublicKey extends Sequence implements PublicKey,
		java.security.interfaces.RSAPublicKey {

	private BigInteger modulus; // n

	private BigInteger exponent; // e

	protected RSAPublicKey(BigInteger n, BigInteger e) {
		this.modulus = n;
		this.exponent = e;

		addComponent(new Asn1Integer(n));
		addComponent(new Asn1Integer(e));
	}

	/**
	 * Decodes either a bare RSAPublicKey sequence or one wrapped in a
	 * BIT STRING of a SubjectPublicKeyInfo.
	 */
	public RSAPublicKey(byte[] data) throws Asn1Exception2 {
		try {
			doDecode(data);

			Object obj = this.components.elementAt(0);

			// If the first element is neither an integer nor a sequence, both fields stay null and
			// no exception is raised.
			if (obj instanceof Asn1Integer) {
				modulus = ((Asn1Integer) this.components.elementAt(0)).getBigInteger();
				exponent = ((Asn1Integer) this.components.elementAt(1)).getBigInteger();
			} else if (obj instanceof Sequence) {
				// Sequence
				Asn1BitString bit = (Asn1BitString) components.elementAt(1);
				Sequence seq = (Sequence) Asn1Object.decode(bit.getBytes());
				modulus = ((Asn1Integer) seq.getComponents().elementAt(0)).getBigInteger();
				exponent = ((Asn1Integer) seq.getComponents().elementAt(1)).getBigInteger();
			}
		} catch (Exception e) {
			// Every failure, including a bad cast or too few elements, surfaces as this single
			// exception, and the cause is dropped.
			throw new Asn1Exception2("PublicKey decoding fail...");
		}

	}

	/**
	 * The algorithm argument is ignored.
	 */
	public RSAPublicKey(byte[] data, String algorithm) throws Asn1Exception2 {
		this(data);
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public byte[] getEncoded() {
		try {
			// A fresh RSAPublicKey is built so the payload is always the bare pair, even when this
			// object holds wrapper components.
			return new SubjectPublicKeyInfo(
					new AlgorithmId("1.2.840.113549.1.1.1", null),
					new RSAPublicKey(modulus, exponent).encode()).encode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getFormat() {
		return "X.509";
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return exponent;
	}

}
