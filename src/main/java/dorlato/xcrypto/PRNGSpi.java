package dorlato.xcrypto;

/**
 * Engine contract for PRNG; coreSetSeedKey is reached only in KAT test mode.
 */
public abstract class PRNGSpi {
	/* 
	 * Sets the internal seed key; used in KAT test mode.
	 */
	protected abstract void coreSetSeedKey(byte[] seed);
	
	protected abstract byte[] engineGenerateSeed(int numBytes);
	
	protected abstract void engineNextBytes(byte[] buf);
	
	protected abstract void engineSetSeed(byte[] seed);
	
	protected abstract void setKATTestMode(boolean ktm);
}
