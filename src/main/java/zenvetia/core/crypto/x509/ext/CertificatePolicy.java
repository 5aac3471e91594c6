/*
 * Decodes a CertificatePolicies extension down to a single policy, replacing value with that
 * policy's dotted OID as bytes for getCertificatePolicyOid and toString. The Object constructor
 * picks the only policy or the second of two, and when qualifiers are present
 * decodeCPSAndUserNotice fills cpsUri and userNotice. The byte-array constructor picks a policy by
 * trial and swallows shape errors. It never reads qualifier text, so its cpsUri and userNotice
 * stay null.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1BmpString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1IA5String;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * CertificatePolicyIdentifier扩展对象
 * 
 */
public class CertificatePolicy extends Extension {
	private String cpsUri;
	private String userNotice;
	public CertificatePolicy(){}

	  /**
	   *  Constructor for CertificatePolicy
	   * @param value 扩展域内容
	   */
	  public CertificatePolicy(Object value) {
	    super(value);
	    try {
	    	Vector ss = ((Sequence)Asn1Object.decode(this.value)).getComponents();
	    	if (ss.size() == 1) {
	    		Sequence policy = (Sequence)ss.elementAt(0);
	    		this.value = ((ObjectIdentifier2)policy.getComponents().elementAt(0)).toDottedString().getBytes();
	    		if (policy.getComponents().size() > 1) {
	    			decodeCPSAndUserNotice(policy);
	    			// Qualifiers are decoded only when present; the CPS URI and the user notice,
	    			// either of which may be absent, are read by decodeCPSAndUserNotice.
	    			return;
	    		}
	    	} else if (ss.size() == 2) {
	    		// With two policies the second one is used and the first is ignored.
	    		Sequence policy = (Sequence)ss.elementAt(1);
	    		this.value = ((ObjectIdentifier2)policy.getComponents().elementAt(0)).toDottedString().getBytes();
	    		if (policy.getComponents().size() > 1) {
	    			decodeCPSAndUserNotice(policy);
	    		}
	    	} else {
	    		// Zero policies, or more than two, are refused.
	    		throw new Asn1Exception2("Bad CertificatePolicy info... Bad OctetString...");
	    	}
	    } catch (Throwable t) {
	    	throw sneakyThrow(t);
	    }
	  }

	  /**
	   *  Constructor for CertificatePolicy
	   * @param value DER编码后的值
	   */
	  public CertificatePolicy(byte[] value) {
	    super(value);
	   	// Decoding sits outside the try, so a malformed outer SEQUENCE propagates, while later
	   	// shape errors are swallowed.
	   	Vector ss =  ((Sequence)Sequence.decode(this.value)).getComponents();
	   	try {
	   		Sequence aa = (Sequence)ss.elementAt(0);
	   		Vector policy = aa.getComponents();
	       	ObjectIdentifier2 aa1 = (ObjectIdentifier2)policy.elementAt(0);
	       	this.value = aa1.toDottedString().getBytes();
	 	    String strOid = new String(this.value);
	 	    Sequence asn = (Sequence)policy.elementAt(1);
	 		Vector vec_0 = ((Sequence)asn.getComponents().elementAt(0)).getComponents();
	 		// These reads only test that the first qualifier has at least two elements; a missing
	 		// one throws and sends control to the second policy.
	 		vec_0.elementAt(0);
	 		vec_0.elementAt(1);
	 	    //将安全电子证书的策略OID值去掉
	 	    if (!strOid.equals("1.2.410.200004.2.1")) {
	 	      // A first-policy OID other than this one is kept; that one falls through to the
	 	      // block below, which overwrites value with the second policy's OID.
	 	      return;
	 	    }
	      }
	      catch (Exception e) {
	    	  	try {
	    	  		Vector policy = ((Sequence)ss.elementAt(1)).getComponents();
	    	  		ObjectIdentifier2 aa1 = (ObjectIdentifier2)policy.elementAt(0);
	    	  		this.value = aa1.toDottedString().getBytes();
	    	  		Sequence asn = (Sequence)policy.elementAt(1);
	    	  		Vector vec_0 = ((Sequence)asn.getComponents().elementAt(0)).getComponents();
	    	  		vec_0.elementAt(0);
	    	  		vec_0.elementAt(1);
	    	  		return;
	    	  	} catch (Exception e1) {
	    	  		return;
	    	  	}
	        }
		try{	
			Vector policy = ((Sequence)ss.elementAt(1)).getComponents();
	    	ObjectIdentifier2 aa1 = (ObjectIdentifier2)policy.elementAt(0);
	    	// value is overwritten before the qualifier checks, so a second policy without
	    	// qualifiers still replaces the first OID.
	    	this.value = aa1.toDottedString().getBytes();
			Sequence asn = (Sequence)policy.elementAt(1);
			Vector vec_0 = ((Sequence)asn.getComponents().elementAt(0)).getComponents();
			vec_0.elementAt(0);
			vec_0.elementAt(1);
		}catch(Exception e1){
			return;
		}      
	  }
	  public void decodeCPSAndUserNotice(Sequence ss) {
		Sequence aa = (Sequence)ss.getComponents().elementAt(1);
		Sequence aa0 = (Sequence)aa.getComponents().elementAt(0);
		// The second qualifier is optional; with only one qualifier, aa1 is null.
		Sequence aa1 = aa.getComponents().size() > 1 ? (Sequence)aa.getComponents().elementAt(1) : null;
		ObjectIdentifier2 oid = (ObjectIdentifier2)aa0.getComponents().elementAt(0);
		Asn1Object notice = aa1 == null ? null : (Asn1Object)aa1.getComponents().elementAt(0);
		// cpsUri与userNotice的顺序不固定
		if ("1.3.6.1.5.5.7.2.2".equals(oid.toDottedString())) {
		       // That OID marks a user notice qualifier, so swapping leaves aa0 as the CPS
		       // qualifier and aa1 as the notice, or leaves aa0 null when the notice is the only
		       // qualifier.
		       Sequence tempP = aa0;
		       aa0 =aa1;
		       aa1= tempP;
		}
		if (aa1 != null) {
		notice = (Asn1Object)aa1.getComponents().elementAt(0);
		// The UserNotice SEQUENCE must start with a BMPString; any other first element throws
		// ClassCastException out of the method.
		Sequence userNoticeSeq_0 = (Sequence)aa1.getComponents().elementAt(1);
		Asn1BmpString name = (Asn1BmpString)userNoticeSeq_0.getComponents().elementAt(0);
		String userNoticeString = null;
		try{
			// Failures leave userNotice null.
			userNoticeString = name.getString();
			userNotice = userNoticeString;
		}catch(Exception e1){
		}
		}
		if (aa0 != null) {
		aa0.getComponents().elementAt(0);
		// The CPS qualifier's second element is read as an IA5String URI.
		Asn1IA5String cpsUriVect = (Asn1IA5String)aa0.getComponents().elementAt(1);
		cpsUri = cpsUriVect.getString();
		}
	}
	public String getCPSUri(){
		return cpsUri;
	}
	public String getCertificatePolicyOid() {
	  return new String(this.value);
	}
	public String getUserNotice(){
		return userNotice;
	}
	/**
	 *  返回证书策略的描述
	 */
	@Override
	public String toString() {
	  StringBuffer sb = new StringBuffer();
	  sb.append("\nCertificate Policy extension:\n");
	  sb.append("\t" + (new String(this.value)) + "\n");
	  return sb.toString();
	}

	// 在构造器中抛出未声明的受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
