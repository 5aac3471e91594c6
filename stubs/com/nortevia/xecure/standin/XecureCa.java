/*
 * Stand-in for the certificate authority that the Xecure engine's CA requests reach (CoreWrapper's
 * HTTP form POST to http://<address>:<port>/), on 127.0.0.1 with its own key, made at start. The
 * bank registers a subject (register) and gets the reference number and authorisation code the
 * customer requests with. op=request and op=reissue issue a certificate of the request's public key
 * to the registered subject of ref/auth; op=renew issues one to the subject sent when proof is the
 * signature of the new key by the key of the subject's last certificate from this CA. Certificates
 * are valid for a year under the yessign personal policy. Answer: code=0 with cert=<base64 DER>, or
 * code=7 with msg. Start: XecureCa.start(); the port is port(); stop().
 */
package com.nortevia.xecure.standin;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.LocalHttpServer;

public final class XecureCa extends LocalHttpServer {
	private static final X500Name NAME = new X500Name("C=KR,O=yessign,OU=AccreditedCA,CN=Xecure stand-in CA");
	private static final String POLICY = "1.2.410.200005.1.1.1";
	private static final long YEAR = 365L * 24 * 3600 * 1000;
	public static final AlgorithmIdentifier SHA256_RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
			DERNull.INSTANCE);

	private final SecureRandom random = new SecureRandom();
	private final KeyPair key;
	/** "ref/auth" of each registration, to its subject. */
	private final Map<String, String> registered = new ConcurrentHashMap<>();
	/** The key of the last certificate issued to each subject. */
	private final Map<String, PublicKey> issued = new ConcurrentHashMap<>();

	private XecureCa() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		key = gen.generateKeyPair();
		server.createContext("/", ex -> reply(ex, 200, answer(form(read(ex.getRequestBody()))).getBytes(StandardCharsets.UTF_8)));
	}

	public static XecureCa start() throws Exception {
		return new XecureCa();
	}

	/** Registers subject (a DN as the engine writes it, "cn=…,…,c=KR"); returns its reference number and authorisation code. */
	public String[] register(String subject) {
		String[] order = { String.format("%08d", random.nextInt(100000000)), String.format("%010d", random.nextInt(1000000000)) };
		registered.put(order[0] + "/" + order[1], subject);
		return order;
	}

	private String answer(Map<String, String> f) {
		try {
			byte[] spki = Base64.getDecoder().decode(f.get("key"));
			String subject;
			if ("renew".equals(f.get("op"))) {
				subject = f.get("subject");
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(issued.get(subject));
				s.update(spki);
				if (!s.verify(Base64.getDecoder().decode(f.get("proof"))))
					subject = null;
			} else {
				subject = registered.get(f.get("ref") + "/" + f.get("auth"));
			}
			if (subject == null)
				return "code=7\nmsg=refused\n";
			PublicKey holder = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
			byte[] cert = issue(subject, spki);
			issued.put(subject, holder);
			return "code=0\ncert=" + Base64.getEncoder().encodeToString(cert) + "\n";
		} catch (Exception e) {
			return "code=7\nmsg=" + e + "\n";
		}
	}

	private byte[] issue(String subject, byte[] spki) throws Exception {
		RDN[] rdns = new X500Name(BCStyle.INSTANCE, subject).getRDNs();
		RDN[] ordered = new RDN[rdns.length];
		for (int i = 0; i < rdns.length; i++)
			ordered[i] = rdns[rdns.length - 1 - i];
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new ASN1Integer(random.nextLong() >>> 1));
		g.setIssuer(NAME);
		g.setSubject(new X500Name(ordered));
		g.setStartDate(new Time(new Date(now)));
		g.setEndDate(new Time(new Date(now + YEAR)));
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(spki));
		g.setSignature(SHA256_RSA);
		ExtensionsGenerator ext = new ExtensionsGenerator();
		ext.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
		g.setExtensions(ext.generate());
		return sign(g.generateTBSCertificate(), key.getPrivate());
	}

	/** The certificate of tbs (whose signature algorithm is SHA256_RSA), signed with issuerKey. */
	public static byte[] sign(TBSCertificate tbs, PrivateKey issuerKey) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(issuerKey);
		s.update(tbs.getEncoded("DER"));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(SHA256_RSA);
		v.add(new DERBitString(s.sign()));
		return new DERSequence(v).getEncoded("DER");
	}
}
