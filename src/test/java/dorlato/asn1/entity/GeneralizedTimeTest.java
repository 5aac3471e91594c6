/*
 * Builds a DER GeneralizedTime by hand, with tag 0x18 then a one-byte length of 15 for the ASCII
 * text. It checks that the decoded Date reads the trailing Z as UTC and that re-encoding
 * reproduces the bytes.
 */
package dorlato.asn1.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class GeneralizedTimeTest {

    @Test
    public void decodesAndEncodesUtcTime() {
        byte[] text = "20261217064300Z".getBytes(StandardCharsets.US_ASCII);
        byte[] der = new byte[text.length + 2];
        der[0] = 0x18;
        der[1] = (byte) text.length;
        System.arraycopy(text, 0, der, 2, text.length);
        GeneralizedTime time = new GeneralizedTime("t", der);
        // The expected value is fixed epoch milliseconds, so the check does not depend on the
        // JVM's default time zone.
        assertEquals(new Date(1797489780000L), time.getValue());
        assertArrayEquals(der, time.getEncoded());
    }
}
