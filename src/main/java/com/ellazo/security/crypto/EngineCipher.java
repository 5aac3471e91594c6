package com.ellazo.security.crypto;

/**
 * Padding operations of a cipher engine.
 */
public interface EngineCipher
{
	/** Returns the padded size for the given data size. */
	public int getPadSize(int size);

	/** Pads the buffer starting at the given position. */
	public byte[] corePad(byte[] buf, int pos);
	
	/** Removes the padding from the buffer and returns the resulting length. */
	public int coreUnPad(byte []buf, int pos);
}
