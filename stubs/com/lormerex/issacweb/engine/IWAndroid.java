/*
 * Stand-in for the IssacWeb native library libIWAndroid.so: the Java side of the JNI library built
 * from stubs/native/iwandroid.c, whose functions hand each IssacWebAPI native call to the static
 * method of the same name here. Only the calls of the random, hash, base64, symmetric cipher,
 * PKCS#7 signature, certificate, private key and VID jobs are served.
 *
 * Certificates and private keys are handles (CertCreate, PrvkeyCreate): small arrays naming an
 * object held here. Key files are PKCS#8 under pbeWithSHA1AndSEED (SHA-1 iterated over password
 * and salt; key = first 16 bytes, IV = SHA-1 of the last 4), the plain key carrying its VID random
 * as an attribute. Symmetric ciphers: algorithm 0 SEED, 1 ARIA, 2 AES; Encrypt/Decrypt use CBC with
 * a zero IV and PKCS#5 padding; EncryptEx/DecryptEx take the mode (1 ECB, 2 CBC, 3 CFB, 5 OFB,
 * 9 CTR), the IV, padopt 1 for PKCS#5 padding or 0 for none, and base64 text for the cipher text.
 * Status codes: 0 success, 3002 bad input, 3009 wrong password, 3010 bad data, -1 other failure.
 */
package com.lormerex.issacweb.engine;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.ARIAEngine;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.modes.CFBBlockCipher;
import org.spongycastle.crypto.modes.OFBBlockCipher;
import org.spongycastle.crypto.modes.SICBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IWAndroid {
	private static final int OK = 0;
	private static final int BAD_INPUT = 3002;
	private static final int WRONG_PASSWORD = 3009;
	private static final int BAD_DATA = 3010;
	private static final int FAIL = -1;
	private static final ASN1ObjectIdentifier PBE_SHA1_SEED = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
	private static final ASN1ObjectIdentifier VID_RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
	private static final int ITERATIONS = 2048;
	private static final SecureRandom random = new SecureRandom();
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
			"keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/** A certificate handle's object: its DER. */
	private static final class CertObject {
		byte[] der;
	}

	/** A private key handle's object: the key file as read and the plain PrivateKeyInfo. */
	private static final class KeyObject {
		byte[] encrypted;
		PrivateKeyInfo info;
	}

	private static final Map<Integer, Object> handles = new HashMap<>();
	private static int nextId = 1;

	private IWAndroid() {
	}

	// ---- random, hash, base64

	public static String GetVersion() {
		return "IWAndroid stand-in 1.0";
	}

	public static byte[] GenerateRandom(int len) {
		byte[] b = new byte[len];
		random.nextBytes(b);
		return b;
	}

	/** alg 0 SHA-1, 1 SHA-256. */
	public static byte[] GetHashValue(byte[] data, int len, int alg) {
		return GetHashValueEx(data, len, alg);
	}

	public static byte[] GetHashValueEx(byte[] data, int len, int alg) {
		try {
			MessageDigest md = MessageDigest.getInstance(alg == 1 ? "SHA-256" : "SHA-1");
			md.update(data, 0, len);
			return md.digest();
		} catch (Exception e) {
			return null;
		}
	}

	public static String Base64Encode(byte[] data, int len) {
		byte[] in = new byte[len];
		System.arraycopy(data, 0, in, 0, len);
		return Base64.getEncoder().encodeToString(in);
	}

	public static byte[] Base64Decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	// ---- symmetric ciphers

	public static byte[] Encrypt(byte[] data, int len, byte[] key, int keyLen, int alg) {
		return crypt(true, data, len, key, keyLen, alg, 2, new byte[16], 1);
	}

	public static byte[] Decrypt(byte[] data, int len, byte[] key, int keyLen, int alg) {
		return crypt(false, data, len, key, keyLen, alg, 2, new byte[16], 1);
	}

	public static byte[] EncryptEx(byte[] data, int len, byte[] key, int keyLen, int alg, int mode, byte[] iv, int ivLen, int padopt) {
		byte[] enc = crypt(true, data, len, key, keyLen, alg, mode, ivOf(iv, ivLen), padopt);
		return enc == null ? null : Base64.getEncoder().encode(enc);
	}

	public static byte[] DecryptEx(byte[] text, int len, byte[] key, int keyLen, int alg, int mode, byte[] iv, int ivLen, int padopt) {
		try {
			byte[] enc = Base64.getMimeDecoder().decode(new String(text, 0, len, "US-ASCII"));
			return crypt(false, enc, enc.length, key, keyLen, alg, mode, ivOf(iv, ivLen), padopt);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] ivOf(byte[] iv, int ivLen) {
		byte[] out = new byte[16];
		if (iv != null)
			System.arraycopy(iv, 0, out, 0, Math.min(16, ivLen));
		return out;
	}

	private static byte[] crypt(boolean encrypt, byte[] data, int len, byte[] key, int keyLen, int alg, int mode, byte[] iv, int padopt) {
		try {
			BlockCipher engine = alg == 0 ? new SEEDEngine() : alg == 1 ? new ARIAEngine() : new AESEngine();
			BlockCipher chained;
			switch (mode) {
				case 1: chained = engine; break;
				case 2: chained = new CBCBlockCipher(engine); break;
				case 3: chained = new CFBBlockCipher(engine, 128); break;
				case 5: chained = new OFBBlockCipher(engine, 128); break;
				case 9: chained = new SICBlockCipher(engine); break;
				default: return null;
			}
			BufferedBlockCipher c = padopt == 1 ? new PaddedBufferedBlockCipher(chained) : new BufferedBlockCipher(chained);
			KeyParameter k = new KeyParameter(key, 0, keyLen);
			c.init(encrypt, mode == 1 ? k : new ParametersWithIV(k, iv));
			byte[] out = new byte[c.getOutputSize(len)];
			int n = c.processBytes(data, 0, len, out, 0);
			n += c.doFinal(out, n);
			byte[] r = new byte[n];
			System.arraycopy(out, 0, r, 0, n);
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- certificates

	public static byte[] CertCreate() {
		return newHandle(new CertObject());
	}

	public static int CertDelete(byte[] handle) {
		return release(handle);
	}

	public static int CertRead(byte[] handle, byte[] data, int size) {
		CertObject c = object(handle, CertObject.class);
		if (c == null || data == null)
			return BAD_INPUT;
		byte[] der = new byte[size];
		System.arraycopy(data, 0, der, 0, size);
		try {
			Certificate.getInstance(der);
		} catch (RuntimeException e) {
			return BAD_DATA;
		}
		c.der = der;
		return OK;
	}

	public static int ReadCertFile(byte[] handle, String fileName) {
		try {
			byte[] der = Files.readAllBytes(new File(fileName).toPath());
			return CertRead(handle, der, der.length);
		} catch (IOException e) {
			return FAIL;
		}
	}

	public static int WriteCertFile(String fileName, byte[] handle) {
		byte[] der = certDer(handle);
		if (der == null)
			return BAD_INPUT;
		return write(fileName, der);
	}

	/**
	 * 1 subject DN, 2 issuer DN ("cn=...,ou=...,o=...,c=kr"), 3 and 4 validity start and end
	 * ("yyyy-MM-dd HH:mm:ss"), 5 serial (hex), 6 key usage (names joined by " | ", as the GPKI module
	 * reads them, e.g. "digitalSignature | nonRepudiation"), 7 signature algorithm, 8 basic
	 * constraints, 9 policy OID.
	 */
	public static String CertGetInfo(byte[] handle, int infoType) {
		byte[] der = certDer(handle);
		if (der == null)
			return "";
		try {
			Certificate c = Certificate.getInstance(der);
			X509Certificate x = x509(der);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			Extensions ext = c.getTBSCertificate().getExtensions();
			switch (infoType) {
				case 1: return dn(c.getSubject());
				case 2: return dn(c.getIssuer());
				case 3: return f.format(x.getNotBefore());
				case 4: return f.format(x.getNotAfter());
				case 5: return c.getSerialNumber().getValue().toString(16);
				case 6: {
					KeyUsage ku = ext == null ? null : KeyUsage.fromExtensions(ext);
					if (ku == null)
						return "";
					byte[] bits = ku.getBytes();
					StringBuilder names = new StringBuilder();
					for (int i = 0; i < KEY_USAGES.length; i++) {
						if (i / 8 < bits.length && (bits[i / 8] & (0x80 >> (i % 8))) != 0)
							names.append(names.length() > 0 ? " | " : "").append(KEY_USAGES[i]);
					}
					return names.toString();
				}
				case 7: return x.getSigAlgName();
				case 8: {
					BasicConstraints bc = ext == null ? null : BasicConstraints.fromExtensions(ext);
					return bc == null ? "" : bc.isCA() ? "CA" : "EE";
				}
				case 9: {
					Extension p = ext == null ? null : ext.getExtension(Extension.certificatePolicies);
					return p == null ? "" : CertificatePolicies.getInstance(p.getParsedValue()).getPolicyInformation()[0]
							.getPolicyIdentifier().getId();
				}
				default: return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	// ---- private keys

	public static byte[] PrvkeyCreate() {
		return newHandle(new KeyObject());
	}

	public static int PrvkeyDelete(byte[] handle) {
		return release(handle);
	}

	/** Opens the encrypted key in data with password into the handle. */
	public static int PrvkeyRead(byte[] handle, byte[] data, int size, String password) {
		KeyObject k = object(handle, KeyObject.class);
		if (k == null || data == null || password == null)
			return BAD_INPUT;
		byte[] enc = new byte[size];
		System.arraycopy(data, 0, enc, 0, size);
		try {
			PrivateKeyInfo info = openKey(enc, password);
			if (info == null)
				return WRONG_PASSWORD;
			k.encrypted = enc;
			k.info = info;
			return OK;
		} catch (Exception e) {
			return BAD_DATA;
		}
	}

	public static int ReadPrvkeyFile(byte[] handle, String fileName, String password) {
		try {
			byte[] enc = Files.readAllBytes(new File(fileName).toPath());
			return PrvkeyRead(handle, enc, enc.length, password);
		} catch (IOException e) {
			return FAIL;
		}
	}

	public static int WritePrvkeyFile(String fileName, byte[] handle, String password) {
		byte[] enc = PrvkeyWrite(handle, password);
		return enc == null ? BAD_INPUT : write(fileName, enc);
	}

	/** The key in the handle encrypted under password, or null. */
	public static byte[] PrvkeyWrite(byte[] handle, String password) {
		KeyObject k = object(handle, KeyObject.class);
		if (k == null || k.info == null || password == null)
			return null;
		try {
			return sealKey(k.info, password);
		} catch (Exception e) {
			return null;
		}
	}

	/** Base64 of the key file last read into the handle. */
	public static String GetReadablePrvKey(byte[] handle) {
		KeyObject k = object(handle, KeyObject.class);
		return k == null || k.encrypted == null ? "" : Base64.getEncoder().encodeToString(k.encrypted);
	}

	/** Base64 of the key's VID random, "" without one. */
	public static String GetRandNumFromPrvkey(byte[] handle) {
		byte[] r = vidRandom(object(handle, KeyObject.class));
		return r == null ? "" : Base64.getEncoder().encodeToString(r);
	}

	// ---- signatures and VID

	/** PKCS#7 SignedData (SHA-256, signing time of epoch seconds time) of data by the key and certificate handles. */
	public static byte[] MakeSignature(byte[] data, int len, byte[] cert, byte[] key, long time) {
		byte[] der = certDer(cert);
		KeyObject k = object(key, KeyObject.class);
		if (der == null || k == null || k.info == null)
			return null;
		try {
			byte[] content = new byte[len];
			System.arraycopy(data, 0, content, 0, len);
			return signedData(content, der, k.info, new Date(time * 1000));
		} catch (Exception e) {
			return null;
		}
	}

	/** 0 when the SignedData's signature verifies with the certificate it carries, 1 otherwise. */
	public static int VerifySignature(byte[] sig, int len) {
		try {
			byte[] in = new byte[len];
			System.arraycopy(sig, 0, in, 0, len);
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(in).getContent());
			byte[] content = ((DEROctetString) sd.getEncapContentInfo().getContent()).getOctets();
			X509Certificate cert = x509(Certificate.getInstance(sd.getCertificates().getObjectAt(0)).getEncoded());
			SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
			boolean digestOk = false;
			for (ASN1Encodable a : si.getAuthenticatedAttributes().toArray()) {
				Attribute attr = Attribute.getInstance(a);
				if (attr.getAttrType().equals(CMSAttributes.messageDigest))
					digestOk = MessageDigest.isEqual(digest, ((DEROctetString) attr.getAttrValues().getObjectAt(0)).getOctets());
			}
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(cert.getPublicKey());
			s.update(si.getAuthenticatedAttributes().getEncoded("DER"));
			return digestOk && s.verify(si.getEncryptedDigest().getOctets()) ? 0 : 1;
		} catch (Exception e) {
			return 1;
		}
	}

	/** Base64 of a SignedData over the challenge request by the key and certificate handles. */
	public static String MakeResponse(String request, int len, byte[] key, byte[] cert) {
		byte[] sd = MakeSignature(request.getBytes(), Math.min(len, request.getBytes().length), cert, key,
				System.currentTimeMillis() / 1000);
		return sd == null ? "" : Base64.getEncoder().encodeToString(sd);
	}

	/**
	 * 0 when the certificate's VID (the last 32 bytes of its subject alternative name) equals
	 * SHA-256(SHA-256(SEQUENCE { PrintableString idn, BIT STRING random })) for the key's random.
	 */
	public static int CheckVID(byte[] cert, byte[] key, byte[] idn) {
		byte[] der = certDer(cert);
		byte[] r = vidRandom(object(key, KeyObject.class));
		if (der == null || r == null || idn == null)
			return BAD_INPUT;
		try {
			Extensions ext = Certificate.getInstance(der).getTBSCertificate().getExtensions();
			Extension alt = ext == null ? null : ext.getExtension(Extension.subjectAlternativeName);
			if (alt == null)
				return BAD_DATA;
			byte[] altName = alt.getExtnValue().getOctets();
			byte[] vid = new DERSequence(new ASN1Encodable[] { new DERPrintableString(new String(idn, "US-ASCII")),
					new DERBitString(r) }).getEncoded("DER");
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] hash = sha.digest(sha.digest(vid));
			for (int i = 0; i < hash.length; i++) {
				if (altName[altName.length - hash.length + i] != hash[i])
					return FAIL;
			}
			return OK;
		} catch (Exception e) {
			return BAD_DATA;
		}
	}

	// ---- helpers

	private static synchronized byte[] newHandle(Object o) {
		int id = nextId++;
		handles.put(id, o);
		return new byte[] { 'I', 'W', 0, 0, (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id };
	}

	private static synchronized int release(byte[] handle) {
		Integer id = id(handle);
		return id != null && handles.remove(id) != null ? OK : BAD_INPUT;
	}

	private static Integer id(byte[] h) {
		if (h == null || h.length != 8 || h[0] != 'I' || h[1] != 'W')
			return null;
		return ((h[4] & 0xff) << 24) | ((h[5] & 0xff) << 16) | ((h[6] & 0xff) << 8) | (h[7] & 0xff);
	}

	private static synchronized <T> T object(byte[] handle, Class<T> type) {
		Integer id = id(handle);
		Object o = id == null ? null : handles.get(id);
		return type.isInstance(o) ? type.cast(o) : null;
	}

	/** A certificate handle's DER, or the argument itself when it is a DER certificate. */
	private static byte[] certDer(byte[] handleOrDer) {
		CertObject c = object(handleOrDer, CertObject.class);
		if (c != null)
			return c.der;
		return handleOrDer != null && id(handleOrDer) == null && handleOrDer.length > 0 ? handleOrDer : null;
	}

	private static int write(String fileName, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(data);
			return OK;
		} catch (IOException e) {
			return FAIL;
		}
	}

	private static String dn(X500Name name) {
		RDN[] rdns = name.getRDNs();
		StringBuilder b = new StringBuilder();
		for (int i = rdns.length - 1; i >= 0; i--) {
			String key = BCStyle.INSTANCE.oidToDisplayName(rdns[i].getFirst().getType());
			if (b.length() > 0)
				b.append(',');
			b.append(key == null ? rdns[i].getFirst().getType().getId() : key.toLowerCase(Locale.ROOT))
					.append('=').append(rdns[i].getFirst().getValue());
		}
		return b.toString();
	}

	private static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static byte[] vidRandom(KeyObject k) {
		if (k == null || k.info == null || k.info.getAttributes() == null)
			return null;
		for (ASN1Encodable a : k.info.getAttributes().toArray()) {
			ASN1Sequence s = ASN1Sequence.getInstance(a);
			if (VID_RANDOM.equals(s.getObjectAt(0)))
				return DERBitString.getInstance(ASN1Set.getInstance(s.getObjectAt(1)).getObjectAt(0)).getBytes();
		}
		return null;
	}

	private static byte[] signedData(byte[] content, byte[] certDer, PrivateKeyInfo keyInfo, Date time) throws Exception {
		Certificate cert = Certificate.getInstance(certDer);
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"), DERNull.INSTANCE);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time))));
		v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(content)))));
		ASN1Set attrs = new DERSet(v);
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				new PrivateKeyInfo(keyInfo.getPrivateKeyAlgorithm(), keyInfo.parsePrivateKey()).getEncoded("DER")));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(attrs.getEncoded("DER"));
		SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert)), sha256, attrs,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(s.sign()), (ASN1Set) null);
		SignedData sd = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)),
				new DERSet(cert), null, new DERSet(si));
		return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER");
	}

	private static byte[][] keyIv(String pwd, byte[] salt, int iterations) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(pwd.getBytes("UTF-8"));
		sha1.update(salt);
		byte[] dk = sha1.digest();
		for (int i = 1; i < iterations; i++)
			dk = sha1.digest(dk);
		byte[] key = new byte[16];
		System.arraycopy(dk, 0, key, 0, 16);
		sha1.update(dk, 16, 4);
		byte[] iv = new byte[16];
		System.arraycopy(sha1.digest(), 0, iv, 0, 16);
		return new byte[][] { key, iv };
	}

	/** The plain key, or null for a wrong password; throws for data that is no encrypted key. */
	private static PrivateKeyInfo openKey(byte[] encrypted, String pwd) throws Exception {
		EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(encrypted);
		ASN1Sequence params = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
		byte[] salt = DEROctetString.getInstance(params.getObjectAt(0)).getOctets();
		int iterations = ASN1Integer.getInstance(params.getObjectAt(1)).getValue().intValue();
		byte[][] k = keyIv(pwd, salt, iterations);
		try {
			byte[] plain = crypt(false, epki.getEncryptedData(), epki.getEncryptedData().length, k[0], 16, 0, 2, k[1], 1);
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(plain);
			info.parsePrivateKey();
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] sealKey(PrivateKeyInfo info, String pwd) throws Exception {
		byte[] salt = GenerateRandom(8);
		byte[][] k = keyIv(pwd, salt, ITERATIONS);
		byte[] plain = info.getEncoded("DER");
		byte[] enc = crypt(true, plain, plain.length, k[0], 16, 0, 2, k[1], 1);
		ASN1EncodableVector params = new ASN1EncodableVector();
		params.add(new DEROctetString(salt));
		params.add(new ASN1Integer(ITERATIONS));
		return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PBE_SHA1_SEED, new DERSequence(params)), enc).getEncoded("DER");
	}
}
