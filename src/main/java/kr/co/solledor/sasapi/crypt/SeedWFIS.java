/*
 * Derives the key and IV from the UTF-8 bytes of the given text; the prefix stays empty.
 */
package kr.co.solledor.sasapi.crypt;

import java.nio.charset.StandardCharsets;

/**
 * SeedPublic keyed by the scraping key the web page shares with the app (Base64 mode).
 */
public class SeedWFIS extends SeedPublic {
	public SeedWFIS(String key) {
		driveKeyFromByteArray(key.getBytes(StandardCharsets.UTF_8));
		setBinaryMode(BASE64_MODE);
	}
}
