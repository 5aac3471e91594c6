/*
 * Models the X.509 AuthorityKeyIdentifier extension, decoding it from extension content or
 * building it from either a key ID or an issuer name plus serial number. Decoding walks the
 * extnValue SEQUENCE and dispatches on each element's tag number: 0 fills keyId, 1 fills issuer, 2
 * fills serialNumber, and any other tag is rejected. The building constructors write the extension
 * OID and then the encoded SEQUENCE wrapped in an OCTET STRING, with no criticality flag. Decode
 * errors leave the constructors through sneakyThrow as their original type.
 */
package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * AuthorityKeyIdentifier对象
 * 
 */
public class AuthorityKeyIdentifier extends Extension {

  private byte[] keyId;

  private GeneralNames issuer;

  private BigInteger serialNumber;

  /**
   *  Constructor for AuthorityKeyIdentifier
   * @param content 扩展域内容
   */
  public AuthorityKeyIdentifier(Object content) {
    super(content);
    try {
      Asn1Object asn1obj = Asn1Object.decode(this.value);
      Sequence seq = (Sequence) asn1obj;
      Vector vect = seq.getComponents();
      for (int i = 0; i < vect.size(); i++) {
        Asn1Object aasn1Object = (Asn1Object) vect.get(i);
        if (aasn1Object.getTagNumber() != 0) {
          if (aasn1Object.getTagNumber() != 1) {
            if (aasn1Object.getTagNumber() != 2) {
              throw new Asn1Exception2("Bad AuthorityKeyIdentifier info...");
            }
            // The [2] element's content octets are read as a signed big-endian integer; for
            // example, bytes 01 00 give serial 256.
            serialNumber = new BigInteger(((RawValue) vect.elementAt(i)).getBytes());
          } else {
            Asn1Tagged asn1Tagged = (Asn1Tagged) vect.elementAt(i);
            // The [1] tag wraps the GeneralNames, so its first inner component is re-encoded and
            // parsed on its own.
            Asn1Object asn1 = (Asn1Object) asn1Tagged.getComponents().elementAt(0);
            issuer = new GeneralNames(asn1.encode());
          }
        } else {
          keyId = ((RawValue) vect.elementAt(i)).getBytes();
        }
        // This check runs after every element, so the [0] key ID must come first: a sequence
        // starting with [1] fails at once, while an empty sequence passes with keyId left null.
        if (keyId == null) {
          throw new Asn1Exception2("Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");
        }
      }
    } catch (Throwable t) {
      // Checked exceptions are rethrown unchanged without being declared, so callers can receive
      // Asn1Exception2 from a constructor that declares none.
      throw sneakyThrow(t);
    }
  }

  /**
   *  Constructor for AuthorityKeyIdentifier
   * @param keyIdByte FLAG字段,实际未使用
   * @param keyid Key Identifier值
   */
  public AuthorityKeyIdentifier(boolean keyIdByte, byte[] keyid) {
    extnID = "2.5.29.35";
    addComponent(new ObjectIdentifier2(extnID));

    // The array is stored by reference, so later changes by the caller show up in getKeyID.
    keyId = keyid;
    Sequence extnValueSeq = new Sequence();
    Asn1OctetString keyidOs = new Asn1OctetString(keyId);
    // -128 is the byte 0x80, the context-specific tag class, so the key ID is encoded under
    // context tag [0].
    keyidOs.setTagClass((byte) -128);
    keyidOs.setTagNumber(0);
    extnValueSeq.addComponent(keyidOs);

    // extnValue keeps the encoded SEQUENCE itself, and the OCTET STRING added as the last
    // component wraps those same bytes.
    extnValue = extnValueSeq.encode();
    addComponent(new Asn1OctetString(extnValue));
  }

  /**
   *  Constructor for AuthorityKeyIdentifier
   * @param issuer 发布证书颁发者的DN名
   * @param sn  发布证书颁发者的序列号
   */
  public AuthorityKeyIdentifier(GeneralNames issuer, BigInteger sn) {
    extnID = "2.5.29.35";
    addComponent(new ObjectIdentifier2(extnID));

    this.issuer = issuer;
    this.serialNumber = sn;

    Sequence extnValueSeq = new Sequence();

    // The caller's GeneralNames object is retagged in place, so it carries tag [1] wherever it is
    // used afterward.
    issuer.setTagClass((byte) -128);
    issuer.setTagNumber(1);
    extnValueSeq.addComponent(issuer);

    // This local shadows the field, which still holds the BigInteger passed in.
    Asn1Integer serialNumber = new Asn1Integer(this.serialNumber);
    serialNumber.setTagClass((byte) -128);
    serialNumber.setTagNumber(2);
    extnValueSeq.addComponent(serialNumber);

    extnValue = extnValueSeq.encode();
    addComponent(new Asn1OctetString(extnValue));
  }
  
  /**
   *  Constructor for AuthorityKeyIdentifier
   * @param value DER编码后的值
   */
  public AuthorityKeyIdentifier(byte[] value) {
    super(value);
    try {
      Asn1Object asn1obj = Asn1Object.decode(this.value);
      Sequence seq = (Sequence) asn1obj;
      Vector vect = seq.getComponents();
      for (int i = 0; i < vect.size(); i++) {
        Asn1Object aasn1Object = (Asn1Object) vect.get(i);
        if (aasn1Object.getTagNumber() != 0) {
          if (aasn1Object.getTagNumber() != 1) {
            if (aasn1Object.getTagNumber() != 2) {
              throw new Asn1Exception2("Bad AuthorityKeyIdentifier info...");
            }
            serialNumber = new BigInteger(((RawValue) vect.elementAt(i)).getBytes());
          } else {
            Asn1Tagged asn1Tagged = (Asn1Tagged) vect.elementAt(i);
            Asn1Object asn1 = (Asn1Object) asn1Tagged.getComponents().elementAt(0);
            issuer = new GeneralNames(asn1.encode());
          }
        } else {
          keyId = ((RawValue) vect.elementAt(i)).getBytes();
        }
      }
      // Unlike the Object constructor, this one requires the key ID only after all elements are
      // read, so it may sit in any position, and an empty sequence is rejected.
      if (keyId == null) {
        throw new Asn1Exception2("Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");
      }

    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public GeneralNames getIssuer() {
    return this.issuer;
  }

  public BigInteger getIssuerSerialNumber() {
    return this.serialNumber;
  }
  public byte[] getKeyID() {
    return this.keyId;
  }
  /**
   *  返回AKI的描述
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("AuthorityKeyIdentifier extension:\n");
    sb.append("\t" + printHex(this.keyId));
    return sb.toString();
  }

  // 在构造器中抛出未声明的受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at run time, so the original throwable is thrown unchanged; the
    // RuntimeException return type only lets callers write throw sneakyThrow(t) to satisfy the
    // compiler's return checks.
    throw (T) thrown;
  }

}
