package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.x509.Extension;

/** 
 * InhibitAnyPolicy扩展对象
 * 
 */
public class InhibitAnyPolicy extends Extension {
  private int intInhibitAnyPolicy;
  /**
   * Constructor for InhibitAnyPolicy
   * @param value 扩展域内容
   */
  public InhibitAnyPolicy(Object value){
  	super(value);
  	 // The value (SkipCerts, an INTEGER) is read as a signed big-endian integer. Only the low
  	 // 32 bits are kept.
  	 byte[] octetsString=((RawValue)Asn1Object.decode(this.value)).getBytes();
  	 BigInteger bigIntInhibitAnyPolicy = new BigInteger(octetsString);
  	 intInhibitAnyPolicy = bigIntInhibitAnyPolicy.intValue();
  }
  public int getInhibitAnyPolicy() {
	return intInhibitAnyPolicy;
  }
}
