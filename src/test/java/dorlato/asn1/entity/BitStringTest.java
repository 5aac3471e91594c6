/*
 * Decodes a DER BIT STRING whose first content byte says 4 unused bits, then checks that
 * re-encoding gives back the same four bytes.
 */
package dorlato.asn1.entity;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BitStringTest {

    @Test
    public void reEncodingKeepsTheUnusedBitsCount() {
        byte[] der = { 0x03, 0x02, 0x04, (byte) 0xF0 };
        BitString bs = new BitString("b");
        bs.decode(der);
        assertArrayEquals(der, bs.getEncoded());
    }
}
