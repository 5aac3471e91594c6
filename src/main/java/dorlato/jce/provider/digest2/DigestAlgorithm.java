/*
 * Computes HMAC over the named digest. engineInit derives the inner and outer pads from the key
 * and primes the digest with the inner pad, updates feed the message into that same digest, and
 * engineDoFinal hashes the outer pad with the inner result before priming the digest again. Each
 * subclass supplies the digest name, its block size and the MAC length.
 */
package dorlato.jce.provider.digest2;

import dorlato.xcrypto.MacSpi;
import dorlato.xcrypto.MessageDigest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * HMAC (RFC 2104) over a digest of the module, named as MessageDigest.getInstance takes it.
 * After doFinal the MAC is ready for a new message under the same key.
 */
public abstract class DigestAlgorithm extends MacSpi {

	private final int blockSize;
	private final int macLength;
	private MessageDigest md;
	private byte[] ipad;
	private byte[] opad;

	protected DigestAlgorithm(String hashName, int blockSize, int macLength) {
		this.md = MessageDigest.getInstance(hashName);
		this.blockSize = blockSize;
		this.macLength = macLength;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			DigestAlgorithm copy = (DigestAlgorithm) getClass().getDeclaredConstructor().newInstance();
			copy.md = (MessageDigest) md.clone();
			// The pads are shared by reference; engineInit always builds new arrays instead of
			// writing into them, so a later init of either object leaves the other unchanged.
			copy.ipad = ipad;
			copy.opad = opad;
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (params != null)
			throw new InvalidAlgorithmParameterException("HMAC takes no parameters");
		byte[] k = key.getEncoded();
		if (k == null)
			throw new InvalidKeyException("key has no encoding");
		// A key longer than the block is replaced by its hash, and shorter keys are zero-filled to
		// blockSize in the loop below.
		if (k.length > blockSize) {
			md.reset();
			k = md.digest(k);
		}
		ipad = new byte[blockSize];
		opad = new byte[blockSize];
		for (int i = 0; i < blockSize; i++) {
			byte b = i < k.length ? k[i] : 0;
			ipad[i] = (byte) (b ^ 0x36);
			opad[i] = (byte) (b ^ 0x5c);
		}
		engineReset();
	}

	@Override
	protected byte[] engineDoFinal() {
		// The inner digest covers the inner pad and the message, and the outer one is hash(opad ||
		// inner).
		byte[] inner = md.digest();
		md.update(opad);
		md.update(inner);
		byte[] mac = md.digest();
		engineReset();
		return mac;
	}

	@Override
	protected int engineGetMacLength() {
		return macLength;
	}

	@Override
	protected void engineReset() {
		md.reset();
		md.update(ipad);
	}

	@Override
	protected void engineUpdate(byte input) {
		md.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		md.update(input, offset, len);
	}
}
