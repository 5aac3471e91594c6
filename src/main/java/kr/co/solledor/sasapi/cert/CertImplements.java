/*
 * Keeps one chosen certificate, and then its private key and R, as state shared by all methods.
 * Calls must come in order: findCert sets folder and cert, verifyPassword reads signPri.key from
 * that folder and fills key and random, and only then can the enveloping and signing methods give
 * a result. Choosing another certificate clears key and random, so the password must be checked
 * again. Apart from a JSON parse error in findCert, failures show up as false, a negative code or
 * an empty string.
 */
package kr.co.solledor.sasapi.cert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.crypt.KISA_SEED_CBC;
import kr.co.solledor.sasapi.pkcs.EncryptedPrivateKeyInfo;
import kr.co.solledor.sasapi.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

/**
 * The user's certificate for iSASXecure. findCert picks one of CertManager3's list; verifyPassword
 * opens its signPri.key (SEED-CBC under PBKDF1-SHA1, or PBES2 with PBKDF2-SHA1) and keeps the RSA
 * key and its random number R (the attribute 1.2.410.200004.10.1.1.3); then it signs (PKCS#7
 * SignedData) and envelopes the holder's ID number with R for a server (the VID check).
 */
public class CertImplements {
	/**
	 * Attribute type of R; it is read from the decrypted key's attributes and written back as the
	 * unsigned attribute of a signature.
	 */
	private static final String OID_RANDOM_NUM = "1.2.410.200004.10.1.1.3";

	private File folder;
	private X509Certificate cert;
	private PrivateKey key;
	private byte[] random;
	private String idNum = "";
	private String vidInfo = "";

	/**
	 * certInfo is an item of CertManager3.getCertListToJson; its Path, else its Serial, picks the
	 * certificate.
	 */
	public boolean findCert(String certInfo) throws ParseException {
		JSONObject wanted = (JSONObject) new JSONParser().parse(certInfo);
		for (File candidate : CertManager3.certFolders()) {
			try {
				X509Certificate c = CertManager3.readCert(candidate);
				// Path must equal the absolute path exactly. Serial is compared, ignoring case,
				// with lower-case hex, so "1A2B" matches. A missing Serial becomes the text
				// "null", which matches no serial.
				if (candidate.getAbsolutePath().equals(wanted.get("Path"))
						|| c.getSerialNumber().toString(16).equalsIgnoreCase(String.valueOf(wanted.get("Serial")))) {
					folder = candidate;
					cert = c;
					// The key and R of the previous certificate are dropped, so verifyPassword
					// must run again.
					key = null;
					random = null;
					return true;
				}
			} catch (Exception e) {
				Logger.log("findCert skips " + candidate + " : " + e.getMessage());
			}
		}
		return false;
	}

	public String getSerial() {
		return cert == null ? "" : cert.getSerialNumber().toString(16);
	}

	public void setIDNum(String value) {
		idNum = value == null ? "" : value;
	}

	public boolean verifyPassword(String password) {
		if (folder == null) {
			return false;
		}
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Files.readAllBytes(new File(folder, "signPri.key").toPath()));
			info.parse();
			// decrypt gives null when SEED-CBC decryption fails; a wrong password normally shows
			// up this way, as padding that does not check out.
			byte[] pkcs8 = decrypt(info, password);
			if (pkcs8 == null) {
				return false;
			}
			// The PKCS#8 bytes are parsed twice: here for the attributes that carry R, and then by
			// KeyFactory for the RSA key.
			PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(pkcs8);
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// Reset first, so a key without the R attribute leaves random null; envelopIdNum then
			// returns -1, and signing with R returns "".
			random = null;
			ASN1Set attributes = keyInfo.getAttributes();
			for (int i = 0; attributes != null && i < attributes.size(); i++) {
				Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
				if (OID_RANDOM_NUM.equals(attribute.getAttrType().getId())) {
					random = DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getBytes();
				}
			}
			return true;
		} catch (Exception e) {
			key = null;
			return false;
		}
	}

	private static byte[] decrypt(EncryptedPrivateKeyInfo info, String password) throws Exception {
		byte[] keyBytes;
		byte[] iv;
		// PBES2: the key is PBKDF2 with HMAC-SHA1 over info's salt and iteration count, 128 bits
		// long for SEED, and the IV is taken from info.
		if ("1.2.840.113549.1.5.13".equals(info.getOID())) {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			keyBytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), info.getSalt(),
					info.getIterationCount(), 128)).getEncoded();
			iv = info.getIV();
		} else {
			// Otherwise a PBKDF1-style chain: SHA-1 of the UTF-8 password followed by the salt,
			// then SHA-1 of that result again and again.
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] dk = sha1.digest(concat(password.getBytes(StandardCharsets.UTF_8), info.getSalt()));
			// The first digest is already done, so a count of 2048 gives 2048 digests in all, and
			// a count of 1 or less gives just one.
			for (int i = 1; i < info.getIterationCount(); i++) {
				dk = sha1.digest(dk);
			}
			// The key is the first 16 of the 20 digest bytes; the IV is the first 16 bytes of
			// SHA-1 over the remaining 4 bytes, dk[16..19].
			keyBytes = Arrays.copyOf(dk, 16);
			iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		}
		byte[] data = info.getData();
		return KISA_SEED_CBC.SEED_CBC_Decrypt(keyBytes, iv, data, 0, data.length);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * Envelopes the ID number (args[1], else the one set) with R for the server whose certificate
	 * is args[0] (Base64 DER): RSA encryption of SEQUENCE { PrintableString idn, BIT STRING R }. 0 on
	 * success (getVIDInfo then gives it), -1 when the key is not open, -2 for a bad server
	 * certificate.
	 */
	public int envelopIdNum(String... args) {
		if (key == null || random == null) {
			return -1;
		}
		try {
			// A second argument overrides the stored ID number. With no arguments at all, args[0]
			// below throws and the result is -2.
			String idn = args.length > 1 ? args[1] : idNum;
			X509Certificate server = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(Base64.decode(args[0])));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, server.getPublicKey());
			// RSA PKCS#1 v1.5 takes at most the modulus length minus 11 bytes, which is 245 for a
			// 2048-bit key; longer content throws and gives -2.
			byte[] content = new DERSequence(new ASN1Encodable[]{new DERPrintableString(idn), new DERBitString(random)}).getEncoded();
			vidInfo = new String(Base64.encode(cipher.doFinal(content)));
			return 0;
		} catch (Exception e) {
			return -2;
		}
	}

	public String getVIDInfo() {
		return vidInfo;
	}

	public String signDataCMS(String algorithm, String data, String valid) {
		return sign(algorithm, data, false, valid);
	}

	/**
	 * The same signature carrying R as an unsigned attribute, unless vidRandom is empty, "0", "N" or
	 * "false".
	 */
	public String signDataWithVID(String algorithm, String data, String vidRandom, String valid) {
		// Example: "Y" or "1" adds R; "n", "FALSE", "0", "" or null do not.
		boolean withRandom = vidRandom != null && !vidRandom.isEmpty() && !"0".equals(vidRandom)
				&& !"N".equalsIgnoreCase(vidRandom) && !"false".equalsIgnoreCase(vidRandom);
		return sign(algorithm, data, withRandom, valid);
	}

	/**
	 * Base64 of a PKCS#7 SignedData holding the data, the certificate and one SHA1 or SHA256 (the
	 * default) RSA signature; "" when no key is open, or valid is "Y" and the certificate is out of
	 * its validity.
	 */
	private String sign(String algorithm, String data, boolean withRandom, String valid) {
		// Asking for R when the key had none also gives "", not a signature without R.
		if (key == null || cert == null || (withRandom && random == null)) {
			return "";
		}
		try {
			if ("Y".equalsIgnoreCase(valid)) {
				// An expired or not-yet-valid certificate throws here, and the catch below turns
				// that into "".
				cert.checkValidity();
			}
			// Example: "sha-1", "SHA1" and "SHA1withRSA" all select SHA-1; null, "SHA256" or
			// anything else selects SHA-256.
			boolean sha1 = algorithm != null && algorithm.toUpperCase().replace("-", "").startsWith("SHA1");
			String digestName = sha1 ? "SHA-1" : "SHA-256";
			AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(
					sha1 ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1"), DERNull.INSTANCE);
			byte[] content = data.getBytes(StandardCharsets.UTF_8);

			ASN1EncodableVector signed = new ASN1EncodableVector();
			// Signed attributes hold the content type and the digest of the content; the signature
			// covers these attributes, not the content directly.
			signed.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(CMSObjectIdentifiers.data)));
			signed.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
					new DERSet(new DEROctetString(MessageDigest.getInstance(digestName).digest(content)))));
			DERSet signedAttributes = new DERSet(signed);
			Signature signature = Signature.getInstance(sha1 ? "SHA1withRSA" : "SHA256withRSA");
			signature.initSign(key);
			// The DER encoding of the SET is what gets signed, and the same DERSet object goes
			// into SignerInfo, so the bytes signed and the bytes sent are identical.
			signature.update(signedAttributes.getEncoded());

			Certificate certificate = Certificate.getInstance(cert.getEncoded());
			DERSet unsigned = withRandom ? new DERSet(new Attribute(new ASN1ObjectIdentifier(OID_RANDOM_NUM),
					new DERSet(new DERBitString(random)))) : null;
			SignerInfo signerInfo = new SignerInfo(
					new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(), certificate.getSerialNumber().getValue())),
					digestAlg, signedAttributes, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new DEROctetString(signature.sign()), unsigned);
			SignedData signedData = new SignedData(new DERSet(digestAlg),
					new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)),
					new DERSet(certificate), null, new DERSet(signerInfo));
			return new String(Base64.encode(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded("DER")));
		} catch (Exception e) {
			Logger.log("sign error : " + e.getMessage());
			return "";
		}
	}
}
