/*
 * Computes a SHA-1 style 160-bit digest as a MessageDigestSpi engine. engineUpdate collects input
 * into 64-byte blocks. Each time a block fills, bytesToInts packs it big-endian into 16 ints and
 * doDecodeBlock mixes it into the five-int state mdBuffer. engineDigest pads the tail with 0x80,
 * zeros and the bit length, runs the last one or two blocks, returns the state via intsToBytes and
 * resets the instance.
 */
package zenvetia.core.provider.md;

import zenvetia.core.javax.crypto.MessageDigestSpi;

public final class SHA1 extends MessageDigestSpi implements Cloneable {

	/**
	 * Bytes per block; all buffer indexing and padding arithmetic assume 64.
	 */
	private static int     blockSize;
	private byte[]         inputBuffer;
	/**
	 * Count of buffered bytes not yet compressed; engineUpdate keeps it within 0..63 between
	 * calls.
	 */
	private int            inputBufferOffset;
	/**
	 * Bytes fed since the last reset; engineDigest turns it into a bit count by shifting left by
	 * 3.
	 */
	private int            plainTextLength;
	private int[]          mdBuffer;
	
	static {
		blockSize = 64;
	}
	
	public SHA1() { 
		this.inputBuffer = new byte[this.blockSize];
		this.inputBufferOffset = 0;
		this.plainTextLength = 0;
		// Five chaining words; doReset must load the same starting values.
		this.mdBuffer = new int[5];
		this.mdBuffer[0] = 1732584193;
		this.mdBuffer[1] = -271733879;
		this.mdBuffer[2] = -1732584194;
		this.mdBuffer[3] = 271733878;
		this.mdBuffer[4] = -1009589776;
	}
	
	private static final int[] bytesToInts(byte[] data, int offset, int length)
	{
	    int[] ints = new int[(length + 3) / 4];
	    for (int i = 0; i < length; i++)
	        ints[(i / 4)] += ((data[(i + offset)] & 0xFF) << 8 * (3 - i % 4));
	    return ints;
	}
	
	private static void doDecodeBlock(int[] mdBuffer, int[] block)
	{	
	    int[] w = expandBlock(block);
	    
	    // Snapshot of the incoming state, added back after the 80 steps.
	    int[] warr = new int[5];
	    System.arraycopy(mdBuffer, 0, warr, 0, 5);
	    
	    int i = 0;
	    
	    int j = 20;
	    while(i < j)
	    {
	    	// Indices stay 0..4 because each apply method shifts the five words itself; t picks
	    	// the expanded word.
	    	applyRound1(mdBuffer, w, 0, 1, 2, 3, 4, i++);
	    }
	    
	    j = 40;
	    while(i < j)
	    {
	    	applyRound2(mdBuffer, w, 0, 1, 2, 3, 4, i++);
	    }
	    
	    j = 60;
	    while(i < j)
	    {
	    	applyRound3(mdBuffer, w, 0, 1, 2, 3, 4, i++);
	    }
	    
	    j = 80;
	    while(i < j)
	    {
	    	applyRound4(mdBuffer, w, 0, 1, 2, 3, 4, i++);
	    }
	    for (int k = 0; k < 5; ++k)
	    {
	    	mdBuffer[k] += warr[k]; 
	    }
	    
	}
	
	private final void doReset()
	{
	    this.inputBufferOffset = 0;
	    this.mdBuffer[0] = 1732584193;
	    this.mdBuffer[1] = -271733879;
	    this.mdBuffer[2] = -1732584194;
	    this.mdBuffer[3] = 271733878;
	    this.mdBuffer[4] = -1009589776;
	    this.plainTextLength = 0;
	}
	
	private static int[] expandBlock(int[] block)
	{
	    int[] expanded = new int[80];
	    System.arraycopy(block, 0, expanded, 0, 16);
	    for (int i = 16; i < 80; ++i)
	    {
	    	// Each added word is the XOR of four earlier words rotated left by 1, giving 80 words
	    	// from 16.
	    	expanded[i] = (expanded[(i - 3)] ^ expanded[(i - 8)] ^ expanded[(i - 14)] ^ expanded[(i - 16)]);
	    	expanded[i] = (expanded[i] << 1 | expanded[i] >>> 31);
	    }
	    
	    return expanded;
	}
	
	private static void applyRound1(int[] mdBuffer, int[] w, int i, int j, int k, int m, int n, int t)
	{
	    // temp = rotl(a,5) + f + e + w[t] + constant, where f takes c's bit where b is set, else
	    // d's. Then e gets d, d gets c, c gets rotl(b,30), b gets a and a gets temp.
	    int temp = (mdBuffer[i] << 5 | mdBuffer[i] >>> 27) + (mdBuffer[j] & mdBuffer[k] | ~mdBuffer[j] & mdBuffer[m]) + mdBuffer[n] + w[t] + 1518500249;
	    mdBuffer[n] = mdBuffer[m];
	    mdBuffer[m] = mdBuffer[k];
	    mdBuffer[k] = (mdBuffer[j] << 30 | mdBuffer[j] >>> 2);
	    mdBuffer[j] = mdBuffer[i];
	    mdBuffer[i] = temp;
	}
	
	private static void applyRound2(int[] mdBuffer, int[] w, int i, int j, int k, int m, int n, int t)
	{
	    int temp = (mdBuffer[i] << 5 | mdBuffer[i] >>> 27) + (mdBuffer[j] ^ mdBuffer[k] ^ mdBuffer[m]) + mdBuffer[n] + w[t] + 1859775393;
	    mdBuffer[n] = mdBuffer[m];
	    mdBuffer[m] = mdBuffer[k];
	    mdBuffer[k] = (mdBuffer[j] << 30 | mdBuffer[j] >>> 2);
	    mdBuffer[j] = mdBuffer[i];
	    mdBuffer[i] = temp;
	}
	
	private static void applyRound3(int[] mdBuffer, int[] w, int i, int j, int k, int m, int n, int t)
	{
	    // Majority: a bit is set where at least two of b, c, d have it.
	    int temp = (mdBuffer[i] << 5 | mdBuffer[i] >>> 27) + (mdBuffer[j] & mdBuffer[k] | mdBuffer[j] & mdBuffer[m] | mdBuffer[k] & mdBuffer[m]) + mdBuffer[n] + w[t] - 1894007588;

	    mdBuffer[n] = mdBuffer[m];
	    mdBuffer[m] = mdBuffer[k];
	    mdBuffer[k] = (mdBuffer[j] << 30 | mdBuffer[j] >>> 2);
	    mdBuffer[j] = mdBuffer[i];
	    mdBuffer[i] = temp;
	}
	
	private static void applyRound4(int[] mdBuffer, int[] w, int i, int j, int k, int m, int n, int t)
	{
	    int temp = (mdBuffer[i] << 5 | mdBuffer[i] >>> 27) + (mdBuffer[j] ^ mdBuffer[k] ^ mdBuffer[m]) + mdBuffer[n] + w[t] - 899497514;
	    mdBuffer[n] = mdBuffer[m];
	    mdBuffer[m] = mdBuffer[k];
	    mdBuffer[k] = (mdBuffer[j] << 30 | mdBuffer[j] >>> 2);
	    mdBuffer[j] = mdBuffer[i];
	    mdBuffer[i] = temp;
	}
	
	private static final byte[] intsToBytes(int[] ints)
	{
	    byte[] bytes = new byte[ints.length * 4];
	    for (int i = 0; i < bytes.length; ++i)
	    {
	        // Most significant byte first; five words give 20 bytes.
	        bytes[i] = (byte)(ints[(i / 4)] >>> 8 * (3 - i % 4));
	    }
	    return bytes;
	}
	
	@Override
	public final Object clone() {
		// Every mutable field is overwritten on a fresh instance, so the copy shares no arrays
		// with this one.
		SHA1 copy = new SHA1();
	    copy.inputBufferOffset = this.inputBufferOffset;
	    copy.plainTextLength = this.plainTextLength;
	    System.arraycopy(this.mdBuffer, 0, copy.mdBuffer, 0, 5);
	    System.arraycopy(this.inputBuffer, 0, copy.inputBuffer, 0, blockSize);
	    return copy;
	}
	
	@Override
	protected final byte[] engineDigest() {
		// pad with 0x80, zeros and the 64-bit message length in bits
		int i = 56 - (this.plainTextLength & 0x3F);
	    // i is the byte count from the offset up to the 8-byte length field. An offset of 56 or
	    // more pushes that field into a second block.
	    if (i <= 0) {
	    	i += 64;
	    }
	    
	    this.inputBuffer[this.inputBufferOffset] = -128;
	    
	    int j;
	    // With 60 bytes fed, i is 60. Bytes 61..63 are zeroed and the block is compressed. The
	    // offset becomes -4, so the loop below, starting at j=4, zeros bytes 0..55.
	    if (i + this.inputBufferOffset > blockSize)
	    {
	    	j = blockSize - this.inputBufferOffset;
	    	for (int m = 1; m < j; ++m)
	    	{
	    		this.inputBuffer[(this.inputBufferOffset + m)] = 0;
	    	}
	    	doDecodeBlock(this.mdBuffer, bytesToInts(this.inputBuffer, 0, blockSize));
	    	this.inputBufferOffset = -j;
	    }
	    else
	    {
	    	// With 10 bytes fed, i is 46, bytes 11..55 are zeroed and the offset becomes 56. j
	    	// starts at 1 to keep the 0x80 byte.
	    	j = 1;
	    }
	    
	    for (; j < i; ++j)
	    {
	    	this.inputBuffer[(this.inputBufferOffset + j)] = 0;
	    }
	    this.inputBufferOffset += i;
	    int k = this.plainTextLength;
	    long l = (long) k << 3;
	    for (int n = 0; n < 8; ++n)
	    {
	    	// Bit length, big-endian, fills bytes 56..63.
	    	this.inputBuffer[(this.inputBufferOffset + n)] = (byte)(int)(l >>> (7 - n) * 8 & 0xFF);
	    }
	    doDecodeBlock(this.mdBuffer, bytesToInts(this.inputBuffer, 0, blockSize));
	    byte[] digest = intsToBytes(this.mdBuffer);
	    doReset();
	    return digest;
	}
	
	@Override
	protected final void engineReset() {
		doReset();
	}
	
	@Override
	protected final void engineUpdate(byte b) {
		engineUpdate(new byte[] { b }, 0, 1);
	}
	
	@Override
	protected final void engineUpdate(byte[] input, int offset, int length) {
	int i = length;
    int j = blockSize;
    int k = 0;
    int m;
    // m is the room left in the buffer. Example: offset 50 and length 30 copy 14 bytes and
    // compress, then keep 16 bytes at offset 16.
    while (i >= (m = j - this.inputBufferOffset))
    {
    	System.arraycopy(input, k + offset, this.inputBuffer, this.inputBufferOffset, m);
    	doDecodeBlock(this.mdBuffer, bytesToInts(this.inputBuffer, 0, blockSize));
    	i -= m;
    	this.inputBufferOffset = 0;
    	k += m;
    }
    System.arraycopy(input, k + offset, this.inputBuffer, this.inputBufferOffset, i);
    this.inputBufferOffset += i;
    this.plainTextLength += length;
	
	}
	
}
