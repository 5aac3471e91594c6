/*
 * Builds a small in-memory PKI for tests. It holds one CA key pair and one user key pair, X.509 v3
 * certificates signed through XecureCa, an NPKI encrypted key file for USER_KEY, and the VID
 * digest embedded in user certificates. Every certificate from userCert holds USER_KEY, so
 * signatures for any of them verify with the same public key; such certificates differ only in
 * subject CN, serial and validity. Validity is counted in whole days from the current clock, so
 * the dates change with each run.
 */
package com.selvetra.ks;

import com.nortevia.xecure.standin.XecureCa;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/** Test certificates: a CA and a user key pair, certificates signed by the CA, NPKI key files and VIDs. */
public final class TestPki {
	public static final String POLICY = "1.2.410.200005.1.1.1";
	public static final String PASSWORD = "pass1234!";
	public static final String IDN = "8001011234567";
	/**
	 * Both 2048-bit pairs are generated once when the class loads, so certificates and key files
	 * made in different tests match each other.
	 */
	public static final KeyPair CA_KEY = keyPair();
	public static final KeyPair USER_KEY = keyPair();
	public static final X500Name CA_NAME = name("TestCA", "AccreditedCA", "yessign");
	/**
	 * RANDOM holds the bytes 1 to 20, filled in by the static block. It feeds both the VID and the
	 * key file, so the two agree.
	 */
	public static final byte[] RANDOM = new byte[20];
	/**
	 * Milliseconds per day, as a long, so products such as 3650 * DAY do not overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	static {
		for (int i = 0; i < RANDOM.length; i++)
			RANDOM[i] = (byte) (i + 1);
	}

	public static KeyPair keyPair() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			return gen.generateKeyPair();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that static field initialisers can call this
			// method.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * RDNs are added in the order C, O, OU, CN.
	 */
	public static X500Name name(String cn, String ou, String o) {
		return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "KR").addRDN(BCStyle.O, o)
				.addRDN(BCStyle.OU, ou).addRDN(BCStyle.CN, cn).build();
	}

	public static byte[] caCert() {
		// Self-signed: subject and issuer are both CA_NAME, the certificate is signed with
		// CA_KEY's own private key, its serial is 1, it is valid from yesterday for 3650 days, and
		// it carries basicConstraints CA=true.
		return cert(CA_NAME, CA_NAME, CA_KEY.getPrivate(), CA_KEY.getPublic(), 1, -1, 3650, null, null, true);
	}

	/** A user certificate of USER_KEY from the CA, valid from yesterday for days, with the VID of IDN and RANDOM. */
	public static byte[] userCert(String cn, int days) {
		// The serial depends only on the CN length ("Signer" gives 1006), so two CNs of the same
		// length get the same serial.
		return cert(name(cn, "personal", "yessign"), CA_NAME, CA_KEY.getPrivate(), USER_KEY.getPublic(), 1000 + cn.length(),
				-1, days, POLICY, vid(IDN, RANDOM), false);
	}

	public static byte[] cert(X500Name subject, X500Name issuer, PrivateKey issuerKey, PublicKey key, long serial, int fromDays,
			int toDays, String policy, byte[] vid, boolean ca) {
		// A keyUsage of 0 adds no KeyUsage extension.
		return cert(subject, issuer, issuerKey, key, serial, fromDays, toDays, policy, vid, ca, 0);
	}

	/** As above, with the KeyUsage bits keyUsage (none when 0). */
	public static byte[] cert(X500Name subject, X500Name issuer, PrivateKey issuerKey, PublicKey key, long serial, int fromDays,
			int toDays, String policy, byte[] vid, boolean ca, int keyUsage) {
		try {
			long now = System.currentTimeMillis();
			V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
			g.setSerialNumber(new ASN1Integer(serial));
			g.setIssuer(issuer);
			g.setSubject(subject);
			// Offsets are relative to now: a fromDays of -1 starts the validity 24 hours before
			// the call.
			g.setStartDate(new Time(new Date(now + fromDays * DAY)));
			g.setEndDate(new Time(new Date(now + toDays * DAY)));
			g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
			g.setSignature(XecureCa.SHA256_RSA);
			ExtensionsGenerator ext = new ExtensionsGenerator();
			// basicConstraints and keyUsage are marked critical, while the policy and the subject
			// alternative name are not.
			if (ca)
				ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			if (keyUsage != 0)
				ext.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			if (policy != null)
				ext.addExtension(Extension.certificatePolicies, false,
						new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
			if (vid != null)
				ext.addExtension(Extension.subjectAlternativeName, false, altName(vid));
			g.setExtensions(ext.generate());
			return XecureCa.sign(g.generateTBSCertificate(), issuerKey);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The identity otherName; its encoding ends with the 32-byte VID. */
	private static GeneralNames altName(byte[] vid) {
		// The VID sits in an OCTET STRING after an algorithm identifier, nested in sequences after
		// the PrintableString "tester", under an explicit [0] tag in an otherName.
		ASN1Encodable vidInfo = new DERSequence(new ASN1Encodable[] {
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), new DEROctetString(vid) });
		ASN1Encodable value = new DERSequence(new ASN1Encodable[] { new DERPrintableString("tester"),
				new DERSequence(new DERSequence(vidInfo)) });
		return new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, value) })));
	}

	/** SHA-256(SHA-256(SEQUENCE { PrintableString idn, BIT STRING random })). */
	public static byte[] vid(String idn, byte[] random) {
		try {
			// The BIT STRING wraps all bytes of random, and the DER of the sequence is hashed
			// twice.
			byte[] seq = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) })
					.getEncoded("DER");
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(md.digest(seq));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The RSAPrivateKey DER of a key pair. */
	public static byte[] rsaKey(KeyPair kp) {
		try {
			// Unwraps the PKCS#8 PrivateKeyInfo from getEncoded to the inner RSAPrivateKey
			// structure.
			return PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** USER_KEY as an NPKI key file under password, carrying RANDOM. */
	public static byte[] userKeyFile(String password) {
		try {
			// The key file is built by the engine's own KSPkcs8 and embeds RANDOM, so the engine
			// can open it with PASSWORD.
			return new KSPkcs8().EncryptedPrivateKeyInfo(rsaKey(USER_KEY), password.getBytes(), RANDOM);
		} catch (KSException e) {
			throw new IllegalStateException(e);
		}
	}

	public static File write(File f, byte[] data) throws IOException {
		// Parent folders are created first so callers can name nested paths; an existing file is
		// overwritten.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}
}
