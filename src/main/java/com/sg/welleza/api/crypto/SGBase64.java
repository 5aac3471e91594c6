/*
 * Converts between bytes and standard Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet with
 * '=' padding. Encoding walks the input three bytes at a time through encodedBlock, which packs
 * them into a 24-bit value and maps each 6-bit slice through getChar. Decoding strips CR, LF, tab
 * and form feed, checks the length and alphabet, then unpacks each four-character group with
 * getValue into up to three bytes. String inputs become bytes through the platform default
 * charset.
 */
package com.sg.welleza.api.crypto;

public class SGBase64
{
  public static byte[] decode(String val)
  {
    String base64 = delCRLF(val);

    // After whitespace is stripped, the text must be a multiple of 4 characters long; otherwise an
    // IllegalArgumentException is thrown.
    if (base64.length() % 4 != 0)
    {
      throw new IllegalArgumentException("Data is not Base64 encoding type.(Data length error)");
    }
    if (!isBase64(base64.getBytes()))
    {
      throw new IllegalArgumentException("Data is not Base64 encoding type.(String set error)");
    }

    // Counts the trailing '=' characters to size the output; an empty input leaves i at -1, and
    // charAt then throws StringIndexOutOfBoundsException.
    int i = base64.length() - 1;

    int padding = 0;

    while (base64.charAt(i) == '=')
    {
      padding++;
      i--;
    }

    // Every four characters carry three bytes, minus one byte per pad; for example, 8 characters
    // ending in one '=' give 8*6/8-1 = 5 bytes.
    byte[] decoded = new byte[base64.length() * 6 / 8 - padding];

    int j = 0;

    for (int n = 0; n < base64.length(); n += 4)
    {
      int bits = (getValue(base64.charAt(n)) << 18) + (getValue(base64.charAt(n + 1)) << 12) + (getValue(base64.charAt(n + 2)) << 6) + getValue(base64.charAt(n + 3));

      for (int m = 0; m < 3; m++)
      {
        // Stops once the output is full, so the zero bytes produced by '=' in the last group are
        // dropped.
        if (j + m >= decoded.length) {
          break;
        }
        decoded[(j + m)] = ((byte)(bits >> (2 - m) * 8 & 0xFF));
      }

      j += 3;
    }

    return decoded;
  }

  public static String delCRLF(String val)
  {
    // Only these four control characters are removed; spaces stay in and later fail the alphabet
    // check.
    StringBuffer sb = new StringBuffer(val.length());

    for (int i = 0; i < val.length(); i++)
    {
      char chr = val.charAt(i);

      switch (chr)
      {
      case '\r':
      case '\n':
      case '\t':
      case '\f':
        break;
      default:
        sb.append(chr);
      }

    }

    return sb.toString();
  }

  public static String encode(String val)
  {
    return encode(val.getBytes(), true);
  }

  public static String encode(String val, boolean isBase64CRLF)
  {
    return encode(val.getBytes(), isBase64CRLF);
  }

  public static String encode(byte[] val)
  {
    return encode(val, true);
  }

  public static String encode(byte[] val, boolean isBase64CRLF)
  {
    StringBuffer strbuff = new StringBuffer();

    if (isBase64CRLF)
    {
      for (int idx = 0; idx < val.length; idx += 3)
      {
        // Puts a newline before every 48 input bytes after the first, so each output line holds 64
        // characters.
        if ((idx % 48 == 0) && (idx != 0)) {
          strbuff.append("\n");
        }
        strbuff.append(encodedBlock(val, idx));
      }
    }
    else
    {
      for (int idx = 0; idx < val.length; idx += 3)
      {
        strbuff.append(encodedBlock(val, idx));
      }
    }

    return strbuff.toString();
  }

  protected static char[] encodedBlock(byte[] val, int pos)
  {
    // nLeft counts the bytes after pos, and end caps the group at three bytes; with one byte left,
    // nLeft is 0, only that byte is packed, and chars 2 and 3 become '='.
    int nLeft = val.length - pos - 1;
    int end = nLeft >= 2 ? 2 : nLeft;

    int block = 0;

    for (int idx = 0; idx <= end; idx++)
    {
      // Maps the signed byte to 0–255 so sign bits don't spill into the packed block.
      int bVal = val[(pos + idx)] < 0 ? val[(pos + idx)] + 256 : val[(pos + idx)];

      block += (bVal << (2 - idx) * 8);
    }

    char[] chars = new char[4];

    for (int idx = 0; idx < 4; idx++)
    {
      int chr = block >>> (3 - idx) * 6 & 0x3F;

      chars[idx] = getChar(chr);
    }

    if (nLeft < 1)
    {
      chars[2] = '=';
    }

    if (nLeft < 2)
    {
      chars[3] = '=';
    }

    return chars;
  }

  protected static char getChar(int index)
  {
    if ((index >= 0) && (index <= 25))
    {
      return (char)(65 + index);
    }

    if ((index >= 26) && (index <= 51))
    {
      return (char)(97 + (index - 26));
    }

    if ((index >= 52) && (index <= 61))
    {
      return (char)(48 + (index - 52));
    }

    if (index == 62)
    {
      return '+';
    }

    if (index == 63)
    {
      return '/';
    }

    // encodedBlock never reaches this, because it masks each index to 0–63.
    return '?';
  }

  protected static int getValue(char chr)
  {
    if ((chr >= 'A') && (chr <= 'Z'))
    {
      return chr - 'A';
    }

    if ((chr >= 'a') && (chr <= 'z'))
    {
      return 26 + (chr - 'a');
    }

    if ((chr >= '0') && (chr <= '9'))
    {
      return 52 + (chr - '0');
    }

    if (chr == '+')
    {
      return 62;
    }
    if (chr == '/')
    {
      return 63;
    }
    // '=' counts as zero, so padded groups decode through the same arithmetic as full ones.
    if (chr == '=')
    {
      return 0;
    }

    return -1;
  }

  public static boolean isBase64(byte[] data)
  {
    // Builds a string with the default charset and strips whitespace before checking each
    // character.
    String val = new String(data);

    byte[] buff = delCRLF(val).getBytes();

    for (int i = 0; i < buff.length; i++)
    {
      if ((((char)buff[i] < 'A') || ((char)buff[i] > 'Z')) && (((char)buff[i] < 'a') || ((char)buff[i] > 'z')) && (((char)buff[i] < '0') || ((char)buff[i] > '9')) && ((char)buff[i] != '+'))
      {
        if ((char)buff[i] != '/')
        {
          if ((char)buff[i] != '=')
            return false;
        }
      }
    }

    return true;
  }
}
