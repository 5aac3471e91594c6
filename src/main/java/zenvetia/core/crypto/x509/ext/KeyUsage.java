/*
 * Encodes and decodes the X.509 KeyUsage extension as a 16-bit mask held in usage. The mask's high
 * byte is the first BIT STRING byte and its low byte the second; toString lists each flag that is
 * set.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.x509.Extension;

/**
 * Key Usage扩展对象
 * 
 */
public class KeyUsage extends Extension {
  private short usage;
  
  /**
   * Each constant is one bit of that mask, from digitalSignature at 0x8000 down to decipherOnly at
   * 0x0080, matching bit order in the encoded BIT STRING.
   */
  public static final short KEY_AGREEMENT = 0x0800;
  public static final short NON_REPUDIATION = 0x4000;
  public static final short KEY_ENCIPHERMENT = 0x2000;
  public static final short DATA_ENCIPHERMENT = 0x1000;
  public static final short CRL_SIGN = 0x0200;
  public static final short KEY_CERT_SIGN = 0x0400;
  public static final short ENCIPHER_ONLY = 0x0100;
  public static final short DECIPHER_ONLY = 0x0080;
  public static final short DIGITAL_SIGNATURE = (short) 0x8000;
  
  /**
   * Constructor for KeyUsage
   * @param usageMask 密钥用法掩码
   */
  public KeyUsage(short usageMask) {
    // 对象标识
    extnID = "2.5.29.15";
    this.usage = usageMask;
    addComponent(new ObjectIdentifier2(extnID));
    // 关键描述,固定设为TRUE
    this.critical = true;
    addComponent(new Asn1Boolean(1));
    // 密钥用法
    byte[] cc = new byte[2];
    // For example, KEY_CERT_SIGN | CRL_SIGN is 0x0600, giving bytes 06 00; the unsigned shift and
    // the byte cast keep only the wanted 8 bits.
    cc[0] = (byte)(usageMask>>>8);
    cc[1] = (byte)usageMask;
    extnValue = new Asn1BitString(cc).encode();
    addComponent(new Asn1OctetString(extnValue));
  }
  

  /**
   *  Constructor for KeyUsage
   * @param value 扩展域值的DER编码后数据
   */
  public KeyUsage(byte[] value) {
    super(value);
    byte[] cc = ((Asn1BitString)Asn1Object.decode(this.value)).getBytes();
    // cc[0] sign-extends, but the short cast discards the extra bits, so byte 0x86 gives 0x8600.
    usage = (short)(cc[0]<<8);
    //--双字节构造密钥标识掩码
    if(cc.length==2){
    	// Masking with 0xff stops a negative low byte from setting the high byte; a one-byte
    	// string leaves the low byte 0.
    	usage |= (short)(cc[1] & 0xff);
    }
 }
  
  public KeyUsage(Object value) {
    super(value);
    byte[] cc = ((Asn1BitString)Asn1Object.decode(this.value)).getBytes();
    usage = (short)(cc[0]<<8);
    //--双字节构造密钥标识掩码
    if(cc.length==2){
    	usage |= (short)(cc[1] & 0xff);
    }
 }
  /**
   *  返回KeyUsage的描述
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("KeyUsage extension:\n");
    if( (this.usage & DIGITAL_SIGNATURE) != 0 ) 
    	sb.append("\tDIGITAL SIGNATURE\n");
    if( (this.usage & NON_REPUDIATION) != 0) 
    	sb.append("\tNON REPUDIATION\n");
    if( (this.usage & KEY_ENCIPHERMENT) != 0) 
    	sb.append("\tKEY ENCIPHERMENT\n");
    if( (this.usage & DATA_ENCIPHERMENT) != 0) 
    	sb.append("\tDATA ENCIPHERMENT\n");
    if( (this.usage & KEY_AGREEMENT) != 0) 
    	sb.append("\tKEY AGREEMENT\n");
    if( (this.usage & KEY_CERT_SIGN) != 0) 
    	sb.append("\tKEY CERT SIGN\n");
    if( (this.usage & CRL_SIGN) != 0) 
    	sb.append("\tCRL SIGN\n");
    if( (this.usage & ENCIPHER_ONLY) != 0)
    	sb.append("\tENCIPHER ONLY\n");
    if( (this.usage & DECIPHER_ONLY) != 0) 
    	sb.append("\tDECIPHER ONLY\n");
    return sb.toString();
  }
}
