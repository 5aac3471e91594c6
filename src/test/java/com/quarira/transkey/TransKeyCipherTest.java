/*
 * Builds keypad cipher text the way the keypad does, one SEED-encrypted 16-byte block per key
 * under KEY, and checks what TransKeyCipher makes of it. The same hex text is decrypted to
 * characters, re-encrypted under the session key, read back through the "kscred" mode and given an
 * HMAC-SHA1. Each block is [type + 1, key index + 1, filler]. keyIndex takes the index from the
 * keypad's own key tables, so the tests follow any change to those tables.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarira.transkey.crypto2.HmacSelector;

import org.junit.Test;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TransKeyCipherTest {
    /** The app hands the keypad the ASCII bytes of its session key string. */
    static final byte[] KEY = "00112233445566778899aabbccddeeff".getBytes();

    /** Index of a character in the key table of a keypad type, as the keypad numbers its keys. */
    static int keyIndex(int[] table, char c) {
        // Returns the first matching position, which is how the keypad numbers its keys.
        for (int i = 0; i < table.length; i++) {
            if (TransKeyCipher.DEC_WORD(table[i]) == c) {
                return i;
            }
        }
        // This is reached from the static fields below, so a missing character fails class
        // initialisation.
        throw new AssertionError(c);
    }

    /** One typed key as the keypad encrypts it: [keypad type + 1, key index + 1, random bytes]. */
    static byte[] block(TransKeyCipher keypad, int first, int second) {
        byte[] plain = new byte[16];
        plain[0] = (byte) first;
        plain[1] = (byte) second;
        // Bytes 2 to 15 hold the filler 0x5a, which never shows up in the decrypted characters.
        Arrays.fill(plain, 2, 16, (byte) 0x5a);
        return keypad.encryptData(plain, 16);
    }

    static String typed(int[]... blocks) {
        // A new cipher per call, keyed the same way, so all blocks of one string share KEY.
        TransKeyCipher keypad = new TransKeyCipher("SEED");
        keypad.setSecureKey(KEY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] b : blocks) {
            out.writeBytes(block(keypad, b[0], b[1]));
        }
        return HexFormat.of().formatHex(out.toByteArray());
    }

    /**
     * First bytes 6 and 5 are keypad types 5 and 4 plus one; type 4 is the keypadType
     * TransKeyCtrlTest uses for digits.
     */
    static final int[] A_ON_QWERTY = { 6, keyIndex(TransKeyActivity.qwertyLowerKeys, 'a') + 1 };
    static final int[] ONE_ON_DIGITS = { 5, keyIndex(TransKeyActivity.numberKeys, '1') + 1 };

    @Test
    public void typedKeysComeBackAndAreReEncryptedUnderTheSessionKey() throws Exception {
        String cipherData = typed(A_ON_QWERTY, ONE_ON_DIGITS);

        TransKeyCipher server = new TransKeyCipher("SEED");
        server.setSecureKey(KEY);
        byte[] plain = new byte[2];
        // plain has room for exactly two characters: "a" from the qwerty table and "1" from the
        // number table.
        assertTrue(server.getDecryptCipherData(cipherData, plain));
        assertEquals("a1", new String(plain));

        // The first block of the re-encrypted result decrypts with one SEED block operation under
        // KEY's first 16 bytes. It gives "a1" followed by 14 zero bytes.
        String reEncrypted = server.getPBKDF2DataEncryptCipherData(cipherData);
        SEEDEngine seed = new SEEDEngine();
        seed.init(false, new KeyParameter(Arrays.copyOf(KEY, 16)));
        byte[] block = new byte[16];
        seed.processBlock(HexFormat.of().parseHex(reEncrypted), 0, block, 0);
        assertArrayEquals(Arrays.copyOf("a1".getBytes(), 16), block);

        TransKeyCipher ks = new TransKeyCipher("kscred");
        ks.setSecureKey(KEY);
        // The "kscred" mode's older decryption returns the characters as a String instead of
        // filling a buffer.
        assertEquals("a1", ks.getDecryptCipherDataOld(cipherData));
    }

    @Test
    public void decryptionStopsAtPaddingSkipsNoiseAndRefusesBrokenInput() {
        // Five blocks: 'a', a block of 0xff noise, '1', an all-zero block, and 'a' again.
        String cipherData = typed(A_ON_QWERTY, new int[] { 0xff, 0xff }, ONE_ON_DIGITS, new int[] { 0, 0 },
                A_ON_QWERTY);
        TransKeyCipher server = new TransKeyCipher("SEED");
        server.setSecureKey(KEY);
        byte[] plain = new byte[4];
        assertTrue(server.getDecryptCipherData(cipherData, plain));
        // The noise block is skipped. Decryption stops at the zero block, so the last 'a' is
        // dropped, and the other two bytes of the 4-byte buffer stay zero.
        assertEquals("a1\0\0", new String(plain));

        // Dropping the first two hex digits leaves 79 bytes, not a whole number of 16-byte blocks,
        // and decryption reports false.
        assertFalse(server.getDecryptCipherData(cipherData.substring(2), new byte[4]));
        // Text that decodes to the single character '1' gives null instead of re-encrypted data.
        assertEquals(null, server.getPBKDF2DataEncryptCipherData(typed(ONE_ON_DIGITS, new int[] { 0, 0 })));
    }

    @Test
    public void cipherDataExCarriesHmacSha1OfTheCipherDataUnderTheSessionKey() throws Exception {
        String cipherData = typed(A_ON_QWERTY, ONE_ON_DIGITS);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY, 0, 16, "HmacSHA1"));

        // The HMAC is taken over the ASCII bytes of the hex string, not over the decoded blocks,
        // keyed with the first 16 bytes of KEY.
        assertArrayEquals(mac.doFinal(cipherData.getBytes()), HmacSelector.hmac(cipherData, KEY, 16));
    }
}
