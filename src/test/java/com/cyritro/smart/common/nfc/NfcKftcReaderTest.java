/*
 * Tests NfcKftcReader's reads of a bank IC card through NfcAdapterReader. A Robolectric shadow of
 * IsoDep plays the card, because the reader builds its own IsoDep that a test could not queue
 * answers on. The shadow chooses its reply by the instruction byte apdu[1] and builds record
 * contents from P1, apdu[2]. hasApplet is static and shared by every test, so each test that
 * depends on it sets it first.
 */
package com.cyritro.smart.common.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcKftcReaderTest.BankCard.class)
public class NfcKftcReaderTest {

    /**
     * A bank IC card on the reader (Robolectric's IsoDep answers only what a test queued on the
     * instance, and the reader creates its own): it runs the KFTC applet's commands.
     */
    @Implements(IsoDep.class)
    public static class BankCard extends ShadowIsoDep {
        /**
         * Static, so it outlives a single test. When false, SELECT fails and no other command is
         * reached.
         */
        static boolean hasApplet = true;

        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            // The FCI is 11 bytes, and key version 0x05 sits at index 4, which is 7 bytes from the
            // end; the reader reports it as "05". Without the applet the reply is 6A 82, the ISO
            // 7816 status for an application that was not found.
            if (apdu[1] == (byte) 0xA4) {   // SELECT: FCI with the key version 7 bytes from its end
                return hasApplet ? ok(new byte[] {0x6F, 0x08, (byte) 0x84, 0x07, 0x05, 0, 0, 0, 0, 0, 0}) : new byte[] {0x6A, (byte) 0x82};
            }
            if (apdu[1] == (byte) 0xCA) {   // card serial number
                // Eight serial bytes, which the reader returns as the hex string
                // "1122334455667788".
                return ok(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88});
            }
            if (apdu[1] == (byte) 0xE4) {   // encipher: card random and password under the card key
                try {
                    // Hashes the command data between the 5-byte header and the trailing Le byte,
                    // so the 32-byte reply depends on what was sent.
                    return ok(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(apdu, 5, apdu.length - 1)));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
            }
            if (apdu[1] == (byte) 0xB2) {   // account record: status byte 2, start 57, length 58
                byte[] record = new byte[64];
                // Record 1 has status byte 0x01, and record 2 has status byte 0x04. Each holds 7
                // packed-digit bytes at index 7 with a length of 13 at index 58. For example, 10
                // 02 12 34 56 78 9F cut to 13 digits gives "1002123456789". Any other record stays
                // all zero, and the reader turns it into an empty map.
                if (apdu[2] == 1) {
                    record[2] = 0x01;
                    System.arraycopy(new byte[] {0x10, 0x02, 0x12, 0x34, 0x56, 0x78, (byte) 0x9F}, 0, record, 7, 7);
                    record[58] = 13;
                } else if (apdu[2] == 2) {
                    record[2] = 0x04;
                    System.arraycopy(new byte[] {0x20, 0x01, 0x00, 0x00, 0x00, 0x01, (byte) 0x2F}, 0, record, 7, 7);
                    record[58] = 13;
                }
                return ok(record);
            }
            // Any other instruction gets 6D 00, the ISO 7816 status for an unsupported
            // instruction.
            return new byte[] {0x6D, 0x00};
        }

        private static byte[] ok(byte[] data) {
            // copyOf pads with two zero bytes, so setting 0x90 gives the 90 00 success trailer.
            byte[] r = Arrays.copyOf(data, data.length + 2);
            r[data.length] = (byte) 0x90;
            return r;
        }
    }

    /**
     * The reader needs a started activity, so one is built for each test instance.
     */
    private final NfcAdapterReader reader = new NfcAdapterReader(Robolectric.buildActivity(Activity.class).setup().get());

    private static Intent tagIntent() {
        // A mock tag that offers only ISO-DEP, delivered the way the platform delivers a
        // discovered tag.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void icCardDataIsReadFromTheTaggedCard() throws Exception {
        BankCard.hasApplet = true;
        HashMap<String, Object> data = new NfcKftcReader().getIcCardData(reader, tagIntent(), "0123456789abcdef", "pw-cipher", 3);

        assertEquals("05", data.get("key_card_keyver"));
        assertEquals("1122334455667788", data.get("key_card_csnno"));
        assertEquals(32, ((String) data.get("key_card_ranno")).length());
        assertEquals(32, ((String) data.get("key_encr_pwno")).length());
        List<Map<String, String>> accounts = (List<Map<String, String>>) data.get("key_account_info");
        assertEquals(Map.of("key_account_status", "0000", "key_account_no", "1002123456789"), accounts.get(0));
        assertEquals(Map.of("key_account_status", "E002", "key_account_no", "2001000000012"), accounts.get(1));
        assertEquals(Map.of(), accounts.get(2));
    }

    @Test
    public void encipherDeclaresTheLengthOfTheDataItSends() throws Exception {
        byte[][] sent = new byte[1][];
        // Overrides processTag to capture the encipher command without touching a card. It returns
        // 32 zero bytes as the card's answer.
        NfcAdapterReader card = new NfcAdapterReader(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public byte[] processTag(Intent intent, byte[] select, byte[] command) {
                sent[0] = command;
                return new byte[32];
            }
        };
        new NfcKftcReader().getEncipher(card, tagIntent(), "0123456789abcdef", "pw-cipher");
        // Byte 4 is the Lc byte, and the test expects 25, that is 16 + 9.
        assertEquals(16 + 9, sent[0][4]);
    }

    @Test
    public void aCardWithoutTheAppletOrNoTagIsAnError() {
        // With no applet, the read of the serial stops at SELECT with NFC_ADAPTER_NOT_APPLET.
        BankCard.hasApplet = false;
        try {
            new NfcKftcReader().getCsnNumber(reader, tagIntent());
            fail();
        } catch (NfcException e) {
            assertEquals(NfcErrorCodeEnum.NFC_ADAPTER_NOT_APPLET, e.getNfcErrorCodeEnum());
        }
        try {
            // An intent without EXTRA_TAG gives NFC_ADAPTER_NOT_TAG.
            new NfcKftcReader().getCsnNumber(reader, new Intent());
            fail();
        } catch (NfcException e) {
            assertEquals(NfcErrorCodeEnum.NFC_ADAPTER_NOT_TAG, e.getNfcErrorCodeEnum());
        }
    }
}
