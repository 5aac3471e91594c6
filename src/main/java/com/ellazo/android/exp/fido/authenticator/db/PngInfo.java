/*
 * Holds the image header of one PNG, tagged with an AAID and a seq number. Width and height are
 * ints, and bit depth, colour type, compression, filter and interlace are single bytes, the same
 * fields a PNG IHDR chunk carries. Each setter stores its argument and each getter returns it
 * unchanged.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import java.util.Arrays;

public final class PngInfo 
{
    private byte[] AAID;
    private int seq;
    private int width;
    private int height;
    /**
     * The five header values are signed Java bytes, so any value above 127 reads back negative;
     * 200, for example, returns as -56.
     */
    private byte bitDepth;
    private byte colorType;
    private byte compression;
    private byte filter;
    private byte interlace;

    public final void setBitDepth(byte bitDepth) {
        this.bitDepth = bitDepth;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final void setAAID(byte[] aAID) {
        AAID = aAID;
    }

    public final byte[] getAAID() {
        return AAID;
    }

    public final byte getBitDepth() {
        return bitDepth;
    }

    public final void setColorType(byte colorType) {
        this.colorType = colorType;
    }

    public final int getSeq() {
        return seq;
    }

    public final byte getColorType() {
        return colorType;
    }

    public final void setCompression(byte compression) {
        this.compression = compression;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final byte getCompression() {
        return compression;
    }

    public final void setFilter(byte filter) {
        this.filter = filter;
    }

    public final byte getFilter() {
        return filter;
    }

    public final void setInterlace(byte interlace) {
        this.interlace = interlace;
    }

    public final int getHeight() {
        return height;
    }

    public final byte getInterlace() {
        return interlace;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Prints the AAID bytes and every header field under the prefix PNG.
     */
    @Override
    public final String toString() {
        return "PNG [AAID=" + Arrays.toString(AAID) + ", seq=" + seq
                + ", width=" + width + ", height=" + height + ", bitDepth="
                + bitDepth + ", colorType=" + colorType + ", compression="
                + compression + ", filter=" + filter + ", interlace="
                + interlace + "]";
    }
}
