/*
 * Robolectric tests of the signing engine and its helpers, built on TestPki's keys and
 * certificates. setUp writes a certificate and its password-protected key into the app's data
 * folder and builds the KSCertificate that the signing tests use. CMS output is parsed with Spongy
 * Castle's ASN.1 classes, and signatures are checked by verify with the JDK's SHA256withRSA
 * against TestPki.USER_KEY, so the engine is judged by standard code. Other tests take apart the
 * ID envelope, certificate fields, date differences, OAEP and PKCS#1 padding, signed attributes,
 * private key info and a subject with no common name.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.File;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

/** Signing, the ID envelope and certificate details. */
@RunWith(RobolectricTestRunner.class)
public class KSSignTest {
	/**
	 * Every signing test signs these bytes as they are, and verify checks against them.
	 */
	private final byte[] data = "transfer 10000 KRW".getBytes();
	private byte[] der;
	private KSCertificate cert;

	/** A certificate folder in the app's data folder as the signing engine reads it: SignCert.der and SignPri.key. */
	@Before
	public void setUp() throws Exception {
		der = TestPki.userCert("Signer", 100);
		File dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "NPKI/yessign/USER/Signer");
		TestPki.write(new File(dir, "SignCert.der"), der);
		TestPki.write(new File(dir, "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
		// KSCertificate gets only the folder, so the engine has to find SignPri.key there by its
		// file name.
		cert = new KSCertificate(der, dir.getPath());
	}

	@Test
	public void cmsSignatureCarriesDataAndVerifies() throws Exception {
		// cmsSign embeds the data: the encapsulated octets equal the input, and the first signer's
		// signature verifies over the raw data itself.
		SignedData sd = SignedData.getInstance(ContentInfo.getInstance(KSSign.cmsSign(cert, data, TestPki.PASSWORD)).getContent());
		assertArrayEquals(data, ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets());
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		assertTrue(verify(data, si.getEncryptedDigest().getOctets()));
	}

	@Test
	public void briefAndDetachedSignatures() throws Exception {
		// briefSign returns a bare signature over the data, with no CMS wrapper.
		assertTrue(verify(data, KSSign.briefSign(cert, data, TestPki.PASSWORD)));

		// Detached output: the encapsulated content is null, so the signature is checked over the
		// signed attributes instead of the data. Here the password goes in as bytes.
		byte[] detached = KSSign.cmsSignDetached(cert, data, TestPki.PASSWORD.getBytes(), null, false);
		SignedData sd = SignedData.getInstance(ContentInfo.getInstance(detached).getContent());
		assertNull(sd.getEncapContentInfo().getContent());
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		// getEncoded("DER") writes the attributes as a DER SET, which is the form a CMS signature
		// covers, not their implicit [0] tag inside SignerInfo.
		assertTrue(verify(si.getAuthenticatedAttributes().getEncoded("DER"), si.getEncryptedDigest().getOctets()));
	}

	/** From the certificate's bytes alone the engine signs with the key stored beside them. */
	@Test
	public void signsForCertificateBytesWithTheStoredKey() throws Exception {
		// Only the final argument differs from the detached call above, and the result is again
		// checked over the signed attributes.
		byte[] signed = KSSign.cmsSignDetached(cert, data, TestPki.PASSWORD.getBytes(), null, true);
		SignedData sd = SignedData.getInstance(ContentInfo.getInstance(signed).getContent());
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		assertTrue(verify(si.getAuthenticatedAttributes().getEncoded("DER"), si.getEncryptedDigest().getOctets()));
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			// A wrong password must surface as KSException with KS_INVALID_PASSWORD, not as a
			// decryption or signing failure.
			KSSign.cmsSign(cert, data, "wrong1234!");
			fail();
		} catch (KSException e) {
			assertEquals(KSException.KS_INVALID_PASSWORD, e.errorCode);
		}
	}

	/** The envelope is the RSA-encrypted content key followed by the SEED-CBC content. */
	@Test
	public void envelopesIdAndRandomForTheCa() throws Exception {
		byte[] env = new KSPkcs7Util().envlopeIdAndRandom("AAID01", TestPki.RANDOM, TestPki.caCert());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, TestPki.CA_KEY.getPrivate());
		// 256 bytes is one RSA block for a 2048-bit key; the CA's private key decrypts it.
		byte[] contentKey = rsa.doFinal(Arrays.copyOf(env, 256));

		byte[] enc = Arrays.copyOfRange(env, 256, env.length);
		BufferedBlockCipher seed = new BufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
		// The RSA-decrypted bytes serve as the IV for SEED in CBC mode; processBytes and then
		// doFinal decrypt the rest of the envelope into plain.
		seed.init(false, new ParametersWithIV(new KeyParameter(new byte[16]), contentKey));
		byte[] plain = new byte[enc.length];
		seed.doFinal(plain, seed.processBytes(enc, 0, enc.length, plain, 0));
		// The ID occupies offsets 4 to 9 of the plaintext, and the 20-byte random occupies offsets
		// 13 to 32.
		assertEquals("AAID01", new String(plain, 4, 6));
		assertArrayEquals(TestPki.RANDOM, Arrays.copyOfRange(plain, 13, 33));
	}

	@Test
	public void certificateDetails() throws Exception {
		// The serial comes out as space-separated hex byte pairs, getDateAfter(0) gives a
		// 13-character string, and this certificate is not GPKI.
		KSX509Util x = new KSX509Util(der);
		assertEquals(TestPki.POLICY, x.getOID());
		assertEquals("yessign", x.getIssuerOrg());
		assertEquals("Signer", x.getSubjectNameOnly());
		assertEquals("03 ee", x.getSerialNumberHex());
		assertEquals(13, x.getDateAfter(0).length());
		assertFalse(x.isGPKI());
	}

	/** Days between two YYMMDD dates, across a year's end and a leap day. */
	@Test
	public void dayDifferencesCrossYearsAndLeapDays() {
		// Two-digit years: 00 to 01 and 22 to 23 each count as one day. 04 is a leap year, so 28
		// February to 1 March spans 2 days.
		assertEquals(1, KSUtil.diffTime("001231".getBytes(), "010101".getBytes()));
		assertEquals(1, KSUtil.diffTime("221231".getBytes(), "230101".getBytes()));
		assertEquals(2, KSUtil.diffTime("040228".getBytes(), "040301".getBytes()));
	}

	/** RFC 8017 OAEP: the JDK decrypts what the class encrypts, and the class decrypts it back to the message alone. */
	@Test
	public void oaepEncryptionDecryptsToTheMessage() throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		// The key is encrypted under the certificate's PKCS#1 public key. The JDK's
		// OAEPWithSHA-1AndMGF1Padding recovers it, which requires the class to use SHA-1 for both
		// the label hash and MGF1.
		byte[] enc = new KSPkcs1().RsaesOaepEncrypt(new KSX509Util(der).getPkcs1PublicKey(), key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, TestPki.USER_KEY.getPrivate());
		assertArrayEquals(key, rsa.doFinal(enc));
		assertArrayEquals(key, new KSPkcs1().RsaesOaepDecrypt(new KSPkcs1PrivateKey(TestPki.rsaKey(TestPki.USER_KEY)), enc));
	}

	/** A PKCS#1 v1.5 block that starts with neither 02 nor 00 02, or has no zero byte after the padding, is refused. */
	@Test
	public void malformedPkcs1BlocksAreRefused() {
		// The first block begins 01 00. The second begins 02 but has no zero separator anywhere
		// before 'key'.
		byte[][] blocks = { { 0x01, 0x00, 1, 1, 1, 1, 1, 1, 1, 1, 0x00, 'k', 'e', 'y' },
				{ 0x02, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 'k', 'e', 'y' } };
		for (byte[] em : blocks) {
			try {
				new KSPkcs1().EmePkcs1V15Decode(em);
				fail("malformed block accepted: " + em[0] + " " + em[1]);
			} catch (KSException expected) {
			}
		}
	}

	/** The signed attributes are the DER SET of content type, signing time and the SHA-256 message digest. */
	@Test
	public void signedAttributesCarryContentTypeAndDigest() throws Exception {
		// getAttributes returns DER SET bytes; wrapping them in an AttributeTable lets each
		// attribute be found by its OID.
		AttributeTable attrs = new AttributeTable(ASN1Set.getInstance(new KSPkcs7().getAttributes(data)));
		assertEquals(CMSObjectIdentifiers.data, attrs.get(CMSAttributes.contentType).getAttrValues().getObjectAt(0));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
				ASN1OctetString.getInstance(attrs.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
	}

	@Test
	public void privateKeyInfoReadsTheAlgorithmIdentifier() throws Exception {
		// The algorithm identifier read from the JDK's PKCS#8 encoding must equal the
		// rsaEncryption bytes in KSOid.
		assertArrayEquals(KSOid.RSAEncryption, new KSPrivateKeyInfo(TestPki.USER_KEY.getPrivate().getEncoded()).getPrivateKeyAlgorithmId());
	}

	/** A subject of only an organizational unit, no CN, O or C. */
	@Test
	public void nameWithoutCommonNameOrganizationOrCountryParses() {
		byte[] cert = TestPki.cert(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.OU, "personal").build(), TestPki.CA_NAME,
				TestPki.CA_KEY.getPrivate(), TestPki.USER_KEY.getPublic(), 9, -1, 100, null, null, false);
		KSX509Util x = new KSX509Util(cert);
		// With no CN, the name-only getter gives an empty string, while the raw subject DN and
		// getSubjectDn both give just the OU value.
		assertEquals("", x.getSubjectNameOnly());
		assertEquals("personal", new String(x.subject.getDn()));
		assertEquals("personal", x.getSubjectDn());
	}

	/**
	 * Returns false when sig is not a SHA256withRSA signature by the user key over signed; a
	 * malformed signature can throw instead.
	 */
	private static boolean verify(byte[] signed, byte[] sig) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(TestPki.USER_KEY.getPublic());
		s.update(signed);
		return s.verify(sig);
	}
}
