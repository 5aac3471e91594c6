package com.ellazo.security.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Calls follow a fixed order. First init with the parameters, then any number of update calls,
 * then doFinal, which writes getMacSize() bytes into out at outOff. The out array must have at
 * least that much room after the offset. reset starts a new computation over fresh input.
 */
public interface Mac
{
	/**
     * Initialise the Mac.
     * 
     * @param params the parameters required to set up the MAC.
     */
    void init(CipherParameters params);

    /**
     * Return the name of the algorithm the MAC implements.
     * 
     * @return the name of the algorithm the MAC implements.
     */
    String getAlgorithmName();

    /**
     * Return the size of the MAC output (in bytes).
     * 
     * @return the size of the MAC output (in bytes).
     */
    int getMacSize();

    /**
     * add a single byte to the Mac for processing.
     * 
     * @param in
     *            the byte to be processed.
     */
    void update(byte in);

    /**
     * add a range of bytes to the Mac for processing.
     * 
     * @param in
     *            the array containing bytes to be processed.
     * @param inOff
     *            the start of the range in the input array to be processed.
     * @param len
     *            the length of the range to be processed.
     */
    void update(byte[] in, int inOff, int len);

    /**
     * Compute the final stage of the Mac writing the output to the out
     * parameter.
     * 
     * @param out
     *            the array the Mac is to be output to.
     * @param outOff
     *            the offset from which the Mac is to be output.
     * @return the number of bytes written into out.
     */
    int doFinal(byte[] out, int outOff);

    /**
     * Reset the Mac.
     */
    void reset();

}
