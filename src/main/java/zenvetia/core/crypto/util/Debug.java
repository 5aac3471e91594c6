/*
 * Writes diagnostic text to standard output: labelled strings, byte arrays as Base64 or as hex
 * rows, and an exception's stack trace rendered into a String. All methods are static and keep no
 * state.
 */
package zenvetia.core.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import dorlato.util.Base64;

public class Debug {
  public static void log(String desc) {
    System.out.println(desc + "\n");
  }
  
  public static void log(String desc,String data) {
    System.out.println(desc + " : " + data.length());
    System.out.println(data + "\n");
  }
  
  public static void logB64(String desc, byte[] data) {
    System.out.println(desc + " : " + data.length);
    System.out.println(Base64.encode(data) + "\n");
  }
  
  public static void logB64(byte[] data) {
    System.out.println(Base64.encode(data) + "\n");
  }
  
  public static String logException(Exception ce) {
    PrintWriter writer = null;
    String execResult = "";
    
    try {
      // The trace is printed into an in-memory buffer so it can be returned as text; any failure
      // while doing so yields an empty string.
      ByteArrayOutputStream debugstream = new ByteArrayOutputStream();
      writer = new PrintWriter(debugstream);
      ce.printStackTrace(writer);
      writer.flush();
      execResult = debugstream.toString();
    } catch(Exception e) {  
      if(writer != null)
        writer.close();
      
      return "";
    } finally {
      if(writer != null)
        writer.close();
    }
    return execResult;
  }
  
  public static void logHex(String desc, byte[] data) {
    System.out.println(desc + " : " + data.length);
    // Prints 22 bytes per row; masking with 0xff turns a negative byte into its unsigned value, so
    // -1 prints as ff.
    for(int i=0;i < data.length;i++) {  
      if(i != 0 && i % 22 == 0)
        System.out.println("");
      
      // Values 0 to 15 would give one digit, so a 0 is prepended: 10 prints as 0a.
      if(data[i] > 15 || data[i] < 0)
        System.out.print(Integer.toHexString(data[i] & 0xff) + " ");
      else{
        System.out.print("0");
        System.out.print(Integer.toHexString(data[i] & 0xff) + " ");
      }
    }
    System.out.println("\n");
  }
  
  /**
   * Same layout as above, without the label and length line.
   */
  public static void logHex(byte[] data) {
    for(int i=0;i < data.length;i++) {   
      if(i != 0 && i % 22 == 0)
        System.out.println("");
      
      if(data[i] > 15 || data[i] < 0)
        System.out.print(Integer.toHexString(data[i] & 0xff) + " ");
      else{
        System.out.print("0");
        System.out.print(Integer.toHexString(data[i] & 0xff) + " ");
      }
    }
    System.out.println("\n");
  }
}
