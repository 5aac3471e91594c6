/*
 * Reads and writes PKCS#12 files as an in-memory list of numbered certificate and key pairs kept
 * as raw DER. load checks the MAC when the file has one, opens each content, gathers certificate
 * bags and shrouded key bags, and pairs them into entries. The getters and setCertificate work on
 * those entries, and encode rebuilds a file from them. Keys are never decrypted or re-encrypted
 * here; NPKIPrivateKey decrypts them only when asked.
 */
package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * PKCS#12 file of certificates with their password-encrypted (NPKI PKCS#8) private keys, entry 0
 * the signing pair and entry 1 the key management pair. The key bags hold the keys' own
 * encrypted form, so a key is opened with its own password; the file is protected by an
 * HMAC-SHA1 over the password. Certificates are read from plain or PBE-encrypted
 * (3DES, RC2) contents and written in plain contents.
 */
public class SGPKCS12 {
	/**
	 * Iteration count for the MAC that encode writes; load uses whatever count the file itself
	 * states.
	 */
	private static final int MAC_ITERATIONS = 2048;

	/** Entry i: certificate DER at [i][0], encrypted key at [i][1]. */
	private final List entries = new ArrayList();

	public void load(String path, String password) throws SGPKCS12Exception {
		try {
			load(SGFile.readBytes(path), password);
		} catch (IOException e) {
			throw new SGPKCS12Exception("sg.common.ioexception", e);
		}
	}

	public void load(byte[] encoded, String password) throws SGPKCS12Exception {
		// The list is cleared before parsing, so a failed load leaves no entries rather than the
		// previous file's entries.
		entries.clear();
		// A null password throws NullPointerException here, outside the try block, so it is not
		// wrapped in SGPKCS12Exception.
		char[] pwd = password.toCharArray();
		List certs = new ArrayList();
		List keys = new ArrayList();
		try {
			Pfx pfx = new Pfx(ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded)));
			// The MAC covers the octets of the outer content exactly as stored, so it is computed
			// on them before they are parsed.
			byte[] authSafe = ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
			// A file with no MacData is accepted without a password check at this point.
			if (pfx.getMacData() != null) {
				MacData md = pfx.getMacData();
				byte[] mac = mac(authSafe, pwd, md.getSalt(), md.getIterationCount().intValue());
				// A MAC mismatch is reported as invalidPassword; the rethrow clause below keeps
				// that id instead of replacing it with decodingFail.
				if (!Arrays.equals(mac, md.getMac().getDigest()))
					throw new SGPKCS12Exception("sg.pkcs12.invalidPassword");
			}
			ContentInfo[] infos = new AuthenticatedSafe(ASN1Sequence.getInstance(ASN1Object.fromByteArray(authSafe))).getContentInfo();
			for (int i = 0; i < infos.length; i++) {
				byte[] contents;
				// Contents of any other type are skipped silently; encrypted contents are opened
				// with the same file password.
				if (infos[i].getContentType().equals(PKCSObjectIdentifiers.data)) {
					contents = ASN1OctetString.getInstance(infos[i].getContent()).getOctets();
				} else if (infos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
					EncryptedData ed = EncryptedData.getInstance(infos[i].getContent());
					contents = decrypt(ed.getEncryptionAlgorithm(), pwd, ed.getContent().getOctets());
				} else {
					continue;
				}
				ASN1Sequence bags = ASN1Sequence.getInstance(ASN1Object.fromByteArray(contents));
				for (int j = 0; j < bags.size(); j++) {
					SafeBag bag = new SafeBag(ASN1Sequence.getInstance(bags.getObjectAt(j)));
					// A bag with no localKeyId attribute gets a null id, which the pairing step
					// below treats as a match by position.
					byte[] id = localKeyId(bag.getBagAttributes());
					if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
						CertBag cb = new CertBag(ASN1Sequence.getInstance(bag.getBagValue()));
						certs.add(new Object[] { id, ASN1OctetString.getInstance(cb.getCertValue()).getOctets() });
					} else if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
						// The whole EncryptedPrivateKeyInfo is kept as DER, in its encrypted form;
						// bag types other than these two are ignored.
						keys.add(new Object[] { id, bag.getBagValue().getDEREncoded() });
					}
				}
			}
		} catch (SGPKCS12Exception e) {
			throw e;
		} catch (Exception e) {
			throw new SGPKCS12Exception("sg.pkcs12.decodingFail", e);
		}
		// pairs a certificate with the key of the same local key id, or else of the same position
		for (int i = 0; i < certs.size(); i++) {
			Object[] c = (Object[]) certs.get(i);
			byte[] key = null;
			// When ids are present, the last key whose id equals the certificate's id wins; for
			// example, certificates A and B with ids 01 and 02, and keys with ids 02 and 01, give
			// the entries (A, key 01) and (B, key 02).
			for (int j = 0; j < keys.size() && c[0] != null; j++)
				if (Arrays.equals((byte[]) c[0], (byte[]) ((Object[]) keys.get(j))[0]))
					key = (byte[]) ((Object[]) keys.get(j))[1];
			// Position is used only for a certificate with no id: certificate 1 with no id takes
			// key 1 if there are at least two keys, while a certificate whose id matches no key
			// gets a null key.
			if (key == null && c[0] == null && i < keys.size())
				key = (byte[]) ((Object[]) keys.get(i))[1];
			// Entries follow certificate order; keys that belong to no certificate are dropped,
			// and entry i can have a null key.
			entries.add(new byte[][] { (byte[]) c[1], key });
		}
	}

	/**
	 * Returns the first value of the first localKeyId attribute, or null when the set is absent or
	 * has no such attribute.
	 */
	private static byte[] localKeyId(ASN1Set attrs) {
		if (attrs == null)
			return null;
		for (Enumeration en = attrs.getObjects(); en.hasMoreElements();) {
			Attribute a = Attribute.getInstance(en.nextElement());
			if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
				return ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
		}
		return null;
	}

	/**
	 * Derives a 160-bit MAC key from the password, salt and iterations with the PKCS#12 SHA-1
	 * generator, then returns the 20-byte HMAC-SHA1 of data; load compares this with the stored
	 * digest and encode stores it.
	 */
	private static byte[] mac(byte[] data, char[] pwd, byte[] salt, int iterations) {
		PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
		gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pwd), salt, iterations);
		HMac hmac = new HMac(new SHA1Digest());
		hmac.init(gen.generateDerivedMacParameters(160));
		hmac.update(data, 0, data.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}

	/** PKCS#12 PBE with SHA1 and 3DES or RC2 (the encryptions certificate contents come in). */
	private static byte[] decrypt(AlgorithmIdentifier alg, char[] pwd, byte[] data) throws Exception {
		String oid = alg.getObjectId().getId();
		BlockCipher engine;
		int keyBits;
		// The OID picks the engine and the number of derived key bits: 192 for three-key DESede,
		// and 40 or 128 for RC2 as its OID names.
		if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId())) {
			engine = new DESedeEngine();
			keyBits = 192;
		} else if (oid.equals(PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC.getId())) {
			engine = new RC2Engine();
			keyBits = 40;
		} else if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC.getId())) {
			engine = new RC2Engine();
			keyBits = 128;
		} else {
			throw new SGPKCS12Exception("sg.pkcs12.unknownEncryption " + oid);
		}
		// The salt and the iteration count come from the file; the library returns the PBE salt
		// through getIV.
		PKCS12PBEParams params = PKCS12PBEParams.getInstance(alg.getParameters());
		PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
		gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pwd), params.getIV(), params.getIterations().intValue());
		// A 64-bit IV matches the 8-byte block of both DESede and RC2 in CBC mode.
		CipherParameters cp = gen.generateDerivedParameters(keyBits, 64);
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
		cipher.init(false, cp);
		// getOutputSize gives an upper bound and doFinal removes the padding, so the result is cut
		// down to n bytes; for example, 48 ciphertext bytes whose last 8 are padding give 40 plain
		// bytes.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int n = cipher.processBytes(data, 0, data.length, out, 0);
		n += cipher.doFinal(out, n);
		byte[] plain = new byte[n];
		System.arraycopy(out, 0, plain, 0, n);
		return plain;
	}

	/**
	 * An index past the end, or a gap left by setCertificate, gives null instead of an exception;
	 * a negative index still throws from List.get.
	 */
	private byte[][] entry(int index) {
		return index < entries.size() ? (byte[][]) entries.get(index) : null;
	}

	/** The certificate of entry index, or null when there is none. */
	public SGCertificate getCertificate(int index) throws SGCertificateException {
		byte[] der = getCertificateBytes(index);
		if (der == null)
			return null;
		try {
			// Any SGCryptoException from the shared factory is wrapped again as
			// failCertificateDecoding.
			return SGCertificateFactory.getInstance().generateCertificate(der);
		} catch (SGCryptoException e) {
			throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
		}
	}

	public byte[] getCertificateBytes(int index) {
		byte[][] e = entry(index);
		return e == null ? null : e[0];
	}

	/** The private key of entry index opened with the password, or null when there is none. */
	public SGPrivateKey getPrivateKey(int index, String password) throws SGPKCS12Exception {
		byte[] key = getPrivateKeyBytes(index, password);
		if (key == null)
			return null;
		try {
			// The entry index doubles as the key's use type, so entry 0 becomes a signing key and
			// entry 1 a key management key.
			return new NPKIPrivateKey(key, index, password);
		} catch (SGCryptoException e) {
			throw new SGPKCS12Exception("sg.certificate.invalidPassword", e);
		}
	}

	/** The encrypted PKCS#8 key of entry index (as stored; it opens with the password). */
	public byte[] getPrivateKeyBytes(int index, String password) {
		byte[][] e = entry(index);
		// Returns the stored EncryptedPrivateKeyInfo DER, or null for an out-of-range index, a
		// gap, or a certificate that matched no key.
		return e == null ? null : e[1];
	}

	public void setCertificate(int index, SGCertificate cert, SGPrivateKey key) {
		// Pads the list with null up to index, so setting index 3 on an empty object leaves
		// entries 0 to 2 empty; encode skips those gaps.
		while (entries.size() <= index)
			entries.add(null);
		// Stores the key's getEncoded bytes, which for NPKIPrivateKey is its password-encrypted
		// form, so the key is later opened with its own password and not with the file password.
		entries.set(index, new byte[][] { cert.getEncoded(), key.getEncoded() });
	}

	/** The PKCS#12 file, its integrity protected with the password. */
	public byte[] encode(String password) throws SGPKCS12Exception {
		try {
			ASN1EncodableVector certBags = new ASN1EncodableVector();
			ASN1EncodableVector keyBags = new ASN1EncodableVector();
			for (int i = 0; i < entries.size(); i++) {
				byte[][] e = (byte[][]) entries.get(i);
				if (e == null)
					continue;
				// The localKeyId is the 20-byte SHA-1 of the certificate DER, and the same
				// attribute set goes on the certificate bag and on its key bag, so load can pair
				// them by id.
				SHA1Digest sha = new SHA1Digest();
				byte[] id = new byte[sha.getDigestSize()];
				sha.update(e[0], 0, e[0].length);
				sha.doFinal(id, 0);
				ASN1Set attrs = new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(id))));
				certBags.add(new SafeBag(PKCSObjectIdentifiers.certBag,
						new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(e[0])).getDERObject(), attrs));
				// The stored key bytes are parsed back into ASN.1 and put into the shrouded key
				// bag unchanged, with no re-encryption.
				keyBags.add(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Object.fromByteArray(e[1]), attrs));
			}
			// Both contents are plain data, so the certificates can be read without the password,
			// and the keys stay protected only by their own encryption.
			ContentInfo[] infos = {
					new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(certBags).getDEREncoded())),
					new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(keyBags).getDEREncoded())) };
			byte[] authSafe = new AuthenticatedSafe(infos).getDEREncoded();
			// A fresh 20-byte salt on each call means that encoding the same entries twice gives
			// different MAC data.
			byte[] salt = new byte[20];
			new SecureRandom().nextBytes(salt);
			byte[] mac = mac(authSafe, password.toCharArray(), salt, MAC_ITERATIONS);
			MacData macData = new MacData(new DigestInfo(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()), mac),
					salt, MAC_ITERATIONS);
			return new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)), macData).getDEREncoded();
		} catch (Exception e) {
			throw new SGPKCS12Exception("sg.pkcs12.encodingFail", e);
		}
	}
}
