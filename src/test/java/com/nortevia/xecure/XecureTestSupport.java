package com.nortevia.xecure;

import com.selvetra.ks.TestPki;

import org.robolectric.RuntimeEnvironment;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.File;

/** Store layout and keypad password text as the Xecure engine reads them. */
final class XecureTestSupport {
	static final int MEDIA = 101;
	static final byte[] SALT = "0123456789abcdef".getBytes();

	/** The keypad's re-encrypted password: hex of SEED-CBC under SALT, zero IV, zero-padded. */
	static String keypadText(String password) throws Exception {
		byte[] plain = new byte[(password.length() / 16 + 1) * 16];
		System.arraycopy(password.getBytes(), 0, plain, 0, password.length());
		BufferedBlockCipher c = new BufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(SALT), new byte[16]));
		byte[] enc = new byte[plain.length];
		c.doFinal(enc, c.processBytes(plain, 0, plain.length, enc, 0));
		StringBuilder s = new StringBuilder();
		for (byte b : enc)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/** Puts a user certificate of cn with its key under password into the app's store; returns its DN. */
	static String storeCert(String cn, String password) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI/yessign/USER/" + cn);
		TestPki.write(new File(dir, "SignCert.der"), TestPki.userCert(cn, 100));
		TestPki.write(new File(dir, "SignPri.key"), TestPki.userKeyFile(password));
		return "cn=" + cn + ",ou=personal,o=yessign,c=KR";
	}
}
