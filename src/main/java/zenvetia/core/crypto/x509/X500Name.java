/*
 * Represents a distinguished name both as a SEQUENCE of RDNs and as a Principal. For a name parsed
 * from a string, rdns keeps the string's order and the encoded components are added in reverse.
 * getName walks rdns backwards, and equals compares the resulting strings.
 */
package zenvetia.core.crypto.x509;

import java.io.IOException;
import java.security.Principal;
import java.util.StringTokenizer;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;

public class X500Name extends Sequence implements Principal {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		X500Name	::=	SEQUENCE
	// ---------------------------------------------------------

	private Vector rdns = new Vector();

	public X500Name(Object obj) throws Asn1Exception2{

		if (!(obj instanceof Sequence))
			throw new Asn1Exception2("Bad X500Name info...");
			Sequence seq = (Sequence)obj;
			super.doDecode(seq.encode());
			Vector vcts = seq.getComponents();
			for (int i=0; i < vcts.size(); i++){
				RDN rdn = new RDN(vcts.elementAt(i));
				rdns.addElement(rdn);
			}
	}


	public X500Name(String name) throws IOException {
		StringTokenizer pTokens = new StringTokenizer(name, ",", false);
		String s = pTokens.nextToken();
		StringBuffer rDNBuffer = new StringBuffer(s);
		while (pTokens.hasMoreTokens()) {
			String t = pTokens.nextToken();
			// A token without '=' belongs to the previous value, so "cn=Smith, John,o=Acme" yields
			// the RDNs "cn=Smith, John" and "o=Acme".
			if (t.indexOf('=') == -1) {
				rDNBuffer.append(",");
				rDNBuffer.append(t);
			} else {
				RDN rdn = new RDN(rDNBuffer.toString());
				rdns.addElement(rdn);
				rDNBuffer = new StringBuffer(t);
			}
		}
		RDN rdn = new RDN(rDNBuffer.toString());
		rdns.addElement(rdn);

		// Components has to be in reverse order...
		for (int i=rdns.size(); i>0; i--) {
			RDN rdn2add = (RDN)rdns.elementAt(i-1);
			this.addComponent(rdn2add);
		}
	}


	public X500Name(byte[] encoded) {
		super.doDecode(encoded);
		for (int i=0; i<components.size(); i++) {
			RDN rdn = new RDN(((Asn1Object)components.elementAt(i)).encode());
			rdns.addElement(rdn);
		}
	}


	public boolean equals(Object obj) {
		if (obj!=null) {
			try {
				X500Name name = (X500Name)obj;
				if (this.getName().equals(name.getName()))
					return true;
			}
			catch (ClassCastException e) {}
		}
		return false;
	}


	public String getName() {
		StringBuffer sb = new StringBuffer();
		// Go backwards.
		for (int i=rdns.size(); i>0; i--) {
			RDN rdn = (RDN)rdns.elementAt(i-1);
			sb.append(rdn.getName());
			// A comma separates the RDNs, with none after the last one. For a name built from
			// "cn=A,o=B", rdns holds cn then o, so the o RDN's name is printed first.
			if (i>1) sb.append(",");
		}
		return sb.toString();
	}


	public Vector getRDNs() { return this.rdns; }


	/**
	 * A constant hash stays consistent with equals, which compares names; as a result, every
	 * X500Name hashes alike.
	 */
	public int hashCode() { return 42; }

}
