/*
 * Forms the base of the ASN.1 object tree. The static decode methods read the tag byte, send
 * constructed elements to Asn1Constructed and primitive ones to RawValue, and track position
 * through a two-int index array: index[0] is an element's start and index[1] its end. Encoding
 * builds the tag, length and contents bytes from the subclass hooks doContents and doTag, then
 * caches the result in encoded, which setTagClass and setTagNumber clear. On a decode failure the
 * code sets the static error fields and a status through ZenveTia.setStatus, then throws a fresh
 * Asn1Exception2. info prints an indented tree using depth.
 */
package zenvetia.core.crypto.asn1;

import java.io.IOException;

import zenvetia.core.provider.ZenveTia;

/**
 * ASN.1의 기본 자료형을 처리하는 클래스들의 부모 클래스
 */
public abstract class Asn1Object {

  /**
   * A tag byte holds the class in bits 8-7, the constructed flag in bit 6 and the number in bits
   * 5-1; e.g. 0xA1 is context class, constructed, number 1.
   */
  public static final byte MASK_CLASS			= (byte)0xC0;
  protected static final byte MASK_CONSTRUCTED	= 0x20;
  protected static final byte MASK_NUMBER		= 0x1F;
  protected static final byte TAG_PRIMITIVE		= 0x00;
  protected static final byte TAG_CONSTRUCTED	= 0x20;
  public static final byte TAG_CLASS_UNIVERSAL	= 0x00;
  public static final byte TAG_CLASS_APPLICATION	= 0x40;
  public static final byte TAG_CLASS_CONTEXT	= (byte)0x80;
  public static final byte TAG_CLASS_PRIVATE		= (byte)0xC0;

  protected static final byte TAG_BOOLEAN  		= 0x01;
  protected static final byte TAG_INTEGER		= 0x02;
  protected static final byte TAG_BITSTRING		= 0x03;
  protected static final byte TAG_OCTETSTRING	= 0x04;
  protected static final byte TAG_NULL			= 0x05;
  protected static final byte TAG_OID  			= 0x06;
  protected static final byte TAG_ENUMERATED	= 0x0A;
  protected static final byte TAG_UTF8STRING	= 0x0C;
  protected static final byte TAG_SEQUENCE		= 0x10;
  protected static final byte TAG_SETOF			= 0x11;
  protected static final byte TAG_BMPSTRING		= 0x1E;
  protected static final byte TAG_PRINTABLESTRING= 0x13;
  protected static final byte TAG_IA5STRING		= 0x16;
  protected static final byte TAG_T61STRING		= 0x14;
  protected static final byte TAG_VISIBLESTRING	= 0x1A;
  protected static final byte TAG_GENERALSTRING	= 0x1B;
  protected static final byte TAG_UTCTIME		= 0x17;
  protected static final byte TAG_GENERALIZEDTIME= 0x18;


  // error code & message
  private static String errorCode = "";
  private static String errorMsg = "";

  /** info 출력 시 들여쓰기 깊이 */
  protected int depth = 0;

  /**
   * Holds the class bits already in position (0x00, 0x40, 0x80 or 0xC0) so they can be ORed
   * straight into the tag byte.
   */
  protected byte classType = 0;

  protected int tagNum;

  /** 인코딩된 ASN.1 data resident memory */
  protected byte encoded[] = null;


  /**
   * Reads size bytes big-endian; e.g. {0x01, 0x2C} gives 300. Sizes above four shift the earlier
   * bytes out of the int.
   */
  protected final static int bytesToInt(byte[] bs, int begin, int size) {
    int result = 0;

    for (int i = 0; i < size; i++) {
      result <<= 8;
      result |= (bs[i + begin] & 0xFF);
    }

    return result;
  }

  /**
   * The index starts at {0, 0}, so decoding begins at the first byte; afterwards index[1] is the
   * end of the top-level element.
   */
  public static Asn1Object decode(byte[] contents) {
    int[] indexArray = new int[2];

    Asn1Object object = null;
    try {
      object = decode(contents, indexArray);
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

    // Only the bytes up to the end of that element are kept, so trailing data is dropped and
    // encode later returns these exact input bytes instead of re-encoding.
    object.encoded = new byte[indexArray[1] - 0];
    System.arraycopy(contents, 0, object.encoded, 0, object.encoded.length);

    return object;
  }

  /**
   * ASN.1로 인코딩된 byte stream을 디코딩한다.
   * 디코딩 시작 오프셋과 디코딩된 바이트 길이를 알아내기 위해 int 배열을 사용한다.
   * 이 메소드는 byte array로 인코딩된 ASN.1 데이터의 타입을 determine한다.
   *
   * @param contents 디코딩할 data
   * @param index 디코딩 offset
   * @return 디코딩된 ASN.1 객체
   */
  public static Asn1Object decode(byte[] contents, int[] index) {
    // Bit 0x20 alone picks the path: 0x30 or 0xA0 go to Asn1Constructed, and 0x02 or 0x04 go to
    // RawValue.
    if ((contents[index[0]] & 0x20) == TAG_CONSTRUCTED) {
      try {
        return Asn1Constructed.decode(contents, index);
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
    } else {
      try {
        return RawValue.decode(contents, index);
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
  }

  /**
   * Returns the offset of the first content byte and sets index[1] to the element's end; it
   * assumes a one-byte tag at index[0].
   */
  protected static int decodeLengthOctets(byte[] content, int[] index) {
    int lengthOctets;
    byte lvalue = content[index[0] + 1];

    // Indefinite length gives no end here, so the end is set to the end of the array and the
    // container loop looks for 0x00 0x00.
    if (lvalue == (byte)0x80) { // indefinite length
        index[1] = content.length;
      return (index[0] + 2);
    }

    if ((lvalue & 0x80) == 0x00) { // short form length
      // Zero length ends the element right after its two header bytes and returns -1 so callers
      // skip reading contents.
      if (lvalue == 0x00) {
        index[1] = index[0] + 2;
        return -1;
      }
      lengthOctets = index[0] + 2;
      // E.g. 04 03 at offset 0: contents start at 2 and end at 5.
      index[1] = (index[0] + 2 + lvalue);
    } else { // long form length
      int lengthCount = (lvalue & 0x7F);
      lengthOctets = index[0] + 2 + lengthCount;
      // E.g. 82 01 00 at offset 0: there are two length bytes, contents start at 4 and end at 4 +
      // 256 = 260.
      index[1] = (index[0] + 2 + lengthCount + bytesToInt(content, index[0] + 2, lengthCount));
    }

    return lengthOctets;
  }

  private static final byte[] intToBytes(int i) {
    // The number of hex digits sets the byte count; e.g. 300 is 12c, three digits, so (3 + 1) / 2
    // = 2 bytes {0x01, 0x2C}. Negative values have eight digits and give four bytes.
    int octetCount = (Integer.toHexString(i).length() + 1) / 2;
    byte[] octets = new byte[octetCount];

    for (int j = 0; j < octetCount; j++) {
      octets[j] = (byte)((i >>> (octetCount - 1 - j) * 8));
    }

    return octets;
  }

  private static final byte[] doLength(int length) {
    byte[] lengthOctets = null;
    // Short form fits 0-127 in one byte. Longer lengths use 0x80 plus the byte count, followed by
    // the bytes; e.g. 300 gives 82 01 2C.
    if (length < 128) {
      lengthOctets = new byte[1];
      lengthOctets[0] = (byte)length;
    } else {
      byte[] lengthBytes = intToBytes(length);
      lengthOctets = new byte[lengthBytes.length + 1];
      System.arraycopy(lengthBytes, 0, lengthOctets, 1,
          lengthBytes.length);
      byte lengthOfLength = (byte)(lengthBytes.length | 0x80);
      lengthOctets[0] = lengthOfLength;
    }
    return lengthOctets;
  }

  protected void doDecode(byte[] content) {
    // Starts decoding at offset 0 with a fresh index pair.
    doDecode(content, new int[2]);
  }

  protected abstract void doDecode(byte[] content, int[] index);

  protected abstract byte[] doContents() throws IOException;

  protected abstract void doTag(byte[] tagged);

  /**
   * ASN.1 객체 내용을 인코딩한다.
   * 이미 인코딩된 데이터가 있으면 그것을 그대로 반환한다.
   *
   * @return 인코딩된 ASN.1 객체
   */
  public byte[] encode() {
    // Cached bytes win, including the input bytes stored by decode(byte[]); within this class only
    // setTagClass and setTagNumber reset the cache.
    if (encoded != null) {
      return encoded;
    }

    try {
      byte[] lengthOctets = null;
      byte[] contents = doContents();

      // A null contents array encodes as two bytes, the tag and a zero length.
      if (contents == null) {
        lengthOctets = new byte[1];
        encoded = new byte[2];
        lengthOctets[0] = 0;
      } else {
        lengthOctets = doLength(contents.length);
        encoded = new byte[1 + lengthOctets.length + contents.length];
        // The layout is one tag byte, then the length octets, then the contents; doTag fills byte
        // 0 last, after the length and contents are in place.
        System.arraycopy(contents, 0, encoded, (1 + lengthOctets.length),  contents.length);
      }

      System.arraycopy(lengthOctets, 0, encoded, 1, lengthOctets.length);
      doTag(encoded);

      return encoded;
    } catch (Exception e) {
      // Any failure, including an IOException from doContents, is printed here and the method
      // returns null.
      e.printStackTrace();
    }

    return null;
  }

  /**
   * ASN.1 디코딩시 오류에 대한 코드를 넘겨준다.
   * @return 에러 코드
   */
  public String getErrorCode(){
    // Reads this class's own private static fields, which only the decode methods here set, not
    // the fields of the same name in Asn1Constructed.
    return errorCode;
  }

  public String getErrorMsg(){
    return errorMsg;
  }

  /**
   * ASN.1 객체 tag class value를 반환한다.
   * @return tag class value byte.
   * @see #setTagClass(byte aClass)
   */
  public byte getTagClass() {
    return classType;
  }

  /**
   * ASN.1 객체의 tag number를 넘겨준다.
   *
   * @return ASN.1 객체 tag number
   * @see #setTagNumber(int)
   */
  public int getTagNumber() {
    return tagNum;
  }

  /**
   * ASN.1 객체의 내용과 타입을 화면에 출력한다.
   * 디버깅을 위해 유용하게 사용될 수 있다.
   */
  public void info() {
    info(0);
  }

  /**
   * ASN.1 객체의 내용을 화면 출력하는 method. 내용과 type이 출력된다.
   * 이 메소드는 하위 ASN.1 객체의 화면 출력 method를 호출한다.
   * 결국 최상위 객체에서 전체 트리의 화면 출력 method 호출된다.
   *
   * @param depth 화면 출력을 위한 내부 깊이
   */
  public abstract void info(int depth);

  /**
   * ASN.1 객체의 tag class를 설정해준다.
   *
   * @param aClass 설정할 tag class
   * @see #getTagClass()
   */
  public void setTagClass(byte aClass) {
    classType = aClass;
    // Clearing encoded forces the next encode to rebuild the tag with the new value.
    encoded = null;
  }

  /**
   * ASN.1 객체의 tag number를 설정해준다.
   *
   * @param aNumber 설정할 number
   * @see #getTagNumber()
   * @see #setTagClass(byte)
   */
  public void setTagNumber(int aNumber) {
    tagNum = aNumber;
    encoded = null;
  }

  /**
   * Prints one tab per depth level; info methods set depth to the parent's level plus one before
   * calling this, so each child is indented one tab deeper.
   */
  protected final void spit() {
    for (int i = 0; i < depth; i++) {
      System.out.print("\t");
    }
  }

  // 선언되지 않은 checked 예외를 그대로 던진다
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the exception leaves exactly as it was passed in.
    throw (T) thrown;
  }
}
