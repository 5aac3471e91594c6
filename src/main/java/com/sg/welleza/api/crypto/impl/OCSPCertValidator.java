/*
 * Checks a certificate's revocation status over OCSP. validate builds a request for the
 * certificate, which is signed when a signing certificate and key are configured. It posts the
 * request to a URL taken from the parameters, the certificate's authority info access, or the
 * issuer, and then decodes the reply. The reply must report success with the basic type, its
 * signature must verify with its first embedded certificate, and that certificate must pass a
 * separate validator and carry the OCSP-signing purpose; the reply must also echo the request
 * nonce and list the certificate as good within a fresh time window. Settings come from global
 * configuration at construction and can be overridden by init, which must run before validate
 * because downloadResponse reads validateParam. Request building stores the nonce and issuer-name
 * hash in fields, and revocation findings accumulate in revokedInfos, so an instance carries state
 * between calls.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.crypto.config.OcspValidation;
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
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.OCSPValidateParameter;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGCertValidator;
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
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * OCSP를 이용한 인증서 폐지 검증 처리를 위한 클래스
 *
 */
public class OCSPCertValidator implements CertValidatorSPI {
	/**
	 * Number of random bytes placed in the nonce extension of every request.
	 */
	static final int NONCE_LENGTH = 16;
	/**
	 * Assigned only by init; if validate runs before init, dereferencing it in downloadResponse
	 * ends in an exception.
	 */
	private OCSPValidateParameter validateParam;

	/**
	 * Replaced by the configured connection timeout in the constructor and by a positive parameter
	 * timeout in init.
	 */
	private int timeout = 4000;
	/**
	 * Validates the certificates embedded in the response, and runs only after their signature
	 * over the response data has verified.
	 */
	private SGCertValidator certValidator = new SGCertValidator((short) 0);

	private String connectionUrl = null;
	/**
	 * When both signingCert and signingKey are set the request is signed; when both are null and
	 * loginId and loginPass are set, doPost sends Basic authorization instead.
	 */
	private SGCertificate signingCert = null;
	private SGPrivateKey signingKey = null;
	private String loginId = null;
	private String loginPass = null;

	/**
	 * Overwritten by every getRequest call, so it holds the hash for the last certificate put into
	 * a request.
	 */
	private byte[] issuerNameHash = null;
	/**
	 * Regenerated by each getTBSRequest call; verifyNonce compares the response against it, so the
	 * request must be built on the same instance before the response is checked.
	 */
	private byte[] requestNonce = null;

	/**
	 * Collects RevokedCertInfo entries from verifyCertStatus. Nothing here removes them, so
	 * entries stay across validate calls on the same instance, and verifyCertStatus reports
	 * success only while the list is empty.
	 */
	private Vector revokedInfos = new Vector();

	/**
	 * Hours added to parsed response times before they are compared with the local clock.
	 */
	public static final int ADDHOUR = 9;
	/**
	 * Freshness window in minutes, used when a response carries no nextUpdate.
	 */
	public static final int INTERVAL_MINUTE = 10;

	/**
	 * Keeps the defaults when there is no configuration or no OCSP section. Otherwise it takes the
	 * timeout and URL and picks signing or password mode from the authentication type string. Any
	 * other type leaves both modes unset, so requests go out unsigned and without Authorization.
	 */
	public OCSPCertValidator() {
		if (CryptoConfig.getInstance() == null || CryptoConfig.getInstance().getOcspValidation() == null)
			return;

		OcspValidation ocspValidation = CryptoConfig.getInstance().getOcspValidation();
		timeout = ocspValidation.getConnectionTimeout();
		connectionUrl = ocspValidation.getConnectionUrl();

		if (ocspValidation.getAuthenticationType().equals("sign")) {
			signingCert = SGCertificateFactory.getInstance().generateCertificate(ocspValidation.getSignCertificateId(), 0);
			signingKey = SGKeyFactory.getInstance().generatePrivate(ocspValidation.getSignCertificateId(), 0);
		} else if (ocspValidation.getAuthenticationType().equals("password")) {
			loginId = ocspValidation.getPassword();
			loginPass = ocspValidation.getPassword();
		}
	}

	/**
	 * Reads the year from the first four characters, then two characters each for month (made
	 * zero-based by subtracting 1), day, hour, minute and second, after dropping any Z. The result
	 * is a Calendar in the default time zone whose milliseconds keep the current value. Input
	 * shorter than 14 characters throws from substring.
	 */
	private Calendar convertCalendar(String _time) {
		String time = _time;
		time = time.replaceAll("Z", "").replaceAll("z", "");
		int year = Integer.parseInt(time.substring(0, 4));
		int month = Integer.parseInt(time.substring(4, 6)) - 1;
		int date = Integer.parseInt(time.substring(6, 8));
		int hour = Integer.parseInt(time.substring(8, 10));
		int minute = Integer.parseInt(time.substring(10, 12));
		int second = Integer.parseInt(time.substring(12, 14));

		Calendar ca = Calendar.getInstance();
		ca.set(year, month, date, hour, minute, second);

		return ca;
	}

	private byte[] doGet(String urlString, byte[] requestByte) throws CertValidatorException {
		HttpURLConnection httpConn = null;

		try {
			URL url = new URL(urlString + "?" + URLEncoder.encode(SGBase64.encode(requestByte)).length());
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = httpConn.getInputStream();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int len = 0;

				while ((len = is.read(chunk)) != -1)
					out.write(chunk, 0, len);

				return out.toByteArray();
			}
			throw new CertValidatorException("POST Error : " + httpConn.getResponseMessage());
		} catch (ConnectException re) {
			throw new CertValidatorException(urlString + " connection timeout.", re);

		} catch (Exception e) {
			throw new CertValidatorException("While got Response, an error occurred.", e);
		} finally {
			if (httpConn != null) {
				try {
					httpConn.disconnect();
				} catch (Exception e) {
					// ignore
				}
			}
		}

	}

	/**
	 * Looks for the responder URL in order: the parameter's URL, then the certificate's authority
	 * info access value, then a URL the parameter maps to the issuer DN. If none is found it
	 * throws.
	 */
	private byte[] downloadResponse(SGCertificate sgCert, byte[] requestByte) throws CertValidatorException {
		String urlString = validateParam.getURL();

		if (urlString == null) {
			urlString = sgCert.getExtension().getAuthorityInfoAccess() != null ? sgCert.getExtension()
					.getAuthorityInfoAccess() : validateParam.getURL(sgCert.getIssuerDN());
			if (urlString == null)
				throw new CertValidatorException("The URL for OCSP isn't found!");
		}

		if (urlString.indexOf("://") == -1)
			urlString = "http://" + urlString;

		return doPost(urlString, requestByte);
	}

	/**
	 * Compares byte by byte, and arrays of different lengths are unequal; a null argument throws
	 * NullPointerException, which verifyNonce turns into false.
	 */
	protected static boolean equals(byte[] a, byte[] b) {
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}

		return true;
	}

	/**
	 * Builds the TBS part first and signs its DER encoding only when both the key and the
	 * certificate are present.
	 */
	private OCSPRequest getOCSPRequest(SGCertificate[] certs) throws SGCryptoException {
		TBSRequest tbs = getTBSRequest(certs, signingCert);

		if (signingKey != null && signingCert != null) {
			AlgorithmIdentifier requestAlg;
			SGSigner requestSignature;

			// The algorithm follows the first target certificate: SHA256withRSA when that
			// certificate uses it, otherwise the default SGSigner with the other identifier. The
			// identifier written into the request must name the algorithm the signer actually
			// uses.
			if (certs[0].getSigAlgName().equalsIgnoreCase("SHA256withRSA")) {
				requestAlg = new AlgorithmIdentifier("1.2.840.113549.1.1.11");
				requestSignature = new SGSigner("SHA256withRSA");
			} else {
				requestAlg = new AlgorithmIdentifier("1.2.840.113549.1.1.5");
				requestSignature = new SGSigner();
			}
			requestSignature.init(signingKey, signingCert);
			requestSignature.update(tbs.getDEREncoded());
			DERBitString bitStringSign = new DERBitString(requestSignature.sign());

			// The signing certificate travels in the Signature's certificate list alongside the
			// signature bits.
			ASN1EncodableVector bonusCerts = new ASN1EncodableVector();
			try {
				bonusCerts.add(ASN1Object.fromByteArray(signingCert.getEncoded()));
			} catch (java.io.IOException e) {
				throw new SGCryptoException(e);
			}
			DERSequence contentsCerts = new DERSequence(bonusCerts);

			return new OCSPRequest(tbs, new Signature(requestAlg, bitStringSign, contentsCerts));
		} else
			return new OCSPRequest(tbs, null);
	}

	/**
	 * Builds a CertID from three parts: the SHA1 hash of the DER-encoded issuer principal, the
	 * certificate's authority key identifier bytes in the issuer-key-hash slot, and the serial
	 * number. The cast requires an NPKICertificate, and the serial string must parse as an int, so
	 * a larger serial throws NumberFormatException. verifyCertStatus later matches responses only
	 * against a CertID equal to this one.
	 */
	private Request getRequest(SGCertificate cert) throws SGCryptoException {
		NPKICertificate sgCert = (NPKICertificate) cert;

		SGMessageDigest md = new SGMessageDigest("SHA1");
		md.update(cert.getX509Certificate().getIssuerX500Principal().getEncoded());
		issuerNameHash = md.digest();

		// Identifier declared for the issuer-name hash, which is computed with SHA1 just above.
		AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier("1.3.14.3.2.26");
		DEROctetString issuerNameHashASN1 = new DEROctetString(issuerNameHash);
		DEROctetString issuerKeyHash = new DEROctetString(sgCert.getExtension().getAuthorityKeyIdentifier());
		DERInteger certSerialNumber = new DERInteger(Integer.parseInt(cert.getSerialNumber()));

		return new Request(new CertID(hashAlgorithm, issuerNameHashASN1, issuerKeyHash, certSerialNumber), null);
	}

	/**
	 * Turns an OCSP response status code into text; 4 has no entry and, like any other unlisted
	 * value, gets the unknown-status message.
	 */
	private static String getResponceStatusMessage(int i) {
		switch (i) {
		case 0:
			return "Response has valid confirmations";
		case 1:
			return "Illegal confirmation request";
		case 2:
			return "Internal error in issuer";
		case 3:
			return "Try again later";
		case 5:
			return "Must sign the request";
		case 6:
			return "Request unauthorized";
		}
		return "The unknown status code has been responsed!";
	}

	/**
	 * requestorName is filled from the signing certificate's subject only when one exists. Each
	 * certificate becomes one Request, in array order.
	 */
	private TBSRequest getTBSRequest(SGCertificate[] certs, SGCertificate signCert) throws SGCryptoException {
		GeneralName generalName = null;

		if (signCert != null)
			generalName = new GeneralName(new X509Name(true, signCert.getSubjectDN()));

		ASN1EncodableVector requestASN1 = new ASN1EncodableVector();
		for (int i = 0; i < certs.length; i++)
			requestASN1.add(getRequest(certs[i]));

		DERSequence requestList = new DERSequence(requestASN1);

		Vector extOid = new Vector();
		Vector extValue = new Vector();

		extOid.addElement(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A fresh nonce is made on every call and kept for verifyNonce.
		requestNonce = SGRandom.generateRandom(NONCE_LENGTH);
		// The nonce is wrapped twice: the inner octet string holds the nonce and the outer one is
		// the extension value, marked non-critical by the false flag. verifyNonce unwraps both
		// layers.
		extValue.addElement(new org.bouncycastle.asn1.x509.X509Extension(false, new DEROctetString(
				new DEROctetString(requestNonce))));

		org.bouncycastle.asn1.x509.X509Extensions requestExtensions = new org.bouncycastle.asn1.x509.X509Extensions(
				extOid, extValue);

		return new TBSRequest(generalName, requestList, requestExtensions);
	}

	/**
	 * Shifts both bounds by ADDHOUR, then rejects the response if thisUpdate falls after
	 * nextUpdate or if now falls after nextUpdate. For example, a nextUpdate of 10:00 becomes
	 * 19:00, so the response passes at local 18:59 and fails at 19:01.
	 */
	private boolean timeCheck(String _thisUpdate, String _nextUpdate) {
		String thisUpdate = _thisUpdate;
		String nextUpdate = _nextUpdate;

		thisUpdate = thisUpdate.replaceAll("Z", "").replaceAll("z", "");
		nextUpdate = nextUpdate.replaceAll("Z", "").replaceAll("z", "");

		Calendar thisUpdateCa = convertCalendar(thisUpdate);
		Calendar nextUpdateCa = convertCalendar(nextUpdate);

		thisUpdateCa.add(Calendar.HOUR, ADDHOUR);
		nextUpdateCa.add(Calendar.HOUR, ADDHOUR);

		Calendar nowCa = Calendar.getInstance();

		if (thisUpdateCa.after(nextUpdateCa))
			return false;
		if (nowCa.after(nextUpdateCa))
			return false;

		return true;
	}

	/**
	 * Takes the nonce extension's value, parses it and reads the inner octet string, mirroring the
	 * double wrap in getTBSRequest. Any error, including a response with no extensions at all,
	 * yields false. A response without a nonce passes only when no nonce was generated.
	 */
	private boolean verifyNonce(BasicOCSPResponse ocspResp) {
		try {
			X509Extension ext = ocspResp.getTbsResponseData().getResponseExtensions()
					.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

			if (ext == null)
				return requestNonce == null ? true : false;

			byte[] temp = DEROctetString.getInstance(ASN1Object.fromByteArray(ext.getValue().getOctets())).getOctets();
			return equals(requestNonce, temp);
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Posts the DER request as application/ocsp-request and returns the raw response body. Basic
	 * authorization is added only in password mode, meaning no signing certificate or key and both
	 * login values set. A status other than 200, or a Content-Type that is not exactly
	 * application/ocsp-response (so even one with parameters), is rejected before the body is
	 * read.
	 */
	byte[] doPost(String urlString, byte[] requestByte) throws CertValidatorException {
		BufferedInputStream reader = null;
		BufferedOutputStream writer = null;
		HttpURLConnection httpConn = null;

		try {
			URL url = new URL(urlString);
			httpConn = (HttpURLConnection) url.openConnection(); // url 연결을 위한
																	// Connection 을 얻는다.

			// HttpURLConnection 객체 셋업.
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("content-type", "application/ocsp-request");

			if (signingCert == null && signingKey == null && loginId != null && loginPass != null)
				httpConn.setRequestProperty("Authorization", "Basic " + SGBase64.encode(loginId + ":" + loginPass));

			// URLConnection 연결
			httpConn.connect();
			httpConn.setInstanceFollowRedirects(true);

			// request write
			writer = new BufferedOutputStream(httpConn.getOutputStream(), 1024);
			writer.write(requestByte);
			writer.flush();

			if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new CertValidatorException("Illegal response has returned. [code: "
						+ httpConn.getResponseCode() + ", msg:" + httpConn.getResponseMessage() + "]");

			String contentType = httpConn.getHeaderField("Content-Type");
			if (contentType == null || (contentType != null && !contentType.equals("application/ocsp-response")))
				throw new CertValidatorException(
						"Illegal content-type of the response. [content-type: " + contentType + "]");

			// reading
			reader = new BufferedInputStream(httpConn.getInputStream(), 1024);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];

			// Reads 1 KB chunks until end of stream, so a body of any length is gathered whole.
			while (true) {
				int len = reader.read(chunk, 0, chunk.length);
				if (len == -1)
					break;
				out.write(chunk, 0, len);
			}

			return out.toByteArray();
		} catch (ConnectException re) { // 장애시 접속이 안될 때 종료된 것으로 처리
			throw new CertValidatorException(urlString + " connection timeout.", re);
		} catch (SocketException e) {
			throw new CertValidatorException("While got OCSP Response, an network error occurred.", e);
		} catch (Exception e) {
			throw new CertValidatorException("While got OCSP Response, an error occurred.", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void init(ValidateParameter parameter) throws CertValidatorException {
		if (!(parameter instanceof OCSPValidateParameter))
			throw new CertValidatorException(
					"Illegal ValidateParameter because it is not OCSPValidateParameter.");

		validateParam = (OCSPValidateParameter) parameter;
		if (validateParam.getURL() != null)
			connectionUrl = validateParam.getURL();

		if (validateParam.getTimeout() > 0)
			timeout = validateParam.getTimeout();

		if (validateParam.getLoginType() == 1) {
			signingCert = validateParam.getOcspCertificate();
			signingKey = validateParam.getOscpPrivateKey();
			loginId = null;
			loginPass = null;
		} else if (validateParam.getLoginType() == 2) {
			signingCert = null;
			signingKey = null;
			loginId = validateParam.getId();
			loginPass = validateParam.getPassword();
		}
	}

	/**
	 * Requires the responder certificate's extended key usage value to equal the OCSP-signing
	 * purpose identifier exactly. A failure reading it becomes CertValidatorException, while a
	 * null value throws NullPointerException from equals, which validate wraps.
	 */
	protected boolean isCorrectResponder(SGCertificate sgCert) throws CertValidatorException {
		String extKeyUsage = null;
		try {
			extKeyUsage = sgCert.getExtension().getExtKeyUsage();
		} catch (Exception e) {
			throw new CertValidatorException("no extKeyUsage field in the certificate", e);
		}

		if (!extKeyUsage.equals(KeyPurposeId.id_kp_OCSPSigning.getId()))
			return false;

		return true;
	}

	/**
	 * Checks against the thisUpdate/nextUpdate window when nextUpdate is present; otherwise
	 * thisUpdate must be within INTERVAL_MINUTE of now.
	 */
	protected boolean isTimeCorrect(SingleResponse singleResponse) {
		String start = singleResponse.getThisUpdate().getTime();
		String end = null;

		if (singleResponse.getNextUpdate() != null)
			end = singleResponse.getNextUpdate().getTime();

		if (end == null) {
			if (!timeCheck(start, INTERVAL_MINUTE))
				return false;
		} else {
			if (!timeCheck(start, end))
				return false;
		}

		return true;
	}

	/**
	 * A 14-character time includes seconds; any other length is read only up to minutes, with
	 * seconds set to zero. After ADDHOUR is added, it returns false when that time is earlier than
	 * now minus interval minutes. Example: a thisUpdate of 01:00 becomes 10:00. With an interval
	 * of 10, at local 10:09 now minus 10 is 09:59, which is not after 10:00, so it passes; at
	 * 10:11 the value is 10:01 and it fails. Times in the future always pass.
	 */
	protected boolean timeCheck(String _thisUpdate, int interval) {
		String time = _thisUpdate;

		time = time.replaceAll("Z", "").replaceAll("z", "");

		Calendar source = Calendar.getInstance();
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second = 0;

		if (time.length() == 14) {
			year = Integer.parseInt(time.substring(0, 4));
			month = Integer.parseInt(time.substring(4, 6)) - 1;
			day = Integer.parseInt(time.substring(6, 8));
			hour = Integer.parseInt(time.substring(8, 10));
			minute = Integer.parseInt(time.substring(10, 12));
			second = Integer.parseInt(time.substring(12, 14));
		} else {
			year = Integer.parseInt(time.substring(0, 4));
			month = Integer.parseInt(time.substring(4, 6)) - 1;
			day = Integer.parseInt(time.substring(6, 8));
			hour = Integer.parseInt(time.substring(8, 10));
			minute = Integer.parseInt(time.substring(10, 12));
		}

		source.set(year, month, day, hour, minute, second);
		source.add(Calendar.HOUR, ADDHOUR);

		Calendar nowCa = Calendar.getInstance();

		nowCa.add(Calendar.MINUTE, -interval);
		if (nowCa.after(source))
			return false;

		return true;
	}

	/**
	 * SGCertificate에 대해 OCSP로 인증서 폐지 상태를 검증한다. 검증하려는 인증서는 OCSP Request를 생성하고, 서버로부터
	 * Response를 받는다. 받은 Response를 이용하여 요청한 인증서의 폐지 상태를 검사한다.
	 */
	@Override
	public void validate(SGCertificate signerCert) {
		// Runs the checks in a fixed order: build and encode the request, download it, decode it,
		// check status and type, verify the signature, validate the responder chain, check its key
		// purpose, compare nonces, then check the certificate status. Each failure stops the
		// sequence with CertValidatorException.
		try {
			OCSPRequest ocspRequest;
			byte[] ocspRequestByte = null;
			try {
				ocspRequest = getOCSPRequest(new SGCertificate[] { signerCert });
			} catch (Exception e) {
				throw new CertValidatorException(e);
			}
			try {
				ocspRequestByte = ocspRequest.getEncoded();
			} catch (IOException e) {
				throw new CertValidatorException(e);
			}

			byte[] ocspResponse = null;

			try {
				ocspResponse = downloadResponse(signerCert, ocspRequestByte);
			} catch (CertValidatorException e) {
				throw e;
			} catch (Exception e) {
				throw new CertValidatorException(e);
			}

			BasicOCSPResponse basicOcspResponse;
			try {
				OCSPResponse response = OCSPResponse.getInstance(ASN1Object.fromByteArray(ocspResponse));

				// Status 0 is the only success value; any other code is reported with its text,
				// and the response bytes are not examined.
				if (response.getResponseStatus().getValue().intValue() != 0) {
					throw new CertValidatorException("Failed in certificate verification. [Response Message: "
							+ getResponceStatusMessage(response.getResponseStatus().getValue().intValue()) + "]");
				}

				if (!response.getResponseBytes().getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
					throw new CertValidatorException(
							"Failed in certificate verification because the unknown response type has been responsed. [type: "
									+ response.getResponseBytes().getResponseType().getId() + "]");
				}

				// The response octets contain a DER BasicOCSPResponse, which is parsed separately
				// from the outer envelope.
				basicOcspResponse = BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(response.getResponseBytes()
						.getResponse().getOctets()));
			} catch (IOException ioe) {
				throw new CertValidatorException("Failed in decode the response data.", ioe);
			}

			try {
				// 서명 검증
				SGCertificate[] responceCerts = verifySignature(basicOcspResponse);
				if (responceCerts == null)
					throw new CertValidatorException("A digital signature of response message is wrong.");

				try {
					// OCSP 서버 인증서 검증
					certValidator.validate(responceCerts);
				} catch (CertValidatorException e) {
					throw new CertValidatorException("Failed in certificate verification of OCSP server.", e);
				}

				// 정당한 OCSP 서버에서 정당한 요청에 대해 정상적으로 응답을 하였는지 확인
				if (!isCorrectResponder(responceCerts[0]))
					throw new CertValidatorException("generated message from respondents without authority.");

				// Reuest 메시지의 nonce 값과 Response의 nonce 값이 일치하는지 체크
				if (!verifyNonce(basicOcspResponse))
					throw new CertValidatorException("Random number of request and response does not agreement.");

				// 응답 데이터로부터 검증하고자 하는 인증서의 폐지 여부 확인
				if (!verifyCertStatus(ocspRequest, basicOcspResponse))
					throw new CertValidatorException(((RevokedCertInfo)revokedInfos.get(0)).toString());
			} catch (CertValidatorException cve) {
				// Rethrown unchanged so its message is not wrapped a second time by the general
				// catch below.
				throw cve;
			} catch (Exception e) {
				throw new CertValidatorException(e);
			}
		} catch (Throwable t) {
			// Lets checked exceptions leave this method, which declares none, without wrapping, so
			// callers receive the CertValidatorException itself.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Checks only the first certificate of the path. A null list returns silently, while an empty
	 * list throws from get(0).
	 */
	@Override
	public void validate(List signerCertPath) {
		if(signerCertPath == null)
			return;

		SGCertificate signerCert = (SGCertificate)signerCertPath.get(0);
		validate(signerCert);
	}

	/**
	 * For each request CertID, scans every single response for an equal CertID. A stale response
	 * records a time-check failure and the scan moves on. Status tag 0 (good) ends the scan for
	 * that request, tag 1 records the revocation reason and time, tag 2 records an unknown status,
	 * and any other tag throws. A request with no matching response adds nothing, and the result
	 * counts entries from earlier calls too.
	 */
	protected boolean verifyCertStatus(OCSPRequest ocspRequest, BasicOCSPResponse ocspResp) throws CertValidatorException {
		Enumeration requests = ocspRequest.getTbsRequest().getRequestList().getObjects();

		while (requests.hasMoreElements()) {
			Request request = (Request) requests.nextElement();
			CertID reqCertId = request.getReqCert();
			Enumeration responses = ocspResp.getTbsResponseData().getResponses().getObjects();

			while (responses.hasMoreElements()) {
				SingleResponse singleResponse = SingleResponse.getInstance(responses.nextElement());
				CertID respCertId = singleResponse.getCertID();

				if (respCertId.equals(reqCertId)) {
					if (!isTimeCorrect(singleResponse)) {
						revokedInfos.add(new RevokedCertInfo(
								reqCertId.getSerialNumber().getValue() + "",
								"Response Time Check Failure",
								singleResponse.getThisUpdate().getTime()));
						continue;
					}
					if (singleResponse.getCertStatus().getTagNo() == 0)
						break;
					else if (singleResponse.getCertStatus().getTagNo() == 1) {
						RevokedInfo revoedInfo = RevokedInfo.getInstance(singleResponse.getCertStatus().getStatus());

						revokedInfos.add(new RevokedCertInfo(
								reqCertId.getSerialNumber().getValue() + "",
								revoedInfo.getRevocationReason().toString(),
								revoedInfo.getRevocationTime().getTime()));
					}

					else if (singleResponse.getCertStatus().getTagNo() == 2) {
						revokedInfos.add(new RevokedCertInfo(
										reqCertId.getSerialNumber().getValue() + "", "UNKNOWN Reason", ""));
					} else {
						throw new CertValidatorException(
								"It's illegal certstatus code in the OCSP response. Code: "
										+ singleResponse.getCertStatus().getTagNo());
					}
				}
			}
		}

		return revokedInfos.size() == 0;
	}

	/**
	 * Converts every embedded certificate and verifies the signature over the DER tbsResponseData
	 * with the first certificate's key, using the algorithm named by the response's signature
	 * identifier. It returns all the certificates so validate can check the chain. If the response
	 * has no embedded certificates, an exception is raised before verification.
	 */
	protected SGCertificate[] verifySignature(BasicOCSPResponse ocspResp) throws CertValidatorException, SGException {
		byte[] responseData = ocspResp.getTbsResponseData().getDEREncoded();

		ASN1Sequence content = ocspResp.getCerts();

		content.getObjects();
		SGCertificate[] sgCerts = new SGCertificate[content.size()];
	
		for (int i = 0; i < content.size(); i++) {
			sgCerts[i] = SGCertificateFactory.getInstance().generateCertificate(
					content.getObjectAt(i).getDERObject().getDEREncoded());
		}
		byte[] signature = ocspResp.getSignature().getBytes();
		SGSignVerifier verifier = new SGSignVerifier(
				OID.getAlgName(ocspResp.getSignatureAlgorithm().getObjectId().getId()));
		verifier.init(sgCerts[0]);
		verifier.update(responseData);

		if (verifier.verify(signature))
			return sgCerts;

		throw new CertValidatorException("Signature verification was failed!");
	}

	// 선언되지 않은 검사 예외를 그대로 다시 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no ClassCastException occurs and the original
		// throwable propagates; the return type exists only so callers can write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

	/**
	 * Starts ConnectionThread and polls its flag every 100 ms, returning only after connect has
	 * succeeded; interruptions during the sleep are ignored.
	 */
	public static class TimedConnection {
 		public TimedConnection(HttpURLConnection conn, int timeout) {
 			ConnectionThread connThread = new ConnectionThread(conn);
 			boolean isValid = false;

 			connThread.start();
 			while (!isValid) {
 				if (connThread.isConnected()) {
 					isValid = true;
 				} else {
 					try {
 						Thread.sleep(100);
 					} catch (InterruptedException ie) {
 						// ignore
 					}
 				}
 			}
 		}

 		private class ConnectionThread extends Thread {
 			private HttpURLConnection _conn = null;
 			private boolean _is_connected = false;

 			public ConnectionThread(HttpURLConnection conn) {
 				_conn = conn;
 			}

 			public boolean isConnected() {
 				return _is_connected;
 			}

 			/**
 			 * The flag is set only after connect returns normally; an IOException leaves it false.
 			 */
 			public void run() {
 				try {
 					_conn.connect();
 					_is_connected = true;
 				} catch (IOException e) {
 				}
 			}
 		}
 	}

	/**
	 * Holds the serial number, reason text and time that verifyCertStatus records for one failed
	 * status; validate uses the first entry's toString as its exception message.
	 */
	class RevokedCertInfo {
		String revokedReason;
		String revokedTime;
		String serialNumber;

		RevokedCertInfo(String serialNumber, String revokedReason, String revokedTime) {
			this.serialNumber = serialNumber;
			this.revokedReason = revokedReason;
			this.revokedTime = revokedTime;
		}

		public String getRevokedReason() {
			return revokedReason;
		}

		public String getRevokedTime() {
			return revokedTime;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		/**
		 * A null or empty time, as in unknown-status entries, drops the "at" clause; the reason is
		 * appended last in both forms.
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder();

			if(this.revokedTime != null && this.revokedTime.length() >= 1) {
				buf.append("Certificate(SN=").append(serialNumber).append(") is revoked at ")
					.append(this.revokedTime).append(". ");
			} else {
				buf.append("Certificate(SN=").append(serialNumber).append(") is revoked. ");
			}

			buf.append(revokedReason);
			return buf.toString();
		}
	}
}
