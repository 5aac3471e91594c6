/*
 * Models an ASN.1 SET OF (universal tag 17, constructed) whose components must all be of the one
 * class held in elementType. Components come in through addElement, which rejects any object of
 * another class, or are created by decode, which instantiates elementType once for each encoded
 * TLV in the contents. getContentEncoding encodes every component, orders the encodings
 * lexicographically with compare and then concatenates them. getValue and setValue expose and
 * replace the component Vector directly.
 */
package dorlato.asn1.entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class SetOf extends BaseASN1Object implements Comparator {

    /**
     * The exact class every component must have. It stays null with the one-argument constructor;
     * addElement then accepts nothing, and decode stops at its first component.
     */
    private Class elementType;
    private Vector elements = new Vector();

    public SetOf(String name)
    {
        super(name);
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(17);
        setTagNumber(17);
        setConstructed(true);
    }

    public SetOf(String name, Object setDescription)
    {
        super(name);
        setTagClass((byte) 0);
        setTaggingMethod(0);
        setType(17);
        setTagNumber(17);
        setConstructed(true);
        // A Class argument is used as is; any other object supplies its runtime class, so passing
        // an ASN1Integer instance has the same effect as passing ASN1Integer.class.
        if (setDescription instanceof Class) {
            elementType = (Class) setDescription;
        } else {
            elementType = setDescription.getClass();
        }
    }

    public static void main(String args[])
    {
        try {
            log("SetOf.main: creating a new SetOf");
            SetOf s = new SetOf("setOf", Class.forName("dorlato.asn1.entity.ASN1Integer"));

            log("SetOf.main: adding integers");
            s.addElement(new ASN1Integer("e1", "9"));
            s.addElement(new ASN1Integer("e2", "4"));

            log("SetOf.main: decoding");

            byte[] e = s.getEncoded();	// note this will reassemble the Set into the right order
            for(int i = 0; i < e.length; ++i) {
                System.out.print(Integer.toString((int) e[i] & 0xff, 16) + " ");
            }
            System.out.println("");

        } catch (Exception e) {
            e.printStackTrace();
        }
     }

     public void addElement(ASN1Object element)
     {
        // Exact class equality is required, so a subclass of elementType is dropped without any
        // error or log.
        if (element.getClass().equals(elementType)) {
            elements.addElement(element);
        }
     }

     /**
      * Lexicographical order compare function.
      *
      * Let x and y represent the encoded octets of two components. Let p be
      * the minimum number of octets in x and y. Then the lexicographic order
      * relationship of x and y is determined by:
      *     1. For octet numbers 1..p, if the value of the octet in x is less
      *     than the value of the corresponding octet in y, then x precedes y
      *     in the lexicographic order. If the value of the octet in x is
      *     greater than the value of the corresponding octet in y, then y
      *     precedes x in the lexicographic order.
      *     2. If the value of octet x(i) is equal to octet y(i) for
      *     1 <= i <= p, then the shorter one precedes the longer one, or
      *     they are identical.
      */
     public int compare(Object obj1, Object obj2)
     {
        // Bytes are masked with 0xff so that octets above 0x7F compare as large values. For 02 01
        // 04 against 02 01 09, the first difference is at index 2 and 4 < 9 gives -1; for 02 01
        // against 02 01 00, the shorter prefix gives -1.
        byte[] o1 = (byte[]) obj1;
        byte[] o2 = (byte[]) obj2;
        int p = o1.length < o2.length ? o1.length : o2.length;
        for (int i = 0; i < p; ++i) {
            if ((o1[i] & 0xff) < (o2[i] & 0xff))
                return -1;
            else if ((o1[i] & 0xff) > (o2[i] & 0xff))
                return 1;
        }
        if (o1.length < o2.length)
            return -1;
        else if (o1.length > o2.length)
            return 1;
        return 0;
     }

    /**
     * Decodes an encoded SetOf, creating one component of the element type
     * for each encoded component.
     *
     * @param encodedBytes An encoded SetOf object.
     */
     public void decode(byte[] encodedBytes)
     {
        // The outer header overwrites this object's tag fields with whatever the input carries.
        TagInfo tagInfo = this.readTag(encodedBytes, 0);
        this.setTagClass(tagInfo.tagClass);
        this.setTaggingMethod(tagInfo.taggingMethod);
        this.setTagNumber(tagInfo.tagNumber);

        log("Set.decode: " + toString());
        log("Set.decode: tagInfo =\n" + tagInfo.toString() + "\n");

        // Counter that names created components getName() + ".1", ".2" and so on, in encoded
        // order.
        int countElements = 1;
        for(int i = tagInfo.contentOffset;
            i < (tagInfo.contentOffset + tagInfo.length);
            )
        {
            TagInfo x = this.readTag(encodedBytes, i);

            log("SequenceOf.decode: "
                        + getName()
                        + " decoding component specified by:\n"
                        + x.toString());

            try {
                // newInstance needs a no-argument constructor on elementType. Any failure here or
                // while decoding a component prints the trace and returns, keeping the components
                // already added.
                ASN1Object e = (ASN1Object) elementType.newInstance();
                e.setName(getName() + "." + countElements++);
                log("SequenceOf.decode: added component " + e.getName());
                // Components are appended to the existing Vector, which decode never clears, so
                // earlier components stay ahead of the decoded ones.
                addElement(e);
                // Header size (contentOffset - offset) plus content length gives the whole TLV;
                // for example, 02 01 09 at offset 5 with contentOffset 7 and length 1 gives 3
                // bytes.
                int tmpLen = x.length + (x.contentOffset - x.offset);
                byte[] element = new byte[tmpLen];
                System.arraycopy(encodedBytes, x.offset, element, 0, tmpLen);
                e.decode(element);
                log("SequenceOf.decode: done: " + e.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Moves to the byte after this component's contents, which is the start of the next
            // TLV.
            i = x.contentOffset + x.length;
        }
     }


    public boolean equals(Object object) {
        if(object instanceof SetOf)
            return elements.equals(((SetOf) object).elements);

        return false;
    }

    public int hashCode() {
        return elements.hashCode();
    }


     protected byte[] getContentEncoding()
     {

        // Since the elements are in a Vector each element must be the same
        // type.
        Vector v = new Vector(elements.size());
        int contentSize = 0;

        /*
         * For each new element to be added to v, the encoded bytes of the
         * element are compared lexicographically to those previously added
         * to v and the new element is inserted in the vector v before elements
         * greater than it or at the end if its greater than all the elements
         * there.
         */
        for(int i = 0; i < elements.size(); ++i) {
            byte[] x	= ((ASN1Object) elements.elementAt(i)).getEncoded();
            boolean hasBeenInserted = false;

            // Insertion step: x goes before the first earlier encoding it is smaller than at the
            // first differing byte, or before one it is a proper prefix of, and otherwise at the
            // end. The bound j < i holds because each earlier pass added exactly one entry to v.
            for (int j = 0; j < i; ++j) {
                byte[] curObj = (byte[]) v.elementAt(j);

                boolean shouldInsert = false;
                boolean greater = false;

                int p = x.length < curObj.length ? x.length : curObj.length;
                for (int k = 0; k < p; ++k) {
                    if ((x[k] & 0xff) < (curObj[k] & 0xff)) {
                        shouldInsert = true;
                        break;

                    } else if ((x[k] & 0xff) > (curObj[k] & 0xff)) {
                        greater = true;
                        break;
                    }
                }
                if (shouldInsert) {
                    v.insertElementAt(x, j);
                    hasBeenInserted = true;
                    break;

                } else if (!greater && !hasBeenInserted && (x.length < curObj.length)) {
                    v.insertElementAt(x, j);
                    hasBeenInserted = true;
                    break;
                }
            }
            if (!hasBeenInserted) {
                v.addElement(x);
            }
            contentSize += x.length;
        }

        byte[] contents = new byte[contentSize];
        // The final order is set by this sort with compare. With encodings 02 01 09 and 02 01 04,
        // the contents become 02 01 04 02 01 09.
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
      * Case-insensitive name lookup, so decoded components can be found by names such as
      * "setOf.1"; returns null when nothing matches.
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
     * Returns the live Vector. setValue below stores a given Vector as is and ignores anything
     * else.
     */
    public Object getValue() {
        return elements;
    }


     public void setValue(Object o) {
        if (o instanceof Vector) {
            elements = (Vector) o;
        }
     }


     public String toString() {
        return new String(super.toString());
     }
}
