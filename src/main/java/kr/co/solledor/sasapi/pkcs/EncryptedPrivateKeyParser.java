/*
 * Walks a DER byte array tag by tag and recurses into SEQUENCEs. Each INTEGER, OCTET STRING and
 * OBJECT IDENTIFIER it meets goes to a shared EncryptedPrivateKeyInfo, in encoding order. Every
 * nested SEQUENCE gets its own parser and cursor over a copy of its content. OIDs are converted to
 * dotted-decimal text before being passed on.
 */
package kr.co.solledor.sasapi.pkcs;

import java.io.IOException;
import java.math.BigInteger;

public class EncryptedPrivateKeyParser {
    public static final int BOOLEAN = 1;
    public static final int INTEGER = 2;
    public static final int BIT_STRING = 3;
    public static final int OCTET_STRING = 4;
    public static final int NULL = 5;
    public static final int OBJECT_IDENTIFIER = 6;
    public static final int EXTERNAL = 8;
    public static final int ENUMERATED = 10;
    public static final int SEQUENCE = 16;
    public static final int SEQUENCE_OF = 16;
    public static final int SET = 17;
    public static final int SET_OF = 17;
    public static final int TAGGED = 128;
    public static final int CONSTRUCTED = 0x20;
    public static final int APPLICATION = 0x40;

    /**
     * Index of the next byte to read. read() advances it, and reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private int offset = 0;
    private byte[] encoded = null;
    private EncryptedPrivateKeyInfo info = null;

    public EncryptedPrivateKeyParser(byte[] encoded, EncryptedPrivateKeyInfo info) {
        this.encoded = encoded;
        this.info = info;
    }

    /**
     * Decodes base-128 OID content: each byte adds its low 7 bits, and a clear high bit ends a
     * component. The first component packs two arcs as 40*X+Y, so 0x2A (42) becomes "1.2". The
     * bytes 0x81 0x01 then give (1<<7)+1 = 129, producing "1.2.129".
     */
    public String getObjectIdentifier(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        BigInteger bigInteger = null;
        long longNumber = 0;
        boolean firstNumber = true;

        for (int index = 0; index != bytes.length; index++) {
            int numberCandidate = bytes[index] & 0xFF;

            // Values below 2^55 can take another 7-bit shift without overflowing a signed long.
            // Larger values continue in a BigInteger seeded with the partial value.
            if (longNumber < (1L << 55)) {
                longNumber = longNumber << 7;
                longNumber += numberCandidate & 0x7F;
                if ((numberCandidate & 0x80) == 0) {
                    if (firstNumber) {
                        switch ((int) longNumber / 40) {
                            case 0:
                                stringBuffer.append('0');
                                break;
                            case 1:
                                stringBuffer.append('1');
                                longNumber -= 40;
                                break;
                            default:
                                stringBuffer.append('2');
                                longNumber -= 80;
                                break;
                        }
                        firstNumber = false;
                    }
                    stringBuffer.append('.');
                    stringBuffer.append(longNumber);
                    longNumber = 0;
                }
            }
            else {
                if (bigInteger == null) {
                    bigInteger = BigInteger.valueOf(longNumber);
                }

                bigInteger = bigInteger.shiftLeft(7);
                bigInteger = bigInteger.or(BigInteger.valueOf(numberCandidate & 0x7F));
                if ((numberCandidate & 0x80) == 0) {
                    stringBuffer.append('.');
                    stringBuffer.append(bigInteger);
                    bigInteger = null;
                    longNumber = 0;
                }
            }
        }
        return stringBuffer.toString();
    }

    public byte read() {
        return this.encoded[this.offset++];
    }

    public void readFully(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = this.read();
        }
    }

    /**
     * Reads tag-length-value entries until the array ends. When bit 0x80 is set in the length
     * byte, its low bits count the big-endian length bytes that follow, e.g. 82 01 2C gives 300. A
     * zero tag or a zero length ends parsing at this level.
     */
    public void readObject() throws IOException {
        while (this.offset < this.encoded.length) {
            int tag = this.read();

            int length = this.read() & 0xFF;
            // 0x80 alone marks an indefinite length, and the loop goes straight on to read the
            // next tag.
            if (length == 0x80) {
                length = -1; // indefinite-length encoding
            } else if (length > 127) {
                int size = length & 0x7f;

                // At most four length bytes are accepted. A value with the top bit set turns
                // negative and is rejected below.
                if (size > 4) {
                    throw new IOException("DER length more than 4 bytes");
                }

                length = 0;
                for (int i = 0; i < size; i++) {
                    int next = this.read() & 0xFF;
                    if (next < 0) {
                        throw new IOException("EOF found reading length");
                    }
                    length = (length << 8) + next;
                }

                if (length < 0) {
                    throw new IOException("corrupted stream - negative length found");
                }
            }

            if (length < 0) {
                continue;
            } else if (tag == 0 || length == 0) {
                return;
            }

            // Rejects a length that would read past the end before the buffer is allocated.
            if (length > this.encoded.length - this.offset) {
                throw new IOException("corrupted stream - length exceeds remaining data");
            }

            byte[] content = new byte[length];
            this.readFully(content);

            // 48 is SEQUENCE (16) with the CONSTRUCTED bit (0x20). Tags not matched here, such as
            // SET or BIT STRING, have their content consumed and ignored.
            if (tag == 48) {
                EncryptedPrivateKeyParser parser = new EncryptedPrivateKeyParser(content, this.info);
                parser.readObject();
            } else if (tag == INTEGER) {
                // INTEGER content is big-endian two's complement, and intValue keeps only the low
                // 32 bits.
                if (this.info != null)
                    this.info.setInt(new BigInteger(content).intValue());
            } else if (tag == OCTET_STRING) {
                if (this.info != null)
                    this.info.setOctets(content);
            } else if (tag == NULL) {
                // NULL content is skipped
            } else if (tag == OBJECT_IDENTIFIER) {
                if (this.info != null)
                    this.info.setOID(getObjectIdentifier(content));
            }
        }
    }

}
