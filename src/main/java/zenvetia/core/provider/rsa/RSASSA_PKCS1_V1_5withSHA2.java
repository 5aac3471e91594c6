/*
 * Sets up the PKCS#1 v1.5 signature base with SHA-256: the digest OID, the scheme name, a SHA-256
 * digest from this provider and the matching EMSA encoder. A failed lookup is printed and leaves
 * the later fields unset.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PKCS1_V1_5;
import zenvetia.core.provider.rsa.sig.RSAPKCS1V1_5Signature;

public class RSASSA_PKCS1_V1_5withSHA2 extends RSAPKCS1V1_5Signature {

	public RSASSA_PKCS1_V1_5withSHA2() {
		mdOid = "2.16.840.1.101.3.4.2.1";
		try {
			schemeName = "rsa-pkcs1-v1.5";
			md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
			pkcs1 = EMSA_PKCS1_V1_5.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
