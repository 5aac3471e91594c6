/*
 * Abstract signature engine that Signature drives. Signature calls engineInitSign(PrivateKey) or
 * engineInitVerify first, then the engineUpdate methods, and then engineSign or engineVerify, in
 * whatever role the last init chose.
 */
package dorlato.xcrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class SignatureSpi {
	protected abstract void engineInitSign(PrivateKey key) throws InvalidKeyException;

	protected abstract void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException;

	protected abstract void engineInitVerify(PublicKey key) throws InvalidKeyException;

	protected abstract void engineSetParameter(String signatureName, Object value);

	protected abstract void engineSetParameter(AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException;

	/**
	 * Signature calls this only while in STATE_SIGN, which means after engineInitSign has returned
	 * normally.
	 */
	protected abstract byte[] engineSign() throws SignatureException;

	protected abstract void engineUpdate(byte b) throws SignatureException;

	protected abstract void engineUpdate(byte[] b, int off, int len) throws SignatureException;

	/**
	 * Signature returns this result unchanged from verify.
	 */
	protected abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;
}
