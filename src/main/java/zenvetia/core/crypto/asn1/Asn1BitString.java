/*
 * Holds a BIT STRING whose contents array keeps the leading unused-bits octet. The octet is added
 * when the object is built from raw bytes and removed when the bytes are read back or printed.
 * Decoding and encoding go through the inherited RawValue and Asn1Object code.
 */
package zenvetia.core.crypto.asn1;

/**
 * 표준 ASN.1 BITSTRING 객체이다.
 *
 * @see RawValue
 */
public final class Asn1BitString extends RawValue {

  public Asn1BitString() {
    tagNum = TAG_BITSTRING;
  }

  /**
   * 파라미터로 알아온 값이 BITSTRING의 content가 된다.
   *
   * @param octets 저장할 byte array data
   */
  public Asn1BitString(byte[] octets) {
    tagNum = TAG_BITSTRING;
    // The unused-bits octet is always written as 0, so the value is treated as a whole number of
    // bytes; e.g. {0xAB} becomes contents {0x00, 0xAB}.
    contents = new byte[1 + octets.length]; // bitstring encoding requires 1 byte for unused bits.
    System.arraycopy(octets, 0, contents, 1, octets.length);
    contents[0] = 0;
  }

  /**
   * BITSTRING encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded BITSTRING data로부터 생성된 ASN.1 BITSTRING 객체
   */
  public static Asn1Object decodeBitString(byte[] contents, int[] index) {
    Asn1BitString bitString = new Asn1BitString();
    bitString.doDecode(contents, index);

    return bitString;
  }

  /**
   * 이 객체의 byte content를 unused bits 바이트를 뺀 형태로 반환한다.
   *
   * @return 인코딩된 content
   */
  @Override
  public final byte[] getBytes() {
    // Contents must hold at least the unused-bits octet; an empty array gives a negative size here
    // and the allocation throws.
    byte[] ret = new byte[contents.length - 1];
    System.arraycopy(contents, 1, ret, 0, ret.length);
    return ret;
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
    System.out.print("BIT STRING ");
    byte[] ret = new byte[contents.length - 1];
    System.arraycopy(contents, 1, ret, 0, ret.length);
    printHex(ret);
  }
}
