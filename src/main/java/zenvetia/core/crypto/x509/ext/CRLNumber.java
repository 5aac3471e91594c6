/*
 * Decodes the CRLNumber extension value as an ASN.1 INTEGER and keeps it as an int, which
 * getCRLNumber returns.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.x509.Extension;

/**
 * CRLNumber扩展对象 CRL号计数器,以标识生成的CRL序列.
 */
public class CRLNumber extends Extension {
  private int iCRLNumber;
  /**
   * Constructor for CRLNumber
   * @param value DER编码后的值
   */
  public CRLNumber(byte[] value) {
    super(value);
    Asn1Object objCRLNumber=Asn1Object.decode(this.value);
    // The cast throws ClassCastException if the decoded value is not an INTEGER.
    iCRLNumber=((Asn1Integer)objCRLNumber).getInt();
  }
  public int getCRLNumber(){
  	return iCRLNumber;
  }
}
