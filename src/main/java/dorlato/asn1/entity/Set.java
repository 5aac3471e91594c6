/*
 * Models a constructed ASN.1 SET (universal tag 17) whose components are held in a Vector of
 * ASN1Object in the order they were added. decode walks the encoded contents one TLV at a time and
 * hands each TLV to the first component whose tag class and number match, so the components must
 * be added before decoding. getContentEncoding goes the other way: it encodes each component,
 * drops optional ones that are defaulted or empty, and orders the rest by their first octet.
 * getValue returns this same Vector, and setValue replaces it.
 */
package dorlato.asn1.entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Set extends BaseASN1Object implements Comparator {

    /**
     * Components in insertion order; decode and getElement both search it front to back, so the
     * first matching entry wins.
     */
    private Vector elements = new Vector();

    /**
     * Tag class 0 with number 17 and the constructed flag form the universal SET header; every
     * constructor sets these same fields.
     */
    public Set() {
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(17);
        setTagNumber(17);
        setConstructed(true);
    }

    public Set(String name)
    {
        super(name);
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(17);
        setTagNumber(17);
        setConstructed(true);
    }

    public Set(String name, Object setDescription)
    {
        super(name);
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(17);
        setTagNumber(17);
        setConstructed(true);
        this.setValue(setDescription);
    }


    public static void main(String args[])
    {
        Set s = new Set("Set");
        ASN1Integer publicExponent = new ASN1Integer("PublicExponent");
        ASN1Integer modulus = new ASN1Integer("Modulus");
        s.addElement(publicExponent);
        s.addElement(modulus);
        byte[] encoded = {
            0x30,	// TAG SEQUENCE

            // Length of contents
            0x08,

            0x2,	// TAG INTEGER
            // Length of value
            0x01,
            // value, BigInteger.toByteArray of 16
            0x10,

            0x2,	// TAG INTEGER
            // Length of value
            0x03,
            // value, BigInteger.toByteArray of 65537
            0x01,
            0x00,
            0x01
        };
        s.decode(encoded);

        ASN1Object tmp = s.getElement("PublicExponent");
        System.out.println("\nPublicExponent = " + tmp.getValue().toString());
        tmp = s.getElement("modulus");
        System.out.println("\nModulus =\t" + tmp.getValue().toString());
        byte[] e = s.getEncoded();	// note this will reassemble the Set into the right order
        for(int i = 0; i < e.length; ++i) {
            System.out.print(Integer.toString((int) e[i] & 0xff, 16) + "\t");
        }
        System.out.println("");
     }

     public void addElement(ASN1Object element)
     {
        elements.addElement(element);
     }

     /**
      * Orders two component encodings by their first octet only, read unsigned so that tags above
      * 0x7F are not negative; for example 0x02 sorts before 0xA0. Encodings whose first octets are
      * equal compare as 0, and Collections.sort keeps such items in the order they were added.
      * Both arguments must be non-empty byte arrays.
      */
     public int compare(Object obj1, Object obj2)
     {
        byte[] o1 = (byte[]) obj1;
        byte[] o2 = (byte[]) obj2;
        if ((o1[0] & 0xff) < (o2[0] & 0xff))
            return -1;
        if ((o1[0] & 0xff) == (o2[0] & 0xff))
            return 0;
        return 1;
     }

     public void decode(byte[] encodedBytes)
     {
        // The outer header overwrites this object's tag class, tagging method and tag number with
        // whatever the input holds.
        TagInfo tagInfo = this.readTag(encodedBytes, 0);
        this.setTagClass(tagInfo.tagClass);
        this.setTaggingMethod(tagInfo.taggingMethod);
        this.setTagNumber(tagInfo.tagNumber);

        log("Set.decode: " + toString());
        log("Set.decode: tagInfo =\n" + tagInfo.toString() + "\n");

        // i starts at the first content byte and advances past one whole TLV per pass, stopping at
        // contentOffset + length.
        for(int i = tagInfo.contentOffset;
            i < (tagInfo.contentOffset + tagInfo.length);
            )
        {
            TagInfo x = this.readTag(encodedBytes, i);

            log("Set.decode: x =\n" + x.toString());

            // Find the object with this tag.  There should be only one match
            for(int k = 0; k < elements.size(); ++k) {
                ASN1Object e = (ASN1Object) elements.elementAt(k);
                log("Set.decode: checking for\tmatch: " + e.toString());
                if ((e.getTagNumber() == 0) ||	// a tag number of 0 matches any component
                        (	// make sure class and number match
                            ((e.getTagClass() == x.tagClass)
                                && (e.getTagNumber() == x.tagNumber))))
                {
                    log("Set.decode: setting the value of " + e.getName() + "\n");

                    // The slice covers the header plus the contents, because contentOffset -
                    // offset is the header size. For the INTEGER 02 01 10 starting at offset 2,
                    // contentOffset is 4 and length is 1, so tmpLen is 3 and bytes 2..4 are
                    // copied.
                    int tmpLen = x.length + (x.contentOffset - x.offset);
                    byte[] element = new byte[tmpLen];
                    System.arraycopy(encodedBytes, x.offset, element, 0, tmpLen);
                    e.decode(element);
                    break;
                }
            }

            // Advances to the next TLV whether or not a component matched, so an unmatched TLV is
            // skipped instead of ending the loop.
            i = x.contentOffset + x.length;
        }
     }


    /**
     * Equality and hashCode depend only on the component Vector, not on this object's name or tag.
     */
    public boolean equals(Object object) {
        if(object instanceof Set)
            return elements.equals(((Set) object).elements);

        return false;
    }

    public int hashCode() {
        return elements.hashCode();
    }


     protected byte[] getContentEncoding()
     {
        Vector v = new Vector(elements.size());
        int contentSize = 0;
        for(int i = 0; i < elements.size(); ++i) {
            ASN1Object e = (ASN1Object) elements.elementAt(i);
            // Optional components that hold their default value are left out, and so are optional
            // components whose encoding is null.
            if (e.isOptional() && e.isDefaultValue()) {
                log("Set.getContentEncoding: " + e.getName() + " is optional and has default value, not included in the encoding");
                continue;
            }

            byte[] x	= e.getEncoded();
            if ((x == null) && (e.isOptional())) {
                log("Set."
                            + this.getName()
                            + ".getContentEncoding: "
                            + e.getName()
                            + " is optional and has no value, not included in the encoding");
                continue;
            }
            v.addElement(x);
            contentSize += x.length;
        }

        // contentSize was summed before sorting, and sorting only reorders, so the copies below
        // fill contents exactly.
        byte[] contents = new byte[contentSize];
        // Sorting by first octet puts the components in ascending tag order; with tags 0x04 and
        // 0x02, the 0x02 encoding is written first.
        Collections.sort(v, this);
        int offset = 0;

        for(int i = 0; i < v.size(); ++i) {
            byte[] x = (byte[]) v.elementAt(i);
            System.arraycopy(x, 0, contents, offset, x.length);
            offset += x.length;
        }
        return contents;
    }

     /**
      * The name match ignores case, so main's lookup of "modulus" finds the component named
      * "Modulus". Components with a null name never match, and null is returned when nothing
      * matches.
      */
     public ASN1Object getElement(String name) {
        for(int i = 0; i < elements.size(); ++i) {
            ASN1Object o = (ASN1Object) elements.elementAt(i);
                String oName = o.getName();
                if ((oName != null) && oName.equalsIgnoreCase(name)) {
                    return o;
                }
        }
        return null;
     }
     /**
      * Returns the live Vector, so changes made through it alter this set.
      */
     public Object getValue() {
        return elements;
     }
     /**
      * Anything that is not a Vector is ignored; a Vector is stored as given rather than copied.
      */
     public void setValue(Object o) {
        if (o instanceof Vector) {
            elements = (Vector) o;
        }
     }
     public String toString() {
        return new String(super.toString());
     }
}
