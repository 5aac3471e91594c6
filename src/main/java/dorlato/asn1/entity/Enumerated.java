package dorlato.asn1.entity;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 ENUMERATED type.
 */
public class Enumerated extends BaseASN1Object {
    /**
     * Enumerated value.
     */
    private BigInteger value;
    /**
     * Default value.
     */
    private BigInteger defaultValue;

    /**
     * Constructs an ASN.1 ENUMERATED object not associated with any value.
     */
    public Enumerated() {
        super("");

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(10);
        setTagNumber(10);
    }

    /**
     * Constructs an ASN.1 ENUMERATED object not associated with any value.
     * 
     * @param name
     *            name of this object
     */
    public Enumerated(String name) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(10);
        setTagNumber(10);
    }

    /**
     * Constructs an ASN.1 ENUMERATED object associated with a value.
     * 
     * @param name
     *            name of this object
     * @param value
     *            value of this object
     */
    public Enumerated(String name, Object value) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(10);
        setTagNumber(10);

        setValue(value);
    }

    /**
     * Tests encoding and decoding by Enumerated.
     * 
     * @param args
     *            integer arguments
     */
    public static void main(String[] args) {
        byte[] enc1 = new byte[3];
        enc1[0] = 2;
        enc1[1] = 1;
        
        byte[] enc2 = new byte[4];
        enc2[0] = 2;
        enc2[1] = 2;
        enc2[3] = -128;  // 0x80
        
        byte[] bEmpty = {};

        Enumerated bIntegers = new Enumerated("TestInteger");
        bIntegers.decode(enc1);
        System.out.println(bIntegers.toString());
        bIntegers.decode(bEmpty);
        System.out.println(bIntegers.toString());
        bIntegers.decode(bEmpty);
        System.out.println(bIntegers.toString());
        bIntegers.decode(enc2);
        System.out.println(bIntegers.toString());
        bIntegers.decode(bEmpty);
        System.out.println(bIntegers.toString());
        byte[] enc = bIntegers.getEncoded();
        for (int i = 0; i < enc.length; i++) {
            System.out.println(Integer.toString(enc[i] & 0xFF, 16));
        }
        bIntegers.decode(bEmpty);
        System.out.println(bIntegers.toString());
        enc = bIntegers.getEncoded();
        for (int i = 0; i < enc.length; i++) {
            System.out.println(Integer.toString(enc[i] & 0xFF, 16));
        }
        if (args.length > 0) {
            byte[] b = new BigInteger(args[0]).toByteArray();
            System.out.println(Integer.toString(b.length));
            for (int i = 0; i < b.length; i++) {
                System.out.println(Integer.toString(b[i]));
            }
        }
    }

    /**
     * Decodes an ASN.1 ENUMERATED type.
     */
    @Override
    public void decode(byte[] bytBuf) {
        TagInfo tag = readTag(bytBuf, 0);
        setTagClass(tag.tagClass);
        setTaggingMethod(tag.taggingMethod);
        setTagNumber(tag.tagNumber);

        byte[] b = new byte[tag.length];
        System.arraycopy(bytBuf, tag.contentOffset, b, 0, tag.length);
        value = new BigInteger(b);
    }

    /**
     * Constructs the contents of the Enumerated object.
     * 
     * @return byte array that represents an Enumerated value.
     */
    @Override
    protected byte[] getContentEncoding() {
        return value.toByteArray();
    }

    /**
     * Returns a default value of this object.
     */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns a value of this object.
     * 
     * @return if a value is set, returns it. Otherwise, returns a default value
     */
    @Override
    public Object getValue() {
        if (value != null) {
            return value;
        } else if (defaultValue != null) {
            return defaultValue;
        } else {
            return null;
        }
    }

    /**
     * Determines if the current value is a default value.
     * 
     * @return true if the current value is a default value; false otherwise.
     */
    @Override
    public boolean isDefaultValue() {
        if (defaultValue == null) {
            return false;
        } else if ((value == null) && (defaultValue != null)) {
            return true;
        } else if ((value != null) && (defaultValue != null)) {
            return value.equals(defaultValue);
        } else {
            return false;
        }
    }

    /**
     * Sets a default value of this object.
     * 
     * @param value
     *            must be the type of BigInteger
     */
    @Override
    public void setDefaultValue(Object value) {
        if (value instanceof BigInteger) {
            this.defaultValue = (BigInteger) value;
        }
        if (value instanceof String) {
            this.defaultValue = new BigInteger((String) value);
        }
    }

    /**
     * Sets a value of this object.
     * 
     * @param value
     *            must be the type of BigInteger
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof BigInteger) {
            this.value = (BigInteger) value;
        } else if (value instanceof String) {
            this.value = new BigInteger((String) value);
        }
    }

    /**
     * Returns a string describing this object.
     */
    @Override
    public String toString() {
        if (value != null) {
            return new String(super.toString() + " value = " + value.toString());
        } else {
            return new String(super.toString());
        }
    }

}
