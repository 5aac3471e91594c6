/*
 * Extracts one URI from a CRLDistributionPoints extension into value, replacing the raw extension
 * bytes, so that getCRLDistributionPoint and toString return it as text. Each path descends
 * distributionPoint [0], then fullName [0], then the first GeneralName, whose content octets
 * become the URI bytes. The byte-array constructor swallows the parse errors it meets, so a
 * malformed extension leaves value as whatever was last assigned. The Object constructor rethrows
 * failures unchanged.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/** 
 * CRLDistributionPoints扩展对象
 * 
 */

public class CRLDistributionPoint extends Extension {

  public CRLDistributionPoint(){}
  /**
   *  Constructor for CRLDistributionPoint
   * @param value DER编码后的值
   */
  public CRLDistributionPoint(byte[] value) {
    super(value);
    Vector ss = null;
    try {
      ss = ((Sequence) Asn1Object.decode(this.value)).getComponents();
      // The first DistributionPoint's first element must be a tagged distributionPoint; otherwise
      // the cast fails and the catch below tries the second point.
      Asn1Tagged asn1Tagged = (Asn1Tagged) ((Sequence) ss.elementAt(0)).getComponents().elementAt(0);
      if (asn1Tagged.getTagNumber() == 0) {
        asn1Tagged = (Asn1Tagged) (Asn1Object.decode(asn1Tagged.getContent().encode()));
        if (asn1Tagged.getTagNumber() == 0) {
          RawValue rawValue = (RawValue) RawValue.decode(asn1Tagged.getContent().encode());
          this.value = (rawValue.getBytes());
        }
      }
      // A first URI without this fixed substring is kept; one that contains it falls through to
      // read the second DistributionPoint instead.
      if (new String(this.value).indexOf("http://crl.example:4700") < 0) {
        return;
      }
    } catch (Exception e0) {
      Asn1Tagged asn1Tagged;
      try {
        // When decoding failed before ss was set, ss is null here, and the resulting exception is
        // swallowed by the inner catch.
        asn1Tagged = (Asn1Tagged) ((Sequence) ss.elementAt(1)).getComponents().elementAt(0);
        if (asn1Tagged.getTagNumber() == 0) {
          asn1Tagged = (Asn1Tagged) (Asn1Object.decode(asn1Tagged.getContent().encode()));
          if (asn1Tagged.getTagNumber() == 0) {
            RawValue rawValue = (RawValue) RawValue.decode(asn1Tagged.getContent().encode());
            this.value = (rawValue.getBytes());
          }
        }
        return;
      } catch (Exception e1) {
        return;
      }
    }
    try {
      // If the second point is missing or has another shape, the first URI already in value is
      // kept.
      Asn1Tagged asn1Tagged = (Asn1Tagged) ((Sequence) ss.elementAt(1)).getComponents().elementAt(0);
      if (asn1Tagged.getTagNumber() == 0) {
        asn1Tagged = (Asn1Tagged) (Asn1Object.decode(asn1Tagged.getContent().encode()));
        if (asn1Tagged.getTagNumber() == 0) {
          RawValue rawValue = (RawValue) RawValue.decode(asn1Tagged.getContent().encode());
          this.value = (rawValue.getBytes());
        }
      }
      return;
    } catch (Exception e1) {
      return;
    }
  }

  /**
   * Constructor for CRLDistributionPoint
   * @param value 扩展域内容
   */
  public CRLDistributionPoint(Object value){
	super(value);
	try {
		Asn1Object asn1obj = Asn1Object.decode(this.value);
		Sequence seq = (Sequence)asn1obj;
		Asn1Object aa0= null;
		Vector vect = seq.getComponents();
		// With one point it is read directly; with two, the second is taken; any other count is
		// refused.
		if(vect.size()==1){
			aa0 = (Asn1Object)vect.elementAt(0);
		}else if(vect.size()==2){
			aa0 = (Asn1Object)vect.elementAt(1);
		}else{
			throw new Asn1Exception2("Bad CRLDistributionPoint info...");
		}
		Sequence seq_cdp = (Sequence)aa0;
		Vector vect_cdp = seq_cdp.getComponents();
		Asn1Tagged atags = (Asn1Tagged)vect_cdp.elementAt(0);
		Vector atagsVect = atags.getComponents();
		Asn1Tagged ia5 = (Asn1Tagged)atagsVect.elementAt(0);
		Vector ia5Vect = ia5.getComponents();
		RawValue valueString = (RawValue)ia5Vect.elementAt(0);
		this.value=valueString.getBytes();
	} catch (Throwable t) {
		throw sneakyThrow(t);
	}  
  }

  public String getCRLDistributionPoint() {
    // The bytes are decoded with the platform default charset.
    return new String(this.value);
  }

  /**
   *  返回CDP的描述
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\nCRL Distribution Point extension:\n");
    sb.append("\t" + (new String(this.value)) + "\n");
    return sb.toString();
  }

  // 在构造器中抛出未声明的受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
