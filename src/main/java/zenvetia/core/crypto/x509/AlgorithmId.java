/*
 * Builds or decodes an X.509 AlgorithmIdentifier as a Sequence of an OID and optional parameters.
 * It keeps the dotted OID and the parameters' encoding alongside the components, so the getters
 * need no parsing again. getParams hands that encoding to the ZenveTia provider's
 * AlgorithmParameters for the algorithm that OID.getAlgName names.
 */
package zenvetia.core.crypto.x509;

import java.security.AlgorithmParameters;

import zenvetia.core.crypto.asn1.Asn1Null;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;

public class AlgorithmId extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		AlgorithmIdentifier  ::=  SEQUENCE  {
	//			algorithm		OBJECT IDENTIFIER,
	//			parameters		ANY DEFINED BY algorithm OPTIONAL
	//		}
	// ---------------------------------------------------------

	private String oid;
	private byte[] params; // encoded parameters, null when absent

	/** The algorithm with NULL parameters. */
	public AlgorithmId(String oid) {
		this(oid, true);
	}

	/** The algorithm with NULL parameters, or with none when withNull is false. */
	public AlgorithmId(String oid, boolean withNull) {
		this.oid = oid;
		addComponent(new ObjectIdentifier2(oid));
		if (withNull) {
			Asn1Null nul = new Asn1Null();
			params = nul.encode();
			addComponent(nul);
		}
	}

	/** The algorithm with the given parameters, or NULL parameters when params is null. */
	public AlgorithmId(String oid, Asn1Object params) {
		// When params is null this adds a NULL; otherwise it adds no NULL and the lines below add
		// params, so the sequence always holds exactly two components.
		this(oid, params == null);
		if (params != null) {
			this.params = params.encode();
			addComponent(params);
		}
	}

	public AlgorithmId(byte[] encoded) {
		doDecode(encoded);
		oid = ((ObjectIdentifier2) components.elementAt(0)).toDottedString();
		// A sequence of one component leaves params null, which getp and getParams report as
		// absent.
		if (components.size() > 1) {
			params = ((Asn1Object) components.elementAt(1)).encode();
		}
	}

	/** Decodes an AlgorithmIdentifier given as an Asn1Object. */
	public AlgorithmId(Object obj) {
		this(((Asn1Object) obj).encode());
	}

	public String getOid() {
		return oid;
	}

	/** The encoded parameters, or null when there are none. */
	public byte[] getp() {
		// Returns the stored array itself, not a copy.
		return params;
	}

	/** The parameters read by the provider's AlgorithmParameters for this algorithm, or null. */
	public AlgorithmParameters getParams() {
		if (params == null) {
			return null;
		}
		try {
			AlgorithmParameters ap = AlgorithmParameters.getInstance(OID.getAlgName(oid), ZenveTia.getProviderName());
			ap.init(params);
			return ap;
		} catch (Exception e) {
			return null;
		}
	}
}
