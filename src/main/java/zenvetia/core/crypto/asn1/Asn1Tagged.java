/*
 * Represents a tagged element as a container whose tag byte carries the tag's class and number.
 * Decoding reads the child elements through the inherited container logic and then takes the class
 * and number from the input tag byte. Encoding always sets the constructed bit through the
 * inherited doTag. getContent returns the first child, which holds the wrapped value.
 */
package zenvetia.core.crypto.asn1;

/**
 * ASN.1 객체의 tagged type이다.
 *
 * @see Asn1Object
 */
public final class Asn1Tagged extends Asn1Constructed {

  /**
   * 디폴트 생성자
   */
  public Asn1Tagged() {}

  /**
   * tag number를 설정하고 tag class는 TAG_CLASS_CONTEXT로 설정한다.
   * 
   * @param aClass tag class (사용되지 않는다)
   * @param aNum tag number
   */
  public Asn1Tagged(byte aClass, int aNum) {
    // aClass is ignored and the class is always context-specific, so new Asn1Tagged((byte) 0, 2)
    // encodes its tag as 0xA2.
    tagNum = aNum;
    classType = TAG_CLASS_CONTEXT;
  }

  /**
   * tagged data를 디코딩해서 ASN.1 객체로 리턴한다.
   *
   * @param contents 디코딩할 tagged ASN.1 객체
   * @param index 디코딩된 bytes 정보를 포함하는 2 길이 추가 배열
   * @return ASN.1 tagged 객체
   */
  public static Asn1Object decodeTagged(byte[] contents, int[] index) {
    Asn1Tagged atagged = new Asn1Tagged();
    atagged.doDecode(contents, index);
    atagged.tagNum = contents[index[0]] & MASK_NUMBER; 
    atagged.classType = (byte) (contents[index[0]] & MASK_CLASS);
    return atagged;
  }

  /**
   * tagged 객체의 첫번째 element를 반환한다.
   *
   * @return 첫번째 element
   */
  public final Asn1Object getContent() {
    // Throws ArrayIndexOutOfBoundsException when there are no children, e.g. for a zero-length tag
    // such as A0 00.
    return ((Asn1Object) getComponents().elementAt(0));
  }

  /**
   * tagged 객체를 디코딩한다.
   * tagging 방식은 class type과 tag number 둘다를 변경할 수 있다.
   *
   * @param contents 디코딩할 tagged data.
   * @param index Asn1Constructed 데이터 내의 오프셋을 포함하는 int 배열
   */
  @Override
  protected final void doDecode(byte[] contents, int[] index) {
    super.doDecode(contents, index);
    // index[0] still points at this element's tag byte; e.g. 0xA3 gives class 0x80 and number 3.
    classType = (byte) (contents[index[0]] & MASK_CLASS);
    tagNum = (contents[index[0]] & MASK_NUMBER);
  }

  /**
   * ASN.1 컨테이너 객체의 내용을 화면 출력시킨다.
   *
   * @param indent 내부 indent 레벨
   */
  @Override
  public final void info(int indent) {
    depth = indent + 1;
    spit();

    // A private-class tag matches none of these branches, so no opening line is printed, but the
    // children and the closing brace still are.
    if (classType == TAG_CLASS_APPLICATION) {
      System.out.println("[APPLICATION " + tagNum + "] {");
    } else if (classType == TAG_CLASS_CONTEXT) {
      System.out.println("[CONTEXT-SPECIFIC " + tagNum + "] {");
    } else if (classType == TAG_CLASS_UNIVERSAL) {
      System.out.println("[" + tagNum + "] {");
    }

    for (int i = 0; i < components.size(); i++) {
      ((Asn1Object) components.elementAt(i)).info(depth);
    }

    spit();
    System.out.println("}");
  }
}
