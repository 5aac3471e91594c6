/*
 * Identifies a certificate by issuer name and serial number, built from an X509Certificate or
 * decoded from bytes. equals compares both the serial number and the issuer, and hashCode returns
 * a constant, so equal objects always share a hash.
 */
package zenvetia.core.crypto.pkcs7;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.X500Name;
import zenvetia.core.crypto.x509.X509CertImpl;

public final class IssuerAndSerialNumber extends Sequence {

	private X500Name issuer; // issuer
	private BigInteger serialNumber; // certificate serial number

	/** Constructs IssuerAndSerialNumber using X509Certificate */
	public IssuerAndSerialNumber(X509Certificate cert) {

		try {
			// Parsing again through X509CertImpl yields the issuer as an X500Name; if that fails,
			// the error is printed and a null issuer is added.
			issuer = (X500Name) new X509CertImpl(cert.getEncoded())
					.getIssuerDN();
		} catch (Exception e) {
			e.printStackTrace();
		}
		addComponent(issuer);
		serialNumber = cert.getSerialNumber();
		addComponent(new Asn1Integer(serialNumber));
	}

	/** Decodes BER encoded byte array */
	public IssuerAndSerialNumber(byte[] input) {

		doDecode(input);
		issuer = new X500Name( ( (Asn1Object) components.elementAt(0))
				.encode());
		serialNumber = ( (Asn1Integer) components.elementAt(1))
				.getBigInteger();
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		// The unchecked cast means comparing with an object of another type throws
		// ClassCastException instead of returning false.
		IssuerAndSerialNumber b = (IssuerAndSerialNumber) object;
		BigInteger b_serialno = b.getSerialNumber();
		return (serialNumber.equals(b_serialno) && issuer.equals(b.getIssuer()));
	}

	public final X500Name getIssuer() {
		return issuer;
	}

	public final BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public final int hashCode() {
		return 0x2A;
	}
}
