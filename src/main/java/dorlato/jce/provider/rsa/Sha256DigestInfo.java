/*
 * Selects SHA-256 as DigestAlgorithm's hash and supplies the fixed DER prefix that encode places
 * before the 32-byte hash.
 */
package dorlato.jce.provider.rsa;

public class Sha256DigestInfo extends DigestAlgorithm {
    
    private static final byte digestInfoPrefix[] = new byte[] { 
        0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 
    };

    public Sha256DigestInfo () {
        super("SHA-256");
    }

    @Override
    protected byte[] getDigestInfoPrefix () {
        return digestInfoPrefix;
    }

}
