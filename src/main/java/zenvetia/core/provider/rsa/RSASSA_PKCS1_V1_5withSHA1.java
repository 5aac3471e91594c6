/*
 * Sets up the PKCS#1 v1.5 signature base for SHA1: the digest OID, the scheme name, a SHA1 digest
 * from this provider and the matching EMSA encoder. If a lookup fails, the trace is printed and
 * the later fields stay unset.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PKCS1_V1_5;
import zenvetia.core.provider.rsa.sig.RSAPKCS1V1_5Signature;

public class RSASSA_PKCS1_V1_5withSHA1 extends RSAPKCS1V1_5Signature {

	public RSASSA_PKCS1_V1_5withSHA1() {
		mdOid = "1.3.14.3.2.26";
		try {
			schemeName = "rsa-pkcs1-v1.5";
			md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
			pkcs1 = EMSA_PKCS1_V1_5.getInstance("SHA1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
