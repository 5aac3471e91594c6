/*
 * Subclasses supply the digest; getFormattedValue prints it with two digits a byte, high nibble
 * first.
 */
package kr.co.solledor.sasapi.has160;

/**
 * A message digest fed in parts; the value is read as lower-case hex.
 */
public abstract class AbstractChecksum {
	public abstract void reset();

	public abstract void update(byte[] data);

	public abstract byte[] getByteArray();

	public String getFormattedValue() {
		StringBuilder sb = new StringBuilder();
		for (byte b : getByteArray()) {
			// Masking after the shift handles negative bytes, so 0xA5 gives "a5".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
