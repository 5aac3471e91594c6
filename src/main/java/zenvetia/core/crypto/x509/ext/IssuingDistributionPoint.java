/*
 * Reads the first URI of an IssuingDistributionPoint. From the outer SEQUENCE it descends
 * distributionPoint [0], then fullName [0], and stores the first GeneralName's content octets.
 * getIssuingDistributionPoint decodes those bytes with the platform default charset.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

public class IssuingDistributionPoint extends Extension {
	private byte[] issuingDistributionPoint;
	/**
	 * Constructor for IssuingDistributionPoint
	 * @param value DER编码后的值
	 */
	public IssuingDistributionPoint(byte[] value){
		super(value);
		// No errors are caught, so any shape mismatch throws out of the constructor.
		Object obj = Sequence.decode(super.value);
		Sequence seq = (Sequence) obj;
		Asn1Tagged asn1Tagged1 = (Asn1Tagged) seq.getComponents().elementAt(0);
		asn1Tagged1 = (Asn1Tagged) asn1Tagged1.getComponents().elementAt(0);
		RawValue rawValue = (RawValue) asn1Tagged1.getComponents().elementAt(0);
		this.issuingDistributionPoint = rawValue.getBytes();
	}
	public String getIssuingDistributionPoint() {
		return new String(this.issuingDistributionPoint);
	}	
}
