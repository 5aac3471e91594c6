/*
 * Public facade whose block methods delegate to a private SeedSessionClient and whose certificate
 * methods delegate to a CertImplements that initInstance creates once. blockEnc with GET opens a
 * new session each call, while POST and blockDec reuse the keys from the last session, so a GET
 * call must come first.
 */
package kr.co.solledor.sasapi.pkcs;

import kr.co.solledor.sasapi.cert.CertImplements;
import kr.co.solledor.sasapi.common.Logger;

import org.json.simple.parser.ParseException;

public class iSASXecure {
	public String errorMsg = "";

	private CertImplements certImpl = null;
	private SeedSessionClient sscli = new SeedSessionClient();

	public iSASXecure() {
		initInstance();
	}

	/**
	 * Arguments are algorithm, data and an optional charset; the algorithm is only logged.
	 */
	public String blockDec(final String... args) {
		String alg = args[0];
		String data = args[1];
		String charset = "UTF-8";
		if (args.length == 3) {
			charset = args[2];
		}
		Logger.log("blockDec(" + alg + ", " + data + ", " + charset + ")");
		return sscli.decrypt(data, charset);
	}

	/**
	 * Arguments are algorithm, "host:port..." server, data, method and an optional charset; any
	 * method other than GET or POST returns "".
	 */
	public String blockEnc(final String... args) {
		String alg = args[0];
		String server = args[1];
		String data = args[2];
		String method = args[3];
		String charset = "UTF-8";
		if (args.length == 5) {
			charset = args[4];
		}
		Logger.log("blockEnc(" + alg + ", " + server + ", " + method + ")");
		String subres = "";
		if ("GET".compareToIgnoreCase(method) == 0) {
			subres = sscli.makeSession(server);
			if (data != null && data.length() > 0) {
				// If the session failed, subres is "", so the result starts with ";".
				subres += (";" + sscli.encrypt(data, charset));
			}
		} else if ("POST".compareToIgnoreCase(method) == 0) {
			if (data != null && data.length() > 0) {
				subres = sscli.encrypt(data, charset);
			}
		}
		Logger.log("blockEnc [" + subres + "]");
		return subres;
	}

	public int envelopIdNum(final String... args) {
		return certImpl.envelopIdNum(args);
	}

	public boolean findCert(final String idNum) throws ParseException {
		return certImpl.findCert(idNum);
	}

	public String getSerial() {
		return certImpl.getSerial();
	}

	public String getVIDInfo() {
		return certImpl.getVIDInfo();
	}

	public void initInstance() {
		// Repeated calls keep the existing CertImplements.
		if (certImpl == null) {
			certImpl = new CertImplements();
		}
	}

	public void setIDNum(final String value) {
		certImpl.setIDNum(value);
	}

	public String signDataCMS(final String algorithm, final String data, final String valid) {
		return certImpl.signDataCMS(algorithm, data, valid);
	}

	public String signDataWithVID(final String algorithm, final String data, final String vidRandom, final String valid) {
		return certImpl.signDataWithVID(algorithm, data, vidRandom, valid);
	}

	public boolean verifyPassword(final String password) {
		return certImpl.verifyPassword(password);
	}
}
