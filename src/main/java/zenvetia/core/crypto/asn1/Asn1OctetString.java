/*
 * Holds an OCTET STRING in primitive form only, built from a byte array or decoded through the
 * inherited doDecode, and returns or prints the raw bytes.
 */
package zenvetia.core.crypto.asn1;

/**
 * 표준 ASN.1 OCTET STRING 객체이다.
 * Construct 된 OCTET STRING은 지원하지 않는다.
 *
 * @see RawValue
 */
public final class Asn1OctetString extends RawValue {

  public Asn1OctetString() {
    tagNum = TAG_OCTETSTRING;
  }

  /**
   * contents를 byte array 형태로 OCTET STRING를 생성한다.
   *
   * @param newContents contents data
   */
  public Asn1OctetString(byte[] newContents) {
    tagNum = TAG_OCTETSTRING;
    // The caller's array is stored by reference, so later changes to it also change this object's
    // contents.
    contents = newContents;
  }

  /**
   * OCTET STRING encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded OCTETSTRING data로부터 생성된 ASN.1 OCTETSTRING 객체
   */
  public static Asn1Object decodeOctetString(byte[] contents, int[] index) {
    Asn1OctetString octets = new Asn1OctetString();
    octets.doDecode(contents, index);

    return octets;
  }

  /**
   * 이 객체의 byte content를 반환한다.
   *
   * @return 인코딩된 content
   */
  public final byte[] getOctets() {
    // Returns the internal array itself, so changing it alters this object's contents.
    return contents;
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
    System.out.print("OCTET STRING ");
    printHex(contents);
  }
}
