/*
 * Wraps a SignatureSpi engine chosen by name in getInstance, and every public call except clone
 * first passes checkAccess against the CryptoContext status. A caller must call initSign or
 * initVerify before update, sign or verify, because those methods check the state field that the
 * init methods set. Calling an init method again switches the role, and nothing here sets the
 * state back to uninitialized.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.kcdsa.KCDSA;
import dorlato.jce.provider.rsa.Md5DigestInfo;
import dorlato.jce.provider.rsa.Sha1DigestInfo;
import dorlato.jce.provider.rsa.Sha1Mgf1DigestInfo;
import dorlato.jce.provider.rsa.Sha256DigestInfo;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class Signature {

	/////////////////////////////////////////////////
	/// constants ///////////////////////////////////
	private static final int STATE_UNINITIALIZED = 0;
	/**
	 * STATE_SIGN allows update and sign, and STATE_VERIFY allows update and verify.
	 */
	private static final int STATE_SIGN = 2;
	private static final int STATE_VERIFY = 3;
	/////////////////////////////////////////////////
	/// attributes //////////////////////////////////
	private String algorithm;
	private SignatureSpi signatureSpi;
	private int state = STATE_UNINITIALIZED;
	/**
	 * Set once in getInstance and never changed, so an instance created while holding the lock
	 * keeps its power-up-test access for its whole life.
	 */
	private boolean lockHeld = false;

	/////////////////////////////////////////////////
	/// constructors ////////////////////////////////
	private Signature(String algorithm){
		this.algorithm = algorithm;
	}
	
	/////////////////////////////////////////////////
	/// permission check ////////////////////////////
	private static void checkAccess(Signature sig) {
		// Power-up is ensured before the status is read, so the switch below sees the status as it
		// stands after any power-up work.
		CryptoContext.getInstance().ensurePowerUp();
		int status = CryptoContext.getInstance().getStatus();
		
		String alg = sig.algorithm;
		boolean lock = sig.lockHeld;
		
		// Status 4 admits every algorithm, 5 admits only the listed names, 2 admits only instances
		// with lockHeld, 9 throws with the context's message, and any other status throws.
		switch (status) {
		case 4: // GENERAL_MODE
			break;
		case 5: // APPROVED_MODE
			// Both KCDSA variants are stored as "KCDSA" in getInstance, so that stored name is
			// matched here as well.
			if (alg.equals("SHA1withRSA") ||
					alg.equals("SHA1withRSAandMGF1") ||
					alg.equals("SHA1withKCDSA") ||
					alg.equals("HAS160withKCDSA") ||
					alg.equals("KCDSA"))
				break;
			throw new CryptoContextException("non-approved algorithm is denied on APPROVED_MODE");
		case 2: // POWER_UP_TEST_PROCESSING
			// during the power-up test only instances created while holding
			// the CryptoContext lock have access
			if(lock)
				break;
			throw new CryptoContextException("access denied on POWER_UP_TEST_PROCESSING");
			
		case 9: // ON_ERROR
			throw new CryptoContextException("access denied on ON_ERROR, " + CryptoContext.getInstance().getMessage());
		default:
			throw new CryptoContextException("GENERAL_MODE or APPROVED_MODE required");
		}
	}

	/////////////////////////////////////////////////
	/// public static methods ///////////////////////
	public static Signature getInstance(String algorithm){
		// DO NOT DELETE THIS OPERATION
		CryptoContext.getInstance().ensurePowerUp();
		if (algorithm == null)
			throw new IllegalArgumentException("algorithm is null");
		
		Signature sig = null;
		SignatureSpi sigi = null;

		// Names match case-insensitively, but a fixed spelling is stored. For example,
		// "sha1withrsa" stores "SHA1withRSA", which is the exact string the approved-mode list
		// compares.
		if (algorithm.equalsIgnoreCase("MD5withRSA")) {
			sig = new Signature("MD5withRSA");
			sigi = new Md5DigestInfo();
		} else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
			sig = new Signature("SHA1withRSA");
			sigi = new Sha1DigestInfo();
		} else if (algorithm.equalsIgnoreCase("SHA256withRSA")) {
			sig = new Signature("SHA256withRSA");
			sigi = new Sha256DigestInfo();
		} else if (algorithm.equalsIgnoreCase("SHA1withRSAandMGF1")) {
			sig = new Signature("SHA1withRSAandMGF1");
			sigi = new Sha1Mgf1DigestInfo();
		} else if (algorithm.equalsIgnoreCase("HAS160withKCDSA")) {
			// Both KCDSA choices store the name "KCDSA", so getAlgorithm returns "KCDSA" and the
			// hash variant is known only from the string passed to the engine.
			sig = new Signature("KCDSA");
			sigi = new KCDSA("kcdsa1WithHAS160");
		} else if (algorithm.equalsIgnoreCase("SHA1withKCDSA")) {
			sig = new Signature("KCDSA");
			sigi = new KCDSA("kcdsa1WithSHA1");
		} else {
			throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
		}

		sig.signatureSpi = sigi;
		// Thread.holdsLock tests only the current thread, and only at this moment.
		sig.lockHeld = Thread.holdsLock(CryptoContext.LOCK);
		// The check runs after the engine is built, so a name that is not approved, such as
		// MD5withRSA under status 5, throws here and no instance is returned.
		checkAccess(sig);
		return sig;
	}
	
	/////////////////////////////////////////////////
	/// public methods //////////////////////////////
	@Override
	/*
	 *  cloning is not supported
	 */
	public Object clone() throws CloneNotSupportedException{
		// Throws whatever the status, without calling checkAccess.
		throw new CloneNotSupportedException();
	}
	
	public final String getAlgorithm(){
		checkAccess(this);
		return this.algorithm;
	}
	
	public final void initSign(PrivateKey keys) throws InvalidKeyException {
		checkAccess(this);
		signatureSpi.engineInitSign(keys);
		// State changes only after the engine accepts the key, so an InvalidKeyException leaves
		// the previous state in place.
		state = STATE_SIGN;
	}
	
	public final void initVerify(PublicKey keys) throws InvalidKeyException{
		checkAccess(this);
		signatureSpi.engineInitVerify(keys);
		state = STATE_VERIFY;
	}
	
	public final byte[] sign() throws SignatureException{
		checkAccess(this);
		// State stays STATE_SIGN after signing, so more update and sign calls are accepted without
		// calling initSign again.
		if(state!=STATE_SIGN)
			throw new IllegalArgumentException("object not initialized for signing");
		return signatureSpi.engineSign();
	}

	public final void update(byte input) throws SignatureException{
		checkAccess(this);
		if (state != STATE_SIGN && state != STATE_VERIFY)
			throw new IllegalArgumentException("object not initialized for signing or verification");

		signatureSpi.engineUpdate(input);
	}
	
	public final void update(byte[] input) throws SignatureException{
		// A null input throws NullPointerException at input.length, before checkAccess runs.
		update(input, 0, input.length);
	}

	public final void update(byte[] input, int offset, int len) throws SignatureException{
		checkAccess(this);
		if (state != STATE_SIGN && state != STATE_VERIFY)
			throw new IllegalArgumentException("object not initialized for signing or verification");

		signatureSpi.engineUpdate(input, offset, len);
	}
	
	public final boolean verify(byte[] input) throws SignatureException {
		checkAccess(this);
		// An instance set up with initSign is rejected here, even though it accepts update.
		if (state != STATE_VERIFY)
			throw new IllegalArgumentException("object not initialized for verification");

		return signatureSpi.engineVerify(input);
	}
	
}
