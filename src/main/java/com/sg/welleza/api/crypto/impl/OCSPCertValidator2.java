/*
 * Checks one certificate's revocation status online against an OCSP responder. validate builds a
 * DER request through getOCSPRequest, getTBSRequest and getRequest, signing it only when the
 * parameter supplies a key. It posts the request through downloadResponse and doPost, then parses
 * the reply and checks its signature, chain, responder key usage, nonce and per-certificate
 * status, throwing CertValidatorException on any failure. The request nonce and the list of failed
 * statuses are instance fields shared between building and checking, so init must come first and
 * one instance should run one validate at a time. TimedConnection is a separate helper that waits
 * on a background connect with a polling deadline.
 */
package com.sg.welleza.api.crypto.impl;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.Signature;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/*
 *  로컬에 CRL을 복사하지 않고 OCSP 서버를 이용하여 인증서를 검증하는 클래스
 *  OCSP 서버 URL은 ValidateParameter의 URL, 인증서 authorityInfoAccess, 발급자 DN 순으로 결정한다.
 */
public class OCSPCertValidator2 implements CertValidatorSPI {
	/**
	 * The server URL and issuer DN constants are matched in downloadResponse only when neither the
	 * parameter nor the certificate supplies a URL. A DN must equal getIssuerDN() exactly,
	 * including case and spacing.
	 */
	public static final String YESSIGN_SERVER_URL = "http://ocsp.yessign.org:4612";
	public static final String YESSIGN_SERVER_URL_TEST = "http://203.233.91.233:4612/";

	public static final String YESSIGN_ISSUER_DN = "cn=yessignCA,ou=AccreditedCA,o=yessign,c=kr";
	public static final String YESSIGN_ISSUER_DN_TEST = "cn=yessignCA-OCSP,ou=LicensedCA,o=yessign,c=kr";

	public static final String KICA_SERVER_URL = "http://ocsp.trustcenter.example:9020/OCSPServer";
	public static final String KICA_SERVER_URL_TEST = "http://ocsp.trustcenter.example:9020/OCSPServer";
	public static final String KICA_ISSUER_DN = "cn=zenveTia CA2,ou=AccreditedCA,o=KICA,c=KR";
	public static final String KICA_ISSUER_DN_TEST = "cn=zenveTia CA,ou=licensedCA,o=KICA,c=KR";

	public static final String KICA_SERVER_URL_Mobile = "http://ocsp3.trustcenter.example:9040/OCSPServer";
	public static final String KICA_ISSUER_DN_Mobile = "cn=zenveTia MobileCA,ou=AccreditedCA,o=KICA,c=KR";

	public static final String KICA_GATWAY_SERVER_URL = "http://ocsp.trustcenter.example:4505/OCSPServer";

	public static final String CROSSCERT_SERVER_URL = "http://ocsp1.crosscert.com:14203/OCSPServer";
	public static final String CROSSCERT_SERVER_URL_TEST = "http://ocsp1.crosscert.com:14203/OCSPServer";
	public static final String CROSSCERT_ISSUER_DN = "cn=CrossCert Certificate Authority,ou=AccreditedCA,o=CrossCert,c=KR";
	public static final String CROSSCERT_ISSUER_DN_TEST = "cn=OCSPServer,ou=licensedCA,o=CrossCert,c=KR";

	public static final String NCASIGN_SERVER_URL = "http://ocsp.nca.or.kr:14203/OCSPServer";
	public static final String NCASIGN_SERVER_URL_TEST = "http://ocsp.nca.or.kr:14203/OCSPServer";
	public static final String NCASIGN_ISSUER_DN = "cn=NCASignCA,ou=AccreditedCA,o=NCASign,c=KR";
	public static final String NCASIGN_ISSUER_DN_TEST = "cn=OCSP TESTCA1,ou=licensedCA,o=NCASign,c=KR";

	public static final String TRADESIGN_SERVER_URL = "http://ocsp.tradesign.net:80/OCSPServer";
	public static final String TRADESIGN_ISSUER_DN = "cn= TradeSignCA,ou=AccreditedCA,o=TradeSign,c=KR";

	public static final String SIGNKOREA_SERVER_URL = "http://ocsp.signkorea.com";
	public static final String SIGNKOREA_SERVER_URL_TEST = "http://211.58.248.101/cgi-bin/vacgi.cgi";
	public static final String SIGNKOREA_ISSUER_DN = "cn=SignKorea CA,ou=AccreditedCA,o=SignKorea,c=KR";
	public static final String SIGNKOREA_ISSUER_DN_TEST = "cn=SignKorea Test CA,ou=LicensedCA,o=SignKorea,c=KR";

	/**
	 * Allowed age in minutes of thisUpdate when a single response has no nextUpdate; used by
	 * isTimeCorrect.
	 */
	public static final int INTERVAL_MINUTE = 10;
	/**
	 * Hours added to every parsed response time before it is compared with the local clock.
	 */
	public static final int ADDHOUR = 9;

	protected String certCrlDirName = "ZenveTia" + File.separator;

	protected Set SingleResponses;
	protected String statusInfo;

	private OCSPValidateParameter validateParam;

	/**
	 * When true and no URL comes from the parameter or certificate, downloadResponse uses a fixed
	 * test address instead of the issuer DN table; set through setTestOcsp.
	 */
	boolean istest = false;
	private int timeout = 4000;
	/**
	 * Overwritten by each getRequest call, so after a multi-certificate request it holds the hash
	 * for the last certificate.
	 */
	private byte[] issuerNameHash = null;

	//REQUEST Nonce 버퍼
	private byte[] requestNonce = null;
	//RESPONSE CERT STATUS 버퍼
	private Vector revokedInfos = new Vector();
	//NONCE LENGTH
	static final int NONCE_LENGTH = 16;
	protected boolean isOcspserver = false;
	//게이트웨이 OCSP 서버 테스트 URL
	String TEST_KICA_GATWAY_SERVER_URL = "http://ftca.trustcenter.example:4505";

	protected String Ocspserver_url = "";

	/**
	 * Compares lengths first, then byte by byte, so {1,2} against {1,2,3} returns false at the
	 * length test. A null argument throws NullPointerException, which the catch in isValidNonce
	 * turns into false.
	 */
	protected static boolean equals(byte[] pbytData1, byte[] pbytData2) {
		if (pbytData1.length != pbytData2.length) {
			return false;
		}

		for (int i = 0; i < pbytData1.length; i++) {
			if (pbytData1[i] != pbytData2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sends the request as a GET query: the DER bytes are Base64-encoded, then URL-encoded, and
	 * appended after '?'. The body is read into an array sized from the Content-Length header, and
	 * any failure becomes CertValidatorException.
	 */
	byte[] doGet(String strUrl, byte[] btRequest) throws CertValidatorException {

		java.net.HttpURLConnection conn = null;
		int pos = 0;
		try {
			URL url = new URL(strUrl + "?" + URLEncoder.encode(SGBase64.encode(btRequest)));

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new CertValidatorException("POST Error : " + conn.getResponseMessage());
			}

			InputStream in = conn.getInputStream();
			int i = 0;
			// The buffer length comes from Content-Length, and read() copies one byte at a time
			// until it returns -1 at end of stream.
			byte[] btResponse = new byte[conn.getContentLength()];

			while ((i = in.read()) != -1) {
				btResponse[pos++] = (byte) i;
			}
			return btResponse;

		} catch (ConnectException ce) {
			// A refused or unreachable connection is reported as a timeout naming the URL.
			throw new CertValidatorException(strUrl + " connection timeout.", ce);

		} catch (Exception e) {
			// Every other exception lands here, including the CertValidatorException thrown above
			// for a non-200 status, which is therefore wrapped a second time.
			throw new CertValidatorException("While got Response, an error occurred.", e);

		} finally {
			// conn is still null when the URL could not be built; the empty catch absorbs the
			// resulting NullPointerException as well as any disconnect error.
			try {
				conn.disconnect();

			} catch (Exception e) {
			}

		}
	}

	/**
	 * POSTs the raw DER bytes with content-type application/ocsp-request and returns the whole
	 * response body. Status checks, buffer sizing and exception mapping work as in doGet.
	 */
	byte[] doPost(String strUrl, byte[] btRequest) throws CertValidatorException {
		java.net.HttpURLConnection conn = null;
		int pos = 0;

		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "application/ocsp-request");

			OutputStream pout = conn.getOutputStream();
			// The body is written and flushed before getResponseCode, which waits for the server's
			// reply.
			pout.write(btRequest);
			pout.flush();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new CertValidatorException("POST Error : " + conn.getResponseMessage());
			}

			InputStream in = conn.getInputStream();
			int i = 0;
			byte[] btResponse = new byte[conn.getContentLength()];

			while ((i = in.read()) != -1) {
				btResponse[pos++] = (byte) i;
			}
			return btResponse;
		} catch (ConnectException ce) {
			throw new CertValidatorException(strUrl + " connection timeout.", ce);
		} catch (Exception e) {
			throw new CertValidatorException("While got OCSP Response, an error occurred.", e);
		} finally {
			try {
				conn.disconnect();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Chooses the responder URL in this order: validateParam.getURL(), then the certificate's
	 * authorityInfoAccess value, then the fixed test address when istest is set, then an exact
	 * issuer DN match against the constant table. If none applies it throws. Before posting, the
	 * request bytes are written to test/ocsp_req.der, relative to the working directory.
	 */
	protected byte[] downloadResponse(SGCertificate cert, byte[] reqData) throws CertValidatorException, IOException {

		// 게이트웨이 설정 값은 읽기만 하며 URL 결정에는 사용하지 않는다.
		if (isOcspserver) {
			if (istest) {
				String gatewayUrl = TEST_KICA_GATWAY_SERVER_URL;
			}
		}

		if (!Ocspserver_url.equals("")) {
			if (istest) {
				String gatewayUrl = TEST_KICA_GATWAY_SERVER_URL;
			}
		}

		String ocspUrl = validateParam.getURL();

		if (ocspUrl == null) {
			// User Custom URL이 empty일때
			ocspUrl = cert.getExtension().getAuthorityInfoAccess();

			if (ocspUrl == null) {
				String caName = cert.getIssuerDN();

				// istest takes precedence over the DN table, so in test mode every certificate
				// without a parameter or AIA URL goes to the same address.
				if (istest) {
					ocspUrl = "http://ftca.trustcenter.example:4505";

				} else if (caName.equals(KICA_ISSUER_DN)) {

					ocspUrl = KICA_SERVER_URL;

				} else if (caName.equals(KICA_ISSUER_DN_Mobile)) {

					ocspUrl = KICA_SERVER_URL_Mobile;

				} else if (caName.equals(SIGNKOREA_ISSUER_DN)) {
					//signKOREA

					ocspUrl = SIGNKOREA_SERVER_URL;
				} else if (caName.equals(YESSIGN_ISSUER_DN)) {
					ocspUrl = YESSIGN_SERVER_URL;

				} else if (caName.equals(NCASIGN_ISSUER_DN)) {					
					//NCASign(한국정보인증)

					ocspUrl = NCASIGN_SERVER_URL;

				} else if (caName.equals(CROSSCERT_ISSUER_DN)) {
					ocspUrl = CROSSCERT_SERVER_URL;

				} else if (caName.equals(TRADESIGN_ISSUER_DN)) {

					ocspUrl = TRADESIGN_SERVER_URL;
				} else {
					throw new CertValidatorException("OCSP Server info not found");
				}
			}
		}

		if (ocspUrl.indexOf("http://") == -1) {
			ocspUrl = "http://" + ocspUrl;
		}
		System.out.println("connnect: " + ocspUrl);

		// OCSP 요청 로그
		SGFile.writeBytes(reqData, "test/ocsp_req.der");

		return doPost(ocspUrl, reqData);
	}

	/**
	 * Builds the TBSRequest first, which also generates the nonce. When a key is given, it signs
	 * the DER of that TBSRequest and places the signer certificate in the Signature's certificate
	 * list. A null key yields an unsigned request. The algorithm follows certs[0], so certs must
	 * be non-empty.
	 */
	OCSPRequest getOCSPRequest(SGCertificate[] certs, SGCertificate ocspCert, SGPrivateKey ocspKey) throws SGCryptoException {
		TBSRequest req = getTBSRequest(certs, ocspCert);
		AlgorithmIdentifier sigAlg;
		DERBitString signature;
		SGSigner signer;

		if (ocspKey != null) {
			// 서명 알고리즘은 RSA 고정
			if (certs[0].getSigAlgName().equalsIgnoreCase("SHA2withRSA")) {
				// Only the name SHA2withRSA, compared ignoring case, selects this identifier and a
				// SHA2withRSA signer. Every other name gets the other identifier and SGSigner's
				// default constructor.
				sigAlg = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				signer = new SGSigner("SHA2withRSA");

			} else {
				sigAlg = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				signer = new SGSigner();

			}
			signer.init(ocspKey, ocspCert);
			signer.update(req.getDEREncoded());
			signature = new DERBitString(signer.sign());

			ASN1EncodableVector v = new ASN1EncodableVector();
			try {
				// The certificate is re-parsed from its encoding into an ASN.1 object so it can
				// sit inside the DER sequence; an IOException here becomes SGCryptoException.
				v.add(ASN1Object.fromByteArray(ocspCert.getEncoded()));
			} catch (java.io.IOException e) {
				throw new SGCryptoException(e);
			}
			DERSequence certs2 = new DERSequence(v);

			return new OCSPRequest(req, new Signature(sigAlg, signature, certs2));

		} else {
			return new OCSPRequest(req, null);

		}
	}

	/**
	 * Builds one CertID from three parts: a SHA1 digest of the DER-encoded issuer name, the
	 * certificate's authority key identifier as the key hash, and the serial number. The
	 * certificate must be an NPKICertificate, or the cast throws ClassCastException.
	 */
	Request getRequest(SGCertificate cert) throws SGCryptoException {
		NPKICertificate npkiCert = (NPKICertificate) cert;

		SGMessageDigest md = new SGMessageDigest("SHA1");
		md.update(cert.getX509Certificate().getIssuerX500Principal().getEncoded());
		this.issuerNameHash = md.digest();

		AlgorithmIdentifier algId = new AlgorithmIdentifier("1.3.14.3.2.26");
		DEROctetString nameHash = new DEROctetString(this.issuerNameHash);
		// The certificate must carry the authority key identifier extension, because its value
		// becomes the key hash.
		DEROctetString keyHash = new DEROctetString(npkiCert.getExtension().getAuthorityKeyIdentifier());
		// getSerialNumber() must be a decimal string within int range. Otherwise Integer.parseInt
		// throws NumberFormatException, for example for any serial above 2147483647.
		DERInteger serNo = new DERInteger(Integer.parseInt(cert.getSerialNumber()));

		CertID reqCert = new CertID(algId, nameHash, keyHash, serNo);

		return new Request(reqCert, null);
	}

	/**
	 * The requestor name is the signer's subject DN only when a signer certificate is given. One
	 * Request is added per input certificate, in input order. A fresh 16-byte random nonce is
	 * stored in requestNonce for isValidNonce, so each call replaces the previous nonce.
	 */
	TBSRequest getTBSRequest(SGCertificate[] certs, SGCertificate signerCert) throws SGCryptoException {
		GeneralName requestorName = null;

		if (signerCert != null) {
			requestorName = new GeneralName(new X509Name(true, signerCert.getSubjectDN()));
		}
		ASN1EncodableVector vec = new ASN1EncodableVector();

		for (int i = 0; i < certs.length; i++) {
			vec.add(getRequest(certs[i]));
		}
		DERSequence requestList = new DERSequence(vec);

		Vector oids = new Vector();
		Vector values = new Vector();

		// nonce request extension
		oids.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// nonce requestNonce
		this.requestNonce = SGRandom.generateRandom(NONCE_LENGTH);
		// The nonce is wrapped in an OCTET STRING, whose encoding is wrapped again as the
		// non-critical extension value. isValidNonce strips the inner layer when reading the
		// reply.
		values.addElement(new X509Extension(false, new DEROctetString(new DEROctetString(this.requestNonce))));

		X509Extensions requestExtensions = new X509Extensions(oids, values);

		return new TBSRequest(requestorName, requestList, requestExtensions);
	}

	/**
	 * Stores the parameter without any check. validate reads validateParam, so one of the init
	 * overloads must run before it.
	 */
	public void init(OCSPValidateParameter parameter) {
		this.validateParam = parameter;
	}

	@Override
	public void init(ValidateParameter parameter) throws CertValidatorException {
		if (!(parameter instanceof OCSPValidateParameter)) {
			throw new CertValidatorException("Illegal ValidateParameter because it is not OCSPValidateParameter.");
		}
		this.validateParam = (OCSPValidateParameter) parameter;
	}

	/**
	 * RESPONDER가 적절한지 검증한다.
	 * 
	 * @param cert
	 * @return
	 * @throws CertValidatorException
	 */
	protected boolean isCorrectResponder(SGCertificate cert) throws CertValidatorException {

		List extKeyUsage;
		try {
			// The value from the extension getter is not kept. What matters is whether it or
			// getExtendedKeyUsage throws, and either failure becomes CertValidatorException.
			cert.getExtension().getExtKeyUsage();
			// getExtendedKeyUsage returns null when the extension is absent, which makes the final
			// check return false.
			extKeyUsage = cert.getX509Certificate().getExtendedKeyUsage();
		} catch (Exception e) {
			throw new CertValidatorException("no extKeyUsage field in the certificate", e);
		}

		/* Debug를 위한 소스 */
		try {
			// Writes the responder certificate to test/ocsp_cert.der on every call. A write
			// failure is only printed and does not change the result.
			SGFile.writeBytes(cert.getEncoded(), "test/ocsp_cert.der");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// id-kp-OCSPSigning
		return extKeyUsage != null && extKeyUsage.contains("1.3.6.1.5.5.7.3.9");
	}

	/**
	 * 단일 데이터의 시간을 검증한다.
	 * 
	 * @param data
	 * @return
	 */
	protected boolean isTimeCorrect(SingleResponse data) {
		// With nextUpdate present, the two-argument timeCheck requires thisUpdate not after
		// nextUpdate and the current time not past nextUpdate. Without it, thisUpdate must be no
		// older than INTERVAL_MINUTE (10) minutes.
		String strThisTime = data.getThisUpdate().getTime();
		String strNextTime = null;

		if (data.getNextUpdate() != null) {
			strNextTime = data.getNextUpdate().getTime();
		}

		if (strNextTime == null) {
			if (!timeCheck(strThisTime, INTERVAL_MINUTE)) {
				return false;
			}
		} else {
			if (!timeCheck(strThisTime, strNextTime)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * NONCE 값을 비교하여 true/false를 리턴한다.
	 * 
	 * @param resp
	 * @return
	 */
	protected boolean isValidNonce(BasicOCSPResponse resp) {
		try {
			// Any exception is caught and yields false. That includes a response with no
			// extensions, a malformed nonce value, or a present nonce when requestNonce is null.
			X509Extension nonce = resp.getTbsResponseData().getResponseExtensions()
					.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
	
			// A response without a nonce passes only if no nonce was ever generated. getTBSRequest
			// always sets requestNonce, so once a request has been built this path returns false.
			if (nonce == null) {
				if (this.requestNonce == null) {
					return true;
				}
			} else {
				// Parses the extension octets as an OCTET STRING and takes its contents, undoing
				// the double wrapping done in getTBSRequest.
				byte[] responseNonce = DEROctetString.getInstance(ASN1Object.fromByteArray(nonce.getValue().getOctets()))
						.getOctets();
				if (equals(this.requestNonce, responseNonce)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * 게이트웨이 OCSP 서버 사용 여부를 설정하고 Ocspserver_url을 비운다.
	 * 
	 * @param KICA_GATEWAY_SERVER_USER
	 *            boolean
	 */
	public void setKicaGatewayOcspServer(boolean KICA_GATEWAY_SERVER_USER) {
		this.isOcspserver = KICA_GATEWAY_SERVER_USER;
		this.Ocspserver_url = "";
	}	

	/**
	 * 테스트 모드 여부와 테스트 게이트웨이 URL을 설정한다.
	 */
	public void setTestOcsp(boolean test, String url) {
		// Test mode redirects the issuer-DN fallback in downloadResponse; the url argument
		// replaces the stored test gateway URL.
		this.istest = test;
		this.TEST_KICA_GATWAY_SERVER_URL = url;
	}

	/**
	 * 연결 제한시간을 설정한다.
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 생성된 시간과 인터벌로 전달받은 분단위로 현재시스템과 시간을 비교한다. 전달받은 생성된 시간이 선정한 분이 현재와 같거나 뒤로 인 경우는
	 * true
	 * 
	 * @param strGenTime
	 *            - 생성시간
	 * @param interval
	 *            - 분단위
	 * @return
	 */
	protected boolean timeCheck(String strGenTime, int interval) {

		// After removing Z and z, digits are read at fixed positions: 0-3 year, 4-5 month, 6-7
		// day, 8-9 hour, 10-11 minute. Positions 12-13 give seconds only when the string is
		// exactly 14 characters long. Any other length, including one with fractional seconds,
		// sets seconds to 0 and needs at least 12 characters.
		strGenTime = strGenTime.replaceAll("Z", "");
		strGenTime = strGenTime.replaceAll("z", "");
		int year, month, day, hour, min, sec;
		Calendar cal = Calendar.getInstance();
		if (strGenTime.length() == 14) {
			year = Integer.parseInt(strGenTime.substring(0, 4));
			// Calendar months are zero-based, hence the minus one.
			month = Integer.parseInt(strGenTime.substring(4, 6)) - 1;
			day = Integer.parseInt(strGenTime.substring(6, 8));
			hour = Integer.parseInt(strGenTime.substring(8, 10));
			min = Integer.parseInt(strGenTime.substring(10, 12));
			sec = Integer.parseInt(strGenTime.substring(12, 14));
		} else {
			year = Integer.parseInt(strGenTime.substring(0, 4));
			month = Integer.parseInt(strGenTime.substring(4, 6)) - 1;
			day = Integer.parseInt(strGenTime.substring(6, 8));
			hour = Integer.parseInt(strGenTime.substring(8, 10));
			min = Integer.parseInt(strGenTime.substring(10, 12));
			sec = 0;
		}

		cal.set(year, month, day, hour, min, sec);

		// The parsed time is shifted forward by ADDHOUR hours before it is compared with the local
		// clock.
		cal.add(Calendar.HOUR, ADDHOUR);

		Calendar nowcal = Calendar.getInstance();
		// With interval 10, a shifted time 15 minutes before now is earlier than now minus 10 and
		// fails. A time 5 minutes before now passes, as does any future time.
		nowcal.add(Calendar.MINUTE, -(interval));

		if (nowcal.after(cal)) {
			return false;
		}
		return true;

	}

	/**
	 * THIS_TIME과 NEXT_TIME을 비교하여 THIS_TIME이 NEXT_TIME보다 뒤가 아니고, 현재시간이
	 * NEXT_TIME을 넘지 않으면 true리턴 그렇지 않으면 false 리턴
	 * 
	 * @param thisTime
	 *            - TH0IS_TIME
	 * @param nextTime
	 *            - NEXT_TIME
	 * @return
	 */
	protected boolean timeCheck(String thisTime, String nextTime) {

		// Both strings use the same fixed-position parsing as the one-argument timeCheck.
		thisTime = thisTime.replaceAll("Z", "");
		thisTime = thisTime.replaceAll("z", "");
		nextTime = nextTime.replaceAll("Z", "");
		nextTime = nextTime.replaceAll("z", "");

		int year, month, day, hour, min, sec;
		Calendar nextCal = Calendar.getInstance();
		Calendar thisCal = Calendar.getInstance();
		if (thisTime.length() == 14) {
			year = Integer.parseInt(thisTime.substring(0, 0 + 4));
			month = Integer.parseInt(thisTime.substring(4, 4 + 2)) - 1;
			day = Integer.parseInt(thisTime.substring(6, 6 + 2));
			hour = Integer.parseInt(thisTime.substring(8, 8 + 2));
			min = Integer.parseInt(thisTime.substring(10, 10 + 2));
			sec = Integer.parseInt(thisTime.substring(12, 12 + 2));
		} else {
			year = Integer.parseInt(thisTime.substring(0, 0 + 4));
			month = Integer.parseInt(thisTime.substring(4, 4 + 2)) - 1;
			day = Integer.parseInt(thisTime.substring(6, 6 + 2));
			hour = Integer.parseInt(thisTime.substring(8, 8 + 2));
			min = Integer.parseInt(thisTime.substring(10, 10 + 2));
			sec = 0;
		}
		thisCal.set(year, month, day, hour, min, sec);
		if (nextTime.length() == 14) {
			year = Integer.parseInt(nextTime.substring(0, 0 + 4));
			month = Integer.parseInt(nextTime.substring(4, 4 + 2)) - 1;
			day = Integer.parseInt(nextTime.substring(6, 6 + 2));
			hour = Integer.parseInt(nextTime.substring(8, 8 + 2));
			min = Integer.parseInt(nextTime.substring(10, 10 + 2));
			sec = Integer.parseInt(nextTime.substring(12, 12 + 2));
		} else {
			year = Integer.parseInt(nextTime.substring(0, 0 + 4));
			month = Integer.parseInt(nextTime.substring(4, 4 + 2)) - 1;
			day = Integer.parseInt(nextTime.substring(6, 6 + 2));
			hour = Integer.parseInt(nextTime.substring(8, 8 + 2));
			min = Integer.parseInt(nextTime.substring(10, 10 + 2));
			sec = 0;
		}

		nextCal.set(year, month, day, hour, min, sec);

		// Both times get the same ADDHOUR shift, so their relative order is unchanged; only the
		// comparison with now depends on the shift.
		thisCal.add(Calendar.HOUR, ADDHOUR);
		nextCal.add(Calendar.HOUR, ADDHOUR);

		Calendar nowcal = Calendar.getInstance();

		// after() is strict, so thisUpdate equal to nextUpdate passes. The result is then true
		// while now is not after the shifted nextUpdate, for example when nextUpdate lies one hour
		// ahead.
		if (thisCal.after(nextCal)) {
			return false;
		}

		return !(nowcal.after(nextCal));
	}

	/**
	 * OCSP 서버에 질의하여 인증서 하나의 상태를 검증한다.
	 * 
	 * @param cert
	 *            검증할 인증서
	 */
	@Override
	public void validate(SGCertificate cert) {
		// The order of steps matters. The request is built first because that sets the nonce
		// isValidNonce compares. The signature is verified before the chain and responder checks,
		// which use the certificates it returns, and status comes last. Any Throwable, including
		// the checked CertValidatorException, is rethrown unchanged through sneakyThrow.
		try {
			//Request Data 생성
			OCSPRequest request = null;

			try {
				// Requests this single certificate; the request is signed only when the parameter
				// supplies a private key.
				request = getOCSPRequest(new SGCertificate[] { cert }, validateParam.getOcspCertificate(), validateParam.getOscpPrivateKey());

			} catch (Exception e) {
				throw new CertValidatorException(e);
			}

			//Request Data to Bytes
			byte[] reqData = request.getEncoded();

			//Response 다운로드
			byte[] respData;

			try {
				respData = downloadResponse(cert, reqData);

			} catch (CertValidatorException e) {
				throw e;

			} catch (Exception e) {
				throw new CertValidatorException(e);

			}

			//OCSP
			BasicOCSPResponse resp;
			//OCSP 응답 로그

			try {
				// The raw reply is written to test/ocsp_resp.der before parsing. Any failure from
				// here through decoding, including the response-type exception below, is wrapped
				// as Invalid OCSP Response Data.
				SGFile.writeBytes(respData, "test/ocsp_resp.der");


				//Response Data 읽기 [상위]
				System.out.println("respData.length=" + respData.length);
				OCSPResponse ocspresp = OCSPResponse.getInstance(ASN1Object.fromByteArray(respData));
				
				// Only the basic response type is accepted; the inner octets are then decoded as a
				// BasicOCSPResponse.
				if ( ! ocspresp.getResponseBytes().getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic) ) {

					throw new CertValidatorException("Invalid OCSP Response, ResponseType: "
							+ ocspresp.getResponseBytes().getResponseType().getId());
				}
				resp = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(ocspresp.getResponseBytes().getResponse().getOctets()));

			} catch (Exception e) {
				throw new CertValidatorException("Invalid OCSP Response Data.", e);

			}

			//진위검증
			SGCertificate[] ocspCerts;
			try {
				// verifySignature returns the responder certificates only when the signature
				// checks out against the first one. That array then feeds chain validation and the
				// key-usage check on ocspCerts[0].
				if ((ocspCerts = verifySignature(resp)) == null) 
					throw new CertValidatorException("A digital signature of response message is wrong.");

				if (!new CertChainValidator().validator(ocspCerts)) 
					throw new CertValidatorException("Failed in certificate verification of OCSP server.");

				if (!isCorrectResponder(ocspCerts[0])) 
					throw new CertValidatorException("generated message from respondents without authority.");

				if (!isValidNonce(resp)) 
					throw new CertValidatorException("Random number of request and response does not agreement.");

				if (verifyCertStatus(request, resp) == false) {

					// The first recorded entry in revokedInfos becomes the exception message.
					RevokedCertInfo certinfo = (RevokedCertInfo) revokedInfos.get(0);
					throw new CertValidatorException(certinfo.toString());
				}

			} catch (CertValidatorException e) {
				throw e;

			} catch (Exception e) {
				throw new CertValidatorException(e);
			}
		} catch (Throwable t) {
			// Lets the checked exception pass through a method that declares none, without
			// wrapping it.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void validate(List l) {
		// A null list is ignored. Otherwise only the first element is validated, so an empty list
		// throws IndexOutOfBoundsException.
		if ( l == null )
			return;

		validate( (SGCertificate) l.get(0) );
	}
	
	/**
	 * 온라인 상태를 검증한다.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	protected boolean verifyCertStatus(OCSPRequest request, BasicOCSPResponse response) throws CertValidatorException {
		// For each CertID in the request, scans every single response and acts on those whose
		// CertID equals it. A failed time check records an entry and moves on to the next
		// response. A good status (tag 0) ends the scan for that request, revoked (tag 1) and
		// unknown (tag 2) record entries, and any other tag throws. The result is false whenever
		// revokedInfos holds any entry.
		Request data = null;
		Enumeration reqIt = request.getTbsRequest().getRequestList().getObjects();
		while (reqIt.hasMoreElements()) {
			data = (Request) reqIt.nextElement();

			CertID certID = data.getReqCert();

			Enumeration it = response.getTbsResponseData().getResponses().getObjects();
			while (it.hasMoreElements()) {
				SingleResponse singleResp = SingleResponse.getInstance(it.nextElement());

				// ASN.1 equality means the hash algorithm, name hash, key hash and serial must all
				// match what getRequest built.
				if (singleResp.getCertID().equals(certID)) {
					//서버 및 클라이언트 시간 확인
					if (!isTimeCorrect(singleResp)) {
						RevokedCertInfo certInfo = new RevokedCertInfo("" + certID.getSerialNumber().getValue(),
								" Response Time Check Failure", singleResp.getThisUpdate().getTime());
						revokedInfos.add(certInfo);
						continue;
					}

					//CERT 상태 체크
					if (singleResp.getCertStatus().getTagNo() == 0) {
						//유효
						break;
					} else if (singleResp.getCertStatus().getTagNo() == 1) {
						//폐지
						RevokedInfo revInfo = RevokedInfo.getInstance(singleResp.getCertStatus().getStatus());
						// The reason's toString and the revocation time text are stored for the
						// exception message built in validate.
						RevokedCertInfo certInfo = new RevokedCertInfo("" + certID.getSerialNumber().getValue(), revInfo
								.getRevocationReason().toString(), revInfo.getRevocationTime().getTime());

						revokedInfos.add(certInfo);

					} else if (singleResp.getCertStatus().getTagNo() == 2) {
						//ALERT "UNKNOWN REASON"
						RevokedCertInfo certInfo = new RevokedCertInfo("" + certID.getSerialNumber().getValue(),
								"UNKNOWN Reason", "");
						// Unknown status is stored with an empty time, so toString prints it
						// without an "at" clause.
						revokedInfos.add(certInfo);
					} else {
						//잘못된 상태 코드
						throw new CertValidatorException("Illegal CertStatus Code in the OCSP Response. Code="
								+ singleResp.getCertStatus().getTagNo());
					}

				}
			}
		}

		if (this.revokedInfos.size() != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Decodes every certificate in the response's certs field in order, then verifies the
	 * signature bytes over the DER of tbsResponseData using the first one. Returns the full array
	 * on success, or null on mismatch. The response must carry at least one certificate.
	 */
	protected SGCertificate[] verifySignature(BasicOCSPResponse response) throws SGException {
		byte[] data = response.getTbsResponseData().getDEREncoded();
		ASN1Sequence certs = response.getCerts();
		certs.getObjects();
		SGCertificate[] ocspCert = new SGCertificate[certs.size()];

		for (int i = 0; i < certs.size(); i++) {
			ocspCert[i] = SGCertificateFactory.getInstance().generateCertificate(certs.getObjectAt(i).getDERObject().getDEREncoded());
		}

		byte[] signature = response.getSignature().getBytes();

		SGSignVerifier verifier = new SGSignVerifier();

		verifier.init(ocspCert[0]);
		verifier.update(data);
		boolean result = verifier.verify(signature);

		if (result == false) { 
			return null;
		}
		return ocspCert;
	}

	// 선언되지 않은 검사 예외를 그대로 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast is erased at run time, so the original Throwable is thrown as is and
		// Java's checked-exception rule does not apply. The RuntimeException return type only lets
		// callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

	/**
	 * Holds one failed status from verifyCertStatus: the serial number as text, a reason and a
	 * time. Time-check failures use it too, with a fixed reason.
	 */
	class RevokedCertInfo {
		// Variables
		String serialNumber;
		String revokedReason;
		String revokedTime;

		// Constructors
		RevokedCertInfo(String sn, String rr, String rt) {
			this.serialNumber = sn;
			this.revokedReason = rr;
			this.revokedTime = rt;
		}

		// Get methods
		public String getRevokedReason() {
			return revokedReason;
		}

		public String getRevokedTime() {
			return revokedTime;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			// A null or empty time gives "Certificate(SN=5) is revoked. UNKNOWN Reason". A time t
			// gives "Certificate(SN=5) is revoked at t. " followed by the reason.
			if (revokedTime == null || revokedTime.length() < 1) {
				buf.append("Certificate(SN=");
				buf.append(serialNumber);
				buf.append(") is revoked. ");
			} else {
				buf.append("Certificate(SN=");
				buf.append(serialNumber);
				buf.append(") is revoked at ");
				buf.append(revokedTime);
				buf.append(". ");
			}
			buf.append(revokedReason);
			return buf.toString();
		}
	}

	/**
	 * Runs connect() on a background thread and polls its flag every 100 ms. The constructor
	 * returns once the flag is seen; otherwise it throws ConnectException after elapsed passes
	 * timeout. For example, timeout 4000 allows checks at elapsed 0 through 4000, about 4.1
	 * seconds of sleeping.
	 */
	public static class TimedConnection {
		private class ConnectionThread extends Thread {
			private HttpURLConnection _conn = null;
			private boolean _is_connected = false;

			public ConnectionThread(HttpURLConnection conn) {
				_conn = conn;
			}

			public boolean isConnected() {
				return _is_connected;
			}

			@Override
			public void run() {
				try {
					_conn.connect();
					// A failed connect leaves the flag false, so the waiting constructor runs
					// until its deadline and throws ConnectException instead of seeing the
					// original error.
					_is_connected = true;
				} catch (IOException e) {
				}
			}
		}

		public TimedConnection(HttpURLConnection conn, int timeout) throws ConnectException {
			ConnectionThread conn_thread = new ConnectionThread(conn);
			conn_thread.start();

			boolean connected = false;
			int elapsed = 0;
			do {
				// connected is set in one pass and acted on at the top of the next, after elapsed
				// has grown by another 100.
				if (connected) {
					return;
				}
				if (conn_thread.isConnected()) {
					connected = true;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}
				elapsed += 100;
			} while (elapsed <= timeout);
			throw new ConnectException("Connection timed out");
		}
	}
}
