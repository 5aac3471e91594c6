/*
 * Sets up the PSS signature base with a SHA1 digest and its PSS encoder. The salt length of 20
 * bytes equals the SHA1 output size, and a failed lookup is only printed.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.sig.EMSA_PSS;
import zenvetia.core.provider.rsa.sig.RSAPSSSignature;

public class RSASSAwithSHA1 extends RSAPSSSignature {

	public RSASSAwithSHA1() {
		mdOid = "1.3.14.3.2.26";
		try {
			schemeName = "rsa-pss";
			md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
			pss = EMSA_PSS.getInstance("SHA1");
			sLen = 20;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
