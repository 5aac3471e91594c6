/*
 * Reads and writes fixed-width integers and length-prefixed byte strings at a moving cursor over
 * one byte array, in big- or little-endian order. Instance read and write methods use the
 * `byteOrder` field; the static helpers take the order as an argument and return the offset just
 * past what they wrote. Reads check `position` against `limit` and return 0 or an empty string
 * when a field would run past it, but the cursor stays advanced; most writes do no range check.
 * `mark` reserves a two-byte slot that `finish` later fills with the total length written. It also
 * XOR-decodes a payload in place, reads two-byte tags and formats bytes as hex or decimal text.
 */
package com.bradevan.mobile.android.logging;

/**
 * One instance holds one packet being built or parsed; all of its state is the cursor fields and
 * the byte order below.
 */
public final class PacketBuffer extends com.bradevan.mobile.android.logging.AbstractLogger {

    /**
     * Every order check compares against ORDER_BIG only, so any other value, not just
     * ORDER_LITTLE, selects little-endian (least significant byte first).
     */
    public static final int ORDER_BIG = 0;
    
    public static final int ORDER_LITTLE = 1;
    
    public static final int TAG_SHORT = 4;
    
    public static final int TAG_BYTE = 2;

    public static final int FLAG_BIT1 = 1;

    public static final int FLAG_BIT2 = 2;

    public static final int FLAG_BIT4 = 4;

    public static final int FLAG_BIT8 = 8;

    public static final int VERSION = 2;

    public static final byte NIBBLE_MASK = 15;
    
    public static final int INT_SIZE = 4;
    
    public static final int BLOCK_SIZE = 16;
    
    /**
     * Subtracted from the length passed to checkXor to get how many payload bytes it decodes.
     */
    public static final int HEADER_LENGTH = 6;

    /**
     * Starts big-endian and changes only through setByteOrder; the static helpers ignore it and
     * use their own order argument.
     */
    private int byteOrder = ORDER_BIG;

    /**
     * The constructors store the caller's array itself, so writes land directly in that array.
     */
    protected byte[] buffer = null;

    /**
     * Upper bound for the read checks; only putBytesFrom among the writers consults it.
     */
    protected int limit = 0;

    /**
     * Offset of the next byte to read or write; bounds-checked reads advance it even when they
     * fail.
     */
    protected int position = 0;

    /**
     * Offset of a reserved two-byte length slot; reset sets Integer.MAX_VALUE to mean none, and
     * finish then writes at offset 4 instead.
     */
    protected int markPosition = 0;

    /**
     * With no array and a limit of 0, every bounds-checked read returns 0, while writes index a
     * null array and throw NullPointerException.
     */
    public PacketBuffer() {
        reset();
    }

    /**
     * A null array leaves the buffer unallocated with limit 0; otherwise reads may run to the end
     * of the array.
     */
    public PacketBuffer(byte buffer[]) {
        if (buffer != null) {
            this.buffer = buffer;
            this.limit = buffer.length;
        }
        reset();
    }

    /**
     * Limit is set to 1024 whatever the array's length, so a read that passes the array's end but
     * stays under 1024 throws ArrayIndexOutOfBoundsException instead of returning 0.
     */
    public PacketBuffer(byte buffer[], byte allocateOnly) {
        if (buffer != null) {
            this.buffer = buffer;
            this.limit = 1024;
        }
        reset();
    }

    /**
     * Writes eight bytes at the cursor and advances it without checking the limit;
     * 0x0102030405060708 becomes 01 02 … 08 big-endian and 08 07 … 01 little-endian.
     */
    private int putLong(long v) {
        byte[] dest = this.buffer;
        int pos = position;

        if (byteOrder == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 56) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 56) & 0xff);
        }

        position = pos;
        return pos;
    }

    /**
     * Returns pos + 1, the offset after the byte.
     */
    final private static int putByte(byte[] dest, int pos, byte v) {
        dest[pos++] = v;
        return pos;
    }

    // Copies len bytes from the given array into the buffer at the current position.
    private int putBytesFrom(byte[] src, int start, int len) {
        // The cursor moves before the range check, so on a -1 result it stays past the limit;
        // unlike putBytes, no length prefix is written.
        this.position = this.position + len;

        if (this.position > this.limit || this.position < 0) {
            return -1;
        }

        // A null source or a length of zero or less reserves the space without copying anything.
        if (src != null && len > 0) {
            copyBytes(src, start, buffer, position - len, len);
        }
        return position;
    }
    
    /**
     * Returns pos + 4; the caller supplies the order and keeps track of the offset itself.
     */
    private static int putInt(byte[] dest, int pos, int v, int order) {

        if (order == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
        }

        return pos;
    }

    /**
     * Same layout as the cursor version, but it writes at the given offset and leaves `position`
     * untouched.
     */
    private int putLong(byte[] dest, int pos, long v) {
        if (byteOrder == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 56) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 56) & 0xff);
        }

        return pos;
    }

    private static int putLong(byte[] dest, int pos, long v, int order) {
        if (order == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 56) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 32) & 0xff);
            dest[pos++] = (byte) ((v >> 40) & 0xff);
            dest[pos++] = (byte) ((v >> 48) & 0xff);
            dest[pos++] = (byte) ((v >> 56) & 0xff);
        }

        return pos;
    }

    /**
     * getBytes uses the platform default charset; a null string is written as length 1 and a
     * single zero byte, and an encoding longer than 32767 bytes wraps when the length is cast to
     * short.
     */
    private int putString(byte[] dest, int pos, String v) {
        if (v == null)
            return putBytes(dest, pos, null, (short) 0);

        byte[] bytes = v.getBytes();
        return putBytes(dest, pos, bytes, (short) bytes.length);
    }

    /**
     * Uses the instance byte order, unlike the static overload below.
     */
    private int putShort(byte[] dest, int pos, short v) {
        return putShort2(dest, pos, v);
    }

    private static int putShort(byte[] dest, int pos, short v, int order) {

        if (order == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
        }

        return pos;
    }

    /**
     * Writes a two-byte length, then len bytes from src starting at offset; src {7,8,9}, offset 1,
     * len 2 at pos 0 big-endian gives 00 02 08 09 and returns 4.
     */
    final private int putBytes(byte[] dest, int pos, byte[] src, int offset, short len) {
        if (src == null) {
            src = new byte[1];
            src[0] = 0;
            len = 1;
        }

        int p = putShort2(dest, pos, (short) len);
        System.arraycopy(src, offset, dest, p, len);
        p += len;

        return p;
    }

    /**
     * Same as the offset overload, but copies from the start of src.
     */
    private int putBytes(byte[] dest, int pos, byte[] src, short len) {
        if (src == null) {
            src = new byte[1];
            src[0] = 0;
            len = 1;
        }

        int p = putShort2(dest, pos, len);
        System.arraycopy(src, 0, dest, p, len);
        p += len;

        return p;
    }

    /**
     * Always big-endian, whatever byteOrder is; the mask keeps the value in 0..4294967295, so FF
     * FF FF FF reads as 4294967295, not -1.
     */
    final private static long readUnsignedInt(byte[] buffer, int pos) {
        return (long) getInt(buffer, pos, ORDER_BIG) & 0xffffffffL;
    }

    /**
     * Consumes len bytes through readByte, so bytes past the limit come out as 0. A separator
     * follows when the count of hex characters so far is a multiple of unit and more bytes remain:
     * if each byte gives two characters, unit 4, bytes 01 02 03 yield "0102", sep, "03". unit must
     * be nonzero once len is at least 2, or the remainder throws ArithmeticException.
     */
    private String readHexString(int len, String sep, int unit) {
        StringBuffer sb = new StringBuffer();
        int eof = position + len;
        int ry = 0;
        String hex = null;

        while (position < eof) {
            hex = com.bradevan.mobile.android.util.HexDump.byteToHex(readByte());
            sb.append(hex);
            ry += hex.length();

            if (position < eof) {
                if (ry % unit == 0) {
                    sb.append(sep);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Joins the signed decimal values of len bytes, so bytes -1, 16, 0 with "," give "-1,16,0"; a
     * len of 0 gives "".
     */
    private static String joinSignedBytes(byte[] buffer, int begin, int len, String delimiter) {
        StringBuffer sb = new StringBuffer(512);
        int eof = begin + len;

        String prefix = "";

        while (begin < eof) {
            prefix += buffer[begin];
            sb.append(prefix.toUpperCase());

            if (++begin != eof) {
                sb.append(delimiter);
            }

            prefix = "";
        }

        return sb.toString();
    }

    private void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    private static void copyBytes(byte src[], int srcBegin, byte dst[], int dstBegin, int byteLength) {
        System.arraycopy(src, srcBegin, dst, dstBegin, byteLength);
    }

    private int putString(String v) {
        position = putString(buffer, position, v);
        return position;
    }

    /**
     * Returns the offset just past a length-prefixed string without moving the cursor; a length of
     * 3 at start 10 gives 15.
     */
    private int skipPrefixedString(byte[] source, int start) {
        int p = start;
        short len = getShort(source, p, byteOrder);

        p += (len + 2);
        return p;
    }

    private int putInt(byte[] dest, int pos, int v) {
        if (byteOrder == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
        }

        return pos;
    }

    /**
     * Every length prefix and the value written by finish go through here, so all of them follow
     * byteOrder; 0x1234 is 12 34 big-endian and 34 12 little-endian.
     */
    private int putShort2(byte[] dest, int pos, short v) {
        if (byteOrder == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
        }

        return pos;
    }

    /**
     * Affects every later instance read and write, so switching it partway through a packet
     * changes how the remaining fields decode.
     */
    private void setByteOrder(int value) {
        byteOrder = value;
    }

    /**
     * No range check here; the next bounds-checked read decides whether the offset is usable.
     */
    private int setPosition(int i) {
        position = i;
        return position;
    }

    private short getShort(byte[] source, int pos) {
        return getShort(source, pos, byteOrder);
    }

    /**
     * Java sign-extends each byte to int, so the masks clear the extra bits: big-endian FF 01
     * gives -256 masked to 0xFF00, OR 0x01, so 0xFF01, which is -255 as a short.
     */
    final private static short getShort(byte[] source, int pos, int order) {
        int r = 0;
        int byte1 = 0;
        int byte2 = 0;

        if (order == ORDER_BIG) {
            byte1 = source[pos++];
            byte1 <<= 8;
            byte1 &= 0x0000FF00;

            byte2 = source[pos];
            byte2 &= 0x000000FF;
        } else {
            byte1 = source[pos++];
            byte1 &= 0x000000FF;

            byte2 = source[pos];
            byte2 <<= 8;
            byte2 &= 0x0000FF00;
        }

        r = byte1 | byte2;

        return (short) r;
    }

    final private static byte getByte(byte[] source, int pos) {
        return source[pos];
    }

    /**
     * Also moves markPosition to the old cursor, so a later finish writes the length into the
     * first two skipped bytes.
     */
    private int skip(int len) {
        markPosition = position;
        position += len;
        return position;
    }

    /**
     * Each mask removes sign extension before the OR; bytes 80 00 00 01 give 0x80000001
     * (-2147483647) big-endian and 0x01000080 little-endian.
     */
    final private static int getInt(byte[] source, int pos, int order) {
        int r = 0;
        int byte1 = 0;
        int byte2 = 0;
        int byte3 = 0;
        int byte4 = 0;

        if (order == ORDER_BIG) {
            byte1 = source[pos++];
            byte1 <<= 24;
            byte1 &= 0xFF000000;

            byte2 = source[pos++];
            byte2 <<= 16;
            byte2 &= 0x00FF0000;

            byte3 = source[pos++];
            byte3 <<= 8;
            byte3 &= 0x0000FF00;

            byte4 = source[pos++];
            byte4 <<= 0;
            byte4 &= 0x000000FF;
        } else {
            byte1 = source[pos++];
            byte1 &= 0x000000FF;

            byte2 = source[pos++];
            byte2 <<= 8;
            byte2 &= 0x0000FF00;

            byte3 = source[pos++];
            byte3 <<= 16;
            byte3 &= 0x00FF0000;

            byte4 = source[pos++];
            byte4 <<= 24;
            byte4 &= 0xFF000000;
        }

        r = byte1 | byte2 | byte3 | byte4;

        return r;
    }

    private byte getByteAt(int i) {
        return buffer[i];
    }

    /**
     * Same masking as getInt over eight bytes; the order comes from the argument, not the field.
     */
    final private static long getLong(byte[] source, int pos, int order) {

        long r = 0;
        long byte1 = 0;
        long byte2 = 0;
        long byte3 = 0;
        long byte4 = 0;
        long byte5 = 0;
        long byte6 = 0;
        long byte7 = 0;
        long byte8 = 0;

        if (order == ORDER_BIG) {
            byte1 = source[pos++];
            byte1 <<= 56;
            byte1 &= 0xFF00000000000000L;

            byte2 = source[pos++];
            byte2 <<= 48;
            byte2 &= 0x00FF000000000000L;

            byte3 = source[pos++];
            byte3 <<= 40;
            byte3 &= 0x0000FF0000000000L;

            byte4 = source[pos++];
            byte4 <<= 32;
            byte4 &= 0x000000FF00000000L;

            byte5 = source[pos++];
            byte5 <<= 24;
            byte5 &= 0x00000000FF000000L;

            byte6 = source[pos++];
            byte6 <<= 16;
            byte6 &= 0x0000000000FF0000L;

            byte7 = source[pos++];
            byte7 <<= 8;
            byte7 &= 0x000000000000FF00L;

            byte8 = source[pos++];
            byte8 <<= 0;
            byte8 &= 0x00000000000000FFL;
        } else {
            byte1 = source[pos++];
            byte1 &= 0x000000FF;

            byte2 = source[pos++];
            byte2 <<= 8;
            byte2 &= 0x000000000000FF00L;

            byte3 = source[pos++];
            byte3 <<= 16;
            byte3 &= 0x0000000000FF0000L;

            byte4 = source[pos++];
            byte4 <<= 24;
            byte4 &= 0x00000000FF000000L;

            byte5 = source[pos++];
            byte5 <<= 32;
            byte5 &= 0x000000FF00000000L;

            byte6 = source[pos++];
            byte6 <<= 40;
            byte6 &= 0x0000FF0000000000L;

            byte7 = source[pos++];
            byte7 <<= 48;
            byte7 &= 0x00FF000000000000L;

            byte8 = source[pos++];
            byte8 <<= 56;
            byte8 &= 0xFF00000000000000L;
        }

        r = byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7 | byte8;

        return r;
    }

    private short getShort2(byte[] src, int start) {
        return getShort(src, start, byteOrder);
    }

    private int getInt(byte[] src, int start) {
        return getInt(src, start, byteOrder);
    }

    /**
     * Decodes with the platform default charset; a length of 0 gives an empty string.
     */
    private static String bytesToString(byte[] buffer, int begin, int length) {
        byte temp[] = new byte[length];
        copyBytes(buffer, begin, temp, 0, length);
        return new String(temp);
    }

    /**
     * Like readShort, but with an explicit order; out of range it returns 0 and the cursor stays
     * advanced.
     */
    private short readShortAt(int order) {
        position += 2;

        if (position > limit || position < 0) {
            return 0;
        }

        return getShort(buffer, position - 2, order);
    }

    /**
     * Same decoding as the static getLong, but with the instance byte order.
     */
    private long getLong(byte[] source, int pos) {
        long r = 0;
        long byte1 = 0;
        long byte2 = 0;
        long byte3 = 0;
        long byte4 = 0;
        long byte5 = 0;
        long byte6 = 0;
        long byte7 = 0;
        long byte8 = 0;

        if (byteOrder == ORDER_BIG) {
            byte1 = source[pos++];
            byte1 <<= 56;
            byte1 &= 0xFF00000000000000L;

            byte2 = source[pos++];
            byte2 <<= 48;
            byte2 &= 0x00FF000000000000L;

            byte3 = source[pos++];
            byte3 <<= 40;
            byte3 &= 0x0000FF0000000000L;

            byte4 = source[pos++];
            byte4 <<= 32;
            byte4 &= 0x000000FF00000000L;

            byte5 = source[pos++];
            byte5 <<= 24;
            byte5 &= 0x00000000FF000000L;

            byte6 = source[pos++];
            byte6 <<= 16;
            byte6 &= 0x0000000000FF0000L;

            byte7 = source[pos++];
            byte7 <<= 8;

            byte7 &= 0x000000000000FF00L;

            byte8 = source[pos++];
            byte8 <<= 0;
            byte8 &= 0x00000000000000FFL;
        } else {
            byte1 = source[pos++];
            byte1 &= 0x000000FF;

            byte2 = source[pos++];
            byte2 <<= 8;
            byte2 &= 0x000000000000FF00L;

            byte3 = source[pos++];
            byte3 <<= 16;
            byte3 &= 0x0000000000FF0000L;

            byte4 = source[pos++];
            byte4 <<= 24;
            byte4 &= 0x00000000FF000000L;

            byte5 = source[pos++];
            byte5 <<= 32;
            byte5 &= 0x000000FF00000000L;

            byte6 = source[pos++];
            byte6 <<= 40;
            byte6 &= 0x0000FF0000000000L;

            byte7 = source[pos++];
            byte7 <<= 48;
            byte7 &= 0x00FF000000000000L;

            byte8 = source[pos++];
            byte8 <<= 56;
            byte8 &= 0xFF00000000000000L;
        }

        r = byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7 | byte8;

        return r;
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Writes four bytes and advances the cursor without a limit check; past the array's end this
     * throws ArrayIndexOutOfBoundsException.
     */
    public final int writeInt(int v) {
        byte[] dest = buffer;
        int pos = position;

        if (byteOrder == ORDER_BIG) {
            dest[pos++] = (byte) ((v >> 24) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) (v & 0xff);
        } else {
            dest[pos++] = (byte) (v & 0xff);
            dest[pos++] = (byte) ((v >> 8) & 0xff);
            dest[pos++] = (byte) ((v >> 16) & 0xff);
            dest[pos++] = (byte) ((v >> 24) & 0xff);
        }

        position = pos;
        return pos;
    }

    /**
     * Produces a two-byte length followed by the encoded bytes, the format readString reads back.
     */
    public final int writeString(String v) {
        position = putString(buffer, position, v);
        return position;
    }

    public final int writeShort(short v) {
        position = putShort2(buffer, position, v);
        return position;
    }

    /**
     * Moves the cursor past the two-byte prefix and len bytes.
     */
    public final int writeBytes(byte[] src, short len) {
        position = putBytes(buffer, position, src, len);
        return position;
    }

    /**
     * No limit check; indexing past the array's end throws.
     */
    public final int writeByte(byte v) {
        byte[] dest = buffer;
        int pos = position;

        dest[pos++] = v;
        position = pos;

        return pos;
    }

    // Writes the current position as the length field, at the marked slot or at offset 4.
    public final byte[] finish() {

        // Worked case: mark() at position 4 reserves bytes 4–5, writes bring the cursor to 20, and
        // finish stores 20 there, so the stored length counts every byte from offset 0. Values
        // above 32767 wrap in the short cast.
        if (markPosition != Integer.MAX_VALUE) {
            putShort2(buffer, markPosition, (short) position);
        } else {
            putShort2(buffer, 4, (short) position);
        }

        return buffer;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Reserves two bytes for the length that finish fills in and returns the offset after them;
     * calling it again replaces the earlier slot.
     */
    public final int mark() {
        markPosition = position;
        position += 2;

        return position;
    }

    /**
     * With limit 10 and position 9, the cursor moves to 11 and 0 is returned; it stays at 11, so
     * every later read also returns 0.
     */
    public final short readShort() {
        short r = 0;
        int order = this.byteOrder;

        position = position + 2;
        if (position > this.limit || position < 0) {
            return 0;
        }
        r = getShort(buffer, position - 2, order);
        return r;
    }

    /**
     * Returns 0 both for a real zero byte and for a read past the limit; only getPosition against
     * the limit tells them apart.
     */
    public final byte readByte() {
        byte r = 0;
        position = position + 1;
        if (position > this.limit || position < 0) {
            return 0;
        }

        r = buffer[position - 1];
        return r;
    }

    /**
     * Drops the array reference when the object is finalized.
     */
    @Override
    public final void finalize() {
        this.buffer = null;
    }

    /**
     * Same pattern as readShort: the cursor advances by four first, and 0 comes back if that
     * passes the limit.
     */
    public final int readInt() {
        int r = 0;

        position = position + 4;
        if (position > this.limit || position < 0) {
            return 0;
        }
        r = getInt(buffer, position - 4, this.byteOrder);
        return r;
    }

    /**
     * A length of zero or less returns "" after using only the two length bytes; an overrun
     * returns "" with the cursor already past the limit.
     */
    private String readString() {
        String r = null;
        short len = readShort();
        if (len > 0) {
            this.position = this.position + len;
            if (this.position > this.limit || this.position < 0) {
                return new String("");
            }

            byte v[] = new byte[len];
            byte[] source = this.buffer;
            int beginIndex = this.position - len;
            copyBytes(source, beginIndex, v, 0, len);
            r = new String(v);
        } else {
            return new String("");
        }
        return r;
    }

    /**
     * Decodes exactly as readString does.
     */
    private String readLengthPrefixedString() {
        String r = null;
        short len = readShort();
        if (len > 0) {
            this.position = this.position + len;
            if (this.position > this.limit || this.position < 0) {
                return new String("");
            }

            byte v[] = new byte[len];
            byte[] source = this.buffer;
            int beginIndex = this.position - len;
            copyBytes(source, beginIndex, v, 0, len);
            r = new String(v);
        } else {
            return new String("");
        }

        return r;
    }

    /**
     * No bounds check; the cursor moves by whatever length was read, including a negative one.
     */
    private int skipString() {

        int len = readShort();
        position += len;

        return position;
    }

    private int skipStringAlt() {

        int len = readShort();
        position += len;

        return position;
    }

    /**
     * Checks against the array's length rather than limit, and always reads big-endian.
     */
    private long readUnsignedIntAt() {
        position = position + 4;

        if (position > this.buffer.length || position < 0) {
            return 0;
        }
        long r = (long) getInt(this.buffer, position - 4, ORDER_BIG) & 0xffffffffL;
        return r;
    }

    /**
     * Reads bit 0x20 of the byte after the cursor without consuming anything; returns 0 when that
     * byte is at or past the limit.
     */
    private byte peekOrderFlag() {
        byte flag = 0;
        if (position + 1 < limit) {
            flag = (byte) (buffer[position + 1] & 0x20);
        }
        return flag;
    }

    /**
     * Low five bits of the byte just before the cursor; at position 0 this throws
     * ArrayIndexOutOfBoundsException.
     */
    private int lastTagValue() {
        int lastTag = buffer[position - 1] & 0x1f;
        return lastTag;
    }

    // Reads a 10-bit tag from two bytes: low 8 bits from the first, top 2 bits from the second.
    private int readTag() {
        // A set flag returns -1 before any byte is consumed.
        byte flag = peekOrderFlag();

        if (flag != 0) {
            return -1;
        }

        byte tag1 = readByte();
        byte tag2 = readByte();

        // Bytes 05 and C0 give 5 + (0xC0 << 2) = 5 + 768 = 773; the low six bits of the second
        // byte are ignored.
        return (tag1 & 0x00FF) + ((tag2 & 0x00C0) << 2);
    }

    private boolean hasRemaining() {
        return position < limit;
    }

    // Reads a checksum byte and a key byte, then XOR-decodes the payload in place
    // and compares the checksum of the encoded bytes.
    private boolean checkXor(int len) {
        // The two header bytes are consumed first, and the key is the second one XORed with 0x0f.
        // With len 10, four bytes (10 − 6) are decoded starting at the cursor, which is not moved
        // past them. If len is outside 1..limit nothing is decoded, xor stays 0, and the result is
        // true only when the sent byte is 0.
        byte xor = 0;

        byte sent = readByte();

        byte id = readByte();

        id ^= 0x0f;

        if (len > 0 && len <= limit) {
            int p = position;
            int eof = p + len - HEADER_LENGTH;

            for (; p < eof; p++) {
                xor ^= buffer[p];
                buffer[p] ^= id;
            }
        }

        return (sent == xor);
    }

    /**
     * Leaves the array and limit as they are; only the cursor and the mark are cleared.
     */
    private void reset() {
        position = 0;
        markPosition = Integer.MAX_VALUE;
    }

    /**
     * Afterwards capacity reports 0, but reads with a nonzero limit index a null array and throw
     * NullPointerException.
     */
    private void release() {
        buffer = null;
    }

    /**
     * Reports limit only while an array is held, so after release it returns 0.
     */
    private int capacity() {
        return (buffer != null) ? limit : 0;
    }

    private boolean isAllocated() {
        return (buffer != null);
    }

    private short readShortPlain() {
        short s = readShort();

        return s;
    }

    /**
     * Same behavior as readShort, including leaving the cursor advanced when it returns 0.
     */
    private short readShortOrdered() {
        int order = this.byteOrder;
        short s = 0;

        position += 2;
        if (position > this.limit || position < 0) {
            return 0;
        }

        s = getShort(buffer, position - 2, order);
        return s;
    }

    /**
     * Advances eight bytes first and returns 0 past the limit; otherwise it decodes in place with
     * the same masking as getLong.
     */
    private long readLong() {
        long r = 0;

        position += 8;
        if (position > this.limit || position < 0) {
            return 0;
        }

        byte[] b = this.buffer;
        int p = position - 8;

        long byte1 = 0;
        long byte2 = 0;
        long byte3 = 0;
        long byte4 = 0;
        long byte5 = 0;
        long byte6 = 0;
        long byte7 = 0;
        long byte8 = 0;

        if (this.byteOrder == ORDER_BIG) {
            byte1 = b[p++];
            byte1 <<= 56;
            byte1 &= 0xFF00000000000000L;

            byte2 = b[p++];
            byte2 <<= 48;
            byte2 &= 0x00FF000000000000L;

            byte3 = b[p++];
            byte3 <<= 40;
            byte3 &= 0x0000FF0000000000L;

            byte4 = b[p++];
            byte4 <<= 32;
            byte4 &= 0x000000FF00000000L;

            byte5 = b[p++];
            byte5 <<= 24;
            byte5 &= 0x00000000FF000000L;

            byte6 = b[p++];
            byte6 <<= 16;
            byte6 &= 0x0000000000FF0000L;

            byte7 = b[p++];
            byte7 <<= 8;

            byte7 &= 0x000000000000FF00L;

            byte8 = b[p++];
            byte8 <<= 0;
            byte8 &= 0x00000000000000FFL;
        } else {
            byte1 = b[p++];
            byte1 &= 0x000000FF;

            byte2 = b[p++];
            byte2 <<= 8;
            byte2 &= 0x000000000000FF00L;

            byte3 = b[p++];
            byte3 <<= 16;
            byte3 &= 0x0000000000FF0000L;

            byte4 = b[p++];
            byte4 <<= 24;
            byte4 &= 0x00000000FF000000L;

            byte5 = b[p++];
            byte5 <<= 32;
            byte5 &= 0x000000FF00000000L;

            byte6 = b[p++];
            byte6 <<= 40;
            byte6 &= 0x0000FF0000000000L;

            byte7 = b[p++];
            byte7 <<= 48;
            byte7 &= 0x00FF000000000000L;

            byte8 = b[p++];
            byte8 <<= 56;
            byte8 &= 0xFF00000000000000L;
        }

        r = byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7 | byte8;

        return r;
    }
}
