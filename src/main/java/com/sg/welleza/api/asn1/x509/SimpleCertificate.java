/*
 * Reads a DER-encoded X.509 certificate from a file and keeps only three things from it: the
 * subject DN, the end of the validity period and the certificate policy identifiers. A constructor
 * reads the file bytes through SGFile and hands the outer sequence to parse, which checks the
 * shape and passes the to-be-signed part to parseTBSCertificate. parseTBSCertificate fills the
 * fields in order. It finds the extensions block, then uses findX509Extension and
 * parseCertificatePolicies to fill policyIdentifiers. The getters only return what parsing stored,
 * so an instance is fully populated once its constructor returns.
 */
package com.sg.welleza.api.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * <P>DESC : Lightweight certificate parser (subject DN, end date, certificate policies)</P>
 * 
 */
public class SimpleCertificate {
	
	/**
	 * Extension identifier matched against each extension's OID to locate the certificate policies
	 * extension.
	 */
	static DERObjectIdentifier id_certificatePolicy = new DERObjectIdentifier("2.5.29.32");

	/**
	 * Shared by all instances to render endDate as a 14-digit year-to-second string.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private Date endDate;
	/**
	 * Stays null when the certificate has no policies extension, or when that extension's value
	 * cannot be decoded.
	 */
	private String[] policyIdentifiers;
	private String subjectDN;
	
	/**
	 * Reads the whole file and parses it at once; an IOException from reading or from ASN.1
	 * decoding propagates to the caller.
	 */
	public SimpleCertificate(String path) throws IOException {
		this.parse(ASN1Sequence.getInstance(ASN1Object.fromByteArray(SGFile.readBytes(path))));
	}
	/**
	 * Same as the one-argument constructor, but lets SGFile read through a caller-supplied buffer
	 * so one buffer can be reused across many certificates.
	 */
	public SimpleCertificate(String path, ByteBuffer buf) throws IOException {
		this.parse(ASN1Sequence.getInstance(ASN1Object.fromByteArray(SGFile.readBytes(path, buf))));
	}

	/**
	 * TEST MAIN METHOD
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		
		// Times 5000 parses with each constructor and prints the elapsed milliseconds for each.
		long t1 = System.currentTimeMillis();
		SimpleCertificate sc = null;
		for(int i=0; i<5000; i++) {
			sc = new SimpleCertificate("cert/signCert.der");
			sc.getSubjectDN();
			sc.getEndDateString();
		}
		System.out.println(System.currentTimeMillis() - t1);
		
		t1 = System.currentTimeMillis();
		sc = null;
		ByteBuffer buf = ByteBuffer.allocate(8192);
		for(int i=0; i<5000; i++) {
			sc = new SimpleCertificate("cert/signCert.der", buf);
			sc.getSubjectDN();
			sc.getEndDateString();
		}
		System.out.println(System.currentTimeMillis() - t1);
		
		
		t1 = System.currentTimeMillis();
		for(int i=0; i<5000; i++) {
		}
		System.out.println(System.currentTimeMillis() - t1);
	}
	
	
	
	/**
	 * Each element of c is an Extension sequence of OID, optional critical BOOLEAN and OCTET
	 * STRING value. A size of 3 means the critical flag is present. A size of 2 means it was
	 * omitted, so it is taken as false. Returns the first match, or null when no element carries
	 * oid.
	 */
	public X509Extension findX509Extension(DERObjectIdentifier oid, ASN1Sequence c) {
		Enumeration<?> e = c.getObjects();
		while(e.hasMoreElements()) {
			ASN1Sequence s = ASN1Sequence.getInstance(e.nextElement());
			if (oid.equals(s.getObjectAt(0))) {
				if (s.size() == 3)
					return new X509Extension(DERBoolean.getInstance(s.getObjectAt(1)), ASN1OctetString.getInstance(s.getObjectAt(2)));
				if (s.size() == 2)
					return new X509Extension(false, ASN1OctetString.getInstance(s.getObjectAt(1)));
				// Any other size cannot be a valid Extension, so the first matching element with a
				// wrong size aborts the search.
				throw new IllegalArgumentException("Bad sequence size: " + s.size());
			}
		}
		return null;
	}

	public Date getEndDate() {
		return this.endDate;
	}
	
	public String getEndDateString() {
		// Throws if called before endDate is set, which cannot happen after a constructor
		// completes without error.
		return df.format(this.endDate);
	}
	
	public String getOID() {
		return "";
	}
	
	/**
	 * POLICY ID(User Sign/Encrypt 구분자)
	 */
	public String[] getPolicyIdentifiers() {
		return this.policyIdentifiers;
	}

	/**
	 * DN
	 */
	public String getSubjectDN() {
		return this.subjectDN;
	}

	/**
	 * A Certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signature }; only element 0
	 * is read, and the signature is not checked.
	 */
	public void parse(ASN1Sequence sq) {
		if (sq.size() != 3) {
			throw new IllegalArgumentException("sequence wrong size for a certificate");
		}
		ASN1Sequence tbsCertInfo = (ASN1Sequence) sq.getObjectAt(0);
		this.parseTBSCertificate(tbsCertInfo);
	}

	/**
	 * certificate policy parsing
	 * @param aObj
	 */
	public void parseCertificatePolicies(ASN1Object aObj) {
		// Any other object type leaves policyIdentifiers unchanged.
		if(aObj instanceof ASN1Sequence) {
			ASN1Sequence certificatePolicies = (ASN1Sequence)aObj;
			// One slot per PolicyInformation; qualifiers are ignored and only the policy OID's
			// dotted string is kept.
			this.policyIdentifiers = new String[certificatePolicies.size()];
			for(int i=0; i<certificatePolicies.size(); i++) {
				this.policyIdentifiers[i] = PolicyInformation.getInstance(certificatePolicies.getObjectAt(i)).getPolicyIdentifier().getId();
			}
		}
	}
	
	/**
	 * Basic syntax parsing
	 * @param tbsCertInfo
	 */
	public void parseTBSCertificate(ASN1Sequence tbsCertInfo) {
		// start shifts every index by -1 when the optional [0] version tag is absent. The listed
		// positions below therefore assume the version is present: with it, validity is at 4;
		// without it, validity is at 3.
		int start = 0;
		if((tbsCertInfo.getObjectAt(0)) instanceof DERTaggedObject) {
			start = start + 0;
		}else {
			start = start - 1;
		}
		
		/*
		 *  tbsCertInfo[0]	: tagged version
		 *  tbsCertInfo[1]	: serial number
		 *  tbsCertInfo[2]	: signature oid
		 *  tbsCertInfo[3]	: issuer DN
		 *  tbsCertInfo[4]	: validity(NotBefore, NotAfter)
		 *  tbsCertInfo[5]	: Subject DN
		 *  tbsCertInfo[6]	: SubjectPublicKeyInfo
		 *  tbsCertInfo[7..n] : optional extenstions (extension object)
		 */
		ASN1Sequence tmp = (ASN1Sequence)tbsCertInfo.getObjectAt(start + 4);
		// Validity is SEQUENCE { notBefore, notAfter }, so element 1 is the end date.
		this.endDate = Time.getInstance(tmp.getObjectAt(1)).getDate();
		// The DN is rendered with X509Name's default attribute labels, and true selects reversed
		// order.
		this.subjectDN = X509Name.getInstance(tbsCertInfo.getObjectAt(start + 5)).toString(true, X509Name.DefaultSymbols);
		
		//parsing X509 Extensions
		X509Extension certPolicyExt = null;
		// Walks from the last TBS element back to the one after SubjectPublicKeyInfo. For example,
		// with a version and eight elements, j runs only as 1, reading index 7. Trailing elements
		// are all context-tagged optional fields.
		for(int j = tbsCertInfo.size()-start-6-1; j>0; j--) {
			//get extension object
			DERTaggedObject o = (DERTaggedObject)tbsCertInfo.getObjectAt(start + 6 + j);
			// Tag 3 is the extensions block; tags 1 and 2 (unique IDs) are skipped.
			if(o.getTagNo() == 3) {
				//certificate policy oid = 2.5.29.32
				certPolicyExt = this.findX509Extension(id_certificatePolicy, (ASN1Sequence)o.getObject());
			}
		}
		try {
			// The extension's OCTET STRING wraps a DER-encoded CertificatePolicies sequence, which
			// must be decoded again. A decode failure is swallowed, leaving policyIdentifiers
			// null.
			if(certPolicyExt != null) this.parseCertificatePolicies(ASN1Object.fromByteArray(certPolicyExt.getValue().getOctets()));
		}catch(IOException ignore) {}
	}
}
