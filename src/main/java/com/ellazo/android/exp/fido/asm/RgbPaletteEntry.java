/*
 * Holds one palette colour as red, green and blue shorts; DisplayPNGCharacteristicsDescriptor2
 * reads and writes them in that order as 2-byte values, six bytes per entry, and this class only
 * stores them.
 */
package com.ellazo.android.exp.fido.asm;

/**
* RGB Palette Entry
*/
public final class RgbPaletteEntry {
    private short red;
    private short green;
    private short blue;
  
    public final short getBlue() {
        return blue;
    }
  
    public final void setBlue(short blue) {
        this.blue = blue;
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
  
    public final  String toString() {
        return "rgbPalletteEntry ["
          +"r=" + red + ", "
          +"g=" + green + ", "
          +"b=" + blue + "]";
    }
}
