/*
 * Base type for primitive values that keep their content octets in contents. The static decode
 * reads the identifier octet, routes universal tags to the matching type's parser, wraps
 * context-specific tags in a plain RawValue and rejects the rest; the parsers fill contents
 * through doDecode here. Failures store text and a code in static fields shared by every instance
 * and set status through ZenveTia. info and printHex print the contents as hex at the current
 * depth.
 */
package zenvetia.core.crypto.asn1;

import zenvetia.core.provider.ZenveTia;

public class RawValue extends Asn1Object
{
  public RawValue() { }
  
  
  /**
   * Re-tags an already encoded object: its whole encoding is cloned and only the identifier octet
   * is replaced, so the length and contents octets stay as obj wrote them and the array from
   * obj.encode is not written to.
   */
  protected RawValue(byte tag, Asn1Object obj)
    throws CloneNotSupportedException
  {
    byte[] encoding = obj.encode();
    
    encoded = encoding.clone();
    encoded[0] = tag;
  }
  
  public static Asn1Object decode(byte[] in, int[] offset)
    throws Asn1Exception2
  {
    // Bits 0xC0 give the class, where 0 is universal and (byte)0x80, that is -128, is
    // context-specific; the low five bits give the tag number, and the constructed bit 0x20 is in
    // neither value.
    byte expectedType = (byte)(in[offset[0]] & 0xC0);
    byte tnum = (byte)(in[offset[0]] & 0x1F);
    if (expectedType == 0) {
      switch (tnum) {
      // Each universal case calls one parser; if it fails, the error text and Error_0011 are
      // stored, Status_0005 is set and a new Asn1Exception2 is thrown, and the finally block sets
      // Status_0002 on every exit from the case.
      case 1: 
        try
        {
          return Asn1Boolean.decodeBoolean(in, offset);
        } catch (Asn1Exception2 ae1){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 2: 
        try
        {
          return Asn1Integer.decodeInteger(in, offset);
        } catch (Asn1Exception2 ae2){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 3: 
        try
        {
          return Asn1BitString.decodeBitString(in, offset);
        } catch (Asn1Exception2 ae3){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 4: 
        try
        {
          return Asn1OctetString.decodeOctetString(in, offset);
        } catch (Asn1Exception2 ae4){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 5: 
        try
        {
          return Asn1Null.decodeNull(in, offset);
        } catch (Asn1Exception2 ae5){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 6: 
        try
        {
          return ObjectIdentifier2.parse(in, offset);
        } catch (Asn1Exception2 ae6){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 10: 
        try
        {
          return Asn1Enumerated.decodeEnumerated(in, offset);
        } catch (Asn1Exception2 ae10){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 12: 
        try
        {
          return Utf8String.parse(in, offset);
        } catch (Asn1Exception2 ae12){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 19: 
        try
        {
          return PrintableString.parse(in, offset);
        } catch (Asn1Exception2 ae19){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 20: 
        try
        {
          return T61String.parse(in, offset);
        } catch (Asn1Exception2 ae20){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 22: 
        try
        {
          return Asn1IA5String.decodeIA5String(in, offset);
        } catch (Asn1Exception2 ae22){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 23: 
        try
        {
          return UtcTime.parse(in, offset);
        } catch (Asn1Exception2 ae23){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 24: 
        try
        {
          return Asn1GeneralizedTime.decodeGeneralizedTime(in, offset);
        } catch (Asn1Exception2 ae24){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 26: 
        try
        {
          return VisibleString.parse(in, offset);
        } catch (Asn1Exception2 ae26){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 27: 
        try
        {
          return Asn1GeneralString.decodeGeneralString(in, offset);
        } catch (Asn1Exception2 ae27){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      case 30: 
        try
        {
          return Asn1BmpString.decodeBmpString(in, offset);
        } catch (Asn1Exception2 ae30){
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
          errorCode = "Error_0011";
          ZenveTia.setStatus("Status_0005");
          throw new Asn1Exception2();  
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      // Universal tag numbers with no parser here, including 0 and 31, end in an Asn1Exception2
      // whose message names the tag number.
      case 7: case 8: case 9: case 11: case 13: case 14: case 15: case 16: case 17: case 18: case 21: case 25: case 28: case 29: default: 
        try
        {
          errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
  		  errorCode = "Error_0011";
  		  ZenveTia.setStatus("Status_0005");
  		  throw new Asn1Exception2(new StringBuffer("Unknown universal tag ").append(tnum).toString());
        }catch (Asn1Exception2 ae31){
        	throw new Asn1Exception2(new StringBuffer("Unknown universal tag ").append(tnum).toString());
        }finally{
          ZenveTia.setStatus("Status_0002");
        }
      }
    }
    // Application (0x40) and private (0xC0) classes are rejected, so only context-specific values
    // reach the generic wrapper.
    if (expectedType != -128) {
      throw new Asn1Exception2(new StringBuffer("unknown tag ").append(tnum).toString());
    }
    // The wrapper keeps the raw contents and records class -128 and the tag number, so doTag
    // rebuilds the identifier: tnum 2 gives (byte)(2 | -128) = 0x82.
    RawValue raw = new RawValue();
    raw.doDecode(in, offset);
    raw.classType = -128;
    raw.tagNum = tnum;
    return raw;
  }
  
  /**
   * Formats a byte as two lowercase hex digits, high nibble first; 48 is '0' and 97 is 'a', so
   * 0xAB gives "ab".
   */
  private static final String hexDigit(byte b)
  {
    char[] rv = new char[2];int i = (char)(b >> 4 & 0xF);
    rv[0] = ((char)(i <= 9 ? 48 + i : i - 10 + 97));i = (char)(b & 0xF);
    rv[1] = ((char)(i <= 9 ? 48 + i : i - 10 + 97));
    return new String(rv);
  }
  
  /**
   * Static, so the latest failure from any instance or thread overwrites the code and message
   * stored before it.
   */
  protected static String errorCode = "";
  protected static String errorMsg = "";
  /**
   * Content octets only, without identifier and length; doContents and getBytes return this array
   * itself, so writes through it change the object.
   */
  protected byte[] contents;
  @Override
  protected byte[] doContents()
  {
    return contents;
  }
  
  @Override
  protected void doDecode(byte[] in, int[] offset)
    throws Asn1Exception2
  {
    // The returned value serves as the start index of the contents in in, and offset[1] as the end
    // index; a negative result returns early and leaves contents unchanged.
    int length = decodeLengthOctets(in, offset);
    if (length < 0) {
      return;
    }
    int stop = offset[1];
    // Rejects a start past the buffer, an end before the start or an end past the buffer; start 2
    // and end 5 pass and copy in[2] through in[4], three bytes.
    if (length > in.length || stop < length || stop > in.length) {
      throw new Asn1Exception2("Invalid length " + length + ", " + stop);
    }
    contents = new byte[stop - length];
    System.arraycopy(in, length, contents, 0, contents.length);
  }
  
  @Override
  protected void doTag(byte[] out)
  {
    out[0] = ((byte)(tagNum | classType));
  }
  
  public byte[] getBytes()
  {
    return contents;
  }
  
  @Override
  public void info(int depth0)
  {
    // depth has to be set before printHex runs, since it indents each hex line with that many
    // tabs.
    depth = (depth0 + 1);
    spit();
    System.out.print("IMPLICIT ");
    printHex(contents);
  }
  
  protected void printHex(byte[] bytes)
  {
    StringBuffer result = new StringBuffer();
    if (bytes != null) {
      for (int i = 0; i < bytes.length; i++) {
        // Every 32 bytes a new line starts with a space and depth tabs, so 40 bytes print as one
        // line of 32 and one of 8; null or empty contents print only a line break.
        if (i % 32 == 0) {
          result.append("\n ");
          for (int j = 0; j < depth; j++) {
            result.append("\t");
          }
        }
        result.append(new StringBuffer(String.valueOf(hexDigit(bytes[i]))).append(" ").toString());
      }
    }
    System.out.println(result.toString());
  }
}
