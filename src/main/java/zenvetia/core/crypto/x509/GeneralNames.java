/*
 * Wraps a set of GeneralName entries as an ASN.1 SEQUENCE, either built from a caller's set or
 * decoded from bytes.
 */
package zenvetia.core.crypto.x509;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;

public class GeneralNames extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
	// ---------------------------------------------------------

	private Set names;


	/**
	 * The given set is kept as is, and components are added in its iteration order, so a HashSet
	 * gives no fixed order in the encoding.
	 */
	public GeneralNames(Set names) {
		this.names = names;
		for(Iterator i=names.iterator(); i.hasNext(); ) {
			GeneralName gn = (GeneralName)i.next();
			addComponent(gn);
		}
	}


	public GeneralNames(byte[] encoded) {
		super.doDecode(encoded);

		this.names = new HashSet();
		for(int i=0; i<components.size(); i++) {
			// Each decoded component is re-encoded and parsed again as a GeneralName, which takes
			// its type from the tag number.
			GeneralName gn = new GeneralName((((Asn1Object)components.elementAt(i)).encode()));
			names.add(gn);
		}
	}


	public Set getNames() { return names; }

}
