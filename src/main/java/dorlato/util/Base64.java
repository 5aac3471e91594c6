/*
 * Converts between bytes and standard Base64 text with '=' padding. encode turns each group of
 * three bytes into four 6-bit indexes looked up through change; decode packs four characters into
 * a 24-bit int and splits it back into three bytes, handling the final quad apart so padding
 * shortens the output.
 */
package dorlato.util;

public class Base64{
  private static byte ALPHABET[] = new byte[]{
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
    'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
    'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
    'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
    'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', 
    '8', '9', '+', '/'
  };

  /**
   * The argument must already be in 0..63; any other value, negative bytes included, indexes
   * outside the table.
   */
  public static byte change(byte c){
    return ALPHABET[c];
  }

  public static byte[] decode(String str){
    byte buf[] = str.getBytes();
    int len = buf.length;
    
    // Empty input and any length that is not a multiple of four return null rather than throwing.
    if(len == 0 || (len % 4) != 0)
      return null;

    int equal = 0;
    
    // Output size is three bytes per quad less one per trailing '='; for example "TWE=" gives 3 -
    // 1 = 2 bytes.
    int olen = (len/4)*3;
    if(buf[len-1] == '='){
      olen--;
      equal = 1;
      if(buf[len-2] == '='){
        olen--;
        equal = 2;
      }
    }

    byte in[] = new byte[olen];

    byte abcd[] = new byte[4];

    int inc = 0, i;
    int j = 0;
    int c=0;
    
    // Every quad but the last is decoded here, mapping capitals to 0..25, small letters to 26..51
    // and digits to 52..61; any other character adds six zero bits.
    for(i=0; i<(len-4); i++){
      if(buf[i] == '+')       c = (c << 6) | 0x3e;
      else if(buf[i] == '/')  c = (c << 6) | 0x3f;
      else if(isdigit(buf[i]))c = (c << 6) | (buf[i]+52-'0');
      else if(isupper(buf[i]))c = (c << 6) | (buf[i]-'A');
      else if(islower(buf[i]))c = (c << 6) | (buf[i]+26-'a');
      else                    c = (c << 6);
      
      if(++inc < 4)
        continue;
      
      abcd[0] = (byte)((c & 0xff0000) >>> 16);
      abcd[1] = (byte)((c & 0x00ff00) >>> 8);
      abcd[2] = (byte)((c & 0x0000ff));
      
      in[j++] = abcd[0];
      in[j++] = abcd[1];
      in[j++] = abcd[2];
      
      inc = 0;

      c = 0;
    }
    
    // the last quad is decoded separately so padding can be handled
    c = 0;
    for(; i<len; i++){
      if(buf[i] == '+')       c = (c << 6) | 0x3e;
      else if(buf[i] == '/')  c = (c << 6) | 0x3f;
      else if(isdigit(buf[i]))c = (c << 6) | (buf[i]+52-'0');
      else if(isupper(buf[i]))c = (c << 6) | (buf[i]-'A');
      else if(islower(buf[i]))c = (c << 6) | (buf[i]+26-'a');
      else                    c = (c << 6);
    }

    // The padding count picks how many of the 24 bits are real: "TWE=" maps to 19, 22, 4 and 0,
    // packing to 0x4D6100, and with one '=' only 0x4D and 0x61 are stored.
    switch(equal){
    case 0:
      in[j] = (byte)((c & 0xff0000) >>> 16);
      in[j + 1] = (byte)((c & 0x00ff00) >>> 8);
      in[j + 2] = (byte)((c & 0x0000ff));
      break;
    case 1:
      in[j] = (byte)((c & 0xff0000) >>> 16);
      in[j + 1] = (byte)((c & 0x00ff00) >>> 8);
      break;
    case 2:
      in[j] = (byte)((c & 0xff0000) >>> 16);
      break;
    }
    
    return in;
  }

  public static String encode(byte in[]){
    if(in == null)
      return null;
    
    int len = in.length;
    if(len == 0)
      return "";
    
    int pad = len % 3;
    int olen = ((pad != 0) ? (len/3 + 1) : (len/3)) * 4;

    byte out[] = new byte[olen];
   
    int i, j;

    // Shifting a byte sign-extends it, so each index is masked to six bits: byte 0xFF >>> 2 gives
    // 0x3FFFFFFF, and & 0x3f leaves 63.
    for(i=0, j=0; i<=(len - 3); i+=3){
      out[j++] = change((byte)((in[i] >>> 2) & 0x3f));
      out[j++] = change((byte)(((in[i] << 4) & 0x30) | ((in[i+1] >>> 4) & 0x0f )));
      out[j++] = change((byte)(((in[i+1] << 2) & 0x3c) | ((in[i+2] >>> 6) & 0x03 )));
      out[j++] = change((byte)(in[i+2] & 0x3f));
    }
    
    // One leftover byte yields two characters and "==", two leftover bytes yield three characters
    // and "="; five input bytes, say, give one full group plus case 2, eight characters in all.
    switch(pad){
    case 1:
      out[j++] = change((byte)((in[i] >>> 2) & 0x3f));
      out[j++] = change((byte)((in[i] << 4) & 0x30));
      out[j++] = '=';
      out[j++] = '=';
      break;
    case 2:
      out[j++] = change((byte)((in[i] >>> 2) & 0x3f));
      out[j++] = change((byte)(((in[i] << 4) & 0x30) | ((in[i+1] >>> 4) & 0x0f )));
      out[j++] = change((byte)((in[i+1] << 2) & 0x3c));
      out[j++] = '=';
      break;
    }
    
    return new String(out);
  }

  public static boolean isdigit(byte c){ return (c >= '0' && c <= '9') ? true : false; }
  public static boolean isupper(byte c){ return (c >= 'A' && c <= 'Z') ? true : false; }
  public static boolean islower(byte c){ return (c >= 'a' && c <= 'z') ? true : false; }

  /**
   * Round-trips each prefix of the sample from one to seven characters, which covers all three
   * padding cases, and prints a line for each match.
   */
  public static void main(String arg[]){
    String str = "TEST..! ";
    
    for(int i=1; i<str.length(); i++){
      String test = str.substring(0, i);

      String eee = encode(test.getBytes());
      byte[] ddd = decode(eee);

      String result = new String(ddd);
      
      if(result.equals(test) == true){
	System.out.println("same ... [OK]");
      }
    }
  }
}
