package dorlato.asn1.entity;

import java.util.Vector;

public class Sequence extends BaseASN1Object {

  /**
   * Debug flag, currently unused.
   */
  private static final boolean debug2 = false;

  private Vector/* <ASN1Object> */elements;

  public Sequence() {
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(16);
    setTagNumber(16);
    setConstructed(true);
  }

  /**
   * Null constructor
   * 
   * @param name
   *          the element's name
   */
  public Sequence(String name) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(16);
    setTagNumber(16);
    setConstructed(true);
  }

  /**
   * 2 Parameter Constructor
   * 
   * @param name
   *          the element's name
   * @param value
   *          the element's content
   */
  public Sequence(String name, Object value) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(16);
    setTagNumber(16);
    setConstructed(true);
    setValue(value);
  }

  /**
   * main method for debugging
   */
  public static void main(String[] args) {
    Sequence HV = new Sequence("Sequence");
    ASN1Integer publicexponent = new ASN1Integer("PublicExponent");
    ASN1Integer modulus = new ASN1Integer("Modulus");
    HV.addElement(publicexponent);
    HV.addElement(modulus);

    byte[] b = new byte[10];
    b[0] = (0x10 | 0x20);
    b[1] = 8;
    b[2] = 2;
    b[3] = 1;
    b[4] = 16;
    b[5] = 2;
    b[6] = 3;
    b[7] = 1;
    b[9] = 1;

    HV.decode(b);
    ASN1Object o = HV.getElement("PublicExponent");

    System.out.println("\nPublicExponent = " + o.getValue().toString());
    o = HV.getElement("modulus");
    System.out.println("\nModulus = " + o.getValue().toString());
    byte[] s = HV.getEncoded();
    for (int i = 0; i < s.length; i++) {
      System.out.print(Integer.toString(s[i] & 0x0ff, 16) + " ");
    }
    System.out.println("");
  }

  /**
   * Appends an element to the sequence, creating the element list if needed.
   */
  public void addElement(ASN1Object element) {
    if (elements == null) {
      elements = new Vector();
    }
    elements.addElement(element);
  }

  @Override
  public void decode(byte[] octet) {

    TagInfo tagInfo = readTag(octet, 0);
    setTagClass(tagInfo.tagClass);
    setTaggingMethod(tagInfo.taggingMethod);
    setTagNumber(tagInfo.tagNumber);
    int offset;
    int nextElement = 0;
    TagInfo scanInfo;
    for (offset = tagInfo.contentOffset; // start inside this tag
    offset < (tagInfo.contentOffset + tagInfo.length); // until this index
    offset = scanInfo.contentOffset + scanInfo.length) { // move beyond the element just read

      byte backup = octet[offset];
      scanInfo = readTagChecked(octet, offset);
      int i;
      // look for the next element of this sequence matching the tag,
      // starting after the last matched element
      ASN1Object e, e1 = null;
      for (i = nextElement; i < elements.size(); i++) {
        boolean wasChoice = false;
        e = (ASN1Object) elements.elementAt(i);
        if (e instanceof Choice) {
          if (invalid) {
            scanInfo.tagNumber = backup & 0x1F;
          }
          // for Choice objects, only the chosen object is decoded.
          // Save the Choice object and continue with the chosen object.
          try {
            ASN1Object chosen = ((Choice) e).getChosenObject(scanInfo.tagNumber);

            if (chosen == null) {
              continue;
            }
            ((Choice) e).setChoice(scanInfo.tagNumber); // set the desired choice

            e1 = e;
            e = chosen;
            wasChoice = true;
          } catch (ArrayIndexOutOfBoundsException x) {
            continue;
          }
        }
        if (e.getType() != 0) {
          // an element of type 0 matches any tag
          if ((!invalid) && (e.getTagClass() != scanInfo.tagClass || e.getTagNumber() != scanInfo.tagNumber)) {
            continue;
          }
        }
        // if we got here, then this is a match and we can process it.
        nextElement = i + 1;
        int length = scanInfo.length + (scanInfo.contentOffset - scanInfo.offset);
        // pass the encoded element, tag included
        if (scanInfo.length == 0) {
          new Null("Null");
        } else {
          byte[] fragment = new byte[length];
          System.arraycopy(octet, scanInfo.offset, fragment, 0, length);
          e.decode(fragment);
          // set the decoded chosen object into its Choice
          if (wasChoice) {
            ((Choice) e1).setChosenObject(e);
          }
        }
        break;
      }
      // restore the byte.
      octet[offset] = backup;
    }
  }

  /**
   * Get content encoding.
   */
  @Override
  protected byte[] getContentEncoding() {
    Vector bytesVector = new Vector(elements.size());
    int byteCount = 0;
    byte[] nextElementEncoded;
    for (int i = 0; i < elements.size(); i++) {
      ASN1Object e = (ASN1Object) elements.elementAt(i);
      try {
        e.isOptional();
        if (e.isOptional() && e.isDefaultValue())
          continue;
      } catch (NullPointerException x) {
        continue;
      }
      try {
        nextElementEncoded = e.getEncoded();
      } catch (NullPointerException npe) {
        nextElementEncoded = null;
      }
      if (nextElementEncoded != null || !e.isOptional()) {
        bytesVector.addElement(nextElementEncoded);
        byteCount += nextElementEncoded.length;
      }
    }
    byte[] bytes = new byte[byteCount];
    int count = 0;
    for (int i = 0; i < bytesVector.size(); i++) {
      byte[] be = (byte[]) bytesVector.elementAt(i);
      System.arraycopy(be, 0, bytes, count, be.length);
      count += be.length;
    }
    return bytes;
  }

  /**
   * Looks up an element by name, ignoring case.
   * 
   * @return the element named "name", or null if it is not present
   */
  public ASN1Object getElement(String name) {
    if (elements == null) {
      return null;
    } else {
      for (int i = 0; i < elements.size(); i++) {
        ASN1Object e = (ASN1Object) elements.elementAt(i);
        String eName = e.getName();
        if (eName != null && eName.equalsIgnoreCase(name))
          return e;
      }
      return null;
    }
  }

  /**
   * Get the elements.
   * 
   * @return the elements of the sequence, = elements
   */
  @Override
  public Object getValue() {
    return elements;
  }

  /**
   * Clears the sequence elements, creating the element list if needed.
   */
  public void setUp() {
    if (elements != null) {
      elements .clear();
    } else {
      elements = new Vector();
    }
  }

  /**
   * Sets the elements of the sequence.
   * 
   * @param value -- a Vector of ASN1Objects; other values are ignored
   */
  @Override
  public void setValue(Object value) {
    if (value instanceof Vector) {
      elements = (Vector) value;
    }
  }

  /**
   * Sequence display method
   * 
   * @return the element as a String
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer(super.toString());
    return new String(s.toString());
  }

}
