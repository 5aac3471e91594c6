/*
 * Supplies DigestAlgorithm with the name SHA-1 and the fixed DER DigestInfo prefix placed before a
 * SHA-1 hash.
 */
package dorlato.jce.provider.rsa;

public class Sha1DigestInfo extends DigestAlgorithm {
    
    /** DER-encoded DigestInfo prefix for SHA-1. */
    private static final byte digestInfoPrefix[] = new byte[] { 
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 
    };

    public Sha1DigestInfo () {
        super("SHA-1");
    }

    @Override
    protected byte[] getDigestInfoPrefix () {
        return digestInfoPrefix;
    }

}
