package dorlato.asn1.entity;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BaseASN1ObjectTest {

    @Test
    public void emptySequenceOfEncodesAsEmptySequence() {
        assertArrayEquals(new byte[] { 0x30, 0x00 }, new SequenceOf("s").getEncoded());
    }
}
