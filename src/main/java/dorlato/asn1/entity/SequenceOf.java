package dorlato.asn1.entity;

import java.util.Vector;

public class SequenceOf extends BaseASN1Object {

  protected Vector components = new Vector();

  private Class componentClass;

  /**
   * Constructor
   * 
   * @param name
   *          the element's name
   */
  public SequenceOf(String name) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(16);
    setTagNumber(16);
    setConstructed(true);
  }

  /**
   * Constructor
   * 
   * @param name
   *          the element's name
   * @param o
   *          the component class, or an instance of it
   */
  public SequenceOf(String name, Object o) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(16);
    setTagNumber(16);
    setConstructed(true);

    if (o instanceof Class)
      componentClass = (Class) o;
    else
      componentClass = o.getClass();

  }

  /**
   * Main method for debugging
   */
  public static void main(String[] args) {
    try {
      log("SequenceOf.main: creating a new SequenceOf");
      SequenceOf HV = new SequenceOf("sequenceOf", Class
          .forName("dorlato.asn1.entity.ASN1Integer"));

      log("SequenceOf.main: adding integers");
      HV.addElement(new ASN1Integer("", "9"));
      HV.addElement(new ASN1Integer("", "4"));

      log("SequenceOf.main: decoding");
      byte[] s = HV.getEncoded();
      for (int i = 0; i < s.length; i++) {
        System.out.print(Integer.toString(s[i] & 0x0ff, 16) + " ");
      }
      System.out.println("");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void addElement(ASN1Object o) {
    if (o.getClass().equals(componentClass))
      components.addElement(o);
  }

  @Override
  public void decode(byte[] t) {
    TagInfo tagInfo = readTag(t, 0);
    setTagClass(tagInfo.tagClass);
    setTaggingMethod(tagInfo.taggingMethod);
    setTagNumber(tagInfo.tagNumber);
    log("SequenceOf." + getName() + ".decode: " + toString());
    log("SequenceOf." + getName() + ".decode: tagInfo =\n" + tagInfo.toString()
        + "\n");
    int offset = tagInfo.contentOffset;
    TagInfo scanInfo;
    ASN1Object o;
    int componentCount = 0;
    while (offset < tagInfo.contentOffset + tagInfo.length) {
      componentCount++;
      scanInfo = readTag(t, offset);
      log("SequenceOf." + getName() + ".decode: decoding component specified by:\n"
          + scanInfo.toString());
      try {
        Class c = componentClass;
        o = (ASN1Object) c.newInstance();
        // the component name indicates its
        // "sequenceOf index", using 1-origin
        // numbering.
        o.setName(getName() + "." + componentCount);
        log("SequenceOf." + getName() + ".decode: added component " + o.getName());
        // A new element of the sequence is found.
        addElement(o);
        int length = scanInfo.length + (scanInfo.contentOffset - scanInfo.offset);
        // pass the encoded component, tag included
        byte[] fragment = new byte[length];
        System.arraycopy(t, scanInfo.offset, fragment, 0, length);
        o.decode(fragment);
        log("SequenceOf." + getName() + ".decode: done: " + o.toString());
        offset = scanInfo.contentOffset + scanInfo.length;
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }

  /**
   * Get encoded content.
   */
  @Override
  protected byte[] getContentEncoding() {
    byte[] componentEncoded;
    Vector bytesVector = new Vector(components.size());
    ASN1Object e;
    int byteCount = 0;
    if (components.size() == 0)
      return null;
    else {
      for (int i = 0; i < components.size(); i++) {
        e = (ASN1Object) components.elementAt(i);
        componentEncoded = e.getEncoded();
        bytesVector.addElement(componentEncoded);
        byteCount += componentEncoded.length;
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
  }

  /**
   * Looks up a component by name, ignoring case.
   * 
   * @return the element named "name", or null if it is not present
   */
  public ASN1Object getElement(String name) {
    if (components == null) {
      return null;
    } else {
      for (int i = 0; i < components.size(); i++) {
        ASN1Object e = (ASN1Object) components.elementAt(i);
        String eName = e.getName();
        if (eName != null && eName.equalsIgnoreCase(name))
          return e;
      }
      return null;
    }
  }

  /**
   * Get the components.
   * 
   * @return the components of the sequence, = components
   */
  @Override
  public Object getValue() {
    return components;
  }

  protected void setUpElements() {
  }

  /**
   * Set the value as a Vector of element items.
   */
  @Override
  public void setValue(Object o) {
    if (o instanceof Vector)
      components = (Vector) o;
  }

  /**
   * SequenceOf display method
   * 
   * @return the element as a String
   */
  @Override
  public String toString() {
    return new String(super.toString());
  }
}
