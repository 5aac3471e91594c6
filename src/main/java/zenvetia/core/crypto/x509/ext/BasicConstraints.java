package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 *  BasicConstraints扩展对象
 * 
 */
public class BasicConstraints extends Extension {
  private IBasicConstraints constr;
  /**
   *  Constructor for BasicConstraints
   * @param critical 是否为关键扩展
   * @param bIsCaCert 是否为CA证书(true=CA证书)
   * @param nameConstraint 路径长度限定,不大于0时不设置
   */
  public BasicConstraints(boolean critical, boolean bIsCaCert, int nameConstraint) {
    extnID = "2.5.29.19";
    addComponent(new ObjectIdentifier2(extnID));
    // The critical BOOLEAN is written only when it is true; a false value is left out, as DER
    // leaves out defaults.
    if(critical){
    	this.critical = critical;
    	addComponent(new Asn1Boolean(1));
    }
    constr = new IBasicConstraints(bIsCaCert, nameConstraint);
    addComponent(new Asn1OctetString(constr.encode()));
  }

  /**
   *  Constructor for BasicConstraints
   * @param value DER编码后的值
   */
  public BasicConstraints(byte[] value) {
    super(value);
    // Both decoding constructors parse the extension value, the BasicConstraints SEQUENCE, into
    // constr.
    constr = new IBasicConstraints(this.value);
  }

  public BasicConstraints(Object content) {
    super(content);
    constr = new IBasicConstraints(this.value);
  }
  
  /**
   *  返回PathLenConstraint值.仅当为CA证书(isCaCert()为true)时有意义
   * 
   */
  public int getPathLenConstraint() {
    // Returns -1 when no path length was set or decoded.
    return constr.len;
  }

  public String getSubjectType() {
    String returnValue = "";
    // A CA with path length 0 is reported as "CA". Any other CA, including -1 (unspecified), is
    // reported as "ROOTCA".
    if (!constr.isCA)
      returnValue = "USER";
    else if(constr.len == 0)
    	returnValue = "CA";
    else
    	returnValue = "ROOTCA";
    return returnValue;
  }

  /**
   *  当前证书是否为CA证书
   */
  public boolean isCaCert() {
    return constr.isCA;
  }

  /**
   *  返回BasicConstraints的描述
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("BasicConstraints extension:\n");
    if (constr.isCA) {
    	sb.append("\tCA, ");
    } 
    sb.append("Path Length Constraint = ");
    // A path length of 0 prints as "unspecified", the same as -1.
    sb.append(constr.len > 0 ? new StringBuffer(constr.len + "\n") : "unspecified\n");

    return sb.toString();
  }

  /**
   *  封装拓展域值的域对象
   * 
   */
  protected class IBasicConstraints extends Sequence {
    protected int len;

    protected boolean isCA;

    /**
     * Constructor for IBasicConstraints
     * @param bIsCaCert 是否为CA证书
     * @param pathLengthConstraint 路径长度约束限定,不大于0时不设置
     */
    protected IBasicConstraints(boolean bIsCaCert, int pathLengthConstraint) {
      // -1 marks an absent pathLenConstraint. A value of 0 or below is never encoded, so an
      // explicit 0 cannot be produced.
      len = -1;
      isCA = false;
      // ---- 是否为CA证书
      if (bIsCaCert) {
        isCA = true;
        addComponent(new Asn1Boolean(1));
      }
      // ---- 路径长度约束
      if (pathLengthConstraint > 0) {
        this.len = pathLengthConstraint;
        addComponent(new Asn1Integer(pathLengthConstraint));
      }
    }

    /**
     *  Constructor for IBasicConstraints
     * @param value 拓展域值的DER编码数据
     */
    protected IBasicConstraints(byte[] value) {
      len = -1;
      isCA = false;
      doDecode(value);

      // The cA BOOLEAN sets isCA, and a pathLenConstraint after it sets len. A pathLen alone
      // (cA left out as FALSE) leaves the defaults isCA=false and len=-1.
      if (components.size() <= 0) {
        return;
      } else if (components.elementAt(0) instanceof Asn1Boolean) {
        isCA = ((Asn1Boolean) components.elementAt(0)).getValue();
        if (components.size() == 2)
          len = ((Asn1Integer) components.elementAt(1)).getInt();
      }
    }
  }
}
