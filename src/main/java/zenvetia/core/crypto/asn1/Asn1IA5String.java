/*
 * Holds an IA5String as bytes, either built from a Java String or decoded through the inherited
 * doDecode, and turns the bytes back into a String for reading and printing.
 */
package zenvetia.core.crypto.asn1;

/**
 * 표준 ASN.1 IA5 스트링 객체이다.
 *
 * @see RawValue
 */
public final class Asn1IA5String extends RawValue {

  public Asn1IA5String() {
    tagNum = TAG_IA5STRING;
  }

  /**
   * 주어진 스트링 값으로 IA5 STRING 객체를 생성한다. 스트링 데이터는 plain US-ASCII여야 한다.
   * 
   * @param cs string 값
   */
  public Asn1IA5String(String cs) {
    tagNum = TAG_IA5STRING;
    // getBytes uses the platform default charset; for pure ASCII input this gives one byte per
    // character, e.g. "ab" gives {0x61, 0x62}.
    contents = cs.getBytes();
  }

  /**
   * IA5STRING encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded IA5STRING data로부터 생성된 ASN.1 IA5STRING 객체
   */
  public static Asn1Object decodeIA5String(byte[] contents, int[] index) {
    Asn1IA5String ia5string = new Asn1IA5String();
    ia5string.doDecode(contents, index);

    return ia5string;
  }

  /**
   * IA5 string 값을 반환한다.
   * 스트링 데이터는 plain US-ASCII여야 한다.
   * 
   * @return string 값
   */
  public final String getString() {
    // Uses the platform default charset, so for ASCII content it mirrors the String constructor
    // above.
    return new String(contents);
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
    System.out.print("IA5 STRING ");
    System.out.println(new String(contents));
  }
}
