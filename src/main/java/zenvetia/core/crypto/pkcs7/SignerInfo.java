package zenvetia.core.crypto.pkcs7;

import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.Attribute;
import zenvetia.core.provider.oid.OID;

/**
 *	<code><pre>
 *	SignerInfo ::= SEQUENCE {
 *		version Version,
 *		issuerAndSerialNumber IssuerAndSerialNumber,
 *		digestAlgorithm DigestAlgorithmIdentifier,
 *		authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *		digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *		encryptedDigest EncryptedDigest,
 *		unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL
 *	}
 *	</pre></code>
 */
public final class SignerInfo extends Sequence {
	
	private int version = 1; // 고정

	private IssuerAndSerialNumber issuer; // 설정
	private AlgorithmId digestAlgo; // 설정 
	private SignedAttributes signedAtts; // 설정
	private byte[] signedAttrsMessageDigestValue;
	private AlgorithmId signatureAlgo; // 설정
	private byte[] signature; // 설정 

	/**
	 * 생성자(서명생성 경우)
	 *
	 * @param issuer IssuerAndSerialNumber 객체
	 * @param digestAlgo Digest 알고리즘 객체 (ex. SHA-1)
	 * @param signedAtts 서명 속성 집합
	 * @param signatureAlgo 서명 알고리즘명(ex. SHA-1/DSA)
	 * @param signature Encrypted Digest 값 
	 */
	public SignerInfo(IssuerAndSerialNumber issuer, AlgorithmId digestAlgo,
			Set signedAtts, String signatureAlgo, byte[] signature) {
		// Any failure while building is only printed, leaving a partly filled sequence.
		try {
			// version (필수)
			addComponent(new Asn1Integer(version));
		
			// issuerAndsSerialNumber (필수)
			this.issuer = issuer;
			addComponent(issuer);
		
			// digestAlgorithm (필수)
			this.digestAlgo = digestAlgo;
			addComponent(digestAlgo);
		
			// authenticatedAttributtes (선택)
			if (signedAtts == null) {
				this.signedAtts = null;
			} else {
				this.signedAtts = new SignedAttributes(signedAtts);
				// Tag number 0 with context-specific class gives the [0] IMPLICIT tag of
				// authenticatedAttributes.
				this.signedAtts.setTagNumber(0);
				this.signedAtts.setTagClass((byte) -128);
				addComponent(this.signedAtts);
			}
			
			// digestEncryptedAlgorithm (필수)
			if (signatureAlgo.equals("SHA-1/DSA"))
				this.signatureAlgo = new AlgorithmId(OID.getAlgOid(signatureAlgo), false);
			else
				this.signatureAlgo = new AlgorithmId(OID.getAlgOid(signatureAlgo), false);
			addComponent(this.signatureAlgo);
		
			// encryptedDigest (필수)
			this.signature = signature;
			addComponent(new Asn1OctetString(signature));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * 생성자(서명검증 경우)
	 *
	 * @param encoding SignerInfo SignerInfo객체 DER 인코딩 값
	 */
	public SignerInfo(byte[] encoding) throws Asn1Exception2{
		
		doDecode(encoding);

		// -- versionint Version;
		this.version = ((Asn1Integer) components.elementAt(0)).getInt();
		
		// version 3 일 경우
		if (this.version == 3) 
		{
			// For version 3 the second field may not parse as IssuerAndSerialNumber; the catch
			// then reads every later field one position earlier and leaves issuer null.
			try{
				// -- issuerAndSerialNumberint IssuerAndSerialNumber;
				issuer = new IssuerAndSerialNumber( ((Asn1Object) components.elementAt(1)).encode() );
				
				// -- digestint DigestAlgorithmIdentifier;
				digestAlgo = new AlgorithmId(((Asn1Object) components.elementAt(2)).encode());

				// -- authenticatedAttributes[0]int Attributes OPTIONAL,
				// message digest를 찾아 놓는다.
				signedAtts = new SignedAttributes(((Asn1Object) components.elementAt(3)).encode());
				this.signedAttrsMessageDigestValue = messageDigestOf(signedAtts);
	
				// -- digestEncryptionAlgorithmint DigestEncryptionAlgorithmIdentifier;
				signatureAlgo = new AlgorithmId(((Asn1Object) components.elementAt(4)).encode());	
				
				// -- encryptedDigestint EncryptedDigest;
				signature = ((Asn1OctetString) components.elementAt(5)).getBytes();				
			} catch (Asn1Exception2 e)
			{
				// issuerAndSerialNumber 로 해석되지 않는 경우, 한 칸 앞의 구성요소부터 읽는다.
				// -- digestint DigestAlgorithmIdentifier;
				digestAlgo = new AlgorithmId(((Asn1Object) components.elementAt(1)).encode());

				// -- authenticatedAttributes[0]int Attributes OPTIONAL,
				signedAtts = new SignedAttributes(((Asn1Object) components.elementAt(2)).encode());
				this.signedAttrsMessageDigestValue = messageDigestOf(signedAtts);

				// -- digestEncryptionAlgorithmint DigestEncryptionAlgorithmIdentifier;
				signatureAlgo = new AlgorithmId(((Asn1Object) components.elementAt(3)).encode());

				// -- encryptedDigestint EncryptedDigest;
				signature = ((Asn1OctetString) components.elementAt(4)).getBytes();
			}	
		}
		// version 1일 경우
		else
		{	
			// For version 1, six components means signed attributes at index 3; five means none.
			// The message digest is not extracted for version 1.
			if (components.size() == 6)
			{
				// -- issuerAndSerialNumberint IssuerAndSerialNumber;
				issuer = new IssuerAndSerialNumber( ((Asn1Object) components.elementAt(1)).encode() );
				
				// -- digestint DigestAlgorithmIdentifier;
				digestAlgo = new AlgorithmId(((Asn1Object) components.elementAt(2)).encode());

				// -- authenticatedAttributes[0]int Attributes OPTIONAL,
				signedAtts = new SignedAttributes(((Asn1Object) components.elementAt(3)).encode());
				
				// -- digestEncryptionAlgorithmint DigestEncryptionAlgorithmIdentifier;
				signatureAlgo = new AlgorithmId(((Asn1Object) components.elementAt(4)).encode());	
				
				// -- encryptedDigestint EncryptedDigest;
				signature = ((Asn1OctetString) components.elementAt(5)).getBytes();
			}
			else if (components.size() == 5)
			{
				// -- issuerAndSerialNumberint IssuerAndSerialNumber;
				issuer = new IssuerAndSerialNumber( ((Asn1Object) components.elementAt(1)).encode() );
				
				// -- digestint DigestAlgorithmIdentifier;
				digestAlgo = new AlgorithmId(((Asn1Object) components.elementAt(2)).encode());

				// -- digestEncryptionAlgorithmint DigestEncryptionAlgorithmIdentifier;
				signatureAlgo = new AlgorithmId(((Asn1Object) components.elementAt(3)).encode());	
				
				// -- encryptedDigestint EncryptedDigest;
				signature = ((Asn1OctetString) components.elementAt(4)).getBytes();				
			}
			else
			{	
				// Any other component count is rejected.
				throw new Asn1Exception2("SignerInfo decode fail...");
			}
		}
	}
	
	/** The first value of the messageDigest attribute, found by its OID; null when there is none. */
	private static byte[] messageDigestOf(SignedAttributes atts) {
		Iterator it = atts.getAttributes().iterator();
		while (it.hasNext()) {
			Attribute attribute = (Attribute) it.next();
			if (attribute.getType().equals("1.2.840.113549.1.9.4"))
				return ((Asn1OctetString) attribute.getValues().get(0)).getBytes();
		}
		return null;
	}

	/**
	 * 해쉬 알고리즘명 반환(ex. SHA-1)
	 */
	public final String getDigestAlgorithm() {
		return OID.getAlgName(digestAlgo.getOid());
	}

	/**
	 * issuerAndSerialNumberint IssuerAndSerialNumber 객체 반환
	 */
	public final IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuer;
	}
	
	/**
	 * 서명값(암호화된 해쉬값) 반환
	 */
	public final byte[] getSignature() {
		return signature;
	}

	/**
	 * 서명 알고리즘명 반환(ex. SHA-1/DSA)
	 */
	public final String getSignatureAlgorithm() {
		return OID.getAlgName(signatureAlgo.getOid());
	}
	
	/**
	 * 서명 속성 집합 반환 
	 */
	public final Set getSignedAttributes() {
		// Null when the signer had no signed attributes.
		if (signedAtts != null) {
			return signedAtts.getAttributes();
		} else {
			return null;
		}
	}
	
	public final byte[] getSignedAttrsMessageDigestValue() {
		return signedAttrsMessageDigestValue;
	}

	/**
	 * 서명 대상(서명 속성 인코딩 값) 반환 
	 */
	public final byte[] getToBeSigned() {
		// The encoding of the signed attributes is what is signed; null when there are none.
		if (signedAtts != null) {
			return signedAtts.encode();
		} else {
			return null;
		}
	}
	
	/**
	 * 버전 반환
	 */
	public final int getVersion() {
		return version;
	}
	
}
