/*
 * Holds a SET OF CRLs in two forms, as X509CRL objects and as matching decoded ASN.1 components.
 * Building from a set re-decodes each CRL's DER encoding into a component. Decoding bytes does the
 * reverse, wrapping each component's encoding in X509CRLImpl.
 */
package zenvetia.core.crypto.pkcs7;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.x509.X509CRLImpl;

/*
 * CRLS ::= SET OF ANY
 */

public final class CRLSet extends AsnSet {

	private Set crls; // set of CRLs ( X509CRL )

	/** Constructs CRLSet */
	public CRLSet(Set crls) throws CRLException {

		// The caller's set is kept by reference, so later changes show in getCRLs but not in the
		// components already built.
		this.crls = crls;
		Iterator iter = this.crls.iterator();
		while (iter.hasNext()) {
			X509CRL crl = (X509CRL) iter.next();
			addComponent(Asn1Object.decode(crl.getEncoded()));
		}
	}

	/** Decodes BER encoded byte array */
	public CRLSet(byte[] input) throws Asn1Exception2 {
		doDecode(input);
		// HashSet drops CRLs that compare equal, so getCRLs may hold fewer entries than there are
		// components.
		crls = new HashSet();
		for (int i = 0; i < components.size(); i++) {
			crls.add(new X509CRLImpl( ( (Asn1Object) components.elementAt(i)).encode()));
		}
	}

	public final Set getCRLs() {
		return crls;
	}
}
