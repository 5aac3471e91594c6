/*
 * Models one relative distinguished name as an ASN.1 SET of AttributeTypeAndValue entries, built
 * from a decoded set, from raw bytes or from a "type=value" string. Each constructor fills
 * rdnComponents alongside the inherited components. compareTo orders RDNs by the type of their
 * first entry, using a fixed lookup table.
 */
package zenvetia.core.crypto.x509;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.AsnSet;

public class RDN extends AsnSet implements Comparable {
	/**
	 * Maps attribute types to sort keys: "cn" gets "B" and "o" gets "D", so an RDN led by cn sorts
	 * before one led by o.
	 */
	private static Hashtable orderedTypes = new Hashtable();

	private Vector rdnComponents = new Vector();
	private byte[] encodedRDN;

	static {
		orderedTypes.put("EmailAddress", "A");
		orderedTypes.put("cn", "B");
		orderedTypes.put("ou", "C");
		orderedTypes.put("o", "D");
		orderedTypes.put("l", "E");
		orderedTypes.put("st", "F");
		orderedTypes.put("c", "G");
	}


	public RDN(Object obj) throws Asn1Exception2 {
		if (!(obj instanceof AsnSet))
			throw new Asn1Exception2("Bad RDN info...");
		AsnSet asnSet = (AsnSet)obj;
		super.doDecode(asnSet.encode());
		encodedRDN = asnSet.encode();
		Vector vcts = asnSet.getComponents();
		for (int i=0; i<vcts.size(); i++) {
			AttributeTypeAndValue atav = new AttributeTypeAndValue(vcts.elementAt(i));
			rdnComponents.addElement(atav);
		}
	}


	public RDN(String nameStr) throws IOException {
		try {
			// Only the first two tokens are read, so "cn=Smith" gives type "cn" and value "Smith",
			// while "cn=a=b" keeps only "a". A string without '=' fails on the second nextToken,
			// and that failure surfaces as an IOException.
			StringTokenizer pTokens = new StringTokenizer(nameStr, "=", false);
			String type = pTokens.nextToken().trim();
			String value = pTokens.nextToken().trim();
			AttributeTypeAndValue atav = new AttributeTypeAndValue(type, value);
			rdnComponents.addElement(atav);
			addComponent(atav);
		}
		catch(Exception e) { throw new IOException(e.getMessage()); }
	}


	public RDN(byte[] encoded) {
		encodedRDN = encoded;
		super.doDecode(encoded);
		for (int i=0; i<components.size(); i++) {
			AttributeTypeAndValue atav = new AttributeTypeAndValue(((Asn1Object)components.elementAt(i)).encode());
			rdnComponents.addElement(atav);
		}
	}


	private String getTypeOrder() {
		Iterator eAttr = rdnComponents.iterator();
		// Needs at least one entry. Only the first entry decides the order, and its type must be a
		// key of orderedTypes for the comparison to work.
		AttributeTypeAndValue atav = (AttributeTypeAndValue)eAttr.next();
		return (String)orderedTypes.get(atav.getType());
	}


	public int compareTo(Object o) { return this.getTypeOrder().compareTo(((RDN)o).getTypeOrder()); }


	public byte[] getEncodedRDN() { return this.encodedRDN; }


	public String getName() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<rdnComponents.size(); i++) {
			AttributeTypeAndValue atav = (AttributeTypeAndValue)rdnComponents.elementAt(i);
			sb.append(atav.getName());
		}
		return sb.toString();
	}


	public Vector getRDNComponents() { return this.rdnComponents; }

}
