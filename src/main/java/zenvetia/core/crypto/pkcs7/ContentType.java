/*
 * Builds a contentType attribute: a fixed attribute type OID whose single value is the given
 * content-type OID, wrapped as an ObjectIdentifier2.
 */
package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.x509.Attribute;

/**
 * 
 * 콘텐츠의 형태(OID)를 담는 contentType 속성.
 */
public final class ContentType extends Attribute {

	public ContentType(String objId) {
		super("1.2.840.113549.1.9.3", new ObjectIdentifier2(objId));
	}
}
