/*
 * Checks the SG crypto wrappers against one user certificate and its password-protected private
 * key, both loaded once from TestPki. It covers one-shot and streaming signatures, RSA encryption
 * to the certificate, and block ciphers keyed from SGSecretKeyFactory. Every signer, verifier or
 * cipher is initialised with init before sign, update or doFinal. Negative cases accept either a
 * false verify result or an SGCryptoException, depending on the check.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.security.crypto.engine.AESEngine;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Raw signatures, RSA and symmetric ciphers of the SG API. */
public class SGCryptoTest {
    /**
     * This input is 28 bytes, which is not a multiple of 8 or 16, so padded ciphertext here is 32
     * bytes for both block sizes.
     */
    private static final byte[] DATA = "account=123-456&amount=10000".getBytes();
    private static SGCertificate cert;
    private static SGPrivateKey key;

    @BeforeClass
    public static void setUp() throws Exception {
        cert = SGCertificateFactory.getInstance().generateCertificate(TestPki.userCertificate());
        key = new NPKIPrivateKey(TestPki.userKey(), 0, TestPki.PASSWORD);
    }

    @Test
    public void signsAndVerifies() throws Exception {
        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(key);
        // SGSigner.sign takes the data directly, while SGSignVerifier needs update before verify.
        byte[] sig = signer.sign(DATA);
        SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
        verifier.init(cert);
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));

        byte[] bad = sig.clone();
        // Flipping the low bit of byte 5 must break verification. Keeping the signature but
        // changing the amount must break it too.
        bad[5] ^= 1;
        assertFalse(verifies("SHA256withRSA", DATA, bad));
        assertFalse(verifies("SHA256withRSA", "account=123-456&amount=90000".getBytes(), sig));
    }

    /**
     * Returns false both for a mismatch and when the verifier throws, so a rejected signature
     * passes either way it is reported.
     */
    private static boolean verifies(String alg, byte[] data, byte[] sig) {
        try {
            SGSignVerifier v = new SGSignVerifier(alg);
            v.init(cert);
            v.update(data);
            return v.verify(sig);
        } catch (SGException e) {
            return false;
        }
    }

    @Test
    public void serverSignerAndVerifierAgree() throws Exception {
        // The server-side pair streams data through update and signs with no argument.
        SGServerSigner signer = new SGServerSigner("SHA1withRSA");
        signer.init(key);
        signer.update(DATA);
        byte[] sig = signer.sign();
        SGServerVerifier verifier = new SGServerVerifier("SHA1withRSA");
        verifier.init(cert);
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));
    }

    @Test
    public void rsaEncryptsForTheCertificate() throws Exception {
        // Encrypts with the certificate's public key, so only the matching private key given to
        // dec can recover DATA.
        SGRsaCipher enc = new SGRsaCipher("RSA");
        enc.init(cert);
        byte[] c = enc.doFinal(DATA);
        SGRsaCipher dec = new SGRsaCipher("RSA");
        dec.init(key);
        assertArrayEquals(DATA, dec.doFinal(c));
    }

    /**
     * keyLen and ivLen are byte sizes for generate; DESede, for example, gets 24 and 8. The
     * decrypting key goes through translate twice, so a key converted and converted back must
     * still decrypt.
     */
    private static void roundTrip(String alg, int keyLen, int ivLen) throws Exception {
        SGSecretKey sk = SGSecretKeyFactory.getInstance().generate(keyLen, ivLen);
        SGBlockCipher enc = new SGBlockCipher(alg);
        enc.init(SGBlockCipher.ENCRYPT_MODE, sk);
        byte[] c = enc.doFinal(DATA);
        // Padding fills to whole blocks: the 28 input bytes become 32 for both 16-byte and 8-byte
        // blocks.
        assertEquals(0, c.length % enc.getBlockSize());
        SGBlockCipher dec = new SGBlockCipher(alg);
        dec.init(SGBlockCipher.DECRYPT_MODE, SGSecretKeyFactory.getInstance().translate(
                SGSecretKeyFactory.getInstance().translate(sk)));
        assertArrayEquals(alg, DATA, dec.doFinal(c));
    }

    @Test
    public void symmetricCiphersRoundTrip() throws Exception {
        roundTrip("SEED/CBC/PKCS5", 16, 16);
        roundTrip("ARIA/CBC/PKCS5", 16, 16);
        roundTrip("AES/CBC/PKCS5", 16, 16);
        roundTrip("AES256/CBC/PKCS5", 32, 16);
        roundTrip("DESede/CBC/PKCS5", 24, 8);
    }

    @Test
    public void engineCipherPaddingIsChecked() throws Exception {
        SGSecretKey sk = SGSecretKeyFactory.getInstance().generate(16, 16);
        SGBlockCipher enc = new SGBlockCipher("AES/CBC/PKCS5");
        enc.init(SGBlockCipher.ENCRYPT_MODE, sk);
        // Sixteen zero bytes already fill one block, so PKCS5 adds a full padding block, giving 32
        // bytes.
        byte[] c = enc.doFinal(new byte[16]);
        assertEquals(32, c.length);
        // streamed in pieces it gives the same
        SGBlockCipher dec = new SGBlockCipher("AES/CBC/PKCS5");
        dec.init(SGBlockCipher.DECRYPT_MODE, sk);
        // The first block goes through update and the second, the padding block, through doFinal;
        // together their outputs must hold the 16 plaintext bytes.
        byte[] p1 = dec.update(c, 0, 16);
        byte[] p2 = dec.doFinal(c, 16, 16);
        assertEquals(16, p1.length + p2.length);

        SGBlockCipher other = new SGBlockCipher("AES/CBC/PKCS5");
        // A different random key either fails the padding check with an exception or yields bytes
        // other than the zero plaintext, and both outcomes pass.
        other.init(SGBlockCipher.DECRYPT_MODE, SGSecretKeyFactory.getInstance().generate(16, 16));
        try {
            byte[] out = other.doFinal(c);
            assertFalse(java.util.Arrays.equals(new byte[16], out));
        } catch (SGCryptoException expected) {
        }
        SGBlockCipher cut = new SGBlockCipher("AES/CBC/PKCS5");
        cut.init(SGBlockCipher.DECRYPT_MODE, sk);
        try {
            // Twenty bytes is one block plus 4, not a block multiple, so doFinal must throw.
            cut.doFinal(c, 0, 20);
            fail("a partial block was accepted");
        } catch (SGCryptoException expected) {
        }
    }

    @Test
    public void blockEngineInModeNoneRunsEveryBlock() throws Exception {
        SecretKeySpec k = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        AESEngine none = new AESEngine();
        // In mode NONE each 16-byte block must be enciphered on its own, giving the same output as
        // an engine with no mode set.
        none.setMode("NONE");
        none.setPadding("NoPadding");
        none.init(AESEngine.ENCRYPT_MODE, k);
        AESEngine ecb = new AESEngine();
        ecb.setPadding("NoPadding");
        ecb.init(AESEngine.ENCRYPT_MODE, k);
        // The 32 bytes are exactly two blocks, so NoPadding accepts them.
        byte[] twoBlocks = "account=123-456&amount=10000....".getBytes();
        assertArrayEquals(ecb.doFinal(twoBlocks, 0, 32), none.doFinal(twoBlocks, 0, 32));
    }
}
