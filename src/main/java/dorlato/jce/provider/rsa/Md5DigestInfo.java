/*
 * Selects MD5 as DigestAlgorithm's hash and supplies the fixed DER prefix that encode places
 * before the 16-byte hash.
 */
package dorlato.jce.provider.rsa;

public class Md5DigestInfo extends DigestAlgorithm {
    
    private static final byte digestInfoPrefix[] = new byte[] { 
        0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 
    };

    public Md5DigestInfo () {
        super("MD5");
    }

    @Override
    protected byte[] getDigestInfoPrefix () {
        return digestInfoPrefix;
    }

}
