package dorlato.asn1.entity;

/**
 * Represents the IA5String data type.
 * 
 */
public class IA5String extends BaseASN1Object {
  private String value;

  /**
   * Null constructor
   * 
   * @param name
   *          the element's name
   */
  public IA5String(String name) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(22);
    setTagNumber(22);
  }

  /**
   * 2 Parameter Constructor
   * 
   * @param name
   *            the element's name
   * @param v
   *            the element's content
   */
  public IA5String(String name, Object v) {
    super(name);
    setTagClass((byte) 0);
    setTaggingMethod(0);
    setType(22);
    setTagNumber(22);
    setValue(v);

  }

  /**
   * Main method for debugging
   */
  public static void main(String[] arg) {
    IA5String VNO = new IA5String("TestIA5String", "Test string");

    System.out.println(VNO.toString());
    byte[] s = VNO.getEncoded();
    for (int i = 0; i < s.length; i++) {
      System.out.println(Integer.toString(s[i] & 0x0ff, 16));
    }
  }

  @Override
  public void decode(byte[] octet) {
    TagInfo tagInfo = readTag(octet, 0);

    setTagClass(tagInfo.tagClass);
    setTaggingMethod(tagInfo.taggingMethod);
    setTagNumber(tagInfo.tagNumber);
    if (taggingMethod == 2) {
      // with tagging method 2, report the universal IA5String tag number
      setTagNumber(22);
    }
    value = new String(octet, tagInfo.contentOffset, tagInfo.length);
  }

  @Override
  protected byte[] getContentEncoding() {
    return value.getBytes();
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public void setValue(Object o) {
    if (o instanceof String)
      value = (String) o;
  }

  /**
   * IA5String display method
   * 
   * @return the element as a String
   */
  @Override
  public String toString() {
    if (value != null)
      return value;
    else
      return new String(super.toString());
  }

}
