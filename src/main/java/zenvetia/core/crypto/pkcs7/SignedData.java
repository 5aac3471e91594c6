package zenvetia.core.crypto.pkcs7;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Constructed;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.provider.oid.OID;

/**
 *	<code><pre>	
 *	SignedData ::= SEQUENCE {
 *		version Version
 *		digestAlgorithms DigetsAlgorithmIdentifiers
 *		contentInfo ContentInfo,
 *		certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *		crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *		signerInfos SignerInfos
 *	} 
 *	</pre></code>	
 */	
public final class SignedData extends Sequence {
	
	private int version = 1; // 고정

	private Set digestAlgos; // 설정 
	private ContentInfo contentInfo; // 설정
	private Set certificates; // 설정
	private Set crls; // 설정
	private Set signerInfos; // 설정
	
	private byte[] signedAttrsMessageDigestValue;

	/**
	 * 생성자(서명생성 경우)
	 * 
	 * @param digestAlgos 해쉬 알고리즘 집합
	 * @param contentInfo 컨텐츠 정보 객체
	 * @param certificates 공개키 인증서 집합
	 * @param crls CRL(인증서폐지목록) 집합
	 * @param signerInfos 서명자정보 집합
	 */
	public SignedData(Set digestAlgos, ContentInfo contentInfo, Set certificates,
			Set crls, Set signerInfos) {
		
		// version (필수)
		addComponent(new Asn1Integer(version));
			
		// digestAlgorithms (필수)
		this.digestAlgos = digestAlgos;
		// Each digest OID is mapped to its algorithm name and back to an OID, so the encoded set
		// holds the OID that OID.getAlgOid gives for that name, not necessarily the one passed in.
		AsnSet tmpSet = new AsnSet();
		Iterator iter = digestAlgos.iterator();
		AlgorithmId digestId;
		while (iter.hasNext()) {
			AlgorithmId id = (AlgorithmId) iter.next();
			String algName = OID.getAlgName(id.getOid());
			digestId = new AlgorithmId(OID.getAlgOid(algName));
			tmpSet.addComponent(digestId);
		}
		addComponent(tmpSet);
		
		// contentInfo (필수)
		this.contentInfo = contentInfo;
		addComponent(contentInfo);
		
		// certificates
		try {
			// certificates and crls are optional; when null they are left out of the encoding and
			// their fields stay null.
			if (certificates != null) {
				this.certificates = certificates;
				CertificateSet certs = new CertificateSet(certificates);
				// Tag number 0 with tag class -128 (0x80, context-specific) gives the [0] IMPLICIT
				// tag of the certificates field.
				certs.setTagNumber(0);
				certs.setTagClass((byte) -128);
				addComponent(certs);
			}
			// crls
			if (crls != null) {
				this.crls = crls;
				CRLSet crl = new CRLSet(crls);
				// Tag number 1 with context-specific class gives the [1] IMPLICIT tag of the crls
				// field.
				crl.setTagNumber(1);
				crl.setTagClass((byte) -128);
				addComponent(crl);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		// signerInfos	
		this.signerInfos = signerInfos;
		// signerInfos is required and must not be null; an empty set encodes as an empty SET.
		AsnSet signerSet = new AsnSet();
		Iterator signerIter = signerInfos.iterator();
		while (signerIter.hasNext()) {
			SignerInfo info = (SignerInfo) signerIter.next(); 
			signerSet.addComponent(info);
		}
		// Components are added in ASN.1 field order, so moving any addComponent call changes the
		// encoding.
		addComponent(signerSet);
	}
	
	/**
	 * 생성자(서명검증 경우)
	 *
	 * @param seq SignedData Sequence
	 */
	public SignedData(Sequence seq) throws Asn1Exception2 {
		Vector v = seq.getComponents();
		
		Vector s;
		SignerInfo info;

		// SignedData ::= SEQUENCE {
		// version Version,
		// digestAlgorithms DigestAlgorithmIdentifiers,
		// contentInfo ContentInfo,
		// certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
		// crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
		// signerInfos SignerInfos }
		
		// -- versionint Version;
		if (v.size()==4) {
			throw new Asn1Exception2("SignedData decode fail...");
		}
		this.version = ((Asn1Integer) v.elementAt(0)).getInt();
		
		// -- digestint DigestAlgorithmIdentifiers;
		digestAlgos = new HashSet();
		s = ((AsnSet) v.elementAt(1)).getComponents();
		for (int i = 0; i < s.size(); i++) {
			digestAlgos.add(new AlgorithmId(((Asn1Object) s.elementAt(i)).encode()));
		}

		// -- contentInfoint ContendInfo;
		contentInfo = new ContentInfo(((Asn1Object) v.elementAt(2)).encode());
		
		// -- certificatesint Certificates;
		//     , crlsint CRLs;
		// index: 다음에 읽을 구성요소 위치
		int index = 3;
		// A non-constructed element at index 3 throws ClassCastException, which is taken to mean
		// no [0] certificates and leaves index at 3.
		try {
			if (((Asn1Constructed) v.elementAt(3)).getTagNumber() == 0) { // [0] TagNumber
				certificates = (new CertificateSet(((Asn1Object) v.elementAt(3)).encode())).getCerts();
				index = 4;
			}
		} catch (ClassCastException e) {
		}

		// With four or fewer components no signerInfos are read and the set stays empty.
		if (v.size() > 4) {
			try {
				// The crls tag is looked for at the current index, which is 4 after certificates
				// or 3 without them.
				if (((Asn1Constructed) v.elementAt(index)).getTagNumber() == 1) { // [1] TagNumber
					crls = (new CRLSet(((Asn1Object) v.elementAt(index)).encode())).getCRLs();
					index++;
				}
			} catch (ClassCastException e) {
			}

			// -- signer infoint SignerInfoS
			signerInfos = new HashSet();
			s = ((AsnSet) v.elementAt(index)).getComponents();
			for (int i = 0; i < s.size(); i++) {
				info = new SignerInfo(((Asn1Object) s.elementAt(i)).encode());
				signerInfos.add(info);

				// With several signers, the message digest of the last one that has it is kept.
				if (info.getSignedAttrsMessageDigestValue() != null)
					signedAttrsMessageDigestValue = info.getSignedAttrsMessageDigestValue();
			}
		} else {
			signerInfos = new HashSet();
		}
	}

	/**
	 * 생성자(서명검증 경우)
	 *
	 * @param encoding SignedData Sequence에 대한 DER 인코딩 값
	 */
	public SignedData(byte[] encoding) throws Asn1Exception2 {
		// Decodes into the inherited components vector, then reads fields as the Sequence
		// constructor does, but without its four-component check.
		doDecode(encoding);
    Vector v = components;
    Vector s;
    SignerInfo info;

    // SignedData ::= SEQUENCE {
    // version Version,
    // digestAlgorithms DigestAlgorithmIdentifiers,
    // contentInfo ContentInfo,
    // certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
    // crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
    // signerInfos SignerInfos }

    // -- versionint Version;
    version = ((Asn1Integer) v.elementAt(0)).getInt();

    // -- digestint DigestAlgorithmIdentifiers;
    digestAlgos = new HashSet();
    s = ((AsnSet) v.elementAt(1)).getComponents();
    for (int i = 0; i < s.size(); i++) {
      digestAlgos.add(new AlgorithmId(((Asn1Object) s.elementAt(i)).encode()));
    }
    
    // -- contentInfoint ContendInfo;
    contentInfo = new ContentInfo(((Asn1Object) v.elementAt(2)).encode());

    // -- certificatesint Certificates;
    //     , crlsint CRLs;
    // index: 다음에 읽을 구성요소 위치
    int index = 3;
    try {
      // Unlike the Sequence constructor, a missing [0] tag here prints the ClassCastException
      // before going on.
      if (((Asn1Constructed) v.elementAt(3)).getTagNumber() == 0) { // [0] TagNumber
        certificates = (new CertificateSet(((Asn1Object) v.elementAt(3)).encode())).getCerts();
        index = 4;
      }
    } catch (ClassCastException e) {
      e.printStackTrace();
    }

    if (v.size() > index) {
      try {
        if (((Asn1Constructed) v.elementAt(index)).getTagNumber() == 1) { // [1] TagNumber
          crls = (new CRLSet(((Asn1Object) v.elementAt(index)).encode())).getCRLs();
          index++;
        }
      } catch (ClassCastException e) {
      }

      // -- signer infoint SignerInfoS
      signerInfos = new HashSet();
      s = ((AsnSet) v.elementAt(index)).getComponents();
      for (int i = 0; i < s.size(); i++) {
        info = new SignerInfo(((Asn1Object) s.elementAt(i)).encode());
        signerInfos.add(info);

        if (info.getSignedAttrsMessageDigestValue() != null)
          signedAttrsMessageDigestValue = info.getSignedAttrsMessageDigestValue();
      }
    } else {
      signerInfos = new HashSet();
    }
  }
	
	/**
	 * CRL 집합 반환
	 */
	public final Set getCRLs() {
		return crls;
	}

	/**
	 * 인증서 집합 반환
	 */
	public final Set getCertificates() {
		return certificates;
	}

	/**
	 * 컨텐츠 정보 객체 반환
	 */
	public final ContentInfo getContentInfo() {
		return contentInfo;
	}
	
	/**
	 * 해쉬 알고리즘 집합 반환
	 */
	public final Set getDigestAlgorithm() {		
		return digestAlgos;
	}
	
	/**
	 * Null when no signer carried a signed-attributes message digest.
	 */
	public final byte[] getSignedAttrsMessageDigestValue() {
		return signedAttrsMessageDigestValue;
	}
	
	/**
	 * 서명 원문 반환
	 */
	public final byte[] getSignedMessage() {
		// Only valid when the content is an OCTET STRING; other content types throw
		// ClassCastException.
		return ((Asn1OctetString) contentInfo.getContent()).getOctets();
	}
	
	/**
	 * 서명자정보 집합 반환
	 */
	public final Set getSignerInfos() {
		return signerInfos;
	}
	
	/**
	 * 버전 반환
	 */
	public final int getVersion() {
		return version;
	}
}
