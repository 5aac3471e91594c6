/*
 * Wraps one GPKI certificate, accepting DER or PEM bytes and parsing them twice. The GPKI
 * library's X509Certificate backs the dates, DNs, key usage, public key, policy and VID checks.
 * The JCA CertificateFactory of the KICA provider backs the signature algorithm, version and
 * extension view. Both parses happen in the constructor, so no object is returned for bytes that
 * either library rejects. Most getters rethrow GpkiApiException as IllegalStateException, while
 * the methods marked SneakyThrows let SGCertificateException escape undeclared.
 */
package com.sg.welleza.api.key.impl;

import com.gpki.gpkiapi.cert.X509Certificate;
import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;
import com.ellazo.security.KICAProvider;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.api.stream.PEMOutputStream;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;
import com.sg.welleza.common.util.TimeUtil;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.StringTokenizer;

public class GPKICertificate implements SGCertificate {
	
	/**
	 * CertificateFactoryFacade compares key algorithms against the string form of this OID to
	 * recognise GPKI certificates.
	 */
	public static final DERObjectIdentifier id_kcdsa = new DERObjectIdentifier("1.2.410.200004.1.21");

	protected X509Certificate gpkiCert = null;
	private java.security.cert.X509Certificate x509Cert = null;
	private byte[] encodedBytes = null;
	private SGCertificateExtension sgCertExtension = null;

	protected boolean mpki = false;
	
	public GPKICertificate(byte[] encoded) throws SGCertificateException {
		doDecode(encoded);
	}

	/**
	 * For PEM input, CR/LF is removed and the Base64 text between the markers is decoded. The
	 * resulting DER is kept as encodedBytes, which getEncoded returns and toString renders.
	 */
	@SneakyThrows
	private void doDecode(byte[] encoded) {
		if ( ! isDER(encoded) ) {
			String content = new String(encoded);
			content = StringUtils.delCRLF(content);
			encoded = Base64.decode(StringUtils.substring(content, "-----BEGIN CERTIFICATE-----",
					"-----END CERTIFICATE-----"));
		}
		this.encodedBytes = encoded;
		
		try {
			// The GPKI parse runs first, so its failure is reported with the decoding-failure
			// message key before the JCA parse is tried.
			gpkiCert = new X509Certificate(encodedBytes);	
			CertificateFactory cf = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
			this.x509Cert = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(this.encodedBytes));
		} catch (GpkiApiException e) {
			throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
		} catch (CertificateException e) {
			throw new SGCertificateException(e);
		} catch (NoSuchProviderException e) {
			throw new SGCertificateException(e);
		}
	}

	/**
	 * Performs the same marker test as the facade; input shorter than the marker throws
	 * IndexOutOfBoundsException.
	 */
	private boolean isDER(byte[] derBytes) {
		byte[] beginCert = new byte["-----BEGIN CERTIFICATE-----".length()];
		System.arraycopy(derBytes, 0, beginCert, 0, beginCert.length);
		return ! StringUtils.equalsBinData(beginCert, "-----BEGIN CERTIFICATE-----".getBytes());
	}

	@Override
	public boolean checkValidity() {
        Date date = new Date();
		try {
			// The bounds are inclusive: because after and before are strict comparisons, a current
			// time equal to notAfter or notBefore counts as valid.
			if (date.after(gpkiCert.getNotAfter()))
				return false;
			else if (date.before(gpkiCert.getNotBefore()))
				return false;
			return true;
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	@Deprecated
	public byte[] getCertVID() {
		return null;
	}

	@Override
	@Deprecated
	public byte[] getCertVirtualID() {
		return null;
	}

	public X509Certificate getCertificateObject() {
		return gpkiCert;
	}

	@Override
	public byte[] getEncoded() {
		return encodedBytes;
	}

	@Override
	public String getEndDate() {
		try {
			return TimeUtil.getTime(gpkiCert.getNotAfter());
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public SGCertificateExtension getExtension() {
		// Built lazily from the JCA certificate and cached for later calls.
		if ( this.sgCertExtension == null) {
			this.sgCertExtension = new GPKICertificateExtension(this.x509Cert );
		}
		return this.sgCertExtension;
	}

	@Override
	public String getIssuerDN() {
		try {
			return gpkiCert.getIssuerDN();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public String getKeyAlgorithm() {
		return this.getPublicKey().getKeyAlg();
	}

	@Override
	public boolean[] getKeyUsage() {
		String keyUsage;
		try {
			keyUsage = gpkiCert.getKeyUsage();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
		// The slots follow the X.509 KeyUsage bit order. Example: "digitalSignature,
		// nonRepudiation" gives true at 0 and 1 and false elsewhere; unrecognised names are
		// ignored.
		boolean[] result = new boolean[9];
		
		StringTokenizer st = new StringTokenizer(keyUsage, ",");
		while(st.hasMoreTokens()) {
			// Trimming lets a list written with comma and space still match the exact names.
			String token = st.nextToken().trim();
			if ( token.equals("digitalSignature")) 
				result[0] = true;
			else if ( token.equals("nonRepudiation")) 
				result[1] = true;
			else if ( token.equals("keyEncipherment")) 
				result[2] = true;
			else if ( token.equals("dataEncipherment")) 
				result[3] = true;
			else if ( token.equals("keyAgreement")) 
				result[4] = true;
			else if ( token.equals("keyCertSign")) 
				result[5] = true;
			else if ( token.equals("cRLSign")) 
				result[6] = true;
			else if ( token.equals("encipherOnly")) 
				result[7] = true;
			else if ( token.equals("decipherOnly")) 
				result[8] = true;

		}
		return result;
	}

	/**
	 * Writes the bytes through PEMOutputStream between the certificate markers, then turns the
	 * buffer into a string using the platform default charset.
	 */
	public String getPEMString(byte[] encoded) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PEMOutputStream pemOS = new PEMOutputStream(baos, "-----BEGIN CERTIFICATE-----",
				"-----END CERTIFICATE-----");
		try {
			pemOS.write(encoded);
			pemOS.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return baos.toString();
	}

	public PublicKey getPublicKey() {
		try {
			return gpkiCert.getSubjectPublicKeyInfo();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@SneakyThrows
	public KeySpec getPublicKeySpec() { 
		SubjectPublicKeyInfo spki;
		try {
			spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(this.getPublicKey().getKey()));
			if ( spki.getAlgorithmId().getObjectId().equals(id_kcdsa)) {
				ASN1Sequence seq = ASN1Sequence.getInstance(spki.getAlgorithmId().getParameters());
				DERInteger p = DERInteger.getInstance(seq.getObjectAt(0));
				DERInteger q = DERInteger.getInstance(seq.getObjectAt(1));
				DERInteger g = DERInteger.getInstance(seq.getObjectAt(2));
				DERInteger y = DERInteger.getInstance(spki.getPublicKey());

				return new DSAPublicKeySpec(y.getValue(), p.getValue(),
						q.getValue(), g.getValue());
			} else {
				// Any key that is not KCDSA is read as a PKCS#1 RSAPublicKey sequence of modulus,
				// then public exponent.
				ASN1Sequence pkcs1RSAPublicKey = ASN1Sequence.getInstance(spki.getPublicKey());
				DERInteger modulus = DERInteger.getInstance(pkcs1RSAPublicKey.getObjectAt(0));
				DERInteger publicExponent = DERInteger.getInstance(pkcs1RSAPublicKey.getObjectAt(1));
				return new RSAPublicKeySpec(modulus.getValue(), publicExponent.getValue());
			}
		} catch (IOException e) {
			throw new SGCertificateException(e);
		}
	}

	@Override
	public String getSerialNumber() {
		try {
			return gpkiCert.getSerialNumber().toString();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public String getSigAlgName() {
		return this.x509Cert.getSigAlgName();
	}

	@Override
	public String getStartDate() {
		try {
			return TimeUtil.getTime(gpkiCert.getNotBefore());
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public String getSubjectDN() {
		try {
			return gpkiCert.getSubjectDN();
		} catch (GpkiApiException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public String getType() {
		return "GPKI";
	}

	@Override
	public int getVersion() {
		return x509Cert.getVersion();
	}

	@Override
	public java.security.cert.X509Certificate getX509Certificate() {
		return this.x509Cert;
	}

	@Override
	public String toString() {
		return this.getPEMString(this.encodedBytes);
	}

	@Override
	@SneakyThrows
	public boolean validatePolicy(String policyId) {
		try {
			// Requires an exact string match against the single policy value the GPKI library
			// reports.
			return gpkiCert.getCertPolicy().equals(policyId);
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		} 
	}

	@Override
	@SneakyThrows
	public boolean validatePolicy(String[] policyIds) {
		try {
			String certPolicy = gpkiCert.getCertPolicy();
			// Returns on the first match; an empty array gives false.
			for (int i = 0; i < policyIds.length; i++) {
				if (certPolicy.equals(policyIds[i])) {
					return true;
				}
			}
			return false;
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		} 
	}
	
	@Override
	public void validateUser(String vid, String proof)
			throws SGCertificateException {
		byte[] proofBytes = null;
		try {
			// The decoded proof is passed with a null signature algorithm, which the byte-array
			// overload never reads.
			proofBytes = Base64.decode(proof);
		} catch (Exception e) {
			throw new SGCertificateException("Error_0031 : random값 Base64 디코딩에 실패했습니다.");
		}		
		validateUser(vid, proofBytes, null);
	}

	@Override
	@SneakyThrows
	public void validateUser(String vid, byte[] proof, String signAlg) {
		try {
			// Success is a normal return. Any GpkiApiException from the check is rethrown as
			// SGCertificateException, which SneakyThrows lets escape undeclared.
			gpkiCert.verifyVID(vid, proof);
		} catch (GpkiApiException e) {
			throw new SGCertificateException(e);
		} 
	}
}
