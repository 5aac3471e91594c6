/*
 * Uses the HAS160 digest with an empty OID, so the base class signs the raw digest without a
 * DigestInfo wrapper. A failed lookup leaves md null.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithHAS160 extends RSAwithAnyMD {

	public RSAwithHAS160() {
		mdOid = "";
		try {
			md = MessageDigest.getInstance("HAS160", ZenveTia.getProviderName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
