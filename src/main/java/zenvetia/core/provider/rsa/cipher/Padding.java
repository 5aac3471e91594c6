/*
 * Pads a message to a key-length block and strips that padding back off.
 */
package zenvetia.core.provider.rsa.cipher;

import zenvetia.core.javax.crypto.BadPaddingException;

public interface Padding {
	public byte[] decode(byte[] emMessage) throws BadPaddingException;

	public byte[] encode(byte[] message, int keyLength);
}
