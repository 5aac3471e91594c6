/*
 * Holds the PNG characteristics of a display and converts them to and from a TLV with tag 10251.
 * The value is 13 fixed bytes (width and height as 4-byte ints, then five single-byte PNG fields)
 * followed by optional 6-byte RgbPaletteEntry items. AuthenticatorInfo2 passes each complete
 * descriptor TLV to parseTlv, and uses encodedLength, which excludes the 4-byte header, to size
 * its own buffer.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
* Display PNG Characteristics Descriptor
*/
public final class DisplayPNGCharacteristicsDescriptor2 {
  
  private int width;
  private int height; 
  private byte bitDepth;
  private byte colorType;
  private byte compression;
  private byte filter;
  private byte interlace;
  /**
   * Null when the descriptor has no palette; each entry takes 6 bytes in the encoded form.
   */
  private RgbPaletteEntry[] plte;

  
  /**
   * 주어진 DisplayPNGCharacteristicsDescriptor TLV를 unTLV한다
   * @param displayPNGCharaceteristicsTLV 
   * @return unTLV된 DisplayPNGCharacteristicsDescriptor 객체
 * @throws AuthException 
   */
public static DisplayPNGCharacteristicsDescriptor2 parseTlv(byte[] displayPNGCharaceteristicsTLV) throws AuthException{
	try{
		DisplayPNGCharacteristicsDescriptor2 displayPNGCharacteristicsDescriptor = new DisplayPNGCharacteristicsDescriptor2();
		if(displayPNGCharaceteristicsTLV == null){
			throw new AuthException();
		}
		int ptr = 0;
		if(TLVHelper.getTag(displayPNGCharaceteristicsTLV, ptr) != 10251){
			throw new AuthException();
		}
		// The declared length is checked only after the fixed fields are read; reading them from a
		// short array raises IndexOutOfBoundsException, which the catch turns into AuthException.
		short length = TLVHelper.getLength(displayPNGCharaceteristicsTLV, ptr + 2);
		displayPNGCharacteristicsDescriptor.width = TLVHelper.getIntValue(displayPNGCharaceteristicsTLV, ptr + 4);
		displayPNGCharacteristicsDescriptor.height = TLVHelper.getIntValue(displayPNGCharaceteristicsTLV, ptr + 8);
		displayPNGCharacteristicsDescriptor.bitDepth = displayPNGCharaceteristicsTLV[ptr + 12];
		displayPNGCharacteristicsDescriptor.colorType = displayPNGCharaceteristicsTLV[ptr + 13];
		displayPNGCharacteristicsDescriptor.compression = displayPNGCharaceteristicsTLV[ptr + 14];
		displayPNGCharacteristicsDescriptor.filter = displayPNGCharaceteristicsTLV[ptr + 15];
		displayPNGCharacteristicsDescriptor.interlace = displayPNGCharaceteristicsTLV[ptr + 16];
		ptr += 17;
		// A length of exactly 13 means no palette, so plte is left null.
		if(length == 13){
			// 팔레트 항목이 없음
			displayPNGCharacteristicsDescriptor.plte = null;
			return displayPNGCharacteristicsDescriptor;
		}
		// Otherwise the bytes after the 13 fixed ones must split into 6-byte entries: length 25
		// gives (25-13)/6 = 2 entries, while 20 leaves 7 and is rejected.
		if(length < 13 || (length - 13) % 6 != 0){
			throw new AuthException();
		}
		
		RgbPaletteEntry[] palettes = new RgbPaletteEntry[(length - 13) / 6];
		for(int i = 0; i < palettes.length; i++){
			RgbPaletteEntry palette = new RgbPaletteEntry();
			
			// Each entry is read as red, green, then blue 2-byte values, the order that encode
			// writes them.
			palette.setRed(TLVHelper.getShortValue(displayPNGCharaceteristicsTLV, ptr));
			ptr += 2;
			palette.setGreen(TLVHelper.getShortValue(displayPNGCharaceteristicsTLV,ptr));
			ptr += 2;
			palette.setBlue(TLVHelper.getShortValue(displayPNGCharaceteristicsTLV,ptr));
			ptr += 2;
			palettes[i] = palette;
		}
		displayPNGCharacteristicsDescriptor.plte = palettes;
		
		return displayPNGCharacteristicsDescriptor;
	}catch(IndexOutOfBoundsException e){
		throw new AuthException();
	}
  }
  
	/**
	 * Value length only, without the 4-byte header: 13 plus 6 per palette entry.
	 */
	final int encodedLength() {
		if (plte != null) return 13 + plte.length * 6;
		else return 13;
	}
  
	public final void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}
  
	public final void setHeight(int height) {
		this.height = height;
	}
  
	public final void setPlte(RgbPaletteEntry[] plte) {
		this.plte = plte;
	}
  
	public final void setColorType(byte colorType) {
		this.colorType = colorType;
	}
  
	public final void setWidth(int width) {
		this.width = width;
	}
  
	public final byte[] encode() throws AuthException {
		try{
			// The buffer holds header plus value; for example, two palette entries give 4+25 = 29
			// bytes.
			byte[] res = new byte[4+encodedLength()];
			int ptr = 0;
			TLVHelper.setTag((short) 10251, res, ptr);
			TLVHelper.setLength((short) encodedLength(), res, ptr+2);
			
			TLVHelper.setIntValue(width, res, ptr+4);
			TLVHelper.setIntValue(height, res, ptr+8);
			
			res[ptr+12] = bitDepth;
			res[ptr+13] = colorType;
			res[ptr+14] = compression;
			res[ptr+15] = filter;
			res[ptr+16] = interlace;
			
			ptr += 17;
			// Without a palette the buffer is complete at 17 bytes.
			if(plte == null) return res;
			for(int i = 0; i < plte.length; i++){
				TLVHelper.setShortValue(plte[i].getRed(), res, ptr);
				ptr += 2;
				TLVHelper.setShortValue(plte[i].getGreen(), res, ptr);
				ptr += 2;
				TLVHelper.setShortValue(plte[i].getBlue(), res, ptr);
				ptr += 2;
			}
			return res;
		}catch(IndexOutOfBoundsException e){
			throw new AuthException();
		}
    }
  
    public final void setCompression(byte compression) {
    	this.compression = compression;
	}
  
    public final void setFilter(byte filter) {
    	this.filter = filter;
	}
  
    public final void setInterlace(byte interlace) {
    	this.interlace = interlace;
	}
    
    public final String toString() {
        return "DisplayPNGCharacteristicsDescriptor ["
                  +"width=" + width + ", "
                  +"height=" + height + ", "
                  +"bitDepth=" + bitDepth + ", "
                  +"colorType=" + colorType + ", "
                  +"compression=" + compression + ", "
                  +"filter=" + filter + ", "
                  +"interlace=" + interlace + ", "
                  +"plte=" + Arrays.toString(plte) + "]";
    }
}
