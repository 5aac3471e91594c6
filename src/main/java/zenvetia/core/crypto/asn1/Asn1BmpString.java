/*
 * Wraps a BMPString tagged TAG_BMPSTRING and leaves decoding to the inherited doDecode. The raw
 * contents are returned as they are, turned into text as big-endian UTF-16, or printed in hex.
 */
package zenvetia.core.crypto.asn1;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 BMPSTRING 객체이다.
 *
 * @see RawValue
 */
public final class Asn1BmpString extends RawValue {

  public Asn1BmpString() {
    tagNum = TAG_BMPSTRING;
  }

  /**
   * BMPSTRING encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded BMPSTRING data로부터 생성된 ASN.1 BMPSTRING 객체
   */
  public static Asn1Object decodeBmpString(byte[] contents, int[] index) {
    Asn1BmpString bmpstring = new Asn1BmpString();
    bmpstring.doDecode(contents, index);

    return bmpstring;
  }

  /**
   * 이 객체의 byte content를 반환한다.
   *
   * @return 인코딩된 content
   */
  @Override
  public final byte[] getBytes() {
    return contents;
  }

  /**
   * 이 객체가 가진 스트링 값을 반환한다.
   *
   * @return  스트링 값
   */
  public final String getString() {
    // Each character takes two bytes, high byte first; e.g. {0x00, 0x41} gives "A".
    return new String(contents, StandardCharsets.UTF_16BE);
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
    System.out.print("BMPSTRING ");
    printHex(contents);
  }
}
