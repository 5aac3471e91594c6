package dorlato.asn1.entity;

import java.util.Vector;

/**
 * This class implements the ASN.1 CHOICE structure.
 */
public class Choice extends BaseASN1Object {
    /**
     * User selected choice.
     */
    int choice;
    /**
     * A vector of ASN.1 objects to choose from.
     */
    private Vector elements;
    /**
     * The chosen object.
     */
    private ASN1Object chosenObject;

    /**
     * Constructs an ASN.1 CHOICE object not associated with any value.
     */
    public Choice() {
        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(16);
        setTagNumber(16);
        setConstructed(true);
    }

    /**
     * Constructs an ASN.1 CHOICE object not associated with any value.
     * 
     * @param name
     *            name of this object
     */
    public Choice(String name) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(16);
        setTagNumber(16);
        setConstructed(true);
    }

    /**
     * Constructs an ASN.1 CHOICE object associated with a value.
     * 
     * @param name
     *            name of this object
     * @param value
     *            value of this object; must be the type of java.util.Vector with a set of
     *            ASN1Objects
     */
    public Choice(String name, Object value) {
        super(name);

        setTagClass((byte) 0x00);
        setTaggingMethod(0);
        setType(16);
        setTagNumber(16);
        setConstructed(true);

        if (value instanceof Vector) {
            this.elements = (Vector) value;
        }
    }

    /**
     * Tests encoding and decoding by Choice.
     * 
     * @param args
     *            string arguments
     */
    public static void main(String[] args) {
        ASN1Integer i = new ASN1Integer("integer");
        OctetString o = new OctetString("octetString");
        o.setTaggingMethod(1);
        o.setTagNumber(0);
        Choice c = new Choice("Test choice");
        c.addElement(i);
        c.addElement(o);
        byte[] b = {};
        o.setValue(b);
        c.setValue(o);
    }

    /**
     * Adds an ASN.1 object to choose among.
     * 
     * @param element
     *            an ASN.1 object
     */
    public void addElement(ASN1Object element) {
        if (elements == null) {
            elements = new Vector();
        }
        elements.addElement(element);
    }

    /**
     * Decodes a CHOICE value using ASN.1 basic encoding rules. It compares the object to decode
     * with the populated ASN.1 objects and sets the value of matching ASN.1 object in the vector.
     */
    @Override
    public void decode(byte[] bytBuf) {

        /*
         * Get TagInfo of the entire structure of which the encoded content is a set. TagInfo will
         * be used to determine the expected tag class and tag number while parsing the content.
         */
        TagInfo tagInfo = readTag(bytBuf, 0);

        log("Choice." + this.getName() + ".decode: tagInfo =\n" + tagInfo.toString() + "\n");

        // Compare the tag class and tag number.
        for (int i = 0; i < elements.size(); i++) {
            ASN1Object obj = (ASN1Object) elements.elementAt(i);

            log("Choice." + this.getName() + ".decode: checking for match: " + obj.toString());

            if (obj.getType() != 0x00) {
                byte tagClass = obj.getTagClass();
                log("Choice." + this.getName()
                        + ".decode: Comparing tag classes; component (" + tagClass
                        + ") == encoded (" + tagInfo.tagClass + ")?");
                if (tagClass != tagInfo.tagClass) {
                    log("tag classes are not equal");
                    continue;
                }
                int tagNumber = obj.getTagNumber();
                log("Choice." + this.getName() + ".decode: Comparing tag numbers; component ("
                        + tagNumber + ") == encoded (" + tagInfo.tagNumber + ")?");
                if (tagNumber != tagInfo.tagNumber) {
                    log("tag numbers are not equal");
                    continue;
                }
            }

            // A match is found.
            log("Choice." + getName() + ".decode: setting the value of " + obj.getName() + "\n");
            chosenObject = obj;

            byte[] bytBufNew = new byte[tagInfo.length
                    + (tagInfo.contentOffset - tagInfo.offset)];
            System.arraycopy(bytBuf, tagInfo.offset, bytBufNew, 0, bytBufNew.length);
            obj.decode(bytBufNew);
            break;
        }
    }

    /**
     * Returns the user choice of this object.
     * 
     * @return user selected choice
     */
    public int getChoice() {
        return choice;
    }

    /**
     * Returns the element at the given index.
     * 
     * @return the element at index <code>i</code> among the stored elements
     */
    public ASN1Object getChosenObject(int i) {
        return (ASN1Object) elements.elementAt(i);
    }

    /**
     * Constructs the contents of the Choice object.
     */
    @Override
    protected byte[] getContentEncoding() {
        if (chosenObject instanceof Null && chosenObject.getTagNumber() == 5) {
            return ((Null) chosenObject).getEncoded();
        }
        return ((BaseASN1Object) chosenObject).getContentEncoding();
    }

    /**
     * Returns the value of this object.
     */
    @Override
    public Object getValue() {
        return chosenObject;
    }

    /**
     * Sets user choice of this object.
     */
    public void setChoice(int choice) {
        this.choice = choice;
    }

    /**
     * Sets the chosen object.
     */
    public void setChosenObject(ASN1Object chosenObject) {
        this.chosenObject = chosenObject;
    }

    /**
     * Sets a value to this object.
     * 
     * @param value
     *            must be the type of BaseASN1Object
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof BaseASN1Object) {
            decode(((BaseASN1Object) value).getEncoded());
        }
    }

    /**
     * Returns a string describing this object.
     */
    @Override
    public String toString() {
        return new String(super.toString());
    }

}
