/*
 * Holds an ENUMERATED value as raw two's-complement bytes, decoded through the inherited doDecode
 * and printed as a hex number.
 */
package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

/**
 * 표준 ASN.1 ENUMERATED 객체이다.
 *
 * @see RawValue
 */
public final class Asn1Enumerated extends RawValue {

  public Asn1Enumerated() {
    tagNum = TAG_ENUMERATED;
  }

  /**
   * ENUMERATED encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded ENUMERATED data로부터 생성된 ASN.1 ENUMERATED 객체
   */
  public static Asn1Object decodeEnumerated(byte[] contents, int[] index) {
    Asn1Enumerated el = new Asn1Enumerated();
    el.doDecode(contents, index);

    return el;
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
    System.out.print("ENUMERATED ");
    // BigInteger reads the bytes as signed big-endian, so {0x01, 0x00} prints 100 and {0xFF}
    // prints -1; empty contents make the BigInteger constructor throw.
    System.out.println(new BigInteger(contents).toString(16));
  }
}
