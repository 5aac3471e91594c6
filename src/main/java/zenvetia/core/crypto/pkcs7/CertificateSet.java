/*
 * Holds a SET OF certificates both as X509Certificate objects and as ASN.1 components. The
 * one-argument constructor adds each certificate's decoded encoding as a direct component. The
 * two-argument form nests them all in one inner sequence, whatever the boolean is. The byte
 * constructor parses every component with a standard X.509 CertificateFactory; if that fails, it
 * retries by treating the first component as a tagged wrapper around one certificate.
 */
package zenvetia.core.crypto.pkcs7;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.AsnSet;

/*
 * CertificateSet ::= SET OF Certificate
 */
public final class CertificateSet extends AsnSet {

	private Set certs; // set of X509Certificates ( X509Certificate )

	public CertificateSet(Set certs) throws CertificateEncodingException {
		this.certs = certs;
		Iterator iter = this.certs.iterator();
		while (iter.hasNext()) {
			X509Certificate cert = (X509Certificate) iter.next();
			addComponent(Asn1Object.decode(cert.getEncoded()));
		}
	}
	
	public CertificateSet(Set certs, boolean has)
			throws CertificateEncodingException {
		this.certs = certs;
		Sequence seq = new Sequence();
		Iterator iter = this.certs.iterator();
		while (iter.hasNext()) {
			X509Certificate cert = (X509Certificate) iter.next();
			
			seq.addComponent(Asn1Object.decode(cert.getEncoded()));
		}
		addComponent(seq);
	}

	/** Decodes BER encoded byte array */
	public CertificateSet(byte[] input) {
		doDecode(input);
		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X509");
			// certs is created before parsing, so the fallback can add to it, and certificates
			// parsed before the failure stay in it.
			certs = new HashSet();
			for (int i = 0; i < components.size(); i++) {
				X509Certificate cert = (X509Certificate) certFactory
						.generateCertificate(new ByteArrayInputStream(
								( (Asn1Object) components.elementAt(i))
										.encode()));
				certs.add(cert);
			}
		} catch (Exception e) {
			// The fallback reads only element 0, so at most one more certificate comes from it,
			// and a second failure is only printed.
			Asn1Tagged ct = (Asn1Tagged) components.elementAt(0);
			try {
				X509Certificate cert = (X509Certificate) CertificateFactory
						.getInstance("X509")
						.generateCertificate(
								new ByteArrayInputStream(ct.getContent()
										.encode()));
				certs.add(cert);
			} catch (Exception e1) {
				System.out.println("_e exception");
			}
		}
	}

	public final Set getCerts() {
		return certs;
	}
}
