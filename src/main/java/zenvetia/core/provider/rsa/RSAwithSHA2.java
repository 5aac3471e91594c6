/*
 * Pairs the base RSA signature with a SHA-256 digest. The non-empty OID makes the digest get
 * wrapped in a DigestInfo, and a failed lookup leaves md null.
 */
package zenvetia.core.provider.rsa;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;

public class RSAwithSHA2 extends RSAwithAnyMD {

	public RSAwithSHA2(){
		mdOid = "2.16.840.1.101.3.4.2.1";
		try{
			md = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
