package zenvetia.core.crypto.asn1;

/**
 * Unchecked exception that the ASN.1 decode methods catch and rethrow to mark a malformed
 * encoding.
 */
public final class Asn1Exception2 extends RuntimeException {

  /**
   * Exception 생성자이다.
   */
  public Asn1Exception2() {
    super();
  }

  /**
   * message 정보를 포함한 새로운 Exception을 생성하는 생성자이다.
   *
   * @param message 상세 메시지
   */
  public Asn1Exception2(String message) {
    super(message);
  }
}
