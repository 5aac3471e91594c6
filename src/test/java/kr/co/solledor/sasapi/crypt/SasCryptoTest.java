/*
 * Checks the crypto helpers by round trips and known answers, all in memory with no files or
 * network. SeedWFIS sealing is tested under a shared key and prefix, and SeedPublic in hex mode.
 * The HAS-160 digest MDgnu is checked against fixed outputs, and CustomCipher across AES and ARIA
 * modes. EncryptedPrivateKeyInfo parses two encrypted-key layouts that are built here from DER
 * sequences.
 */
package kr.co.solledor.sasapi.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import kr.co.solledor.sasapi.crypt.customcipher.CustomCipher;
import kr.co.solledor.sasapi.has160.MDgnu;
import kr.co.solledor.sasapi.pkcs.EncryptedPrivateKeyInfo;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;

public class SasCryptoTest {
    /**
     * Sealed text starts with this marker, and dec leaves any text without it unchanged.
     */
    private static final String PREFIX = "|1234SASCRYPTOMSGabc|";

    @Test
    public void webPasswordSealedBySeedWfisOpensWithTheSameScrapKey() {
        SeedWFIS sender = new SeedWFIS("scrap-key-0001");
        sender.setPrefix(PREFIX);
        // The plaintext mixes Hangul with ASCII, so the round trip also covers multi-byte UTF-8.
        String sealed = sender.enc("인증서비밀번호1!");

        assertTrue(sealed.startsWith(PREFIX));
        assertFalse(sealed.contains("인증서"));
        SeedWFIS receiver = new SeedWFIS("scrap-key-0001");
        receiver.setPrefix(PREFIX);
        assertEquals("인증서비밀번호1!", receiver.dec(sealed));
        // Input without the prefix passes through dec untouched.
        assertEquals("plain text", receiver.dec("plain text"));

        SeedWFIS other = new SeedWFIS("another-key");
        other.setPrefix(PREFIX);
        // With the wrong key, dec still returns a value rather than throwing, and that value
        // differs from the plaintext.
        assertNotEquals("인증서비밀번호1!", other.dec(sealed));
    }

    @Test
    public void hexModeAndSeedCbcPadding() {
        SeedPublic seed = new SeedPublic();
        // A three-byte array is enough, because the key is derived from input of any length.
        seed.driveKeyFromByteArray(new byte[]{1, 2, 3});
        seed.setBinaryMode(SeedPublic.HEX_MODE);
        String sealed = seed.enc("0123456789abcdef");
        // 16 bytes of text take a whole block of padding: 32 bytes, 64 hex digits
        assertEquals(64, sealed.length());
        assertEquals("0123456789abcdef", seed.dec(sealed));
    }

    @Test
    public void has160KnownAnswers() {
        // The digest is read as 40 lowercase hex digits, which is 160 bits.
        MDgnu md = new MDgnu();
        md.update("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("975e810488cf2a3d49838478124afce4b1c78804", md.getFormattedValue());
        md.reset();
        // After reset, the formatted value is the digest of empty input.
        assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", md.getFormattedValue());
    }

    @Test
    public void customCiphersRoundTrip() {
        // Key, IV and data are each exactly 16 bytes, one block. That lets the NoPadding modes run
        // without a length error. The PKCS5Padding mode adds a full block on encrypt and strips it
        // again on decrypt.
        byte[] key = "aaaaaaaaaaaaaaaa".getBytes();
        byte[] iv = "bbbbbbbbbbbbbbbb".getBytes();
        byte[] data = "1234567890abcdef".getBytes();
        for (String alg : new String[]{"AES/CBC/NoPadding", "AES/ECB/NoPadding", "ARIA/CBC/NoPadding", "ARIA/ECB/PKCS5Padding"}) {
            CustomCipher cipher = new CustomCipher(alg);
            cipher.setKey(key);
            cipher.setIV(iv);
            byte[] encrypted = cipher.encrypt(data);
            // Passing alg as the assertion message names the algorithm that failed.
            assertFalse(alg, java.util.Arrays.equals(data, encrypted));
            assertArrayEquals(alg, data, cipher.decrypt(encrypted));
        }
    }

    /**
     * Wraps its arguments in one DER sequence so the nested key layouts below read compactly.
     */
    private static DERSequence seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    @Test
    public void encryptedPrivateKeyFieldsOfBothNpkiForms() throws Exception {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] iv = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
        byte[] data = {42, 43, 44};
        // seedCBCWithSHA1: salt and iteration count, then the data
        EncryptedPrivateKeyInfo seed = new EncryptedPrivateKeyInfo(seq(
                seq(new ASN1ObjectIdentifier("1.2.410.200004.1.15"), seq(new DEROctetString(salt), new ASN1Integer(2048))),
                new DEROctetString(data)).getEncoded());
        // The test calls parse before reading any field.
        seed.parse();
        assertEquals("1.2.410.200004.1.15", seed.getOID());
        assertArrayEquals(salt, seed.getSalt());
        assertEquals(2048, seed.getIterationCount());
        assertArrayEquals(data, seed.getData());

        // PBES2 with PBKDF2 and SEED-CBC: the IV comes between salt and data
        EncryptedPrivateKeyInfo pbes2 = new EncryptedPrivateKeyInfo(seq(
                seq(new ASN1ObjectIdentifier("1.2.840.113549.1.5.13"), seq(
                        seq(new ASN1ObjectIdentifier("1.2.840.113549.1.5.12"), seq(new DEROctetString(salt), new ASN1Integer(1024))),
                        seq(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv)))),
                new DEROctetString(data)).getEncoded());
        // For the nested form, getOID reports the outer scheme OID. The iteration count and IV
        // come from the parameter sequences nested inside it.
        pbes2.parse();
        assertEquals("1.2.840.113549.1.5.13", pbes2.getOID());
        assertEquals(1024, pbes2.getIterationCount());
        assertArrayEquals(iv, pbes2.getIV());
        assertArrayEquals(data, pbes2.getData());
    }
}
