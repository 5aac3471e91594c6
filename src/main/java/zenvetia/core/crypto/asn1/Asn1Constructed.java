/*
 * Decodes and encodes constructed ASN.1 values by keeping their children in a Vector. decode picks
 * SEQUENCE, SET or a generic container for universal tags and a tagged object for every other
 * class. doDecode walks the child elements by calling Asn1Object.decode on each one, and
 * doContents joins the encode output of each child. Every decoding step catches only
 * Asn1Exception2, records a shared static error message and code, and rethrows a new
 * Asn1Exception2; other exceptions pass through unchanged. getComponents hands out the Vector
 * itself, so callers share it with the object.
 */
package zenvetia.core.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import zenvetia.core.provider.ZenveTia;

/**
 * ASN.1 컨테이너 객체이다. constructed type이 포함되어 있다.
 *
 * @see Asn1Object
 */
public class Asn1Constructed extends Asn1Object {
  // error code & message
  protected static String errorCode = "";
  /**
   * Both fields are static, so every decoding failure in this class overwrites the same pair for
   * all instances and threads. Asn1Object.getErrorCode reads Asn1Object's own private fields, not
   * these.
   */
  protected static String errorMsg = "";

  /** Components vector (다른 ASN.1 객체들의 컨테이너 객체). */
  protected java.util.Vector components = new Vector();

  /** info 출력에 쓰이는 타입 이름 */
  protected String typeName = "";

  /**
   * 컨테이너 ASN.1 encoded data를 디코딩한다.
   * 리턴하는 객체는 internal vector data structure를 포함하고 있다.
   *
   * @param contents 디코딩할 ASN.1 데이터
   * @param index ASN.1 시작 위치를 포함하는 길이 2 int 배열
   * @return 디코딩된 ASN.1 객체
   */
  public static Asn1Object decode(byte[] contents, int[] index) {
    // The tag byte splits into the class (top two bits) and the number (low five bits); e.g. 0x30
    // gives class 0x00 and number 0x10, which is SEQUENCE.
    byte tagClass = (byte) (contents[index[0]] & MASK_CLASS);
    byte tagNum = (byte) (contents[index[0]] & MASK_NUMBER);

    if (tagClass == TAG_CLASS_UNIVERSAL) {
      switch (tagNum) {
        case Asn1Object.TAG_SEQUENCE:
          try {
            return Sequence.decode(contents, index);
          } catch (Exception ex) {
            if (!(ex instanceof Asn1Exception2)) {
              throw ex;
            }
            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
            errorCode = "Error_0011";
            // The finally block runs after this catch, so the status last set on every exit,
            // success or failure, is Status_0002.
            ZenveTia.setStatus("Status_0005");
            throw sneakyThrow(new Asn1Exception2());
          } finally {
            ZenveTia.setStatus("Status_0002");
          }
        case Asn1Object.TAG_SETOF:
          try {
            return AsnSet.decode(contents, index);
          } catch (Exception ex) {
            if (!(ex instanceof Asn1Exception2)) {
              throw ex;
            }
            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
            errorCode = "Error_0011";
            ZenveTia.setStatus("Status_0005");
            throw sneakyThrow(new Asn1Exception2());
          } finally {
            ZenveTia.setStatus("Status_0002");
          }
      }

      // Universal constructed tags other than SEQUENCE and SET reach this point and become a
      // generic container with an empty type name.
      Asn1Constructed asnConstructed;
      try {
        asnConstructed = new Asn1Constructed();
        asnConstructed.doDecode(contents, index);
      } catch (Exception ex) {
        if (!(ex instanceof Asn1Exception2)) {
          throw ex;
        }
        errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
        errorCode = "Error_0011";
        ZenveTia.setStatus("Status_0005");
        throw sneakyThrow(new Asn1Exception2());
      } finally {
        ZenveTia.setStatus("Status_0002");
      }
      return asnConstructed;
    }

    // Any non-universal class, e.g. context-specific 0xA0, is decoded as an Asn1Tagged.
    try {
      return Asn1Tagged.decodeTagged(contents, index);
    } catch (Exception ex) {
      if (!(ex instanceof Asn1Exception2)) {
        throw ex;
      }
      errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
      errorCode = "Error_0011";
      ZenveTia.setStatus("Status_0005");
      throw sneakyThrow(new Asn1Exception2());
    } finally {
      ZenveTia.setStatus("Status_0002");
    }
  }

  /**
   * component sub-element를 기존에 존재하는 vector에 추가한다.
   * 주의-이 method는 Asn1Object 구조를 직접적으로 변경한다.
   *
   * @param component component element (다른 ASN.1 객체)
   */
  public void addComponent(Asn1Object component) {
    components.addElement(component);
  }

  /**
   * component들을 차례로 인코딩해서 이어 붙인다.
   *
   * @return 이 객체의 component들의 인코딩된 byte stream
   */
  @Override
  protected byte[] doContents() throws IOException {
    // Children are encoded in insertion order and joined with nothing between them; a child whose
    // encode returns null makes baos.write throw.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    for (int i = 0; i < components.size(); i++) {
      byte[] bb = ((Asn1Object) components.elementAt(i)).encode();
      baos.write(bb);
    }

    return baos.toByteArray();
  }

  /**
   * 지정된 byte stream으로부터 vector component를 생성하고 디코딩한다.
   *
   * @param contents 인코딩된 ASN.1 component.
   * @param index [0]은 시작; [1]은 Asn1Constructed 디코딩의 끝 위치
   */
  @Override
  protected void doDecode(byte[] contents, int[] index) {
    int buf[] = new int[2];
    boolean endOfContents;
    // buf[0] becomes the offset of the first child and index[1] the end of this container; a
    // result of -1 means zero length, so the container stays empty.
    buf[0] = decodeLengthOctets(contents, index);

    if (buf[0] < 0) {
      return;
    }

    while (true) {
      // Each child decode sets buf[1] to that child's end, which becomes the next child's start.
      // E.g. for 30 06 02 01 05 02 01 07, children start at 2 and 5, and the loop stops when the
      // next start reaches 8.
      components.addElement(Asn1Object.decode(contents, buf));
      buf[0] = buf[1];

      if (buf[0] >= index[1]) {
        break;
      }

      // 0x00 0x00 (end-of-contents)이면 부정길이 인코딩의 끝이다
      endOfContents = (contents[buf[0]] == (byte)0x00)
             & (contents[buf[0] + 1] == (byte)0x00);

      if (endOfContents) {
        // For indefinite length, index[1] was the end of the whole array, so it is moved past the
        // two end-of-contents bytes to report where this container really ends.
        index[1] = buf[0] + 2;
        break;
      }
    }
  }

  /**
   * ASN.1 컨테이너 객체의 tag 구축(SEQUENCE 또는 SET OF) short-hand.
   *
   * @param tagged encoded byte stream를 포함한다.
   */
  @Override
  protected void doTag(byte[] tagged) {
    // The constructed bit is always set; e.g. SEQUENCE 0x10 in universal class gives 0x30, and tag
    // number 1 in context class 0x80 gives 0xA1.
    tagged[0] = (byte) (tagNum | TAG_CONSTRUCTED | classType);
  }

  /**
   * components vector를 반환한다.
   */
  public Vector getComponents() {
    return components;
  }

  /**
   * 컨테이너 ASN.1 객체의 내용을 화면 출력시킨다.
   *
   * @param indent 내부 indent 레벨
   */
  @Override
  public void info(int indent) {
    depth = indent + 1;
    spit();
    System.out.println(typeName + " {");

    for (int i = 0; i < components.size(); i++) {
      ((Asn1Object) components.elementAt(i)).info(depth);
    }
    spit();
    System.out.println("}");
  }

  // 선언되지 않은 checked 예외를 그대로 던진다
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased at runtime, so the throwable leaves unchanged; the return type
    // lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
