package zenvetia.core.provider.rsa.cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;

public class PKCS1Padding implements Padding {
	private SecureRandom mRandom;

	public PKCS1Padding() {
		this(new SecureRandom());
	}
	
	public PKCS1Padding(SecureRandom random) {
		this.mRandom = random;
	}

	public byte[] decode(byte[] emMessage) throws BadPaddingException {
		// Ten bytes is the minimum: 0x02, eight padding bytes and the zero separator. The leading
		// 0x00 is expected to be already stripped.
		if (emMessage.length < 10) {
			throw new BadPaddingException("Message too short.");
		}

		// Check the padding. All checks are evaluated over the whole block and
		// reported together, so that every malformed block fails the same way.
		int bad = (emMessage[0] ^ 2) & 0xff;
		int found = 0;
		int zeroIndex = 0;
		
		for (int i = 1; i < emMessage.length; i++) {
			// Gives 1 only for a zero byte: (0-1)>>>31 is 1, while (b-1)>>>31 is 0 for 1..255.
			int isZero = ((emMessage[i] & 0xff) - 1) >>> 31;
			int first = isZero & ~found & 1;
			// -first is all ones only at the first zero, so only that index is recorded.
			zeroIndex |= (-first) & i;
			found |= isZero;
		}
		
		// A block with no zero separator is bad.
		bad |= found ^ 1;
		
		// PS must consist of nonzero octets and be at least 8 octets long (RFC3447; Section 7.2)
		bad |= (zeroIndex - 9) >>> 31;
		
		if (bad != 0) {
			throw new BadPaddingException("Decryption error.");
		}
		
		int pos = zeroIndex + 1;

		byte[] msg = new byte[emMessage.length - pos];
		System.arraycopy(emMessage, pos, msg, 0, msg.length);

		return msg;
	}


	public byte[] encode(byte[] message, int keyLength) {
		byte[] ps = null;
		
		// Room is kept for 0x02, eight PS bytes and the separator. Output is always keyLength
		// bytes; e.g. 128 with a 20-byte message gives 106 PS bytes.
		if (message.length > keyLength - 10) {
			throw sneakyThrow(new IllegalBlockSizeException("Message is too long."));
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ps = new byte[keyLength - message.length - 2];
		
		for (int i = 0; i < ps.length; i++) {
			// nextInt(0xff) yields 0..254, so each byte is 1..255.
			ps[i] = (byte) (mRandom.nextInt(0xff) + 0x01); // PS must consist of nonzero octets (RFC3447; Section 7.2)
		}

		try {
			os.write(0x02); // First byte of an encoded msg will always be 0x02.
			os.write(ps);
			os.write(0);
			os.write(message);
		} catch (IOException ios) {
			ios.printStackTrace();
		}

		return os.toByteArray();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
