/*
 * Holds a GeneralString as raw bytes tagged TAG_GENERALSTRING, with decoding left to the inherited
 * doDecode and printing done as text.
 */
package zenvetia.core.crypto.asn1;

/**
 * ASN.1 GENERALSTRING 객체이다.
 *
 * @see RawValue
 */
public final class Asn1GeneralString extends RawValue {

  public Asn1GeneralString() {
    tagNum = TAG_GENERALSTRING;
  }

  /**
   * GENERALSTRING encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded GENERALSTRING data로부터 생성된 ASN.1 GENERALSTRING 객체
   */
  public static Asn1Object decodeGeneralString(byte[] contents, int[] index) {
    Asn1GeneralString generalstring = new Asn1GeneralString();
    generalstring.doDecode(contents, index);

    return generalstring;
  }

  /**
   * 이 객체의 내용을 화면 출력시킨다.
   *
   * @param depth  깊이 레벨
   */
  @Override
  public final void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("GENERAL STRING ");
    // The bytes become text through the platform default charset, so non-ASCII content may print
    // differently on different systems.
    System.out.println(new String(contents));
  }
}
