/*
 * Covers two encoding edge cases: an empty SequenceOf must still emit tag 0x30 with length 0, and
 * a Choice must encode the content of the alternative it holds.
 */
package dorlato.asn1.entity;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BaseASN1ObjectTest {

    @Test
    public void emptySequenceOfEncodesAsEmptySequence() {
        assertArrayEquals(new byte[] { 0x30, 0x00 }, new SequenceOf("s").getEncoded());
    }

    /** A CHOICE whose chosen alternative is [5] IMPLICIT OCTET STRING, not NULL. */
    @Test
    public void choiceOfAnOctetStringTaggedFiveEncodesItsOctets() {
        OctetString o = new OctetString("o");
        // Tag class 0x80 is context-specific, so the alternative carries tag number 5 in place of
        // the universal OCTET STRING tag.
        o.setTagClass((byte) 0x80);
        o.setTaggingMethod(1);
        o.setTagNumber(5);
        o.setValue(new byte[] { 1, 2 });
        Choice c = new Choice("c");
        c.addElement(new ASN1Integer("i"));
        c.addElement(o);
        c.setValue(o);
        // The content encoding is just the two value bytes, with no tag or length of their own.
        assertArrayEquals(new byte[] { 1, 2 }, c.getContentEncoding());
    }
}
