package dorlato.asn1.entity;

import java.math.BigInteger;

/**
 * This is the base class for ASN.1 object implementations. This class provides methods to manage
 * contents, names, descriptions, and default values of an ASN.1 object.
 */
abstract class BaseASN1Object implements ASN1Object {
    private static final boolean debug = false;
    /**
     * ASN.1 tag class of this object. This value can be one of the following.
     * <ul>
     * <li>0x00 (Universal class)</li>
     * <li>0x40 (Application class)</li>
     * <li>0x80 (Context class)</li>
     * <li>0xc0 (Private class)</li>
     * </ul>
     */
    protected byte tagClass = 0;
    /**
     * ASN.1 tagging method of this object. This value can be one of the following:
     * <ul>
     * <li>implicitly tagged</li>
     * <li>explicity tagged</li>
     * </ul>
     */
    protected int taggingMethod = 0;
    /**
     * ASN.1 tag number of this object.
     */
    protected int tagNumber = -1;
    /**
     * ASN.1 type of this object. Note that the type of an object can be different from the tag
     * number due to implicit tagging.
     */
    protected int type = -1;
    /**
     * A value that identifies whether an ASN.1 object is constructed.
     */
    protected boolean constructed = false;
    /**
     * A value that identifies whether an ASN.1 object is optional.
     */
    protected boolean optional = false;
    /**
     * ASN.1 name of this object.
     */
    private String name;
    /**
     * Invalid flag
     */
    protected boolean invalid;

    /**
     * Creates an ASN.1 object with no name.
     */
    public BaseASN1Object() {
    }

    /**
     * Creates an ASN.1 object.
     * 
     * @param name
     *            the name of this object
     */
    public BaseASN1Object(String name) {
        this.name = name;
    }

    /**
     * Creates an ASN.1 object with the given name and value.
     * 
     * @param name
     *            the name of this object
     * @param value
     *            the value of this object
     */
    public BaseASN1Object(String name, Object value) {
        this.name = name;
        setValue(value);
    }

    protected static void log(String s) {
        if (debug)
            System.out.println(s);
    }

    /**
     * Reads an ASN.1 tag from the content of a constructed object. If <code>bytBuf</code> does not
     * contain a valid tag, the result is undefined.
     * 
     * @param bytBuf
     *            a byte array that contains a tag, length, and value.
     * @param iStart
     *            the index of the <code>bytBuf</code> where decoding starts
     * @return information about a tag, length, and value
     */
    protected TagInfo readTag(byte[] bytBuf, int iStart) {
        TagInfo tagInfo = new TagInfo();
        tagInfo.offset = iStart;
        // The first octet must be in the format of:
        /*--------------------------------------------------------------*
          |  7  6  5  4  3  2  1  0 | Meaning                          |
          |-------------------------|----------------------------------|
          |  0  0 -  -  -  -  -  - | Universal class                  |
          |-------------------------|----------------------------------|
          |  0  1 -  -  -  -  -  - | Application class                |
          |-------------------------|----------------------------------|
          |  1  0 -  -  -  -  -  - | Context class                    |
          |-------------------------|----------------------------------|
          |  1  1 -  -  -  -  -  - | Private class                    |
          |-------------------------|----------------------------------|
          |  - -  0  -  -  -  -  - | Primitive                        |
          |-------------------------|----------------------------------|
          |  - -  1  -  -  -  -  - | Constructed                      |
          |-------------------------|----------------------------------|
          |  - -  -  a  a  a  a  a | Tag number if it is less than 31 |
          *---------------------------------------------------------*/

        // Get the tag class.
        tagInfo.tagClass = (byte) (bytBuf[iStart] & 0xc0);
        // Get the tag number.
        tagInfo.tagNumber = bytBuf[iStart] & 0x1f;
        // Display a type of the object

        switch (tagInfo.tagClass) {
        case 0x00:
            // Universal
            break;
        case 0x40:
            log("Application class");
            break;
        case (byte) 0x80:
            log("Context class");
            break;
        case (byte) 0xc0:
            log("Private class");
            break;
        }
        // Check the tag is constructed.
        if ((bytBuf[iStart] & 0x20) != 0) {
            // The tag may be explicitly tagged or constructed.
            /*------------------------------------------------*
              |  7  6  5  4  3  2  1  0 | Meaning              |
              |-------------------------|----------------------|
              |  -   - -  x  -  -  -  - | 1 - constructed     |
              *-----------------------------------------------*/
            if (tagInfo.tagClass != 0) {
                // The tag is explicitly tagged.
                // tag tag-number
                // length length-contents
                // contents tag tag-number length contents
                tagInfo.taggingMethod = 2;
                if (debug)
                    System.out.println("Explicit tag " + tagInfo.tagNumber);
                iStart++;
                // Get the length octet.
                if ((bytBuf[iStart] & 0x80) != 0) {
                    // The length is specified in multiple bytes; skip to the last of them.
                    iStart += bytBuf[iStart] & 0x7f;
                }
                // Proceed to the inner tag.
                iStart++;
            }
        } else if (tagInfo.tagClass != 0) {
            // The tag is implicitly tagged.
            tagInfo.taggingMethod = 1;
            if (debug)
                System.out.println("Implicit tag " + tagInfo.tagNumber);
        }
        if (tagInfo.taggingMethod != 1) {
            // Get the object type.
            tagInfo.constructed = bytBuf[iStart] & 0x1f;
        }
        // Get the length field.
        // Check the length octet.
        if ((bytBuf[iStart + 1] & 0x80) != 0) {
            // Length is specified in multiple octets.
            int j = bytBuf[++iStart] & 0x7f;
            tagInfo.length = 0;
            for (int i = 0; i < j; i++) {
                tagInfo.length = (tagInfo.length << 8)
                        | (bytBuf[++iStart] & 0xff);
            }
        } else {
            // Length if specified in one byte.
            tagInfo.length = bytBuf[++iStart] & 0x7f;
        }
        tagInfo.contentOffset = ++iStart;
        return tagInfo;
    }

    /**
     * Constructs an encoded length field.
     * 
     * @param content
     *            content to measure
     * @return encoded length field
     */
    protected byte[] encodeLength(byte[] content) {
        if (content == null) {
            return new byte[] { 0 };
        }

        int contentLength = content.length;
        byte[] header;
        if (contentLength < 128) {
            header = new byte[] { (byte) contentLength };
        } else {
            String tmp = Integer.toString(contentLength);
            BigInteger bi = new BigInteger(tmp);
            header = bi.toByteArray();

            if (header[0] == 0) {
                // Otherwise the first byte will be interpreted as a sign. I.e., it can be >= 0x80.
                byte[] temp = new byte[header.length - 1];
                System.arraycopy(header, 1, temp, 0, temp.length);
                header = temp;
            }
            byte[] temp = new byte[header.length + 1];
            temp[0] = (byte) (0x80 | header.length);
            System.arraycopy(header, 0, temp, 1, header.length);
            header = temp;
        }

        return header;
    }

    /**
     * Reads an ASN.1 tag from the content of a constructed object and checks the validity of the
     * tag and its content. If <code>bytBuf</code> does not contain a valid tag, the result is
     * undefined.
     * 
     * @param bytBuf
     *            a byte array that contains a tag, length, and value.
     * @param iStart
     *            the index of the <code>bytBuf</code> where decoding starts
     * @return information about a tag, length, and value
     */
    protected TagInfo readTagChecked(byte[] bytBuf, int iStart) {
        TagInfo tagInfo = new TagInfo();
        tagInfo.offset = iStart;
        // Get the tag class.
        tagInfo.tagClass = (byte) (bytBuf[iStart] & 0xc0);
        // Get the tag number.
        tagInfo.tagNumber = bytBuf[iStart] & 0x1f;

        // Check the tag is constructed.
        if ((bytBuf[iStart] & 0x20) != 0) {
            // The tag may be explicitly tagged or constructed.
            /*------------------------------------------------*
              |  7  6  5  4  3  2  1  0 | Meaning              |
              |-------------------------|----------------------|
              |  -   - -  x  -  -  -  - | 1 - constructed     |
              *-----------------------------------------------*/
            if (tagInfo.tagClass != 0) {
                // The tag is explicitly tagged.
                // tag tag-number
                // length length-contents
                // contents tag tag-number length contents
                tagInfo.taggingMethod = 2;
                int length;
                int innerLength;
                int innerTagLength;

                // Proceed past the tag and length fields
                int i = iStart + 1;
                // skip the outer length field
                if ((bytBuf[i] & 0x80) != 0) {
                    // The length is specified in multiple bytes.
                    i += (bytBuf[i] & 0x7f) + 1;
                } else {
                    // The length is specified in byte(s).
                    i += 1;
                }

                // skip the inner tag
                i++;
                // get the inner content length
                if ((bytBuf[i] & 0x80) != 0) {
                    // The length is specified in multiple bytes.
                    int j = bytBuf[i] & 0x7f;
                    tagInfo.length = 0;
                    i++;
                    for (int k = 0; k < j; k++, i++) {
                        tagInfo.length = (tagInfo.length << 8)
                                | (bytBuf[i] & 0xff);
                    }
                } else {
                    // The length is specified in byte(s).
                    tagInfo.length = bytBuf[i] & 0x7f;
                    i += 1;
                }
                innerLength = i; // end of the inner header
                // get the outer content length
                if ((bytBuf[iStart + 1] & 0x80) != 0) {
                    // The length is specified in multiple bytes.
                    int j = bytBuf[iStart + 1] & 0x7f;
                    length = 0;
                    int k = 0;
                    for (i = iStart + 2; k < j; k++, i++) {
                        length = (length << 8) | (bytBuf[i] & 0xff);
                    }
                } else {
                    // The length is specified in byte(s).
                    length = bytBuf[iStart + 1] & 0x7f;
                    i = iStart + 2;
                }
                innerTagLength = innerLength - i; // both tag and length fields of the inner object
                if ((length - tagInfo.length) != innerTagLength) // Compatibility of ASN.1!
                { // Rewrites the tag as a universal SEQUENCE.
                    bytBuf[iStart] = (byte) 0x30;
                    invalid = true;
                } else {
                    invalid = false;
                }
            }
        }
        return readTag(bytBuf, iStart);
    }

    /**
     * Dumps a given byte array in hexadecimal format.
     * 
     * @param data
     *            a byte array to dump
     */
    protected void dumpHex(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b < 0x10)
                System.out.print("0" + Integer.toString(b, 16));
            else
                System.out.print(Integer.toString(b, 16));
            System.out.print(" ");
            if ((i + 1) % 8 == 0) {
                System.out.print(" ");
            }
            if ((i + 1) % 16 == 0) {
                System.out.println("");
            }
        }
        System.out.println("");
    }

    /**
     * The subclass must implement this method to decode a given byte array.
     */
    @Override
    public void decode(byte[] bytBuf) {
    }

    /**
     * A subclass must implement this method to construct its content octets.
     */
    protected byte[] getContentEncoding() {
        return null;
    }

    /**
     * Returns the default value of this object.
     */
    @Override
    public Object getDefaultValue() {
        return getValue();
    }

    /**
     * Returns a byte array that contains the encoded content of the subclass. The subclass must
     * implement the <code>getContentEncoding()</code> method to return its contents.
     */
    @Override
    public byte[] getEncoded() {
        // Get contents octets from the subclass.
        byte[] value = getContentEncoding();
        if (value == null) {
            if (isOptional()) {
                log("BaseASN1Object." + getName()
                        + ".getEncoded: no contents for optional field, returning null");
                return null;
            }
            value = new byte[0];
        }

        // Calculates the field length.
        byte[] bytLen = encodeLength(value);
        // Tag octet + length octet(s) + contents octets.
        int iTotal = 1 + bytLen.length + value.length;
        byte[] result = new byte[iTotal];

        // Write TagInfo.
        /*------------------------------------------------*
          |  7  6  5  4  3  2  1  0 | Meaning              |
          |-------------------------|----------------------|
          |  -   - -  x  -  -  -  - | 0 - primitive        |
          |                         | 1 - constructed      |
          |-------------------------|----------------------|
          |  -   -  -  -  x  x  x  x | ASN.1 tag            |
          *-----------------------------------------------*/

        if (taggingMethod == 0) {
            tagNumber = type;
        }
        if (taggingMethod == 2) {
            /*-------------------------------------------------------------*
              |  7  6  5  4  3  2  1  0 | Meaning                           |
              |-------------------------|-----------------------------------|
              |  -   -  -  -  -  -  -  - | If tag number is >= 31, then print 0x1f
                                            to indicate there will be more than one tag octet.|
              |-------------------------|-----------------------------------|
              |  -   - -  x  -  -  -  - | Print 1.
                                          This tag must be explicity constructed.|
              |-------------------------|-----------------------------------|
              |  -   -  -  x  x  x  x  x | Tag number                       |
              *-------------------------************************************/
            result[0] = (byte) type;
        } else {
            result[0] = (byte) (tagClass | tagNumber);
        }

        // Explicit tagging must be constructed.
        if (constructed) {
            result[0] |= 0x20;
        }
        // Write Length octets.
        System.arraycopy(bytLen, 0, result, 1, bytLen.length);
        // Write Contents octets.
        System.arraycopy(value, 0, result, 1 + bytLen.length, value.length);

        if (taggingMethod == 2) {
            byte[] temp = result;
            bytLen = encodeLength(result);
            int cbExplicitTagHeader = bytLen.length + 1;
            result = new byte[result.length + cbExplicitTagHeader];
            result[0] = (byte) (tagClass | 0x20 | tagNumber);
            System.arraycopy(bytLen, 0, result, 1, bytLen.length);
            System.arraycopy(temp, 0, result, cbExplicitTagHeader, temp.length);
        }
        return result;
    }

    /**
     * Returns the ASN.1 name of this object.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the tag class of this object.
     */
    @Override
    public byte getTagClass() {
        return tagClass;
    }

    /**
     * Returns the tag number of this object.
     */
    @Override
    public int getTagNumber() {
        return tagNumber;
    }

    /**
     * Returns the tagging scheme of this object.
     */
    @Override
    public int getTaggingMethod() {
        return taggingMethod;
    }

    /**
     * Returns the type of this object.
     */
    @Override
    public int getType() {
        return type;
    }

    /**
     * Returns <code>true</code> if this object is constructed; <code>false</code> otherwise.
     */
    @Override
    public boolean isConstructed() {
        return constructed;
    }

    /**
     * Returns <code>true</code> if this object has a default value.
     */
    @Override
    public boolean isDefaultValue() {
        // Subclasses with default values override this method.
        return false;
    }

    /**
     * Returns <code>true</code> if this object has explicit tagging; <code>false</code> otherwise.
     */
    @Override
    public boolean isExplicityTagged() {
        return (taggingMethod == 2);
    }

    /**
     * Returns <code>true</code> if this object has implicit tagging; <code>false</code> otherwise.
     */
    @Override
    public boolean isImplicitlyTagged() {
        return (taggingMethod == 1);
    }

    /**
     * Returns <code>true</code> if this object is optional; <code>false</code> otherwise.
     */
    @Override
    public boolean isOptional() {
        return optional;
    }

    /**
     * Sets the constructed flag to indicate if this object is constructed.
     */
    @Override
    public void setConstructed(boolean constructed) {
        this.constructed = constructed;
    }

    /**
     * Sets the default value.
     */
    @Override
    public void setDefaultValue(Object defaultValue) {
    };

    /**
     * Sets the ASN.1 name of this object.
     * 
     * @param name
     *            a string that names this object
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Tags this object as optional.
     */
    @Override
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Sets the tag class of an ASN.1 object. This value can be one of the following:
     * <ul>
     * <li>0x00 (Universal class)</li>
     * <li>0x40 (Application class)</li>
     * <li>0x80 (Context class)</li>
     * <li>0xc0 (Private class)</li>
     * </ul>
     * 
     * @param tagClass
     *            Tag class
     */
    @Override
    public void setTagClass(byte tagClass) {
        this.tagClass = tagClass;
    }

    /**
     * Sets the tag number of an ASN.1 object.
     */
    @Override
    public void setTagNumber(int tagNumber) {
        this.tagNumber = tagNumber;
    }

    /**
     * Defines the tagging method of this object.
     */
    @Override
    public void setTaggingMethod(int taggingMethod) {
        this.taggingMethod = taggingMethod;
    }

    /**
     * Sets the type of an ASN.1 object. A type of an ASN.1 object may be different from its tag
     * number due to implicit tagging.
     */
    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns a string describing this object.
     */
    @Override
    public String toString() {
        String s = new String("[");

        // Display the tag class.
        switch (this.tagClass) {
        default:
            // Universal
            s = s.concat("Universal ");
            break;
        case 0x40:
            s = s.concat("Application ");
            break;
        case (byte) 0x80:
            s = s.concat("Context ");
            break;
        case (byte) 0xc0:
            s = s.concat("Private ");
            break;
        }

        // Display the tagging method.
        switch (this.taggingMethod) {
        case 1:
            s = s.concat("Implicit ");
            break;
        case 2:
            s = s.concat("Explicit ");
            break;
        }

        // Display the formal type name only.
        if (this.tagClass == 0) {
            switch (this.tagNumber) {
            case 0x02:
                s = s.concat("Integer");
                break;
            case 0x03:
                s = s.concat("Bit string");
                break;
            case 0x04:
                s = s.concat("Octet string");
                break;
            case 0x05:
                s = s.concat("NULL");
                break;
            case 0x06:
                s = s.concat("");
                break;
            case 0x10:
                s = s.concat("Sequence");
                break;
            case 0x11:
                s = s.concat("Set");
                break;
            case 0x13:
                s = s.concat("Printable\tstring");
                break;
            case 0x14:
                s = s.concat("T61 string");
                break;
            case 0x16:
                s = s.concat("IA5 string");
                break;
            case 0x17:
                s = s.concat("UTC Time");
                break;
            }
        } else {
            s = s.concat(Integer.toString(this.tagNumber));
        }
        s = s.concat(" " + getName() + "]");
        return s;
    }

}
