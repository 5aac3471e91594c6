/*
 * Represents NULL with an empty contents array set at construction. Decoding goes through the
 * inherited doDecode, and printing shows only the word NULL.
 */
package zenvetia.core.crypto.asn1;

/**
 * 제로값의 ASN.1 NULL 객체이다.
 *
 * @see RawValue
 */
public final class Asn1Null extends RawValue {

  public Asn1Null() {
    tagNum = TAG_NULL;
    // An empty array rather than null, meaning zero content octets.
    contents = new byte[0];
  }

  /**
   * NULL encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded NULL data로부터 생성된 ASN.1 NULL 객체
   */
  public static Asn1Object decodeNull(byte[] contents, int[] index) {
    Asn1Null nullValue = new Asn1Null();
    nullValue.doDecode(contents, index);

    return nullValue;
  }

  /**
   * 이 ASN.1 객체의 개요를 화면 출력시킨다.
   *
   * @param depth 화면 출력을 위한 내부 깊이
   */
  @Override
  public final void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.println("NULL");
  }
}
