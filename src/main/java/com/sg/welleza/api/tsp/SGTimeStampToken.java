package com.sg.welleza.api.tsp;

import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import zenvetia.core.provider.oid.OID;

public class SGTimeStampToken {

	private TimeStampToken token;
	private TimeStampTokenInfo tstInfo;

	public SGTimeStampToken(TimeStampToken token) {
		this.token = token;
		// The token info is read once here and cached; the accuracy and imprint getters rely on
		// it.
		tstInfo = token.getTimeStampInfo();
	}

	public SGTimeStampToken(byte[] token) {
		this(new TimeStampToken(token));
	}

	/**
	 * 시간 정확도를 밀리세컨드 단위로 반환한다.
	 * 
	 * @return 밀리세컨드 단위의 시간 정확도
	 */
	public int geAccuracytMillis() {
		return tstInfo.getGenTimeAccuracy().getMillis();
	}

	/**
	 * 시간 정확도를 마이크로세컨드 단위로 반환한다.
	 * 
	 * @return 마이크로세컨드 단위의 시간 정확도
	 */
	public int getAccuracyMicros() {
		return tstInfo.getGenTimeAccuracy().getMicros();
	}

	/**
	 * 시간 정확도를 세컨드 단위로 반환한다.
	 * 
	 * @return 세컨드 단위의 시간 정확도
	 */
	public int getAccuracySeconds() {
		return tstInfo.getGenTimeAccuracy().getSeconds();
	}

	/**
	 * CMS encoded 된 time stamp token을 반환한다.
	 * 
	 * @return CMS encoded 된 time stamp token
	 */
	public byte[] getEncoded() {
		return token.getEncoded();
	}

	/**
	 * 시간 정보를 반환한다.
	 * 
	 * @return 시간 정보
	 */
	public Date getGenTime() {
		return tstInfo.getGenTime();
	}

	/**
	 * the OID interpreted as a string
	 * 
	 * @return the OID interpreted as a string
	 */
	public String getMessageImprintAlgOID() {
		return tstInfo.getMessageImprintAlgOID();
	}

	/**
	 * time stamp 하려는 메시지의 메시지 다이제스트 값을 반환한다.
	 * 
	 * @return 메시지 다이제스트 값
	 */
	public byte[] getMessageImprintDigest() {
		return tstInfo.getMessageImprintDigest();
	}

	/**
	 * 발급 정책을 문자열로 반환한다.
	 * 
	 * @return 발급 정책을 나타내는 문자열
	 */
	public String getPolicy() {
		return tstInfo.getPolicy();
	}

	/**
	 * 일련번호를 반환한다.
	 * 
	 * @return 일련번호
	 */
	public BigInteger getSerialNumber() {
		return tstInfo.getSerialNumber();
	}

	/**
	 * Tsa 서버의 인증서를 반환한다.
	 * 
	 * @return tsa 서버의 인증서
	 */
	public X509Certificate getTsaCertificate() {
		return token.getIssuerCertificate();
	}

	/**
	 * TSA의 이름을 리턴한다. TSA instance 가 갖고 있는 인증서에 Subject alternative name 의 name 에 등록된
	 * 값을 우선적으로 시도하고, 없는 경우에는 인증서의 SubjectDN에서 CN을 추출한다.
	 * 
	 * @return tsa 의 이름
	 */
	public String getTsaName() {
		String tsaName = null;

		try {
			// Lookup failures from the certificate or its extension are swallowed on purpose so
			// the subject DN can be used as a fallback.
			tsaName = (String) new NPKICertificate(token.getIssuerCertificate()).getExtension().getSubjectAltName().get("name");
		} catch (SGCertificateException ignored) {
		} catch (IllegalArgumentException ignored) {
		}

		// The fallback reads the first CN of the TSA certificate's subject.
		if (tsaName == null) {
			// If the subject has no CN, null is returned.
			Vector cns = new X509Name(true, token.getIssuerCertificate().getSubjectX500Principal().getName()).getValues(X509Name.CN);
			tsaName = cns.isEmpty() ? null : (String) cns.get(0);
		}

		return tsaName;
	}

	/**
	 * TSA Certificate 의 subject DN 값을 반환한다.
	 * 
	 * @return TSA Certificate 의 subject DN 값
	 */
	public String getTsaSubjectDN() {
		return new X509Name(true, token.getIssuerCertificate().getSubjectX500Principal().getName()).toString();
	}

	/**
	 * isOrdered() 메소드는 시간정보 제공자의 시간 정확도를 반환할 때 우선 순위 설정에 관한 설정값을 반환한다.
	 * 
	 * @see TimeStampTokenInfo#isOrdered()
	 * @return 우선 순위 설정값이면 true
	 */
	public boolean isOrdered() {
		return tstInfo.isOrdered();
	}

	/**
	 * time stamping 된 메시지가 stream 으로 제공되는 경우에 대해 타당성 여부를 반환한다.
	 * 
	 * @param message
	 *            time stamping 된 메시지가 제공되는 stream
	 * @return 메시지의 타당성 여부 . 타당하면 true 반환
	 * @throws TSPException
	 * @throws IOException
	 */
	public boolean verify(InputStream message) throws TSPException, IOException {
		SGMessageDigest digest;
		String algOid = token.getTimeStampInfo().getMessageImprintAlgOID();
		byte[] buf = new byte[1024];
		int length;

		try {
			// The digest algorithm is taken from the token's own imprint OID, so the message is
			// hashed the same way the TSA hashed it.
			digest = new SGMessageDigest(OID.getAlgName(algOid));

			// The stream is read to its end and is not closed here; the caller keeps ownership of
			// it.
			while ((length = message.read(buf)) != -1) {
				digest.update(buf, 0, length);
			}

			// Only the digest bytes are compared; the token's signature and the TSA certificate
			// are not checked here, so true means the message matches the imprint, not that the
			// token is authentic.
			return ByteUtils.equals(digest.digest(), token.getTimeStampInfo().getMessageImprintDigest());
		} catch (SGCryptoException e) {
			// Only crypto failures are wrapped as TSPException; read errors from the stream pass
			// through as IOException.
			throw new TSPException("CMS Error:", e);
		}
	}

	/**
	 * time stamping 된 메시지가 byte array 로 제공되는 경우에 대해 타당성 여부를 반환한다.
	 * 
	 * @param message
	 *            time stamping 된 메시지가 제공되는 byte array
	 * @return 메시지의 타당성 여부 . 타당하면 true 반환
	 * @throws TSPException
	 * @throws IOException
	 */
	public boolean verify(byte[] message) throws TSPException, IOException {
		return verify(new ByteArrayInputStream(message));
	}

	/**
	 * byte array 의 offset 부터 length 만큼의 메시지에 대해 타당성 여부를 반환한다.
	 */
	public boolean verify(byte[] input, int offset, int length) throws TSPException, IOException {
		// Only input[offset .. offset+length) is hashed, so the same imprint check applies to a
		// slice of a larger buffer.
		return verify(new ByteArrayInputStream(input, offset, length));
	}
}
