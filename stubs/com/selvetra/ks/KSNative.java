/*
 * Stand-in for the KeySharp native engine (libKeySharp_Android_Core.so behind KSNative): the
 * signing, VID-envelope, chain and hash functions the KS classes call, done in Java with the JDK
 * and spongycastle. A certificate path is a certificate folder holding SignCert.der and
 * SignPri.key, or the certificate file itself with SignPri.key beside it; certificate bytes sign
 * with the SignPri.key beside the SignCert.der of those bytes under the app's data folder or the
 * SD card root. Private keys are PKCS#8 files under pbeWithSHA1AndSEED, opened with KSPkcs8.
 * Results are lengths written into the caller's buffer, or the negative KSException codes.
 */
package com.selvetra.ks;

import static com.selvetra.ks.KSException.CRYPTO_DECRYPTING_IS_FAILED;
import static com.selvetra.ks.KSException.FAIL_PKCS_BUFFER_OVERFLOW;
import static com.selvetra.ks.KSException.FAIL_PKCS_ETC;
import static com.selvetra.ks.KSException.FAIL_PKCS_IO;
import static com.selvetra.ks.KSException.KS_ERR_FAIL_TO_DECODE_CERT;
import static com.selvetra.ks.KSException.KS_ERR_SIGN_FAIL;
import static com.selvetra.ks.KSException.KS_FAIL_TO_GET_ENVELOPE;
import static com.selvetra.ks.KSException.KS_INVALID_PASSWORD;

import android.content.Context;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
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
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientIdentifier;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPrivateKey;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps no state but the shared SecureRandom and loads no native library, so every call runs in
 * Java on the caller's thread.
 */
public final class KSNative {
	private static final String CERT_FILE = "SignCert.der";
	private static final String KEY_FILE = "SignPri.key";
	private static final String SHA1 = "1.3.14.3.2.26";
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
	private static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
	/**
	 * getVersion always returns this fixed text.
	 */
	private static final String VERSION = "KS-stand-in 1.0";
	private static final SecureRandom random = new SecureRandom();
	private static KSNative instance;

	private KSNative() {
	}

	public static synchronized KSNative getInstance() {
		if (instance == null)
			instance = new KSNative();
		return instance;
	}

	// ---- CMS and brief signatures from a certificate path

	public int CMSByteSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
		return sign(result, data, readPair(certPath), pwd, false, false, null);
	}

	public int CMSByteSignWithSigningTime(byte[] result, byte[] data, String certPath, byte[] pwd, byte[] contentType) {
		return sign(result, data, readPair(certPath), pwd, true, false, contentType);
	}

	/**
	 * Like its byte-array twin below, this still adds the contentType signed attribute; the flag
	 * only leaves the data out of the SignedData.
	 */
	public int CMSByteSignWithSigningTime_NoContentType(byte[] result, byte[] data, String certPath, byte[] pwd, byte[] contentType) {
		return sign(result, data, readPair(certPath), pwd, true, true, contentType);
	}

	public int BriefByteSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
		return brief(result, data, readPair(certPath), pwd);
	}

	public int KoscomByteSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
		return sign(result, data, readPair(certPath), pwd, false, false, null);
	}

	public int KoscomByteBriefSign(byte[] result, byte[] data, String certPath, byte[] pwd) {
		return brief(result, data, readPair(certPath), pwd);
	}

	// ---- the same from certificate bytes, with the key stored beside them

	public int CMSSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
		return sign(result, data, storedPair(cert), pwd, false, false, null);
	}

	public int CMSByteSignWithSigningTime(byte[] result, byte[] data, byte[] cert, byte[] pwd, byte[] contentType) {
		return sign(result, data, storedPair(cert), pwd, true, false, contentType);
	}

	public int CMSByteSignWithSigningTime_NoContentType(byte[] result, byte[] data, byte[] cert, byte[] pwd, byte[] contentType) {
		return sign(result, data, storedPair(cert), pwd, true, true, contentType);
	}

	public int BriefSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
		return brief(result, data, storedPair(cert), pwd);
	}

	public int KoscomSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
		return sign(result, data, storedPair(cert), pwd, false, false, null);
	}

	public int KoscomBriefSign(byte[] result, byte[] data, byte[] cert, byte[] pwd) {
		return brief(result, data, storedPair(cert), pwd);
	}

	// ---- file signatures (detached CMS over source)

	public int CMSSignFile(byte[] result, String keyFilePath, byte[] cert, byte[] key, byte[] pwd, byte[] source) {
		byte[] pure = getPureKey(key, pwd);
		if (pure.length == 0)
			return KS_INVALID_PASSWORD;
		return CMSSignFile(result, cert, pure, null, null, source);
	}

	/** hashAlgOID is the dotted digest OID as text; null or empty selects SHA-256. */
	public int CMSSignFile(byte[] result, byte[] cert, byte[] key, byte[] pwd, byte[] hashAlgOID, byte[] source) {
		if (key == null || key.length == 0)
			return KS_INVALID_PASSWORD;
		String digest = hashAlgOID == null || hashAlgOID.length == 0 ? SHA256 : new String(hashAlgOID).trim();
		try {
			return copy(cms(source, cert, rsaKey(key), digest, true, true, null), result);
		} catch (Exception e) {
			return KS_ERR_SIGN_FAIL;
		}
	}

	public int GpkiBriefSign(byte[] result, byte[] data, int dataLen, byte[] cert, int certLen, byte[] key, int keyLen, int signAlg) {
		if (key == null || keyLen == 0)
			return KS_INVALID_PASSWORD;
		try {
			byte[] in = new byte[dataLen];
			System.arraycopy(data, 0, in, 0, dataLen);
			return copy(pkcs1Sign(in, rsaKey(key), signAlg == 1 ? SHA1 : SHA256), result);
		} catch (Exception e) {
			return KS_ERR_SIGN_FAIL;
		}
	}

	/** The plain RSAPrivateKey of an encrypted key file, or an empty array when pwd does not open it. */
	public byte[] getPureKey(byte[] encryptedKey, byte[] pwd) {
		try {
			KSPrivateKeyInfo info = new KSPkcs8().dEncryptedPrivateKeyInfo(encryptedKey, pwd);
			return info == null ? new byte[0] : info.getDerPrivateKey();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** 1 for a SHA-1 signed certificate, 2 for SHA-256. */
	public int getSignAlg(byte[] cert) {
		try {
			String alg = Certificate.getInstance(cert).getSignatureAlgorithm().getAlgorithm().getId();
			// Only the OID compared here gives 1; any other or unparsable algorithm gives 2, so
			// signing falls back to SHA-256.
			return alg.equals("1.2.840.113549.1.1.5") ? 1 : 2;
		} catch (RuntimeException e) {
			return 2;
		}
	}

	// ---- VID envelope: {idn, random} enveloped (SEED-CBC, RSA key transport) to the server certificate ssn

	public int EnvIDNandRandom(byte[] out, byte[] idn, int idnLen, byte[] rand, int randLen, byte[] ssn, int ssnLen) {
		byte[] id = new byte[idnLen];
		System.arraycopy(idn, 0, id, 0, idnLen);
		return envelopeVid(out, id, rand, randLen, ssn, ssnLen);
	}

	public int EnvIDNandRandomWhitoutIDN(byte[] out, byte[] rand, int randLen, byte[] ssn, int ssnLen) {
		return envelopeVid(out, new byte[0], rand, randLen, ssn, ssnLen);
	}

	private int envelopeVid(byte[] out, byte[] idn, byte[] rand, int randLen, byte[] ssn, int ssnLen) {
		try {
			byte[] r = new byte[randLen];
			System.arraycopy(rand, 0, r, 0, randLen);
			byte[] server = new byte[ssnLen];
			System.arraycopy(ssn, 0, server, 0, ssnLen);
			byte[] content = new DERSequence(new org.spongycastle.asn1.ASN1Encodable[] {
					new DERPrintableString(new String(idn, "US-ASCII")), new DERBitString(r) }).getEncoded();

			// A fresh content key and IV on every call, so enveloping the same input twice gives
			// different bytes.
			byte[] cek = new byte[16];
			byte[] iv = new byte[16];
			random.nextBytes(cek);
			random.nextBytes(iv);
			byte[] enc = KSUtil.encryptSeed(content, cek, iv);

			Certificate recipient = Certificate.getInstance(server);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, x509(server).getPublicKey());
			KeyTransRecipientInfo kt = new KeyTransRecipientInfo(
					new RecipientIdentifier(new IssuerAndSerialNumber(recipient)),
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new DEROctetString(rsa.doFinal(cek)));
			EncryptedContentInfo eci = new EncryptedContentInfo(CMSObjectIdentifiers.data,
					new AlgorithmIdentifier(SEED_CBC, new DEROctetString(iv)), new DEROctetString(enc));
			EnvelopedData env = new EnvelopedData(null, new DERSet(new RecipientInfo(kt)), eci, (ASN1Set) null);
			return copy(new ContentInfo(CMSObjectIdentifiers.envelopedData, env).getEncoded("DER"), out);
		} catch (Exception e) {
			return KS_FAIL_TO_GET_ENVELOPE;
		}
	}

	// ---- certificates and hashes

	/**
	 * Checks a chain of concatenated DER certificates, the user's first: each must be in its
	 * validity period and signed by the next, and the last by itself. 0 when it holds, -325 for a
	 * bad signature, -321 for a certificate out of its period, -213 for undecodable input.
	 */
	public int KSVerifyChain(byte[] chain, int chainLen, byte[] certBase32, int base32Len) {
		java.util.List<X509Certificate> certs = new java.util.ArrayList<>();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream in = new ByteArrayInputStream(chain, 0, chainLen);
			while (in.available() > 0)
				certs.add((X509Certificate) cf.generateCertificate(in));
		} catch (Exception e) {
			return KS_ERR_FAIL_TO_DECODE_CERT;
		}
		if (certs.isEmpty())
			return KS_ERR_FAIL_TO_DECODE_CERT;
		for (int i = 0; i < certs.size(); i++) {
			X509Certificate c = certs.get(i);
			try {
				c.checkValidity(new Date());
			} catch (Exception e) {
				return -321; // expired
			}
			try {
				c.verify(certs.get(Math.min(i + 1, certs.size() - 1)).getPublicKey());
			} catch (Exception e) {
				return -325; // signature
			}
		}
		return 0;
	}

	/** 0 when caCert's key verifies cert's signature, -1 otherwise. */
	public int checkSign(byte[] cert, byte[] caCert) {
		try {
			x509(cert).verify(x509(caCert).getPublicKey());
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public int SHA256(byte[] out, byte[] in, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(in, 0, len);
			return copy(md.digest(), out);
		} catch (Exception e) {
			return FAIL_PKCS_ETC;
		}
	}

	/** Triple-DES CBC decryption with PKCS#5 padding; the plain length, or a negative code. */
	public int TDESCBCdecrypt(byte[] out, byte[] in, int inLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, keyLen, "DESede"), new IvParameterSpec(iv, 0, ivLen));
			return copy(c.doFinal(in, 0, inLen), out);
		} catch (Exception e) {
			return CRYPTO_DECRYPTING_IS_FAILED;
		}
	}

	public int getVersion(byte[] ver) {
		return copy(VERSION.getBytes(), ver);
	}

	// ---- helpers

	private int sign(byte[] result, byte[] data, byte[][] pair, byte[] pwd, boolean attributes, boolean detached, byte[] contentType) {
		if (pair == null)
			return FAIL_PKCS_IO;
		byte[] pure = getPureKey(pair[1], pwd);
		if (pure.length == 0)
			return KS_INVALID_PASSWORD;
		try {
			return copy(cms(data, pair[0], rsaKey(pure), digestOf(pair[0]), attributes, detached, contentType), result);
		} catch (Exception e) {
			return KS_ERR_SIGN_FAIL;
		}
	}

	private int brief(byte[] result, byte[] data, byte[][] pair, byte[] pwd) {
		if (pair == null)
			return FAIL_PKCS_IO;
		byte[] pure = getPureKey(pair[1], pwd);
		if (pure.length == 0)
			return KS_INVALID_PASSWORD;
		try {
			return copy(pkcs1Sign(data, rsaKey(pure), digestOf(pair[0])), result);
		} catch (Exception e) {
			return KS_ERR_SIGN_FAIL;
		}
	}

	private static byte[][] readPair(String certPath) {
		if (certPath == null)
			return null;
		File f = new File(certPath);
		File dir = f.isDirectory() ? f : f.getParentFile();
		File certFile = f.isDirectory() ? new File(f, CERT_FILE) : f;
		try {
			return new byte[][] { read(certFile), read(new File(dir, KEY_FILE)) };
		} catch (IOException e) {
			return null;
		}
	}

	/** The pair of the SignCert.der whose bytes are cert, under the app's data folder or the SD card root. */
	private static byte[][] storedPair(byte[] cert) {
		String dataDir;
		try {
			// No Context is passed in, so the application is fetched by reflection; where none
			// exists the call throws and the lookup gives null, which sign and brief report as
			// FAIL_PKCS_IO.
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			dataDir = ((Context) app).getApplicationInfo().dataDir;
		} catch (Exception e) {
			return null;
		}
		for (String root : new String[] { dataDir, KSCertificateDirectory.SDCARD_ROOT }) {
			try (Stream<Path> files = Files.walk(Paths.get(root))) {
				// Path.endsWith matches whole name elements, so only files named exactly
				// SignCert.der count; a match under the data folder wins over the SD card.
				for (Path p : (Iterable<Path>) files.filter(f -> f.endsWith(CERT_FILE))::iterator) {
					byte[][] pair = readPair(p.toString());
					if (pair != null && Arrays.equals(pair[0], cert))
						return pair;
				}
			} catch (Exception e) {
				// a root that is missing or can't be read
			}
		}
		return null;
	}

	private static byte[] read(File f) throws IOException {
		byte[] buf = new byte[(int) f.length()];
		try (FileInputStream in = new FileInputStream(f)) {
			int off = 0;
			while (off < buf.length) {
				int n = in.read(buf, off, buf.length - off);
				if (n < 0)
					throw new IOException();
				off += n;
			}
		}
		return buf;
	}

	private static String digestOf(byte[] cert) {
		return getInstance().getSignAlg(cert) == 1 ? SHA1 : SHA256;
	}

	private static byte[] cms(byte[] data, byte[] certDer, PrivateKey key, String digestOid, boolean attributes,
			boolean detached, byte[] contentType) throws Exception {
		Certificate cert = Certificate.getInstance(certDer);
		AlgorithmIdentifier digAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE);
		ASN1ObjectIdentifier type = contentType == null ? CMSObjectIdentifiers.data : ASN1ObjectIdentifier.getInstance(contentType);
		ASN1Set signedAttrs = null;
		byte[] toSign = data;
		if (attributes) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(CMSAttributes.contentType, new DERSet(type)));
			v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
			v.add(new Attribute(CMSAttributes.messageDigest,
					new DERSet(new DEROctetString(MessageDigest.getInstance(jdkDigest(digestOid)).digest(data)))));
			signedAttrs = new DERSet(v);
			// With attributes the signature covers the DER-encoded attribute set, not the data;
			// the data enters only through its messageDigest.
			toSign = signedAttrs.getEncoded("DER");
		}
		byte[] sig = pkcs1Sign(toSign, key, digestOid);
		SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert)), digAlg, signedAttrs,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(sig),
				(ASN1Set) null);
		SignedData sd = new SignedData(new DERSet(digAlg), new ContentInfo(type, detached ? null : new DEROctetString(data)),
				new DERSet(cert), null, new DERSet(si));
		return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded("DER");
	}

	private static byte[] pkcs1Sign(byte[] data, PrivateKey key, String digestOid) throws Exception {
		Signature s = Signature.getInstance(digestOid.equals(SHA1) ? "SHA1withRSA" : "SHA256withRSA");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	private static String jdkDigest(String digestOid) {
		return digestOid.equals(SHA1) ? "SHA-1" : "SHA-256";
	}

	private static PrivateKey rsaKey(byte[] rsaPrivateKey) throws Exception {
		byte[] pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				RSAPrivateKey.getInstance(rsaPrivateKey)).getEncoded();
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	private static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Writes nothing on overflow: a 256-byte signature and a 200-byte buffer give
	 * FAIL_PKCS_BUFFER_OVERFLOW.
	 */
	private static int copy(byte[] value, byte[] out) {
		if (out == null || value.length > out.length)
			return FAIL_PKCS_BUFFER_OVERFLOW;
		System.arraycopy(value, 0, out, 0, value.length);
		return value.length;
	}
}
