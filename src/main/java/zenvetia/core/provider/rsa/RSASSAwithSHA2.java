/*
 * Sets up the PSS signature base with a SHA-256 digest and its PSS encoder. The salt length of 32
 * bytes equals the SHA-256 output size, and a failed lookup is only printed.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PSS;
import zenvetia.core.provider.rsa.sig.RSAPSSSignature;

public class RSASSAwithSHA2 extends RSAPSSSignature {

	public RSASSAwithSHA2() {
		mdOid = "2.16.840.1.101.3.4.2.1";
		try {
			schemeName = "rsa-pss";
			md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
			pss = EMSA_PSS.getInstance("SHA-256");
			sLen = 32;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
