package dorlato.asn1.entity;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 BIT STRING type.
 */
public class BitString extends BaseASN1Object {
    /**
     * BitString value.
     */
    protected byte[] value;
    /**
     * Number of padding bits in the byte representing the last byte.
     */
    protected int padBits = 0;

    /**
     * Constructs an ASN.1 BIT STRING object not associated with any value.
     */
    public BitString() {
        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(3);
        setTagNumber(3);
    }

    /**
     * Constructs an ASN.1 BIT STRING object not associated with any value.
     * 
     * @param name
     *            name of this object
     */
    public BitString(String name) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(3);
        setTagNumber(3);
    }

    /**
     * Constructs an ASN.1 BIT STRING object associated with a value.
     * 
     * @param name
     *            name of this object
     * @param value
     *            value of this object
     */
    public BitString(String name, Object value) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(3);
        setTagNumber(3);

        if (value instanceof byte[]) {
            setValue(value);
        }
    }

    /**
     * Converts the given boolean array to the corresponding bit string. The DER encoding rule
     * specifies that the given boolean array be converted to the bit string with the smallest
     * possible array length that all non-zero bit contains.
     * 
     * @param bs
     *            a Boolean array to encode
     * @return byte array that represents the bit string
     */
    public static byte[] getBitStringByBooleanArray(boolean[] bs) {
        BigInteger bi = new BigInteger("0");
        for (int i = 0; i < bs.length; i++) {
            if (bs[i]) {
                bi = bi.setBit(bs.length - i);
            }
        }
        byte[] valueOfBitString;
        int pad = bi.getLowestSetBit();
        bi = bi.shiftRight(pad);
        pad = (8 - (bs.length - (pad - 1)) % 8);
        if (pad == 8) {
            pad = 0;
        }
        valueOfBitString = bi.shiftLeft(pad).toByteArray();
        if (valueOfBitString[0] == 0) {
            // Remove the first zero.
            byte[] newBS = new byte[valueOfBitString.length - 1];
            System.arraycopy(valueOfBitString, 1, newBS, 0, newBS.length);
            valueOfBitString = newBS;
        }
        byte[] bytEnc = new byte[valueOfBitString.length + 3];
        bytEnc[0] = (byte) 0x03;
        bytEnc[1] = (byte) (valueOfBitString.length + 1);
        bytEnc[2] = (byte) pad;
        System.arraycopy(valueOfBitString, 0, bytEnc, 3, valueOfBitString.length);
        return bytEnc;
    }

    /**
     * Tests encoding and decoding by BitString.
     * 
     * @param args
     *            string arguments
     */
    public static void main(String[] args) {
        byte[] b = new byte[8];
        b[0] = 4;
        b[1] = 6;
        b[2] = 100;
        b[3] = 97;
        b[4] = 116;
        b[5] = 105;
        b[6] = 100;
        BitString bs = new BitString("TestBitString");

        bs.decode(b);
        System.out.println(bs.toString());
        byte[] t = bs.getEncoded();
        for (int i = 0; i < t.length; i++) {
            System.out.println(Integer.toString(t[i] & 0xFF, 16));
        }
    }

    /**
     * Decodes a BIT STRING using ASN.1 basic encoding rules.
     */
    @Override
    public void decode(byte[] bytBuf) {
        TagInfo tag = readTag(bytBuf, 0);
        setTagClass(tag.tagClass);
        setTaggingMethod(tag.taggingMethod);
        setTagNumber(tag.tagNumber);

        // Get the contents.
        // The first byte represents the number of padding bits at the end of the bit string.
        padBits = bytBuf[tag.contentOffset] & 0xFF;
        value = new byte[tag.length - 1];
        System.arraycopy(bytBuf, tag.contentOffset + 1, value, 0, tag.length - 1);
    }

    /**
     * Returns the bit string in the array of Boolean value.
     * 
     * @return Boolean array that represents the bit string
     */
    public boolean[] getBooleanArray() {
        int bits = value.length * 8 - padBits;
        int bytes = (bits + 7) / 8;
        boolean[] ba = new boolean[bits];
        int count = 0;
        for (int i = 0; i < bytes; i++) {
            byte b = value[i];
            for (int j = 0; j < 8; j++) {
                if (count >= bits)
                {
                    break;
                }
                int mask = 0x80 >> j;
                if ((b & mask) != 0) {
                    ba[count] = true;
                } else {
                    ba[count] = false;
                }
                count++;
            }
        }
        return ba;
    }

    /**
     * Constructs the contents of the BitString object.
     * 
     * @return a byte array of size (length+1), where the byte at the index 0 represents the number
     *         of unused bits in the byte at the last.
     */
    @Override
    protected byte[] getContentEncoding() {
        if (value == null) {
            log("BitString." + getName()
                    + ".getContentEncoding: value not set, returning null");
            return null;
        }
        byte[] contents = new byte[value.length + 1];
        contents[0] = (byte) padBits;
        System.arraycopy(value, 0, contents, 1, value.length);
        log("BitString." + getName() + ".getContentEncoding: returning a " + contents.length
                + " length byte array");
        return contents;
    }

    /**
     * Returns the value of this object.
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Sets the value of this object.
     * 
     * @param value
     *            value of this object; must be the type of byte[]
     */
    @Override
    public void setValue(Object value) {
        this.value = (byte[]) value;
    }

    /**
     * Returns a string describing this object.
     * 
     * @return information about this object including the length of a bit string value.
     */
    @Override
    public String toString() {
        if (value != null) {
            String s = new String(super.toString());
            s = s.concat(" length =\t" + value.length);
            return s;
        } else {
            return new String(super.toString());
        }
    }

}
