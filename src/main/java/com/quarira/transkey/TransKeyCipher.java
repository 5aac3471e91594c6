/*
 * Turns encrypted keypad input back into key values, and can encrypt the result again under the
 * same session key. A 16-byte key in cipherState drives either blockCipher (Global.useModule 0) or
 * CMVP_Wrapper (Global.useModule 1). That key must be set through generateSecureKey, setSecureKey
 * or the Serializable constructor before any decryption. Hex ciphertext is cut into 16-byte
 * blocks; the first two decrypted bytes of each block are a 1-based row and column into the
 * TransKeyActivity.encodedKeysRowN tables, and each table entry is decoded with DEC_WORD. The Ex
 * variants first check a hex HMAC prefix, and the PBKDF2 variants collect the decoded bytes in the
 * static scratchBuffer before encrypting them again.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;

import com.quarira.transkey.cmvp.CMVP_Wrapper;
import com.quarira.transkey.crypto2.BlockCipher2;
import com.quarira.transkey.crypto2.HmacSelector;
import com.quarira.transkey.k.DebugLog;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressLint("NewApi") public class TransKeyCipher {
    public static final String EMPTY_STRING = "";
	/**
	 * Static, so every instance shares it. The PBKDF2 methods clear it before and after use and
	 * store one decoded byte per ciphertext block, so more than 256 blocks overflow it and make
	 * those methods return null.
	 */
	static byte[] scratchBuffer = new byte[256];
	/**
	 * Static and shared by all instances; the no-argument constructor resets it to null.
	 */
	static byte[] cachedKey = null;
	/**
	 * Holds the session key (secureKey) and the encoded string; getSecureKey hands out its key
	 * array directly.
	 */
	CipherState cipherState;
	/**
	 * Zero-length array passed as the first argument of every BlockCipher2 call; the key actually
	 * in use is the one given to setKey.
	 */
	private static byte[] emptyKey = {};

	/**
	 * Starts with no key and no blockCipher, so generateSecureKey or setSecureKey must run before
	 * any decrypt or encrypt call.
	 */
	public TransKeyCipher() {
		cipherState = new CipherState();
		cipherState.encoded = EMPTY_STRING;
		if (cachedKey != null) {
			cachedKey = null;
		}
	}

	/**
	 * Built only when a key is set. Until then it is null, and module 0 calls on it throw
	 * NullPointerException.
	 */
	BlockCipher2 blockCipher;

	/**
	 * Restores a saved CipherState and rebuilds blockCipher from its key. Any other Serializable
	 * is rejected with InvalidParameterException.
	 */
	public TransKeyCipher(Serializable obj) {
        if (obj instanceof CipherState) {
			cipherState = (CipherState) obj;
			blockCipher = new BlockCipher2();
			blockCipher.setKey(cipherState.secureKey);
		} else {
			throw new InvalidParameterException(CipherState.decodeString(EMPTY_STRING));
        }
	}

	/**
	 * Keeps the given string in cipherState.encoded but sets no key, so setSecureKey must follow,
	 * as decryptSecureData does.
	 */
	public TransKeyCipher(String encode) {
		cipherState = new CipherState();
		cipherState.encoded = encode;
	}

	/**
	 * Moves bits 0→7, 1→4, 2→5, 3→6, 4→2, 5→3, 6→0 and 7→1 of the low byte and ignores higher
	 * bits; unpermuteByte is its exact inverse. Example: 0x01 becomes 0x80, and 0x80 becomes 0x02.
	 */
	static int permuteByte(int b) {
		int k = b;

		k = (k & 0x01) << 7;
		k |= (b & 0xC0) >> 6;
		k |= (b & 0x30) >> 2;
		k |= (b & 0x06) << 3;
		k |= (b & 0x08) << 3;

		return (k & 0xFF);
	}

	/**
	 * Inverse of ENC_WORD for 16-bit values. permuteNibbles undoes itself and unpermuteWord undoes
	 * permuteWord, so DEC_WORD(ENC_WORD(w)) == w; DEC_WORD(0) is 0.
	 */
	public static int DEC_WORD(int w) {
		return (unpermuteWord(permuteNibbles(w)) & 0xffff);
	}

	/**
	 * Reverses the order of the four nibbles, so 0x1234 becomes 0x4321; applying it twice gives
	 * back the input.
	 */
	static int permuteNibbles(int w) {
		int n = w;

		n = (n & 0x000F) << 12;
		n |= (w & 0x00F0) << 4;
		n |= (w & 0x0F00) >> 4;
		n |= (w & 0xF000) >> 12;

		return (n & 0xffff);
	}

	/**
	 * Bytes are permuted and swapped first, then the nibbles are reversed; DEC_WORD applies the
	 * two steps in the opposite order.
	 */
	public static int ENC_WORD(int w) {
		return (permuteNibbles(permuteWord(w)) & 0xffff);
	}

	/**
	 * Inverse bit map of permuteByte: bit 7→0, 0→6, 1→7, 2→4, 3→5, 4→1, 5→2, 6→3, so 0x80 becomes
	 * 0x01.
	 */
	static int unpermuteByte(int b) {
		int k = b;

		k = (k & 0x80) >> 7;
		k |= (b & 0x03) << 6;
		k |= (b & 0x0C) << 2;
		k |= (b & 0x30) >> 3;
		k |= (b & 0x40) >> 3;

		// Return only the last 8 bits of k
		return (k & 0xFF);
	}

	/**
	 * The mask after the unsigned shift keeps negative bytes in range, so (byte) 0xAF gives "af".
	 */
	private static String byteToHex(byte b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] array = { hexDigit[(b >>> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}

	/**
	 * Lowercase, two characters per byte, in array order. Inserting the previous text at position
	 * 0 and then appending keeps that order, so {0x0a, 0xff} gives "0aff".
	 */
	private static String bytesToHex(byte[] b) {
		String buf = EMPTY_STRING;

		for (int j = 0; j < b.length; j++) {
			buf = new StringBuilder().insert(0, buf).append(byteToHex(b[j])).toString();
		}

		return buf;
	}

	/**
	 * Long.toString gives lowercase hex without leading zeros. A value below 0x10 therefore yields
	 * one digit, preceded by the string from CipherState.decodeString. The Ex methods compare this
	 * output with equalsIgnoreCase.
	 */
	public static String asHexString(byte[] buf) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			if (((int) buf[i] & 0xff) < 0x10) {
				strbuf.append(CipherState.decodeString(EMPTY_STRING));
			}

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	/**
	 * Applies permuteByte twice to each byte and swaps the two bytes, so the low byte's result
	 * lands in the high position and the other way round; it is the inverse of permuteWord.
	 */
	static int unpermuteWord(int w) {
		int n = permuteByte(permuteByte(w)) << 8;

		n |= permuteByte(permuteByte(w >> 8));

		return (n & 0xffff);
	}

	/**
	 * Expects 8 hex characters of header, then 32 hex characters of key (16 bytes), then block
	 * ciphertext for getDecryptCipherDataOld. Null input, input shorter than 32 characters and a
	 * header mismatch all return EMPTY_STRING.
	 */
	public static String decryptSecureData(String strSecureData) {
		String strDecryptedData = EMPTY_STRING;
		String strTranskeySeedKey = EMPTY_STRING;
		String strTranskeyCipherText = EMPTY_STRING;

		if ((strSecureData != null) && (strSecureData.length() >= 32)) {
			// Eight hex characters decode to four bytes, which are compared as text, ignoring
			// case, with a string from CipherState.decodeString.
			byte[] header = toByteArray(strSecureData.substring(0, 8));

			if (!new String(header).equalsIgnoreCase(CipherState.decodeString(EMPTY_STRING))) {
				System.out.println(PopupWindows.decodeString(EMPTY_STRING));
				return strDecryptedData;
			}

			strSecureData = strSecureData.substring(8);
			strTranskeySeedKey = strSecureData.substring(0, 32);
			strTranskeyCipherText = strSecureData.substring(32);
			byte[] transkeySeedKey = toByteArray(strTranskeySeedKey);
            // A fresh instance carries the embedded key, so no other instance's key changes;
            // decryption still follows Global.useModule.
            TransKeyCipher transkeyCipher = new TransKeyCipher(EMPTY_STRING);
			transkeyCipher.setSecureKey(transkeySeedKey);
			strDecryptedData = transkeyCipher.getDecryptCipherDataOld(strTranskeyCipherText);
		}

		return strDecryptedData;
	}

	/**
	 * Inverse of unpermuteWord: unpermuteByte is applied twice to each byte, then the two bytes
	 * swap places.
	 */
	static int permuteWord(int w) {
		int n = unpermuteByte(unpermuteByte(w)) << 8;

		n |= unpermuteByte(unpermuteByte(w >> 8));

		return (n & 0xffff);
	}

	/**
	 * Reads two characters per byte, so the length must be even; an odd length makes charAt(i + 1)
	 * throw. Example: "0a1f" gives {0x0a, 0x1f}.
	 */
	public static byte[] toByteArray(String hexString) {
		int len = hexString.length();
		byte[] byteArray = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			byteArray[i / 2] = ((byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16)));
		}

		return byteArray;
	}

	/**
	 * Module 0 returns a 16-byte buffer and module 1 returns the array from CMVP_Wrapper; for any
	 * other Global.useModule value the buffer stays zero-filled.
	 */
	public byte[] decryptData(byte[] encryptedData, int encryptedLength) {
		byte[] decryptedData = new byte[16];

		switch (Global.useModule) {
            case 0:
                blockCipher.decryptBlock(emptyKey, encryptedData, encryptedLength, decryptedData);
                break;
            case 1:
                decryptedData = CMVP_Wrapper.getInstance().decryptData(encryptedData, encryptedLength, cipherState.secureKey);
                break;
		}

		return decryptedData;
	}

	/**
	 * Mirrors decryptData, using encryptBlock, including the zero-filled buffer for other module
	 * values.
	 */
	public byte[] encryptData(byte[] decryptedData, int decryptedLength) {
		byte[] encryptedData = new byte[16];

		switch (Global.useModule) {
            case 0:
                blockCipher.encryptBlock(emptyKey, decryptedData, decryptedLength, encryptedData);
                break;
            case 1:
                encryptedData = CMVP_Wrapper.getInstance().encryptData(decryptedData, decryptedLength, cipherState.secureKey);
                break;
		}

		return encryptedData;
	}

	/**
	 * Always replaces the key array and then rebuilds blockCipher, so this instance can no longer
	 * read ciphertext made under its earlier key.
	 */
	public void generateSecureKey() {
		cipherState.secureKey = new byte[16];

		if (Global.useModule == 0) {
			try {
				// The algorithm name comes from PopupWindows.decodeString; if no provider offers
				// it, the catch below falls back to the default SecureRandom.
				SecureRandom secureRandom = SecureRandom.getInstance(PopupWindows.decodeString(EMPTY_STRING));
				byte[] seed = new byte[16];

				secureRandom.nextBytes(seed);

				// create seed
				// replace local seed with secureRandom seed
				seed = secureRandom.generateSeed(16);
				System.arraycopy(seed, 0, cipherState.secureKey, 0, 16);
			} catch (NoSuchAlgorithmException e) {
				new SecureRandom().nextBytes(cipherState.secureKey);
			}
		} else if (Global.useModule == 1) {
			try {
				byte[] secureKey = CMVP_Wrapper.getInstance().GenerateSecureKey();
				System.arraycopy(secureKey, 0, cipherState.secureKey, 0, 16);
			} catch (NullPointerException npe) {
				for (int i = 0; i < 16; i++) {
					double m = CMVP_Wrapper.getInstance().getRandomIntData(256);
					cipherState.secureKey[i] = (byte) m;
				}
			}
		}

		// Runs for every module value, so blockCipher always matches cipherState.secureKey.
		blockCipher = new BlockCipher2();
		blockCipher.setKey(cipherState.secureKey);
	}

	/**
	 * Decodes 16-byte blocks (32 hex characters each) into key bytes, writing them into result
	 * from index 0; the input length must be a positive multiple of 32. The write index advances
	 * only for real keys, so result needs one slot per key block. Any exception, including an
	 * index outside result or outside a row table, returns false.
	 */
	public boolean getDecryptCipherData(String strCipherData, byte[] result) {
		if ((strCipherData == null) || (strCipherData.length() < 32) || (strCipherData.length() % 32 != 0)) {
			return false;
		}

		byte[] inputs = toByteArray(strCipherData);
		int blocks = strCipherData.length() / 32;
		byte[] buffer = new byte[16];
		byte[] plainText = null;
		int resultIdx = 0;

		for (int i = 0; i < blocks; i++) {
			int offset = i * 16;

			try {
				System.arraycopy(inputs, offset, buffer, 0, 16);
				plainText = new byte[16];

				if (Global.useModule == 0) {
					blockCipher.decryptBlock(emptyKey, buffer, buffer.length, plainText);
				} else if (Global.useModule == 1) {
					plainText = CMVP_Wrapper.getInstance().decryptData(buffer, buffer.length, cipherState.secureKey);
				}

				// Plaintext bytes are signed and 1-based. Bytes 0x05 0x03 give row 4, col 2,
				// meaning encodedKeysRow4[2]; bytes 0x00 0x00 give -1, -1, and 0xFF 0xFF give -2,
				// -2.
				int row = plainText[0] - 1;
				int col = plainText[1] - 1;
				int keyValue = 0;

				// Keys decoded before this block stay in result, and later blocks are never read.
				if ((row == -1) && (col == -1)) {
					// termination signal received
					return true;
				}
				
				 if ((row == -2) && (col == -2)) {
					// skip marker: clear the buffers without producing output
					plainText[0] = 0;
					plainText[1] = 0;
					Arrays.fill(plainText, (byte) 0x00);
					Arrays.fill(buffer, (byte) 0x00);
					continue;
				 }

				// Only rows 4 to 10 index a table. Any other row leaves keyValue at 0, which
				// DEC_WORD keeps as 0, so a zero byte is stored.
				switch (row) {
                    case 4:
                        keyValue = TransKeyActivity.encodedKeysRow4[col];
                        break;
                    case 5:
                        keyValue = TransKeyActivity.encodedKeysRow5[col];
                        break;
                    case 6:
                        keyValue = TransKeyActivity.encodedKeysRow6[col];
                        break;
                    case 7:
                        keyValue = TransKeyActivity.encodedKeysRow7[col];
                        break;
                    case 8:
                        keyValue = TransKeyActivity.encodedKeysRow8[col];
                        break;
                    case 9:
                        keyValue = TransKeyActivity.encodedKeysRow9[col];
                        break;
                    case 10:
                        keyValue = TransKeyActivity.encodedKeysRow10[col];
                        break;
					}

				keyValue = DEC_WORD(keyValue);
				// Only the low byte of the decoded word is kept.
				result[resultIdx] = (byte) (keyValue & 0xff);

				// Wipes the decrypted data before the next block is read.
				plainText[0] = 0;
				plainText[1] = 0;
				Arrays.fill(plainText, (byte) 0x00);
				Arrays.fill(buffer, (byte) 0x00);
				resultIdx++;
			} catch (Exception e) {
				if (Global.debug) {
					e.printStackTrace();
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Input is an HMAC hex prefix of HmacSelector.getKeyLength() characters, followed by
	 * ciphertext. The modulo check makes the remainder a multiple of 32 characters; with prefix
	 * length L, a string of L + 64 characters leaves two blocks. A bad length or a MAC mismatch is
	 * logged and returns false without decrypting.
	 */
	public boolean getDecryptCipherDataEx(String strEncryptResult, byte[] result) {
		if ((strEncryptResult == null) || (strEncryptResult.length() < 72) || (strEncryptResult.length() % 32 != HmacSelector.getKeyLength() % 32)) {
			DebugLog.logDebug(PopupWindows.decodeString(EMPTY_STRING), CipherState.decodeString(EMPTY_STRING));
			return false;
        }

		String strHMAC = strEncryptResult.substring(0, HmacSelector.getKeyLength());
		strEncryptResult = strEncryptResult.substring(HmacSelector.getKeyLength());
        // The MAC covers the ciphertext hex text in lower case, keyed with the session key, so the
        // case of the incoming hex does not matter.
        byte[] digest = HmacSelector.hmac(strEncryptResult.toLowerCase(), cipherState.secureKey, 16);
        String strMacResult = asHexString(digest);

		if (strMacResult.equalsIgnoreCase(strHMAC)) {
			return getDecryptCipherData(strEncryptResult, result);
        } else {
			DebugLog.logDebug(PopupWindows.decodeString(EMPTY_STRING), CipherState.decodeString(EMPTY_STRING));
			return false;
        }
	}

	/**
	 * Same checks and decryption as getDecryptCipherDataEx, without the debug logging.
	 */
	public boolean getDecryptCipherDataExWithPadding(String strEncryptResult, byte[] result) {
		if ((strEncryptResult == null) || (strEncryptResult.length() < 72) || (strEncryptResult.length() % 32 != HmacSelector.getKeyLength() % 32)) {
			return false;
		}

		String strHMAC = strEncryptResult.substring(0, HmacSelector.getKeyLength());
		strEncryptResult = strEncryptResult.substring(HmacSelector.getKeyLength());
        byte[] digest = HmacSelector.hmac(strEncryptResult.toLowerCase(), cipherState.secureKey, 16);
        String strMacResult = asHexString(digest);

		if (strMacResult.equalsIgnoreCase(strHMAC)) {
			return getDecryptCipherData(strEncryptResult, result);
		} else {
			return false;
		}
	}

	/**
	 * Has no multiple-of-32 check: whole 32-character blocks are read and a trailing partial block
	 * of even length is ignored. There is no termination marker, and only rows 4 to 9 index a
	 * table; other rows append character 0. Each block appends its full 16-bit decoded word as a
	 * char, and any exception returns EMPTY_STRING.
	 */
	public String getDecryptCipherDataOld(String strCipherData) {
		if ((strCipherData == null) || (strCipherData.length() < 32)) {
			return EMPTY_STRING;
		}

		byte[] inputs = toByteArray(strCipherData);
		int blocks = strCipherData.length() / 32;
		byte[] b = new byte[16];
		String result = EMPTY_STRING;
		int keyValue = 0;
		byte[] plainText = null;

		for (int i = 0; i < blocks; i++) {
			int offset = i * 16;

			try {
				System.arraycopy(inputs, offset, b, 0, 16);
				plainText = new byte[16];

				if (Global.useModule == 0) {
					blockCipher.decryptBlock(emptyKey, b, b.length, plainText);
				} else if (Global.useModule == 1) {
					plainText = CMVP_Wrapper.getInstance().decryptData(b, b.length, cipherState.secureKey);
				}

				int row = plainText[0] - 1;
				int col = plainText[1] - 1;

				switch (row) {
                    case 4:
                        keyValue = TransKeyActivity.encodedKeysRow4[col];
                        break;
                    case 5:
                        keyValue = TransKeyActivity.encodedKeysRow5[col];
                        break;
                    case 6:
                        keyValue = TransKeyActivity.encodedKeysRow6[col];
                        break;
                    case 7:
                        keyValue = TransKeyActivity.encodedKeysRow7[col];
                        break;
                    case 8:
                        keyValue = TransKeyActivity.encodedKeysRow8[col];
                        break;
                    case 9:
                        keyValue = TransKeyActivity.encodedKeysRow9[col];
                        break;
                    default:
                        keyValue = 0;
                        break;
				}

				keyValue = DEC_WORD(keyValue);
				// Inserting the previous text at position 0 and then appending keeps the
				// characters in block order.
				result = new StringBuilder().insert(0, result).append((char) keyValue).toString();
            } catch (Exception e) {
				return EMPTY_STRING;
			}
		}
		return result;
	}

	/**
	 * Decodes key blocks into scratchBuffer, encrypts those bytes again with blockCipher under the
	 * same key, and returns lowercase hex. Input must be a positive multiple of 32 hex characters;
	 * bad input, a termination block (0,0) or any exception in the loop returns null.
	 */
	public String getPBKDF2DataEncryptCipherData(String strCipherData) {
		if ((strCipherData == null) || (strCipherData.length() < 32) || (strCipherData.length() % 32 != 0)) {
			return null;
		}

		byte[] currentData = null;
		Arrays.fill(scratchBuffer, (byte) 0x00);
		byte[] encData = toByteArray(strCipherData);
		int blocks = strCipherData.length() / 32;
		byte[] b = new byte[16];
		int keyValue = 0;
		byte[] plainText = null;

		for (int i = 0; i < blocks; i++) {
			int offset = i * 16;

			try {
				System.arraycopy(encData, offset, b, 0, 16);
				plainText = new byte[16];

				if (Global.useModule == 0) {
					blockCipher.decryptBlock(emptyKey, b, b.length, plainText);
				} else if (Global.useModule == 1) {
					plainText = CMVP_Wrapper.getInstance().decryptData(b, b.length, cipherState.secureKey);
				}

				int row = plainText[0] - 1;
				int col = plainText[1] - 1;

				if ((row == -1) && (col == -1)) {
					return null;
				}

				switch (row) {
                    case 4:
                        keyValue = TransKeyActivity.encodedKeysRow4[col];
                        break;
                    case 5:
                        keyValue = TransKeyActivity.encodedKeysRow5[col];
                        break;
                    case 6:
                        keyValue = TransKeyActivity.encodedKeysRow6[col];
                        break;
                    case 7:
                        keyValue = TransKeyActivity.encodedKeysRow7[col];
                        break;
                    case 8:
                        keyValue = TransKeyActivity.encodedKeysRow8[col];
                        break;
                    case 9:
                        keyValue = TransKeyActivity.encodedKeysRow9[col];
                        break;
                    default:
                        keyValue = 0;
                        break;
				}

				keyValue = DEC_WORD(keyValue);
				// Indexed by block number, one byte per block; past 256 blocks this throws, and
				// the catch returns null.
				scratchBuffer[i] = (byte)(keyValue & 0xFF);

				plainText[0] = 0x00;
				plainText[1] = 0x00;
			} catch (Exception e) {
				return null;
			}
		}

		// Rounds the key count up to a multiple of 16, with zero bytes filling the rest: 5 blocks
		// give 16 bytes, 16 give 16, and 17 give 32.
		int cipherLength = blocks;

		if (cipherLength % 16 != 0) {
			int cnt = cipherLength / 16;
			cipherLength = cnt * 16 + 16;
		}

		currentData = new byte[cipherLength];
		// Sets the same key again. This step always uses blockCipher, whatever Global.useModule
		// is.
		blockCipher.setKey(getSecureKey());
		byte[] temp = new byte[cipherLength + 0];
		System.arraycopy(scratchBuffer, 0, temp, 0, temp.length);
		// Reads cipherLength bytes from the start of scratchBuffer; the padding is the zeros left
		// by the clear at the start. Exceptions thrown here are not caught.
		blockCipher.encryptBlocks(emptyKey, scratchBuffer, cipherLength, currentData);
		Arrays.fill(temp, (byte) 0x00);
		// Wipes the shared buffer so decoded keys do not linger into the next call.
		Arrays.fill(scratchBuffer, (byte) 0x00);
		return bytesToHex(currentData);
	}

	/**
	 * Checks the HMAC as getDecryptCipherDataEx does, then decodes, pads and re-encrypts as
	 * getPBKDF2DataEncryptCipherData does; a bad length or a MAC mismatch returns null.
	 */
	public String getPBKDF2DataEncryptCipherDataEx(String strEncryptResult) {
		if ((strEncryptResult == null) || (strEncryptResult.length() < 72) || (strEncryptResult.length() % 32 != HmacSelector.getKeyLength() % 32)) {
			return null;
		}

		String strHMAC = strEncryptResult.substring(0, HmacSelector.getKeyLength());
		strEncryptResult = strEncryptResult.substring(HmacSelector.getKeyLength());
        byte[] digest = HmacSelector.hmac(strEncryptResult.toLowerCase(), cipherState.secureKey, 16);
        String strMacResult = asHexString(digest);

		if (!strMacResult.equalsIgnoreCase(strHMAC)) {
			return null;
		}

		byte[] currentData = null;
		Arrays.fill(scratchBuffer, (byte) 0x00);
		byte[] encData = toByteArray(strEncryptResult);
		int blocks = strEncryptResult.length() / 32;
		byte[] b = new byte[16];
		int keyValue = 0;
		byte[] plainText = null;

		for (int i = 0; i < blocks; i++) {
			int offset = i * 16;

			try {
				System.arraycopy(encData, offset, b, 0, 16);
				plainText = new byte[16];

				if (Global.useModule == 0) {
					blockCipher.decryptBlock(emptyKey, b, b.length, plainText);
				} else if (Global.useModule == 1) {
					plainText = CMVP_Wrapper.getInstance().decryptData(b, b.length, cipherState.secureKey);
				}

				int row = plainText[0] - 1;
				int col = plainText[1] - 1;

				if ((row == -1) && (col == -1)) {
					return null;
				}

				switch (row) {
                    case 4:
                        keyValue = TransKeyActivity.encodedKeysRow4[col];
                        break;
                    case 5:
                        keyValue = TransKeyActivity.encodedKeysRow5[col];
                        break;
                    case 6:
                        keyValue = TransKeyActivity.encodedKeysRow6[col];
                        break;
                    case 7:
                        keyValue = TransKeyActivity.encodedKeysRow7[col];
                        break;
                    case 8:
                        keyValue = TransKeyActivity.encodedKeysRow8[col];
                        break;
                    case 9:
                        keyValue = TransKeyActivity.encodedKeysRow9[col];
                        break;
                    default:
                        keyValue = 0;
                        break;
					}

				keyValue = DEC_WORD(keyValue);
				scratchBuffer[i] = (byte)(keyValue & 0xFF);

				plainText[0] = 0x00;
				plainText[1] = 0x00;
			} catch (Exception e) {
				return null;
			}
		}

		int cipherLength = blocks;

		if (cipherLength % 16 != 0) {
			int cnt = cipherLength / 16;
			cipherLength = cnt * 16 + 16;
		}

		currentData = new byte[cipherLength];
		blockCipher.setKey(getSecureKey());
		byte[] temp = new byte[cipherLength + 0];
		System.arraycopy(scratchBuffer, 0, temp, 0, temp.length);
		blockCipher.encryptBlocks(emptyKey, scratchBuffer, cipherLength, currentData);
		Arrays.fill(temp, (byte) 0x00);
		Arrays.fill(scratchBuffer, (byte) 0x00);
		Arrays.fill(scratchBuffer, (byte) 0x00);
		return bytesToHex(currentData);
	}

	/**
	 * Like getPBKDF2DataEncryptCipherDataEx, except that a termination block ends the loop instead
	 * of returning null, so only the keys before it are re-encrypted.
	 */
	public String getPBKDF2DataEncryptCipherDataExWithPadding(String strEncryptResult) {
		if ((strEncryptResult == null) || (strEncryptResult.length() < 72) || (strEncryptResult.length() % 32 != HmacSelector.getKeyLength() % 32)) {
			return null;
		}

		String strHMAC = strEncryptResult.substring(0, HmacSelector.getKeyLength());
		strEncryptResult = strEncryptResult.substring(HmacSelector.getKeyLength());
        byte[] digest = HmacSelector.hmac(strEncryptResult.toLowerCase(), cipherState.secureKey, 16);
        String strMacResult = asHexString(digest);

		if (!strMacResult.equalsIgnoreCase(strHMAC)) {
			return null;
		}

		byte[] currentData = null;
		Arrays.fill(scratchBuffer, (byte) 0x00);
		byte[] encData = toByteArray(strEncryptResult);
		int blocks = strEncryptResult.length() / 32;
		byte[] b = new byte[16];
		int keyValue = 0;
		byte[] plainText = null;

		int i;

		for (i = 0; i < blocks; i++) {
			int offset = i * 16;

			try {
				System.arraycopy(encData, offset, b, 0, 16);
				plainText = new byte[16];

				if (Global.useModule == 0) {
					blockCipher.decryptBlock(emptyKey, b, b.length, plainText);
				} else if (Global.useModule == 1) {
					plainText = CMVP_Wrapper.getInstance().decryptData(b, b.length, cipherState.secureKey);
				}

				int row = plainText[0] - 1;
				int col = plainText[1] - 1;

				if ((row == -1) && (col == -1)) {
					break;
				}

				switch (row) {
                    case 4:
                        keyValue = TransKeyActivity.encodedKeysRow4[col];
                        break;
                    case 5:
                        keyValue = TransKeyActivity.encodedKeysRow5[col];
                        break;
                    case 6:
                        keyValue = TransKeyActivity.encodedKeysRow6[col];
                        break;
                    case 7:
                        keyValue = TransKeyActivity.encodedKeysRow7[col];
                        break;
                    case 8:
                        keyValue = TransKeyActivity.encodedKeysRow8[col];
                        break;
                    case 9:
                        keyValue = TransKeyActivity.encodedKeysRow9[col];
                        break;
                    default:
                        keyValue = 0;
                        break;
					}

				keyValue = DEC_WORD(keyValue);
				scratchBuffer[i] = (byte)(keyValue & 0xFF);

				plainText[0] = 0x00;
				plainText[1] = 0x00;
			} catch (Exception e) {
				return null;
			}
		}

		// i counts the blocks read before the marker. A marker in the fourth block gives 3 keys,
		// padded to 16 bytes; a marker in the first block gives a zero-length array.
		int cipherLength = i;

		if (cipherLength % 16 != 0) {
			int cnt = cipherLength / 16;
			cipherLength = cnt * 16 + 16;
		}

		currentData = new byte[cipherLength];
		blockCipher.setKey(getSecureKey());
		byte[] temp = new byte[cipherLength + 0];
		System.arraycopy(scratchBuffer, 0, temp, 0, temp.length);
		blockCipher.encryptBlocks(emptyKey, scratchBuffer, cipherLength, currentData);
		Arrays.fill(temp, (byte) 0x00);
		Arrays.fill(scratchBuffer, (byte) 0x00);
		return bytesToHex(currentData);
	}

	/**
	 * Returns the internal array, not a copy, so changes by the caller alter the session key
	 * without rebuilding blockCipher.
	 */
	public byte[] getSecureKey() {
		return cipherState.secureKey;
	}

	/**
	 * Stores the caller's array as it is and rebuilds blockCipher, so module 0 decryption uses the
	 * new key at once.
	 */
	public void setSecureKey(byte[] secureKey) {
		cipherState.secureKey = secureKey;
		blockCipher = new BlockCipher2();
		blockCipher.setKey(cipherState.secureKey);
	}
}
