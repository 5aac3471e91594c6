package dorlato.asn1.entity;

import java.nio.charset.StandardCharsets;

/**
 * This class implements the ASN.1 BMPString type.
 */
public class BMPString extends BaseASN1Object {
    /**
     * BMPString value.
     */
    private String value;

    /**
     * Constructs an ASN.1 BMPString object not associated with any value.
     * 
     * @param name
     *            name of this object
     */
    public BMPString(String name) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(30);
        setTagNumber(30);
    }

    /**
     * Constructs an ASN.1 BMPString object associated with a value.
     * 
     * @param name
     *            name of this object
     * @param value
     *            value of this object
     */
    public BMPString(String name, Object value) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(30);
        setTagNumber(30);

        setValue(value);
    }

    /**
     * Tests encoding and decoding by BMPString.
     * 
     * @param args
     *            string arguments
     */
    public static void main(String[] args) {
        String bmpString = "Test string";
        BMPString bmpObj = new BMPString("TestBMPString", bmpString);
        System.out.println(bmpObj.toString());
        byte[] enc = bmpObj.getEncoded();
        for (int i = 0; i < enc.length; i++) {
            System.out.println(Integer.toString(enc[i] & 0xFF, 16));
        }
    }

    /**
     * Decodes a BMPString using ASN.1 basic encoding rules.
     */
    @Override
    public void decode(byte[] bytBuf) {
        TagInfo tag = readTag(bytBuf, 0);
        setTagClass(tag.tagClass);
        setTaggingMethod(tag.taggingMethod);
        setTagNumber(tag.tagNumber);

        setType(30);
        value = new String(bytBuf, tag.contentOffset, tag.length, StandardCharsets.UTF_16BE);
    }

    /**
     * Constructs the contents of the BMPString object.
     * 
     * @return byte array that contains the contents of encoding
     */
    @Override
    protected byte[] getContentEncoding() {
        return value.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Returns the value of this object.
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Sets a string value to this object.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            this.value = (String) value;
        }
    }

    /**
     * Returns a string describing this object. This string consists of the value.
     * 
     * @return the value if it is set. Otherwise, returns the value of BaseASN1Object.
     */
    @Override
    public String toString() {
        if (value != null) {
            return value;
        }
        return new String(super.toString());
    }

}
