/*
 * Checks that BMPString encodes "A" as DER tag 0x1E, length 2 and the big-endian code unit 0x0041,
 * and that decoding those bytes gives back "A".
 */
package dorlato.asn1.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BMPStringTest {

    @Test
    public void encodesAndDecodesTwoByteBigEndianCharacters() {
        byte[] der = { 0x1E, 0x02, 0x00, 0x41 };
        assertArrayEquals(der, new BMPString("n", "A").getEncoded());
        BMPString decoded = new BMPString("n");
        decoded.decode(der);
        assertEquals("A", decoded.getValue());
    }
}
