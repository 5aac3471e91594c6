/*
 * Holds a BigInteger and encodes it as the two's-complement bytes that BigInteger produces.
 * Decoding reads the tag through readTag and turns the contents octets back into a BigInteger.
 */
package dorlato.asn1.entity;

import java.math.BigInteger;

/**
 * The ASN.1 INTEGER type; its value is a BigInteger.
 */
public class ASN1Integer extends BaseASN1Object {
    private BigInteger value;

    public ASN1Integer() {
        this("");
    }

    public ASN1Integer(String name) {
        super(name);
        // Defaults for a plain universal INTEGER: class 0, untagged, with type and tag number both
        // 2.
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(2);
        setTagNumber(2);
    }

    public ASN1Integer(String name, BigInteger value) {
        this(name);
        this.value = value;
    }

    /** value in decimal digits. */
    public ASN1Integer(String name, String value) {
        // A string that is not a decimal number throws NumberFormatException.
        this(name, new BigInteger(value));
    }

    @Override
    public void decode(byte[] octet) {
        TagInfo tagInfo = readTag(octet, 0);
        setTagClass(tagInfo.tagClass);
        setTaggingMethod(tagInfo.taggingMethod);
        setTagNumber(tagInfo.tagNumber);
        byte[] bytes = new byte[tagInfo.length];
        System.arraycopy(octet, tagInfo.contentOffset, bytes, 0, tagInfo.length);
        // The contents are read as signed big-endian, so 0xFF reads as -1 and 0x00 0xFF reads as
        // 255.
        value = new BigInteger(bytes);
    }

    @Override
    protected byte[] getContentEncoding() {
        // No value means no contents. For -1, toByteArray gives the single byte 0xFF.
        return value == null ? null : value.toByteArray();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object o) {
        // Values of any other type, including null, are ignored and leave the old value.
        if (o instanceof BigInteger)
            value = (BigInteger) o;
        else if (o instanceof String)
            value = new BigInteger((String) o);
    }
}
