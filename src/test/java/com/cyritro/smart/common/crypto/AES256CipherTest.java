/*
 * Round-trips a Korean text with spaces and dashes through the AES256Cipher singleton with a
 * 32-character key, checking that the hex output differs from the input and decodes back to it.
 */
package com.cyritro.smart.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AES256CipherTest {

    @Test
    public void encodedTextDecodesBackWithTheSameKey() throws Exception {
        AES256Cipher cipher = AES256Cipher.getInstance();
        cipher.setKey("0123456789abcdef0123456789abcdef");

        String hex = cipher.AES_Encode("계좌 1002-123-456789");

        assertEquals(64, hex.length());
        assertNotEquals("계좌 1002-123-456789", hex);
        assertEquals("계좌 1002-123-456789", cipher.AES_Decode(hex));
    }
}
