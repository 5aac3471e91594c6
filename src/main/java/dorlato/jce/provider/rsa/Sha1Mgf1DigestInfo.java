/*
 * Replaces DigestAlgorithm's fixed encoding with a salted one. encode draws a salt from the init
 * random (or a new SecureRandom), hashes eight zero bytes, the message hash and the salt into H',
 * and masks the data block with MGF1 over H'. check removes the mask, tests the zero padding and
 * the 01 separator, extracts the salt and recomputes H'. emBits is one less than the modulus size,
 * so the value stays below n; the DigestInfo prefix is never read because encode is replaced.
 */
package dorlato.jce.provider.rsa;

import java.security.SecureRandom;
import java.util.Arrays;

import dorlato.xcrypto.MessageDigest;

/**
 * SHA1withRSAandMGF1: RSASSA-PSS with SHA-1, MGF1-SHA-1, a 20-byte salt and trailer 0xBC.
 */
public class Sha1Mgf1DigestInfo extends DigestAlgorithm {

    private static final int H_LEN = 20;
    private static final int S_LEN = 20;

    public Sha1Mgf1DigestInfo () {
        super("SHA-1");
    }

    @Override
    protected byte[] getDigestInfoPrefix () {
        return null;
    }

    @Override
    protected int emBits (int modBits) {
        return modBits - 1;
    }

    private byte[] mgf1 (byte[] seed, int len) {
        MessageDigest h = MessageDigest.getInstance("SHA-1");
        byte[] mask = new byte[len];
        // Each round hashes seed || a 4-byte big-endian counter. For example, len 107 takes six
        // 20-byte digests, and the last is cut to 7 bytes.
        for (int counter = 0, done = 0; done < len; counter++) {
            h.update(seed);
            h.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            byte[] block = h.digest();
            int n = Math.min(block.length, len - done);
            System.arraycopy(block, 0, mask, done, n);
            done += n;
        }
        return mask;
    }

    private byte[] hPrime (byte[] hash, byte[] salt) {
        MessageDigest h = MessageDigest.getInstance("SHA-1");
        h.update(new byte[8]);
        h.update(hash);
        h.update(salt);
        return h.digest();
    }

    @Override
    protected byte[] encode (byte[] hash, int emBits) {
        int emLen = (emBits + 7) / 8;
        byte[] salt = new byte[S_LEN];
        (random != null ? random : new SecureRandom()).nextBytes(salt);
        byte[] hp = hPrime(hash, salt);
        // The data block holds zero padding, 01, then the salt, and together with H' and the
        // trailer it fills emLen. Example: emLen 128 gives dbLen 107, with the 01 at index 86.
        int dbLen = emLen - H_LEN - 1;
        byte[] db = new byte[dbLen];
        db[dbLen - S_LEN - 1] = 0x01;
        System.arraycopy(salt, 0, db, dbLen - S_LEN, S_LEN);
        byte[] mask = mgf1(hp, dbLen);
        for (int i = 0; i < dbLen; i++)
            db[i] ^= mask[i];
        // Clears the top 8*emLen - emBits bits so the value fits in emBits. With a 1024-bit
        // modulus, emBits is 1023 and only the top bit of db[0] is cleared.
        db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
        byte[] em = new byte[emLen];
        System.arraycopy(db, 0, em, 0, dbLen);
        System.arraycopy(hp, 0, em, dbLen, H_LEN);
        em[emLen - 1] = (byte) 0xBC;
        return em;
    }

    @Override
    protected boolean check (byte[] hash, byte[] em, int emBits) {
        int emLen = em.length;
        int dbLen = emLen - H_LEN - 1;
        int top = 0xFF >>> (8 * emLen - emBits);
        // A dbLen below 21 leaves no room for the 01 byte and the salt, so such input fails before
        // any indexing.
        if (em[emLen - 1] != (byte) 0xBC || (em[0] & ~top & 0xFF) != 0 || dbLen < S_LEN + 1)
            return false;
        byte[] hp = Arrays.copyOfRange(em, dbLen, dbLen + H_LEN);
        byte[] db = mgf1(hp, dbLen);
        for (int i = 0; i < dbLen; i++)
            db[i] ^= em[i];
        // Bits cleared during encoding are cleared here too, so they are not counted as non-zero
        // padding.
        db[0] &= (byte) top;
        for (int i = 0; i < dbLen - S_LEN - 1; i++)
            if (db[i] != 0)
                return false;
        if (db[dbLen - S_LEN - 1] != 0x01)
            return false;
        return Arrays.equals(hp, hPrime(hash, Arrays.copyOfRange(db, dbLen - S_LEN, dbLen)));
    }
}
