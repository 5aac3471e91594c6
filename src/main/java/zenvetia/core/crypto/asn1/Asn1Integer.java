/*
 * Holds an INTEGER as minimal two's-complement bytes, built from an int or a BigInteger or decoded
 * through the inherited doDecode, and converts back through BigInteger.
 */
package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

/**
 * 표준 ASN.1 INTEGER 객체이다.
 *
 * @see RawValue
 */
public final class Asn1Integer extends RawValue {

  public Asn1Integer() {
    tagNum = Asn1Object.TAG_INTEGER;
  }

  /**
   * contents를 byte array 형태로 INTEGER를 생성한다.
   *
   * @param anInt 정수 값
   */
  public Asn1Integer(int anInt) {
    tagNum = Asn1Object.TAG_INTEGER;
    // toByteArray gives the shortest signed form and adds a zero byte where the top bit would
    // otherwise be set; e.g. 128 gives {0x00, 0x80} and -1 gives {0xFF}.
    contents = BigInteger.valueOf(anInt).toByteArray();
  }

  /**
   * contents를 byte array 형태로 INTEGER를 생성한다.
   *
   * @param value big integer 값
   */
  public Asn1Integer(BigInteger value) {
    tagNum = Asn1Object.TAG_INTEGER;
    contents = value.toByteArray();
  }

  /**
   * INTEGER encoded data를 디코딩한다.
   *
   * @param contents 디코딩할 data.
   * @param index 디코딩 오프셋을 포함하는 길이 2의 int 배열
   * @return encoded INTEGER data로부터 생성된 ASN.1 INTEGER 객체
   */
  public static Asn1Object decodeInteger(byte[] contents, int[] index) {
    Asn1Integer el = new Asn1Integer();
    el.doDecode(contents, index);

    return el;
  }

  /**
   * byte array을 BigInteger로 변환한다.
   *
   * @return 이 객체의 BigInteger 값
   */
  public final BigInteger getBigInteger() {
    return new BigInteger(contents);
  }

  /**
   * byte[]를 int 타입으로 변환한다.
   *
   * @return int 값
   */
  public final int getInt() {
    // intValue keeps only the low 32 bits, so a decoded value wider than four bytes loses its high
    // bytes.
    return new BigInteger(contents).intValue();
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
    System.out.print("INTEGER ");
    // Passing through BigInteger drops redundant leading bytes, so stored {0x00, 0x05} prints as
    // 05.
    printHex(new BigInteger(contents).toByteArray());
  }
}
