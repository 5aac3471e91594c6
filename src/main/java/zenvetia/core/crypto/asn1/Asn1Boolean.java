/*
 * Represents a BOOLEAN with a one-byte contents array. Values built here are always TRUE, decoded
 * values go through the inherited doDecode, and reading and printing both look only at the first
 * content byte.
 */
package zenvetia.core.crypto.asn1;

/**
 * 표준 ASN.1 BOOLEAN 객체이다.
 *
 * @see RawValue
 */
public final class Asn1Boolean extends RawValue {

  public Asn1Boolean() {
    tagNum = TAG_BOOLEAN;
  }

  /**
   * 값이 TRUE인 BOOLEAN 객체를 생성한다.
   *
   * @param value   사용되지 않는다
   */
  public Asn1Boolean(int value) {
    // The argument is ignored, so every object made this way holds 0x01.
    tagNum = TAG_BOOLEAN;
    contents = new byte[1];
    contents[0] = (byte)0x01;
  }

  /**
   * BOOLEAN encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded BOOLEAN data로부터 생성된 ASN.1 BOOLEAN 객체
   */
  public static Asn1Object decodeBoolean(byte[] contents, int[] index) {
    Asn1Boolean booleanValue = new Asn1Boolean();
    booleanValue.doDecode(contents, index);

    return booleanValue;
  }

  /**
   * 이 객체가 가진 불린값을 반환한다.
   *
   * @return value   불린값(0 = false, !0 = true)
   */
  public final boolean getValue() {
    return contents[0] != 0x00;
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
    System.out.print("BOOLEAN ");
    // Printing tests for exactly 0x01, so a decoded non-zero byte such as 0xFF reads as true from
    // getValue but prints FALSE.
    if (contents[0] == (byte) 0x01) {
      System.out.println("TRUE");
    } else {
      System.out.println("FALSE");
    }
  }
}
