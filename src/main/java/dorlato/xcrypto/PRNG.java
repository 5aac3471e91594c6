package dorlato.xcrypto;

import dorlato.jce.provider.prng.AriaRng;
import dorlato.jce.provider.prng.DSA_RNG_SHA1;
import dorlato.jce.provider.prng.DsaRngSeed;
import dorlato.jce.provider.prng.KCDSA_RNG_HAS160;

import java.security.SecureRandom;

/**
 * This <code>PRNG</code> class provides pseudo-random number generation.
 * <p>
 * Every operation is checked against the current status of the
 * {@link CryptoContext}.
 */
public class PRNG extends SecureRandom {
	
	/**
	 * Fixed serial version, because SecureRandom is Serializable.
	 */
	private static final long serialVersionUID = -8645610203521871906L;
	
	/** algorithm - instance **/
	private String algorithm;
	
	private PRNGSpi prngSpi = null;
	/**
	 * Captured once at creation; it is the only way an instance may work during the power-up test.
	 */
	private boolean lockHeld = false;
	/**
	 * setSeedKey works only while this is true; it must stay in step with the flag passed to the
	 * engine.
	 */
	private boolean katTestMode = false;

	/////////////////////////////////////////////////
	/// constructors ////////////////////////////////
	private PRNG(String algorithm) {
		this.algorithm = algorithm;
	}

	/////////////////////////////////////////////////
	/// permission check ////////////////////////////
	private static void checkAccess(PRNG prng) {
		CryptoContext.getInstance().ensurePowerUp();

		int status = CryptoContext.getInstance().getStatus();
		String alg = prng.algorithm;
		boolean lock = prng.lockHeld;

		switch (status) {
		case 4: // GENERAL_MODE
			break;
		case 5: // APPROVED_MODE
			//DSA-RNG-SHA1, DSA-RNG-ARIA, DSA-RNG-SEED, KCDSA-RNG-HAS160
			if (alg.equals("DSA-RNG-SHA1") || alg.equals("DSA-RNG-ARIA") || alg.equals("DSA-RNG-SEED")
					|| alg.equals("KCDSA-RNG-HAS160"))
				break;
			throw new CryptoContextException("non-approved algorithm is denied on APPROVED_MODE");
		case 2: // POWER_UP_TEST_PROCESSING
			// during the power-up test only instances created while holding
			// the CryptoContext lock have access
			if (lock)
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
	
	
	/**
	 * Returns a <code>PRNG</code> instance for the given algorithm.
	 * <p>
	 * @param algorithm the name of the algorithm requested.
	 * @return A new <code>PRNG</code> instance.
	 * @exception IllegalArgumentException if the algorithm is null or not supported.
	 */
	public static PRNG getPRNGInstance(String algorithm) {	
		// DO NOT DELETE THIS OPERATION
		CryptoContext.getInstance().ensurePowerUp();
		if (algorithm == null)
			throw new IllegalArgumentException("algorithm is null");

		PRNG prng = null;
		PRNGSpi prngi = null;
		// Names match case-insensitively and are stored in the canonical upper-case form that the
		// approved-mode check compares.
		if (algorithm.equalsIgnoreCase("DSA-RNG-SHA1")) {
			prng = new PRNG("DSA-RNG-SHA1");
			prngi = new DSA_RNG_SHA1();
		}else if(algorithm.equalsIgnoreCase("DSA-RNG-ARIA")){
			prng = new PRNG("DSA-RNG-ARIA");
			prngi = new AriaRng();
		}else if(algorithm.equalsIgnoreCase("DSA-RNG-SEED")){
			prng = new PRNG("DSA-RNG-SEED");
			prngi = new DsaRngSeed();
		}else if(algorithm.equalsIgnoreCase("KCDSA-RNG-HAS160")){
			prng = new PRNG("KCDSA-RNG-HAS160");
			prngi = new KCDSA_RNG_HAS160();
		}else{
			throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
		}

		prng.prngSpi = prngi;
		// Must be set before checkAccess, which reads it in POWER_UP_TEST_PROCESSING.
		prng.lockHeld = Thread.holdsLock(CryptoContext.LOCK);
		checkAccess(prng);
		return prng;
	}

	/////////////////////////////////////////////////
	/// public methods //////////////////////////////
	
	
	/**
	 * Returns a cloned PRNG instance
	 */
	@Override
	public Object clone() {
		checkAccess(this);
		// make clone object
		PRNG prng = new PRNG(this.algorithm);
		// The engine is shared, not copied: the clone and the original draw from one generator,
		// and the clone's KAT flag starts false.
		prng.prngSpi = this.prngSpi;
		prng.algorithm = new String(this.algorithm);
		prng.lockHeld = this.lockHeld;

		return prng;
	}

	/**
	 * Returns the name of the specified algorithm supported by this <code>PRNG</code> object.
	 * 
	 * @return the PRNG algorithm name.
	 */
	@Override
	public final String getAlgorithm() {
		checkAccess(this);
		return algorithm;
	}
	

	/**
	 * Generates a user-specified number of random bytes.
	 * <p>
	 * 
	 * @param buf the array to be filled in with random bytes.
	 */
	@Override
	public synchronized void nextBytes(byte[] buf){
		checkAccess(this);
		// Synchronized, so concurrent callers never run the shared engine at the same time through
		// this object.
		prngSpi.engineNextBytes(buf);
	}
	
	
	/**
	 * Switches KAT test mode on or off.
	 * KAT test mode enables setting the seed key used in the PRNG
	 * through {@link #setSeedKey(byte[])}.
	 * <p>
	 * Note:
	 * 	This is just for testing the PRNG algorithm itself - do not use KAT test mode for regular random generation
	 * <p>
	 * @param mode if true, KAT test mode is activated
	 */
	public void setKATTestMode(boolean mode){
		checkAccess(this);
		// The local flag is set before the engine call; if the engine throws, the two can
		// disagree.
		katTestMode = mode;
		prngSpi.setKATTestMode(mode);
	}

	/**
	 * Reseeds this PRNG with the given seed.
	 * @param seed value that is used as the base to generate the initial seed
	 */
	@Override
	public synchronized void setSeed(byte[] seed){
		checkAccess(this);
		prngSpi.engineSetSeed(seed);
	}
	
	/**
	 * Reseeds this PRNG with the given seed key. If the user want set this PRNG with specific key<br>
	 * this method is only effective in KAT test mode<br>
	 * otherwise, runtime exception occurs and do nothing else<br>
	 * @param seed seed that is used to set the internal key
	 */
	public synchronized void setSeedKey(byte[] seed){
		checkAccess(this);
		// Outside KAT test mode the seed key is refused before the engine sees it.
		if(!katTestMode)
			throw new RuntimeException("could not use this method non KAT mode");
		prngSpi.coreSetSeedKey(seed);
	}
}
