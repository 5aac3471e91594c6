/*
 * Orders signed attributes as a SET OF Attribute. When built from a set, the attributes with the
 * OIDs used for contentType, signingTime and messageDigest go first, in that order, followed by
 * all others. Decoding wraps each component in a new Attribute. getSignedTime scans that set for
 * the signing-time type.
 */
package zenvetia.core.crypto.pkcs7;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.crypto.x509.Attribute;

/*
 * SignedAttributes ::= SET OF Attribute
 */
public final class SignedAttributes extends AsnSet {

	private Set atts; // set of Asn1Object which will be signed

	/**
	 * Constructs SignedAttributes Object. The contentType, signingTime and
	 * messageDigest attributes are added first, the others after them.
	 */
	public SignedAttributes(Set attributes) {
		this.atts = attributes;

		Attribute contentTypeAtt = null;
		Attribute signingTimeAtt = null;
		// Only the last attribute seen of each of the three types is kept, so duplicates of those
		// types are left out of the components but stay in atts.
		Attribute messageDigestAtt = null;
		Iterator it = attributes.iterator();
		while (it.hasNext()) {
			Attribute attribute = (Attribute) it.next();
			if (attribute.getType().equals("1.2.840.113549.1.9.3")) {
				contentTypeAtt = attribute;
			} else if (attribute.getType().equals("1.2.840.113549.1.9.5")) {
				signingTimeAtt = attribute;
			} else if (attribute.getType().equals("1.2.840.113549.1.9.4")) {
				messageDigestAtt = attribute;
			}
		}

		if (contentTypeAtt != null) {
			addComponent(contentTypeAtt);
		}
		if (signingTimeAtt != null) {
			addComponent(signingTimeAtt);
		}
		if (messageDigestAtt != null) {
			addComponent(messageDigestAtt);
		}

		// The second pass adds everything except the three types already placed, in the caller's
		// iteration order, which for a HashSet is not predictable.
		it = attributes.iterator();
		while (it.hasNext()) {
			Attribute attribute = (Attribute) it.next();
			if (attribute.getType().equals("1.2.840.113549.1.9.3")) {
				continue;
			} else if (attribute.getType().equals("1.2.840.113549.1.9.5")) {
				continue;
			} else if (attribute.getType().equals("1.2.840.113549.1.9.4")) {
				continue;
			}
			addComponent(attribute);
		}

		for (int i = 0; i < components.size(); i++) {
			components.elementAt(i);
		}
	}

	/** Decodes BER encoded byte array */
	public SignedAttributes(byte[] input) {
		doDecode(input);
		atts = new HashSet();
		for (int i = 0; i < components.size(); i++) {
			atts.add(new Attribute( ( (Asn1Object) components.elementAt(i))
					.encode()));
		}
	}

	public final Set getAttributes() {
		return atts;
	}

	public final UtcTime getSignedTime() {
		UtcTime signTime = null;

		// If several signing-time attributes exist, the last one iterated wins, and with none the
		// result is null. The first value is cast to UtcTime, so a value of another type throws
		// ClassCastException.
		Iterator it = atts.iterator();
		while (it.hasNext()) {
			Attribute attribute = (Attribute) it.next();
			if (attribute.getType().equals("1.2.840.113549.1.9.5")) {
				Vector cc = attribute.getValues();
				signTime = (UtcTime) cc.get(0);
			}
		}

		return signTime;
	}
}
