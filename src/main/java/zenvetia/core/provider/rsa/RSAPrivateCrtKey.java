/*
 * Holds an RSA private key together with its Chinese-remainder values, and is also an ASN.1
 * Sequence, so the key fields and the encodable components sit side by side. The five-value
 * constructor computes the three derived values and appends all nine integers, version first. The
 * byte-array constructor decodes either that bare nine-integer form or a three-component wrapper
 * whose third element is an octet string holding it. getEncoded then emits the wrapper as it is,
 * or wraps the bare form in a PrivateKeyInfo, and reports the PKCS#8 format either way.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.pkcs.PrivateKeyInfo;
import zenvetia.core.crypto.x509.AlgorithmId;

public class RSAPrivateCrtKey extends Sequence implements PrivateKey,
		java.security.interfaces.RSAPrivateCrtKey {

	/**
	 * Shared constant used to form p - 1 and q - 1 for the prime exponents.
	 */
	private static BigInteger one = BigInteger.valueOf(1);

	private BigInteger modulus; // n
	private BigInteger privateExponent; // d
	private BigInteger publicExponent; // e
	private BigInteger p; // prime1
	private BigInteger q; // prime2
	private BigInteger primeExponentP; // exponent1 (= d mod (p - 1))
	private BigInteger primeExponentQ; // exponent2 (= d mod (q - 1))
	private BigInteger crtCoefficient; // coefficient (= q^(-1) mod p)

	// constructor
	protected RSAPrivateCrtKey(BigInteger n, BigInteger d) {
		// Only n and d are kept here. No ASN.1 components are added and p stays null, so
		// getEncoded returns null for a key built this way.
		this.modulus = n;
		this.privateExponent = d;
	}

	/**
	 * Components go in a fixed order that the decoding constructor reads back by index: version 0,
	 * n, e, d, p, q, d mod (p-1), d mod (q-1), q^-1 mod p. Example with p=11, q=7, n=77, e=47,
	 * d=23: exponent1 = 23 mod 10 = 3, exponent2 = 23 mod 6 = 5, and the coefficient is 8, because
	 * 7*8 = 56 = 5*11 + 1.
	 */
	protected RSAPrivateCrtKey(BigInteger n, BigInteger e, BigInteger d,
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

		primeExponentP = privateExponent.mod(p.subtract(one));
		addComponent(new Asn1Integer(primeExponentP));

		primeExponentQ = privateExponent.mod(q.subtract(one));
		addComponent(new Asn1Integer(primeExponentQ));

		// BigInteger.modInverse throws ArithmeticException when q has no inverse mod p, for
		// example when p equals q.
		crtCoefficient = q.modInverse(p);
		addComponent(new Asn1Integer(crtCoefficient));
	}

	/**
	 * Decodes the DER bytes into this sequence's components, then pulls the eight CRT integers
	 * from whichever list actually holds them.
	 */
	@SuppressWarnings("unchecked")
	public RSAPrivateCrtKey(byte[] data) {
		doDecode(data);
		
		Vector<Asn1Object> seq = null;

		// More than three components means the bare key sequence. Indices 1 to 8 are read, so the
		// sequence needs at least nine elements or elementAt throws.
		if (this.components.size() > 3) {
			modulus = ((Asn1Integer) this.components.elementAt(1))
					.getBigInteger();

			publicExponent = ((Asn1Integer) this.components.elementAt(2))
					.getBigInteger();
			privateExponent = ((Asn1Integer) this.components.elementAt(3))
					.getBigInteger();
			p = ((Asn1Integer) this.components.elementAt(4)).getBigInteger();
			q = ((Asn1Integer) this.components.elementAt(5)).getBigInteger();
			primeExponentP = ((Asn1Integer) this.components.elementAt(6))
					.getBigInteger();
			primeExponentQ = ((Asn1Integer) this.components.elementAt(7))
					.getBigInteger();
			seq = this.components;
		} else { // PKCS#8 PrivateKey
			// The wrapper's third element is an octet string whose bytes are a nested key
			// sequence. It is decoded separately, and this object's own components stay the
			// three-element wrapper.
			Asn1OctetString seb = (Asn1OctetString) this.components.elementAt(2);
			Sequence asn1Seq = (Sequence) Asn1Object
					.decode(seb.getBytes());
			seq = asn1Seq.getComponents();
			modulus = ((Asn1Integer) seq.elementAt(1)).getBigInteger();
			publicExponent = ((Asn1Integer) seq.elementAt(2)).getBigInteger();
			privateExponent = ((Asn1Integer) seq.elementAt(3)).getBigInteger();
			p = ((Asn1Integer) seq.elementAt(4)).getBigInteger();
			q = ((Asn1Integer) seq.elementAt(5)).getBigInteger();
			primeExponentP = ((Asn1Integer) seq.elementAt(6)).getBigInteger();
			primeExponentQ = ((Asn1Integer) seq.elementAt(7)).getBigInteger();
		}

		// Read after the branch because seq points at whichever list held the integers.
		crtCoefficient = ((Asn1Integer) seq.elementAt(8)).getBigInteger();

	}

	public String getAlgorithm() {
		return "RSA";
	}

	public BigInteger getCrtCoefficient() {
		return crtCoefficient;
	}

	public byte[] getEncoded() {
		// p is null only for a key built from n and d alone.
		if (p == null) {
			return null;
		}
		try {
			// A key decoded from the wrapper already has three components, so encoding them
			// reproduces the PKCS#8 bytes without wrapping them a second time.
			if (this.components.size() == 3) { // already PKCS#8 PrivateKeyInfo
				return super.encode();
			}
			// The bare sequence becomes the private-key payload of a PrivateKeyInfo under the
			// fixed algorithm identifier.
			return new PrivateKeyInfo(
					new AlgorithmId("1.2.840.113549.1.1.1", null),
					super.encode()).encode();
		} catch (Exception e) {
			// Any encoding failure is printed and null is returned instead.
			e.printStackTrace();
		}
		return null;
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPrimeExponentP() {
		return primeExponentP;
	}

	public BigInteger getPrimeExponentQ() {
		return primeExponentQ;
	}

	public BigInteger getPrimeP() {
		return p;
	}

	public BigInteger getPrimeQ() {
		return q;
	}

	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

}
