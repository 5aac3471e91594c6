/*
 * Pairs the base RSA signature with a SHA1 digest. The non-empty OID makes the digest get wrapped
 * in a DigestInfo before the RSA step.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithSHA1 extends RSAwithAnyMD {

	public RSAwithSHA1(){
		mdOid = "1.3.14.3.2.26";
		try{
			md = MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
