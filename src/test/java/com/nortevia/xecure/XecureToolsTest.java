/*
 * Covers helpers that need no engine session. A detached CMS signature, made with KSSign over a
 * test certificate and key, is turned by Pkcs7Builder into a PKCS#7 that carries the signed text.
 * BlockCipherHelper.hashData is checked against known digests. buildDeviceInfo is checked for the
 * format its flag bits produce.
 */
package com.nortevia.xecure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortevia.xecure.crypto.BlockCipherHelper;
import com.nortevia.xecure.crypto.Pkcs7Builder;
import com.nortevia.xecure.util.Base64Codec;
import com.nortevia.xecure.util.XecureUtil;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSSign;
import com.selvetra.ks.TestPki;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;

import java.io.File;

/** Rebuilding an IC card's PKCS#7, hashing and device information. */
@RunWith(RobolectricTestRunner.class)
public class XecureToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void attachesSignedDataToTheIcCardSignature() throws Exception {
		byte[] der = TestPki.userCert("Card", 100);
		TestPki.write(new File(tmp.getRoot(), "SignCert.der"), der);
		TestPki.write(new File(tmp.getRoot(), "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
		// The signature is detached: it covers the EUC-KR bytes of "pay 500" but does not carry
		// them.
		byte[] detached = KSSign.cmsSignDetached(new KSCertificate(der, tmp.getRoot().getPath()), "pay 500".getBytes("EUC-KR"),
				TestPki.PASSWORD.getBytes(), null, false);

		// buildPkcs7FromEncoded takes the text and the Base64 signature. It returns Base64 of a
		// ContentInfo whose SignedData now embeds the text as EUC-KR bytes, as the next assertion
		// decodes.
		String pkcs7 = Pkcs7Builder.buildPkcs7FromEncoded("pay 500", Base64Codec.encode(detached));
		SignedData sd = SignedData.getInstance(ContentInfo.getInstance(Base64Codec.decode(pkcs7)).getContent());
		assertArrayEquals("pay 500".getBytes("EUC-KR"), ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets());
		// Input that does not parse as CMS yields an empty string instead of an exception.
		assertEquals("", Pkcs7Builder.buildPkcs7FromEncoded("pay 500", Base64Codec.encode("not cms".getBytes())));
	}

	@Test
	public void hashesText() {
		BlockCipherHelper helper = BlockCipherHelper.getInstance();
		// Selector 0 gives the SHA-1 digest of "abc" and selector 1 the SHA-256 digest, as
		// lowercase hex of 40 and 64 digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", helper.hashData("abc", 0));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", helper.hashData("abc", 1));
	}

	@Test
	public void buildsDeviceInformation() {
		// Flags 0x6 give the "MAC=...&IP=..." form, in which the MAC part may be empty; flags 0
		// give an empty string. The string is also the assertion message, so a mismatch shows it.
		String info = XecureUtil.buildDeviceInfo(RuntimeEnvironment.getApplication(), 0x6);
		assertTrue(info, info.matches("MAC=[^&]*&IP=.*"));
		assertEquals("", XecureUtil.buildDeviceInfo(RuntimeEnvironment.getApplication(), 0));
	}
}
