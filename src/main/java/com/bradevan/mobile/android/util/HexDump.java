/*
 * Formats bytes as hex-dump text. Each 16-byte line starts with an 8-digit uppercase hex offset
 * from intToHex. The bytes follow as two-digit hex from byteToHex, with an extra gap after the
 * eighth byte. The line ends with a |...| column built from toPrintableChar. Three dump routines
 * share this layout and differ only in their source: a ByteBuffer up to its position, a ByteBuffer
 * up to a given length, or a byte array. The other converters turn int, short and byte values into
 * fixed-width uppercase hex, or map bytes to characters with no hex column. The conversion methods
 * are static and share no state.
 */
package com.bradevan.mobile.android.util;

import com.bradevan.mobile.android.logging.AbstractLogger;

import java.nio.ByteBuffer;

/**
 * Report Hex Dump
 */
public final class HexDump extends AbstractLogger
{
    /**
     * Empty override, so no cleanup step of its own runs before the object is reclaimed.
     */
    @Override
    public final void finalize()
    {
    }

    /**
     * int data를 hex 문자열로 변환한다.
     */
    private static String intToHex(int nVal)
    {
        // Pads to exactly eight uppercase digits by putting eight zeros in front and keeping the
        // last eight: 26 gives 1A, then 000000001A, then 0000001A. Negative values already give
        // eight digits from toHexString (-1 gives FFFFFFFF), so they skip the padding branch.
        String sRet = "";

        try
        {
            StringBuffer value = new StringBuffer();
            value.append(Integer.toHexString(nVal));

            sRet = value.toString().toUpperCase();

            if (sRet.length() < 8)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("00000000");
                buffer.append(sRet);

                sRet = buffer.toString();
                sRet = sRet.substring(sRet.length() - 8);
            }
        }
        catch (Exception e)
        {
            // The fallback is also eight characters wide, so the offset column keeps its width.
            sRet = "XXXXXXXX";
        }

        return sRet;
    }

    /**
     * ByteBuffer를 hex 문자로 변환한다. (처음부터 현재 position까지)
     */
    private static String dumpBuffer(ByteBuffer buf)
    {
        // Reads bytes 0 to position()-1 with absolute get(int), so the buffer's position is not
        // moved. A null buffer gives an empty string. A position of 0 also gives an empty string,
        // because neither the padding loop nor the trailing line runs.
        String sRet = "";

        boolean bSingleLine = false;
        int nLineLength = 16; // hex line length
        int nIdx = 0;

        StringBuffer sbDumpResult;
        StringBuffer sbSymbol;

        int nBufLength;
        if (buf != null)
        {
            nBufLength = buf.position();
            sbDumpResult = new StringBuffer(1024);
            sbSymbol = new StringBuffer(nLineLength);

            for (; nBufLength > 0; nBufLength--)
            {
                // Every 16th byte starts a new line headed by its offset in hex. Within a line,
                // index 8 gets one extra space, which splits the bytes into two groups of eight.
                if (nIdx % nLineLength == 0)
                {
                    // line 처음
                    sbDumpResult.append(intToHex(nIdx));
                    sbDumpResult.append("   ");
                }
                else
                {
                    if ((nIdx % 8) == 0)
                    {
                        sbDumpResult.append(" ");
                    }
                }
                sbDumpResult.append(byteToHex(buf.get(nIdx)));
                sbSymbol.append(toPrintableChar(buf.get(nIdx)));

                nIdx++;

                // After the 16th byte of a line, the symbol column is closed with |...| and a
                // newline, and sbSymbol is cleared for the next line. Otherwise a single space
                // separates this byte from the next.
                if ((nIdx % nLineLength) == 0)
                {
                    sbDumpResult.append("    |");
                    sbDumpResult.append(sbSymbol.toString());
                    sbDumpResult.append("|\n");
                    sbSymbol.setLength(0);
                }
                else
                {
                    sbDumpResult.append(" ");
                }
            }
            // A last line with fewer than 16 bytes is flagged so that it still gets its symbol
            // column after padding.
            if ((nIdx % nLineLength) != 0)
            {
                bSingleLine = true;
            }

            // Each missing slot gets three spaces, or four at the group boundary, and the symbol
            // column gets one space. For example, 20 bytes leave 4 on the last line and 12 slots
            // to pad.
            while ((nIdx % nLineLength) != 0)
            {
                sbDumpResult.append(((nIdx % 8) == 0) ? "    " : "   ");
                sbSymbol.append(" ");
                nIdx++;
            }

            if (bSingleLine)
            {
                // Together with the padding, these three spaces put the | in the same column as on
                // full lines.
                sbDumpResult.append("   |");
                sbDumpResult.append(sbSymbol.toString());
                sbDumpResult.append("|\n");
                sbSymbol.setLength(0);
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }

    /**
     * ByteBuffer를 hex 문자로 변환한다.
     */
    private static String dumpBuffer(ByteBuffer buff, int length)
    {
        // Same layout as the position-based dumpBuffer, but it dumps indices 0 to length-1
        // whatever the position is. length must not exceed the buffer's limit, or get(int) throws
        // IndexOutOfBoundsException. A zero or negative length gives an empty string.
        String sRet = "";

        boolean bSingleLine = false;
        int nLineLength = 16; // hex line length
        int nIdx = 0;

        StringBuffer sbDumpResult;
        StringBuffer sbSymbol;

        int nBufLength = length;
        if (buff != null)
        {
            sbDumpResult = new StringBuffer(1024);
            sbSymbol = new StringBuffer(nLineLength);

            for (; nBufLength > 0; nBufLength--)
            {
                if (nIdx % nLineLength == 0)
                {
                    // line 처음
                    sbDumpResult.append(intToHex(nIdx));
                    sbDumpResult.append("   ");
                }
                else
                {
                    if ((nIdx % 8) == 0)
                    {
                        sbDumpResult.append(" ");
                    }
                }
                sbDumpResult.append(byteToHex(buff.get(nIdx)));
                sbSymbol.append(toPrintableChar(buff.get(nIdx)));

                nIdx++;

                if ((nIdx % nLineLength) == 0)
                {
                    sbDumpResult.append("    |");
                    sbDumpResult.append(sbSymbol.toString());
                    sbDumpResult.append("|\n");
                    sbSymbol.setLength(0);
                }
                else
                {
                    sbDumpResult.append(" ");
                }
            }
            if ((nIdx % nLineLength) != 0)
            {
                bSingleLine = true;
            }

            while ((nIdx % nLineLength) != 0)
            {
                sbDumpResult.append(((nIdx % 8) == 0) ? "    " : "   ");
                sbSymbol.append(" ");
                nIdx++;
            }

            if (bSingleLine)
            {
                sbDumpResult.append("   |");
                sbDumpResult.append(sbSymbol.toString());
                sbDumpResult.append("|\n");
                sbSymbol.setLength(0);
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }

    /**
     * Byte Array를 hex 문자로 변환한다.
     */
    private static String dumpBytes(byte[] byteArr, int length)
    {
        // Same layout over a byte array, except the result starts with a newline. Even a length of
        // 0 returns that single newline rather than an empty string. length must not exceed
        // byteArr.length.
        String sRet = "";

        boolean bSingleLine = false;
        int nLineLength = 16; // hex line length
        int nIdx = 0;

        StringBuffer sbDumpResult;
        StringBuffer sbSymbol;

        int nBufLength = length;
        if (byteArr != null)
        {
            sbDumpResult = new StringBuffer(1024);
            sbDumpResult.append("\n");
            sbSymbol = new StringBuffer(24);

            for (; nBufLength > 0; nBufLength--)
            {
                if (nIdx % nLineLength == 0)
                {
                    // line 처음
                    sbDumpResult.append(intToHex(nIdx));
                    sbDumpResult.append("   ");
                }
                else
                {
                    if ((nIdx % 8) == 0)
                    {
                        sbDumpResult.append(" ");
                    }
                }
                sbDumpResult.append(byteToHex(byteArr[nIdx]));
                sbSymbol.append(toPrintableChar(byteArr[nIdx]));

                nIdx++;

                if ((nIdx % nLineLength) == 0)
                {
                    sbDumpResult.append("    |");
                    sbDumpResult.append(sbSymbol.toString());
                    sbDumpResult.append("|\n");
                    sbSymbol.setLength(0);
                }
                else
                {
                    sbDumpResult.append(" ");
                }
            }
            if ((nIdx % nLineLength) != 0)
            {
                bSingleLine = true;
            }

            while ((nIdx % nLineLength) != 0)
            {
                sbDumpResult.append(((nIdx % 8) == 0) ? "    " : "   ");
                sbSymbol.append(" ");
                nIdx++;
            }

            if (bSingleLine)
            {
                sbDumpResult.append("   |");
                sbDumpResult.append(sbSymbol.toString());
                sbDumpResult.append("|\n");
                sbSymbol.setLength(0);
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }

    /**
     * Short data(16 bit)를 hex 문자열로 변환한다.
     */
    private static String shortToHex(short nVal)
    {
        String sRet = "";
        try
        {
            // The 0xFFFF mask drops sign extension, so (short) -1 gives FFFF rather than eight
            // digits. Short values are padded to four digits, so 0x1A gives 001A.
            int nTmp = (0xFFFF & nVal);

            StringBuffer value = new StringBuffer();
            value.append(Integer.toHexString(nTmp));

            sRet = value.toString().toUpperCase();

            if (sRet.length() < 4)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("0000");
                buffer.append(sRet);

                sRet = buffer.toString();
                sRet = sRet.substring(sRet.length() - 4);
            }
        }
        catch (Exception e)
        {
            sRet = "XXXX";
        }
        return sRet;
    }

    /**
     * byte data를 hex 문자열로 변환한다.
     */
    public static String byteToHex(byte nVal)
    {
        String sRet = "";

        try
        {
            // The 0xFF mask maps negative bytes into 0 to 255, so (byte) -1 gives FF. A single
            // digit gets a leading zero, so 10 gives 0A. Each dump calls this once per byte.
            int nTmp = (0xFF & nVal);

            StringBuffer value = new StringBuffer();
            value.append(Integer.toHexString(nTmp));

            sRet = value.toString();
            sRet = sRet.toUpperCase();

            if (sRet.length() < 2)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("0");
                buffer.append(sRet);

                sRet = buffer.toString();
            }
        }
        catch (Exception e)
        {
            sRet = "XX";
        }
        return sRet;
    }

    /**
     * 출력 가능한 ascii 문자열로 변환한다.
     */
    private static String encodeBytes(final byte[] byteArr, int length)
    {
        String sRet = "";

        int nLength = length;
        int nIdx = 0;
        StringBuffer sbDumpResult;

        if (byteArr != null)
        {
            sbDumpResult = new StringBuffer(1024);

            while (nLength > 0)
            {
                // Bytes from 0 to 32 are raised by the code of '0' (48), and the raised value is
                // written back into byteArr, so the caller's array changes. For example, 5 becomes
                // 53 and 32 becomes 80. Negative bytes are left as they are. length must not
                // exceed the array size.
                if ((byteArr[nIdx] >= 0) && (byteArr[nIdx] <= 32))
                {
                    byteArr[nIdx] += '0';
                }

                sbDumpResult.append(toPrintableChar(byteArr[nIdx]));
                nLength--;
                nIdx++;
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }

    /**
     * 출력 가능한 ascii 문자열로 변환한다.
     */
    private static String encodeBytesCopy(byte[] arr, int length)
    {
        String sRet = "";

        int nLength = length;
        int nIdx = 0;
        StringBuffer sbDumpResult;

        if (arr != null)
        {
            sbDumpResult = new StringBuffer(1024);

            // Same steps as encodeBytes, including the write back into arr.
            while (nLength > 0)
            {
                if ((arr[nIdx] >= 0) && (arr[nIdx] <= 32))
                {
                    arr[nIdx] += '0';
                }

                sbDumpResult.append(toPrintableChar(arr[nIdx]));
                nLength--;
                nIdx++;
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }

    /**
     * Byte Array를 변환 없이 문자열로 변환한다.
     */
    private static String hexBytes(byte[] buff, int length)
    {
        String sRet = "";

        int nLength = length;
        int nIdx = 0;
        StringBuffer sbDumpResult;

        if (buff != null)
        {
            sbDumpResult = new StringBuffer(1024);

            while (nLength > 0)
            {
                // Unlike the encode methods, each byte goes to toPrintableChar unchanged and the
                // array is left as it is.
                sbDumpResult.append(toPrintableChar(buff[nIdx]));
                nLength--;
                nIdx++;
            }

            sRet = sbDumpResult.toString();
        }

        return sRet;
    }
}
