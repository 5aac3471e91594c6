/*
 * Converts an RSA private key to and from a PKCS#8 EncryptedPrivateKeyInfo protected by a
 * password, using Bouncy Castle ASN.1 types for the structures and a JCE-style provider for the
 * ciphers. Each instance holds three pieces of shared state: the parsed or built encrypted
 * structure, the RSA private CRT key, and an optional random-number attribute carried inside the
 * PrivateKeyInfo. To decrypt, build the instance from encrypted bytes and call decrypt, which
 * fills the key. To encrypt, build it from a key, call encrypt to fill the encrypted structure,
 * and read the results through the getters. Decryption handles PBES2 through a local
 * PBKDF2-HMAC-SHA1 and several other password-based schemes through the provider, while two nested
 * classes supply PKCS#5 and PKCS#12 style key derivation.
 */
package com.ellazo.security.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import com.ellazo.security.util.OID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Enumeration;

import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.SecretKeyFactory;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.pbe.PBEKey;
import zenvetia.core.provider.pbe.PBEKeyDerivation;
import zenvetia.core.provider.random.Randomizer;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

public class PKCS8Util {
	private byte[] tempencoded = null;
	/**
	 * Both encrypt methods write this fixed iteration count and salt size, while decryption reads
	 * its own values from the parsed parameters.
	 */
	private int ITERATION_COUNT = 1024;
	private int SALT_LENGTH = 8;
	/**
	 * HMAC-SHA1 with a 20-byte output, shared by every derivation on this instance and re-keyed in
	 * each pbkdf2Block call, so derivations on one instance must not run at the same time.
	 */
	private HMac hMac = new HMac(new SHA1Digest());
	/**
	 * Set by the byte[] constructor or by encrypt, and read by decrypt, getEncoded and
	 * getKeyEncAlgorithm, so those fail if neither has run.
	 */
	private EncryptedPrivateKeyInfo epki = null;
	private RSAPrivateCrtKey priv = null;
	/**
	 * Bytes of the id_randomNum attribute: filled by decrypt when present, by setRandom, or by
	 * encrypt when it writes the attribute.
	 */
	private byte[] randomNum;

	/**
	 * Only RSAPrivateCrtKey instances are accepted; any other PrivateKey class fails here with a
	 * ClassCastException.
	 */
	public PKCS8Util(PrivateKey priv) {
		this.priv = (RSAPrivateCrtKey) priv;
	}

	public PKCS8Util(byte[] input) {
		tempencoded = input;
		try {
			// A parse IOException is rethrown unchecked, so callers see an
			// IllegalArgumentException with the cause attached.
			epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(input));
		} catch (IOException e) {
			throw new IllegalArgumentException("=== PKCS8Util(): Failed to decode the encoded data.", e);
		}
	}

	/**
	 * Computes one PBKDF2 block into out[outOff..outOff+20): U1 = HMAC(pass, salt || iBuf), each
	 * later U = HMAC(pass, previous U), and the block is the XOR of all of them. The result buffer
	 * is overwritten by each doFinal, so it always holds the previous U as input for the next
	 * round.
	 */
	private void pbkdf2Block(byte[] pass, byte[] salt, int itr, byte[] iBuf, byte[] out, int outOff) {
		byte[] result = new byte[hMac.getMacSize()];
		hMac.init(new KeyParameter(pass));

		// With a null salt the first HMAC covers only the 4-byte block index.
		if (salt != null) {
			hMac.update(salt, 0, salt.length);
		}

		hMac.update(iBuf, 0, iBuf.length);
		hMac.doFinal(result, 0);
		System.arraycopy(result, 0, out, outOff, result.length);

		// itr must be at least 1, because the loop stops only when count equals itr. With itr = 1,
		// only U1 is written.
		for (int count = 1; count != itr; count++) {
			hMac.init(new KeyParameter(pass));
			hMac.update(result, 0, result.length);
			hMac.doFinal(result, 0);

			for (int j = 0; j != result.length; j++) {
				out[outOff + j] ^= result[j];
			}
		}
	}

	// Generate a key of KeyLen bytes by the PBKDF2 algorithm with password
	// refer pkcs#5v2.0
	private byte[] generateDerivedKey(int KeyLen, byte[] password) {
		// Salt and iteration count come from the PBES2 key-derivation parameters of epki, so epki
		// must already hold a PBES2 structure.
		PBES2Parameters parameters = new PBES2Parameters(DERSequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
		PBKDF2Params params = PBKDF2Params.getInstance(parameters.getKeyDerivationFunc().getParameters());
		int iterationCount = params.getIterationCount().intValue();
		byte[] salt = params.getSalt();

		int hlen = hMac.getMacSize();
		// The block count is ceil(KeyLen / hlen). For KeyLen 16 and hlen 20, l = (16 + 19) / 20 =
		// 1, so 20 bytes are made and the first 16 are kept. For KeyLen 32, l = 2 and 40 bytes are
		// made.
		int l = (KeyLen + hlen - 1) / hlen;
		byte[] iBuf = new byte[4];
		byte[] outBytes = new byte[l * hlen];

		for (int i = 1; i <= l; i++) {
			// Increment the value in 'iBuf'
			intToOctet(iBuf, i);
			// Block i lands at offset (i - 1) * hlen, so the blocks sit back to back in outBytes.
			pbkdf2Block(password, salt, iterationCount, iBuf, outBytes, (i - 1) * hlen);
		}

		byte[] key = new byte[KeyLen];
		System.arraycopy(outBytes, 0, key, 0, KeyLen);

		return key;
	}

	/**
	 * Same derivation as the overload above, but the salt and count are passed in, so it does not
	 * depend on epki.
	 */
	private byte[] generateDerivedKey(int KeyLen, byte[] password, byte[] salt, int iterationCount) {
		int hlen = hMac.getMacSize();
		int l = (KeyLen + hlen - 1) / hlen;
		byte[] iBuf = new byte[4];
		byte[] outBytes = new byte[l * hlen];

		for (int i = 1; i <= l; i++) {
			// Increment the value in 'iBuf'
			intToOctet(iBuf, i);
			pbkdf2Block(password, salt, iterationCount, iBuf, outBytes, (i - 1) * hlen);
		}

		byte[] key = new byte[KeyLen];
		System.arraycopy(outBytes, 0, key, 0, KeyLen);

		return key;
	}

	/**
	 * Writes i as a big-endian 32-bit value, e.g. i = 1 gives 00 00 00 01, which is the block
	 * index appended after the salt.
	 */
	private void intToOctet(byte[] buf, int i) {
		buf[0] = (byte) (i >>> 24);
		buf[1] = (byte) (i >>> 16);
		buf[2] = (byte) (i >>> 8);
		buf[3] = (byte) (i);
	}

	public void decrypt(String password) throws InvalidKeySpecException {
		// String.getBytes() without a charset uses the platform default encoding, so non-ASCII
		// passwords depend on the platform.
		decrypt(password.getBytes());
	}

	//
	// @param style PKCS5KeyDerivation, or PKCS12KeyDerivation for a null-terminated UTF-16BE password
	//
	public void decrypt(String password, PBEKeyDerivation style) throws InvalidKeySpecException {
		if (style instanceof PKCS5KeyDerivation) {
			// The PKCS#5 style takes the same path as decrypt(String).
			decrypt(password.getBytes());
		} else if (style instanceof PKCS12KeyDerivation) {
			try {
				// UnicodeBigUnmarked is UTF-16BE without a byte-order mark; two zero bytes are
				// then appended as a terminator, e.g. "ab" becomes 00 61 00 62 00 00. If the
				// charset is missing, the error is only printed and priv stays unchanged.
				byte[] pb = password.getBytes("UnicodeBigUnmarked");
				byte[] pb1 = new byte[pb.length + 2];
				System.arraycopy(pb, 0, pb1, 0, pb.length);
				pb1[pb.length] = 0;
				pb1[pb.length + 1] = 0;

				decrypt(pb1);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// Any other style, including null, is rejected because instanceof is false for both
			// classes.
			throw new IllegalArgumentException("Unsupported PBEKeyDerivation");
		}
	}

	public void decrypt(byte[] password) throws InvalidKeySpecException {
		// The path is chosen by the encryption algorithm identifier. On success priv is replaced,
		// and randomNum is replaced only if the attribute is found.
		if (!epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13")) { // not PBES2
			try {
				byte[] ciphertext = epki.getEncryptedData();
				String encAlgorithm = epki.getEncryptionAlgorithm().getObjectId().getId();
				String algName;

				// Each recognised identifier maps to a provider cipher name; an unknown one throws
				// here, and the outer catch rewraps it.
				if (encAlgorithm.equals("1.2.410.200004.1.15")) { // SHA1andSEED-CBC2
					algName = "PBEwithSHA1andSEED-CBC2";
				} else if (encAlgorithm.equals("1.2.840.113549.1.5.3")) { // MD5andDES-CBC
					algName = "PBEwithMD5andDES-CBC";
				} else if (encAlgorithm.equals("1.2.840.113549.1.12.1.3")) { // SHAandDES-EDE-CBC
					algName = "PBEwithSHAandDESede-CBC";
				} else if (encAlgorithm.equals("1.2.410.200004.1.4") || encAlgorithm.equals("1.2.410.200004.1.4.2")) { // SHA1andSEED-CBC
					algName = "PBEwithSHA1andSEED-CBC";
				} else if (encAlgorithm.contains("1.2.410.200004.1.101.")) {
					algName = "PBEwithSHA1andSEED-CBC";
				} else {
					throw new InvalidKeySpecException("Unknown encryption algorithm!!");
				}
				Cipher cipher = Cipher.getInstance(algName, "ZenveTia_advance");
				PBEParameterSpec spec = null;

				try {
					// The provider first tries to read the parameters, looked up by the name
					// OID.getAlgName returns and initialised from their DER encoding. Any failure
					// falls through to manual parsing.
					AlgorithmParameters param = AlgorithmParameters.getInstance(OID.getAlgName(encAlgorithm), "ZenveTia_advance");
					param.init(epki.getEncryptionAlgorithm().getParameters().getDERObject().getDEREncoded());
					spec = param.getParameterSpec(PBEParameterSpec.class);
				} catch (Exception e) {
					// The fallback reads the parameters as a SEQUENCE of salt OCTET STRING then
					// iteration INTEGER, e.g. { salt, 2048 } gives a spec with that salt and 2048
					// iterations. With fewer than two elements it throws.
					ASN1Sequence params = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());

					if (params == null || params.size() < 2) {
						throw new InvalidKeySpecException("Invalid Algorithm Parameter!");
					}
					spec = new PBEParameterSpec(DEROctetString.getInstance(params.getObjectAt(0)).getOctets(),
							DERInteger.getInstance(params.getObjectAt(1)).getValue().intValue());
				}

				cipher.init(Cipher.DECRYPT_MODE, new PBEKey(password), spec);
				// A wrong password surfaces as an exception from doFinal or from the DER parse,
				// and that exception reaches the outer catch.
				PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(cipher.doFinal(ciphertext)));

				// extract RandomNum (id_randomNum)
				if (pki.getAttributes() != null) {
					for (Enumeration<Object> iter = pki.getAttributes().getObjects(); iter.hasMoreElements();) {
						Attribute attr = Attribute.getInstance(iter.nextElement());

						if (attr.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
							if (attr.getAttrValues() != null) {
								if (attr.getAttrValues().getObjectAt(0) != null) {
									DERBitString octets = DERBitString.getInstance(attr.getAttrValues().getObjectAt(0));
									randomNum = octets.getBytes();
									break;
								}
							}
						}
					}
				}

				// A non-RSA key gets its own message here, but the outer catch wraps it again, so
				// that message appears nested.
				try {
					priv = new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded());
				} catch (Exception e) {
					throw new InvalidKeySpecException("private key is not rsa key: " + e.getMessage());
				}
			} catch (Exception e) {
				// Every failure on this path ends as an InvalidKeySpecException whose text
				// includes the cause's message.
				e.printStackTrace();
				throw new InvalidKeySpecException("private key decoding failed. please check password: " + e.getMessage());
			}
		} else if (epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13")) { //PBES2
			try {
				// Makes a 16-byte key with PBKDF2-HMAC-SHA1, using the salt and count stored in
				// epki.
				byte[] derivedKey = generateDerivedKey(16, password);

				PBES2Parameters pb = new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
				// The IV is the OCTET STRING held as the encryption scheme's parameter.
				byte[] iv = DEROctetString.getInstance(pb.getEncryptionScheme().getParameters()).getOctets();

				// On this path the cipher is fixed to SEED in CBC mode with PKCS#5 padding.
				Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "ZenveTia_advance");
				SecretKeySpec keySpec = new SecretKeySpec(derivedKey, "SEED");
				SecretKeyFactory skf = SecretKeyFactory.getInstance("SEED", "ZenveTia_advance");
				cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(keySpec), new IvParameterSpec(iv));
				PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(cipher.doFinal(epki.getEncryptedData())));

				// extract RandomNum (id_randomNum)
				if (pki.getAttributes() != null) {
					for (Enumeration<Object> iter = pki.getAttributes().getObjects(); iter.hasMoreElements();) {
						Attribute attr = Attribute.getInstance(iter.nextElement());

						if (attr.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
							if (attr.getAttrValues() != null) {
								if (attr.getAttrValues().getObjectAt(0) != null) {
									DERBitString octets = DERBitString.getInstance(attr.getAttrValues().getObjectAt(0));
									randomNum = octets.getBytes();
									break;
								}
							}
						}
					}
				}

				String algOid = pki.getAlgorithmId().getObjectId().getId();

				// A key with this algorithm identifier is rejected with an exception that the
				// catch below rewraps. Any other identifier is parsed as an RSA CRT key.
				if (algOid != null && algOid.equals("1.2.840.10045.3.0.1")) { // unsupported key algorithm
					if (algOid.equals("1.2.840.10045.3.0.1")) {
						int[] oid = new int[] { 1, 2, 840, 10045, 3, 0, 1 };
						throw new Exception("Unknown private key type. please check private key file.");
					}
				} else { // PrivateKeyInfo
					priv = new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the other path, the cause's message is not included here.
				throw new InvalidKeySpecException("private key decoding failed. please check password.");
			}
		} else {
			throw new InvalidKeySpecException("Unknown private key type. please check private key file.");
		}
	}

	public void encrypt(String password) {
		// Uses the platform default charset, with no random number, so the stored randomNum field
		// is used if set.
		encrypt(password.getBytes(), null, new PKCS5KeyDerivation());
	}

	public void encrypt(String password, byte[] randomNum) {
		encrypt(password.getBytes(), randomNum, new PKCS5KeyDerivation());
	}

	public void encrypt(byte[] password) {
		encrypt(password, null, new PKCS5KeyDerivation());
	}

	public void encrypt(byte[] password, byte[] randomNum) {
		encrypt(password, randomNum, new PKCS5KeyDerivation());
	}

	/**
	 * Encrypts priv with PBEwithSHA1andSEED-CBC under a fresh salt and replaces epki. priv must be
	 * set, either by the PrivateKey constructor or by an earlier decrypt.
	 */
	public void encrypt(byte[] password, byte[] randomNum, PBEKeyDerivation style) {
		try {
			// Draws 20 random bytes, of which only the first SALT_LENGTH (8) become the salt.
			byte[] salt = generateRandom(20);

			byte[] nsalt = new byte[SALT_LENGTH];
			System.arraycopy(salt, 0, nsalt, 0, SALT_LENGTH);

			PBEKey key = new PBEKey(password);
			PBEParameterSpec spec = new PBEParameterSpec(nsalt, ITERATION_COUNT);
			AlgorithmParameters params = null;
			Cipher cipher = null;

			// Only PKCS5KeyDerivation is accepted; anything else throws, which the catch below
			// turns into an IllegalArgumentException.
			if (style instanceof PKCS5KeyDerivation) {
				params = AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
				cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
			} else {
				throw new Exception("Unsupported PBEKeyDerivation style");
			}

			// The same spec feeds both the parameters object and the cipher, so the encoded
			// parameters written into the output carry the salt and count actually used.
			params.init(spec);
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);

			// A null argument falls back to the stored value, e.g. one read by decrypt or given to
			// setRandom.
			if (randomNum == null) {
				randomNum = this.randomNum;
			}

			// The key is re-parsed from its own encoding as a PrivateKeyInfo so that attributes
			// can be attached.
			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));
			
			if (randomNum != null) {
				// Replaces any existing attributes with a one-element set holding randomNum as a
				// BIT STRING, and keeps the value for later calls.
				pki = new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), new DERSet(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomNum)))));
				this.randomNum = randomNum;
			}

			byte[] encryptedKey = cipher.doFinal(pki.getDEREncoded());

			// The result is labelled id_seedCBC, with the DER form of params as its parameters,
			// and is read back through getEncoded.
			epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC,
					ASN1Object.fromByteArray(params.getEncoded())), encryptedKey);
		} catch (Exception e) {
			throw new IllegalArgumentException("=== PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
		}
	}

	public void encrypt(String password, DERObjectIdentifier encAlgOid) {
		// Same as encrypt(String) except that the caller picks the algorithm identifier written
		// into the output.
		encrypt(password.getBytes(), null, new PKCS5KeyDerivation(), encAlgOid);
	}

	public void encrypt(byte[] password, byte[] randomNum, PBEKeyDerivation style, DERObjectIdentifier encAlgOid) {
		try {
			byte[] salt = generateRandom(20);
			byte[] nsalt = new byte[SALT_LENGTH];
			System.arraycopy(salt, 0, nsalt, 0, SALT_LENGTH);

			PBEKey key = new PBEKey(password);
			PBEParameterSpec spec = new PBEParameterSpec(nsalt, ITERATION_COUNT);
			AlgorithmParameters params = null;
			Cipher cipher = null;

			if (style instanceof PKCS5KeyDerivation) {
				params = AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
				cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
			} else {
				throw new Exception("Unsupported PBEKeyDerivation style");
			}

			params.init(spec);
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);

			if (randomNum == null) {
				randomNum = this.randomNum;
			}

			PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));
			
			if (randomNum != null) {
				pki = new PrivateKeyInfo(pki.getAlgorithmId(), pki.getPrivateKey(), new DERSet(new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomNum)))));
				this.randomNum = randomNum;
			}
			
			byte[] encryptedKey = cipher.doFinal(pki.getDEREncoded());

			// A null OID falls back to id_seedCBC; either way the ciphertext is produced by
			// PBEwithSHA1andSEED-CBC.
			if (encAlgOid != null) {
				epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(encAlgOid, 
						ASN1Object.fromByteArray(params.getEncoded())), encryptedKey);
			} else {
				epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC, 
						ASN1Object.fromByteArray(params.getEncoded())), encryptedKey);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("=== PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
		}
	}

	/**
	 * Produces a seed value by counting how often this thread yields while a
	 * Randomizer thread runs.
	 * 
	 * @param length
	 *            the value passed to the Randomizer.
	 * @return the number of yields counted.
	 */
	int genSeed(int length) {
		Randomizer rand = new Randomizer(length);
		rand.start();

		int count = 0;

		while (rand.isAlive()) {
			count++;
			Thread.yield();
		}
		return count;
	}

	byte[] generateRandom(int length) {
		try {
			// A new SHA1PRNG is created on each call; if it is missing, only the exception's
			// message is kept in the IllegalStateException.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			byte[] salt = new byte[length];
			random.nextBytes(salt);
			return salt;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public byte[] getEncoded() {
		// Requires epki, so on an instance built from a key, encrypt must run first.
		return epki.getDEREncoded();
	}

	public String getKeyEncAlgorithm() {
		// Returns the dotted identifier string of the encryption algorithm held in epki.
		return epki.getEncryptionAlgorithm().getObjectId().getId();
	}

	public PrivateKey getPrivateKey() {
		// For an instance built from encrypted bytes this is null until decrypt succeeds.
		return this.priv;
	}

	public byte[] getRandom() {
		return this.randomNum;
	}

	public void setRandom(byte[] rand) {
		// The stored value is embedded by the next encrypt call that gets no randomNum of its own.
		this.randomNum = rand;
	}

	// A default implementation of the PKCS#5 key generation as described in RFC 2898.
	class PKCS5KeyDerivation implements PBEKeyDerivation {
		MessageDigest md;
		/**
		 * Output length used by the two-argument generateKey.
		 */
		int keyLen = 20;

		public PKCS5KeyDerivation() {
			this("SHA1");
		}

		public PKCS5KeyDerivation(String alg) {
			try {
				// If the lookup fails the error is only printed and md stays null, so generateKey
				// later throws NullPointerException.
				md = MessageDigest.getInstance(alg, "ZenveTia_advance");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public PKCS5KeyDerivation(MessageDigest md) {
			this.md = md;
		}

		public byte[] generateKey(Key key, AlgorithmParameterSpec ps) throws InvalidAlgorithmParameterException, InvalidKeyException {
			// Derives a key (type 1) of keyLen bytes with the digest chosen at construction.
			return generateKey(1, md, key, ps, keyLen);
		}

		// keyType: 1 = key, 2 = IV
		@Override
		public byte[] generateKey(int keyType, MessageDigest md, Key key, AlgorithmParameterSpec ps, int size) throws InvalidAlgorithmParameterException,
				InvalidKeyException {
			if (keyType < 1 || keyType > 2) {
				throw new IllegalArgumentException("Key generate mode not specified.");
			}
			if (md == null) {
				throw new NullPointerException("Message Digest not specified.");
			}
			if (!(key instanceof PBEKey)) {
				throw new InvalidKeyException("Not PBE Key.");
			}
			if (!(ps instanceof PBEParameterSpec)) {
				throw new InvalidAlgorithmParameterException("PBE parameters is wrong.");
			}
			byte[] dKey = new byte[size];
			byte[] pwd = ((PBEKey) key).getEncoded();
			PBEParameterSpec params = (PBEParameterSpec) ps;
			byte[] salt = params.getSalt();
			int count = params.getIterationCount();

			// Hashes password || salt once, then rehashes each digest, count times in total. For
			// SHA1 and 1024 iterations, this gives a 20-byte value after 1024 digests.
			byte[] data = new byte[pwd.length + salt.length];
			System.arraycopy(pwd, 0, data, 0, pwd.length);
			System.arraycopy(salt, 0, data, pwd.length, salt.length);

			for (int i = 0; i < count; i++) {
				md.update(data);
				data = md.digest();
			}

			// Type 1 takes the first size bytes of the final digest. Type 2 reads from digest
			// length minus 8, e.g. bytes 12..19 of a 20-byte SHA1 digest, so size must not exceed
			// 8.
			if (keyType == 1) {
				System.arraycopy(data, 0, dKey, 0, dKey.length);
			} else if (keyType == 2) {
				System.arraycopy(data, data.length - 8, dKey, 0, dKey.length);
			} else {
				throw new IllegalArgumentException("Unrecogisned or unsupported mode");
			}
			return dKey;
		}
	}

	// A PBE key derivation function as specified in PKCS#12.
	public class PKCS12KeyDerivation implements PBEKeyDerivation {
		@Override
		public byte[] generateKey(int keyType, MessageDigest md, Key key, AlgorithmParameterSpec ps, int size) throws InvalidAlgorithmParameterException,
				InvalidKeyException {
			// keyType 1 to 3 is the byte value that fills every byte of the diversifier D.
			if (keyType < 1 || keyType > 3) {
				throw new IllegalArgumentException("Unrecognise or unsupported Mode");
			}

			if (!(key instanceof PBEKey)) {
				throw new InvalidKeyException("Not a PBE Key");
			}
			if (!(ps instanceof PBEParameterSpec)) {
				throw new InvalidAlgorithmParameterException("Not PBE parameters");
			}

			byte[] password = ((PBEKey) key).getEncoded();
			PBEParameterSpec params = (PBEParameterSpec) ps;
			byte[] salt = params.getSalt();
			int itCount = params.getIterationCount();
			// v is the digest block size and u is its output size, looked up by name; for SHA, v =
			// 64 and u = 20.
			int v = this.getMessageDigestBlockSize(md);
			int u = this.getMessageDigestOutputSize(md);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] D = new byte[v];

			for (int i = 0; i != D.length; i++) { // construct D
				D[i] = (byte) keyType;
			}

			try {
				// construct S
				if (salt.length != 0) {
					// The salt is repeated and cut to a multiple of v. An 8-byte salt with v = 64
					// gives sLen 64 as 8 copies; a 20-byte salt gives 3 copies plus 4 bytes. An
					// empty salt adds nothing.
					int sLen = (int) Math.ceil((double) salt.length / v) * v;
					for (int i = 0; i < sLen / salt.length; i++) {
						bos.write(salt);
					}
					bos.write(salt, 0, sLen % salt.length);
				}
				// construct P
				if (password.length != 0) {
					// The password is stretched the same way, so the zero-terminated UTF-16BE
					// bytes from decrypt are repeated as a whole.
					int pLen = (int) Math.ceil((double) password.length / v) * v;
					for (int i = 0; i < pLen / password.length; i++) {
						bos.write(password);
					}
					bos.write(password, 0, pLen % password.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] I = bos.toByteArray();
			try {
				bos.close();
			} catch (IOException e) {
			}
			// The number of rounds is ceil(size / u), e.g. size 24 and u 20 give c = 2. dKey holds
			// u * v bytes, room for up to v rounds.
			int c = (int) Math.ceil((double) size / u);
			// initial hash
			byte[] dKey = new byte[u * v];
			for (int i = 0; i < c; i++) {
				// Each round hashes D || I, then rehashes the result itCount - 1 more times.
				md.reset();
				md.update(D);
				md.update(I);
				for (int j = 1; j < itCount; j++) {
					byte[] temp = md.digest();
					md.reset();
					md.update(temp);
				}
				byte[] temp = md.digest();

				// B
				byte[] B = new byte[v];
				// B is the round's digest repeated to v bytes. With v = 64 and u = 20, that is
				// three full copies (60 bytes) plus its first 4 bytes.
				for (int l = 1; l <= v / u; l++) {
					System.arraycopy(temp, 0, B, (l - 1) * u, temp.length);
				}
				System.arraycopy(temp, 0, B, (v / u) * u, v % u);

				// Each round contributes the first u bytes of B, which equal that round's digest.
				System.arraycopy(B, 0, dKey, u * i, u);

				byte[] tempI = null;
				for (int l = 1; l < I.length - 1; l += v) {
					tempI = new byte[v];
					System.arraycopy(I, l - 1, tempI, 0, v);
					BigInteger b1 = new BigInteger(1, B).add(BigInteger.ONE).add(new BigInteger(1, tempI));
					byte[] b1Bytes = b1.toByteArray();
					// toByteArray can be v + 1 bytes long from a carry or a sign byte, so only the
					// low v bytes are kept. A shorter result is left-padded with zeros.
					if (b1Bytes.length >= v) {
						System.arraycopy(b1Bytes, b1Bytes.length - v, I, l - 1, v);
					} else {
						Arrays.fill(I, l - 1, l - 1 + v - b1Bytes.length, (byte) 0);
						System.arraycopy(b1Bytes, 0, I, l - 1 + v - b1Bytes.length, b1Bytes.length);
					}
				}
			}

			// Only the first size bytes of the concatenated round outputs are returned.
			byte[] dK = new byte[size];
			System.arraycopy(dKey, 0, dK, 0, size);
			return dK;
		}

		// Internal method to get Message Digest Block Size (v).
		int getMessageDigestBlockSize(MessageDigest md) {
			if (md.getAlgorithm().equals("SHA")) {
				return 64;
			} else if (md.getAlgorithm().equals("MD5")) {
				return 64;
			} else if (md.getAlgorithm().equals("MD2")) {
				return 64;
			} else if (md.getAlgorithm().equals("HAS160")) {
				return 64;
			} else {
				return 0;
			}
		}

		// Internal method to get output length of message digest (u).
		int getMessageDigestOutputSize(MessageDigest md) {
			if (md.getAlgorithm().equals("SHA")) {
				return 20;
			} else if (md.getAlgorithm().equals("MD5")) {
				return 16;
			} else if (md.getAlgorithm().equals("MD2")) {
				return 16;
			} else if (md.getAlgorithm().equals("HAS160")) {
				return 20;
			} else {
				return 0;
			}
		}
	}
}
