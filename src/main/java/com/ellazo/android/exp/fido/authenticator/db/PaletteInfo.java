/*
 * Holds one palette colour as red, green and blue components, tagged with an AAID and a seq
 * number. AAID and seq have setters but no getters, so they can be read only through toString,
 * which labels the components r, g and b under the prefix Pallete.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import java.util.Arrays;

public final class PaletteInfo 
{
    private byte[] AAID;
    private int seq;
    /**
     * Components are shorts, so a value such as 200 stays 200 rather than becoming -56 as it would
     * in a byte.
     */
    private short red; 
    private short green;
    private short blue;
    
    public final short getBlue() {
        return blue;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final void setBlue(short blue) {
        this.blue = blue;
    }

    public final void setAAID(byte[] aAID) {
        AAID = aAID;
    }

    public final short getGreen() {
        return green;
    }

    public final void setGreen(short green) {
        this.green = green;
    }

    public final short getRed() {
        return red;
    }

    public final void setRed(short red) {
        this.red = red;
    }

    @Override
    public final String toString() 
    {
        return "Pallete [AAID=" + Arrays.toString(AAID)
                + ", seq=" + seq
                + ", r=" + red
                + ", g=" + green
                + ", b=" + blue + "]";
    }
}
