/*
 * One instance holds the key, IV, output form and prefix. driveKeyFromByteArray must run before
 * enc or dec, and both sides must use the same settings for dec to undo enc.
 */
package kr.co.solledor.sasapi.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Convertor;

/**
 * SEED-CBC for texts passed between the page and the scripts (the "Crypto" object of SASManager):
 * key and IV are the two halves of the SHA-256 of the given bytes. An encrypted text is the
 * prefix followed by the cipher text in Base64 or hex.
 */
public class SeedPublic {
	public static final int HEX_MODE = 0;
	public static final int BASE64_MODE = 1;

	private byte[] key;
	private byte[] iv;
	/**
	 * Any value other than HEX_MODE acts as Base64.
	 */
	private int binaryMode = BASE64_MODE;
	private String prefix = "";

	public void driveKeyFromByteArray(byte[] bytes) {
		try {
			// Example: bytes 0-15 of the 32-byte digest become the key and bytes 16-31 the IV, so
			// the same input bytes always give the same key and IV.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
			key = Arrays.copyOfRange(digest, 0, 16);
			iv = Arrays.copyOfRange(digest, 16, 32);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBinaryMode(int mode) {
		binaryMode = mode;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	public String enc(String plain) {
		byte[] data = plain.getBytes(StandardCharsets.UTF_8);
		byte[] cipher = KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, data, 0, data.length);
		return prefix + (binaryMode == HEX_MODE ? Convertor.byteArrayToHex(cipher) : new String(Base64.encode(cipher)));
	}

	/**
	 * The plain text of an encrypted text; a text without the prefix is not encrypted and comes
	 * back as it is, one that does not decrypt gives null.
	 */
	public String dec(String text) {
		// With the default empty prefix, every non-null text is treated as encrypted.
		if (text == null || !text.startsWith(prefix)) {
			return text;
		}
		String body = text.substring(prefix.length());
		byte[] cipher;
		try {
			// Bad hex or bad Base64 throws a RuntimeException, which is turned into null like a
			// failed decryption.
			cipher = binaryMode == HEX_MODE ? Convertor.hexToByteArray(body) : Base64.decode(body);
		} catch (RuntimeException e) {
			return null;
		}
		byte[] plain = KISA_SEED_CBC.SEED_CBC_Decrypt(key, iv, cipher, 0, cipher.length);
		return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
	}
}
