/*
 * Pairs the base RSA signature with an MD5 digest. The non-empty OID makes the base class wrap the
 * digest in a DigestInfo before signing, and a failed lookup leaves md null.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithMD5 extends RSAwithAnyMD {

	public RSAwithMD5() {
		mdOid = "1.2.840.113549.2.5";
		try {
			md = MessageDigest.getInstance("MD5", ZenveTia.getProviderName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
