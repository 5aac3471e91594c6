/*
 * Wraps the X.509 IssuerAltName extension. The decoding constructors parse the value as
 * GeneralNames and keep the text of the first name their iterator yields. The String constructor
 * builds a critical extension holding a single name.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralName;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * IssuerAltName扩展对象
 * 
 */
public class IssuerAltName extends Extension {

  private String val;

  /**
   *  Constructor for IssuerAltName
   * @param value DER编码后的值
   */
  public IssuerAltName(byte[] value) {
    super(value);
    GeneralNames names=new GeneralNames(super.value);
    Iterator nameIter = names.getNames().iterator();
    // An empty GeneralNames makes next() throw NoSuchElementException.
    GeneralName gName = (GeneralName) nameIter.next();
    val = gName.getName();
  }

  public IssuerAltName(Object value) {
    super(value);
    GeneralNames names=new GeneralNames(super.value);
    Iterator nameIter = names.getNames().iterator();
    GeneralName gName = (GeneralName) nameIter.next();
    val = gName.getName();
  }

  public String getName() {
    return this.val;
  }

  /**
   *  返回IssuerAltName的描述
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("IssuerAltName extension:\n");
    sb.append("\t" + this.val);
    return sb.toString();
  }

	public IssuerAltName(String isuserName) throws CloneNotSupportedException {
		extnID = "2.5.29.18";
		addComponent(new ObjectIdentifier2(extnID));
		// critical is always true for this constructor and is written as the BOOLEAN after the
		// OID.
		critical = true;
		addComponent(new Asn1Boolean(1));
		val = isuserName; 
		Set names = new HashSet();
		// 名称类型1: rfc822Name
		names.add(new GeneralName(1, isuserName));
		GeneralNames gns = new GeneralNames(names);
		// extnValue gets the whole encoded OCTET STRING, wrapper included, while the same OCTET
		// STRING object becomes the extension's value component.
		Asn1OctetString issuerOctet = new Asn1OctetString(gns.encode());
		extnValue = issuerOctet.encode();
		addComponent(issuerOctet);
	}
}
