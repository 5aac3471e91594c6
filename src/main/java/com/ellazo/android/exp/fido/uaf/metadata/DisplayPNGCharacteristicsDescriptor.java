/*
 * Holds the PNG display characteristics of an authenticator as a plain object mapped to JSON. Gson
 * fills the private fields directly from JSON keys that match the field names, and toJSON writes
 * them back the same way, so the field names are the JSON format. The getters and setters give
 * typed access, and no method checks any value.
 */
package com.ellazo.android.exp.fido.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import com.ellazo.android.exp.fido.asm.RgbPaletteEntry;

import java.util.Arrays;

public class DisplayPNGCharacteristicsDescriptor {
	
	private int width;
	private int height;
	/**
	 * The byte fields are signed, so each holds -128 to 127, while width and height take any int.
	 */
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	/**
	 * Serialized under the key plte, even though the accessors are named getPallettes and
	 * setPallettes. A null array is left out of toJSON output, because Gson skips nulls by
	 * default.
	 */
	private RgbPaletteEntry[] plte;
	
	public DisplayPNGCharacteristicsDescriptor() {}
	
    public static DisplayPNGCharacteristicsDescriptor fromJSON(String json) throws Exception{
        DisplayPNGCharacteristicsDescriptor dcd;
        Gson gson = (new GsonBuilder().setPrettyPrinting().create());
        try {
        	// A null or empty json string makes Gson return null, so the caller gets null rather
        	// than an exception. Only malformed JSON reaches the catch below, where it is rethrown
        	// as a plain Exception.
        	dcd = gson.fromJson(json, DisplayPNGCharacteristicsDescriptor.class);
        }catch(JsonSyntaxException e) {	
            // 예외 케이스 처리
        	throw new Exception("JSON 문자열에 오류가 있음");
        }
        return dcd;
    }

	public byte getBitDepth() {
		return bitDepth;
	}

	public byte getColorType() {
		return colorType;
	}

	public byte getCompression() {
		return compression;
	}

	public byte getFilter() {
		return filter;
	}

	public int getHeight() {
		return height;
	}

	public byte getInterlace() {
		return interlace;
	}

	public RgbPaletteEntry[] getPallettes() {
		return plte;
	}

	public int getWidth() {
		return width;
	}

	public void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}
	
	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}
	
	public void setCompression(byte compression) {
		this.compression = compression;
	}
	
	public void setFilter(byte filter) {
		this.filter = filter;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	public void setInterlace(byte interlace) {
		this.interlace = interlace;
	}
	
	public void setPallettes(RgbPaletteEntry[] plte) {
		this.plte = plte;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String toJSON() {
		Gson gson = (new GsonBuilder().setPrettyPrinting().create());
		return gson.toJson(this);
	}
	
	@Override
	public String toString() {
		return "DisplayPNGCharacteristicsDescriptor [width=" + width + ", height=" + height + ", bitDepth=" + bitDepth
				+ ", colorType=" + colorType + ", compression=" + compression + ", filter=" + filter + ", interlace="
				+ interlace + ", plte=" + Arrays.toString(plte) + "]";
	}
}
