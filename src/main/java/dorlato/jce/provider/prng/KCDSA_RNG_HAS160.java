/*
 * Generates pseudorandom bytes from a 160-bit state that HAS-160 based derivation advances, and
 * outside KAT mode compares each output block with the previous one. The constructor seeds state
 * from gatherEntropy through engineGenerateSeed. engineSetSeed sets a separate user seed, which
 * nextBlock adds into the state before deriving each 20-byte block and again into the feedback
 * that advances the state. engineNextBytes splits a request into those blocks. The static counter
 * and random are shared by all instances.
 */
package dorlato.jce.provider.prng;

import dorlato.util.Base64;
import dorlato.wcrypto.ByteArrays;
import dorlato.xcrypto.CryptoContext;
import dorlato.xcrypto.MessageDigest;
import dorlato.xcrypto.PRNGSpi;
import zenvetia.core.crypto.util.Debug;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

public class KCDSA_RNG_HAS160 extends PRNGSpi {

	private static final long SERIAL_VERSION = 5287347363428959847L;

	/**
	 * Modulus for all state arithmetic, keeping values to 160 bits.
	 */
	protected final static BigInteger TWO_POW_160 = BigInteger.valueOf(2).pow(160);
	protected static int B_BITS_LEN = 160;
	protected static int B_BYTES_LEN = 20;
	protected static Random rnd = new SecureRandom();

	/**
	 * When true, blocks are recorded without the continuous comparison; beforeBytes holds the
	 * previous block and persists across calls.
	 */
	protected boolean katMode = false;
	protected byte[] beforeBytes = null;

	/**
	 * Public and not final; at its initial 2^160 the reduction in nextBlock leaves a 160-bit
	 * derived value unchanged.
	 */
	public static BigInteger Q = TWO_POW_160;


	/**
	 * Stays zero until engineSetSeed; it is added to state and to z in nextBlock, never stored
	 * into them.
	 */
	private BigInteger userSeed = BigInteger.ZERO;
	private BigInteger state = null;

	public KCDSA_RNG_HAS160() {
		super();
		reseed();
	}

	/**
	 * Derives pseudorandom bytes of the given bit length from a seed with HAS-160.
	 *
	 * @param seed
	 *            a seed key used to derive pseudorandom bytes.
	 * @param bitLen
	 *            a bit length of the result.
	 * @return a derived pseudorandom bytes.
	 */
	private byte[] deriveBytes(final byte[] seed, final int bitLen) {
		// Example, bitLen 170: quot 1, rem 10, remBytesLen 2, adjust 6, so a full digest of
		// seed||0 plus the piece of the seed||1 digest from index 18, 22 bytes in all, with
		// result[0] masked by 0x03 to keep 10 bits; for bitLen 160 rem is 0 and the final piece
		// adds no bytes.
		final int quot = bitLen / 160;
		final int rem = (bitLen % 160);
		final int remBytesLen = (rem + 8 - 1) / 8;
		final int adjust = (8 - (rem % 8)) % 8;

		byte[][] bytes = new byte[quot + 1][];
		MessageDigest has160Hash = MessageDigest.getInstance("HAS-160");

		for (int i = 0; i < quot; i++) {
			has160Hash.update(seed);
			// The counter byte is cast from int, so it wraps after 255 blocks.
			has160Hash.update((byte) i);
			bytes[i] = has160Hash.digest();
		}
		has160Hash.update(seed);
		has160Hash.update((byte) quot);
		bytes[quot] = ByteArrays.copyFrom(has160Hash.digest(), 20 - remBytesLen);

		byte[] result = new byte[quot * 20 + remBytesLen];

		// copy bytes into one buffer
		int destPos = 0;
		int i = bytes.length;
		// Copies the pieces in reverse index order, so the partial piece comes first and the
		// digest for counter 0 comes last.
		while (--i >= 0) {
			System.arraycopy(bytes[i], 0, result, destPos, bytes[i].length);
			destPos += bytes[i].length;
		}
		// check adjustment request
		if (adjust > 0) {
			// don't need to check the length of result
			result[0] = (byte) ((0xff >>> adjust) & result[0]);
		}
		return result;
	}

	/**
	 * Big-endian eight-byte encoding of a long, most significant byte first.
	 */
	private static byte[] longToBytes(final long l) {
		return (new byte[] {
				(byte) ((l & 0xff00000000000000L) >>> 56),
				(byte) ((l & 0x00ff000000000000L) >>> 48),
				(byte) ((l & 0x0000ff0000000000L) >>> 40),
				(byte) ((l & 0x000000ff00000000L) >>> 32),
				(byte) ((l & 0x00000000ff000000L) >>> 24),
				(byte) ((l & 0x0000000000ff0000L) >>> 16),
				(byte) ((l & 0x000000000000ff00L) >>> 8),
				(byte) (l & 0x00000000000000ffL)
		});
	}

	/**
	 * Static, so every instance shares it; each gatherEntropy call hashes a new counter value.
	 */
	private static long counter = 1;
	private static Random random = new SecureRandom();


	/**
	 * Collects entropy from several local sources into a chain of SHA256 digests.
	 *
	 * @return the concatenated digests.
	 */
	private byte[] gatherEntropy() {
		// One running SHA256 digest absorbs every source in turn; after each source a clone is
		// finalized and appended, so each appended digest covers all sources so far while md keeps
		// accumulating.
		byte[] entropy = new byte[0];
		MessageDigest md = null;
		try {
			/* system clock in milliseconds */

				md = MessageDigest.getInstance("SHA256");
				md.update(longToBytes(System.currentTimeMillis()));
				entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));

				/* an MD hash of system properties, if available */

					Properties systemProperties = System.getProperties();
					Enumeration<?> propertyNames = systemProperties.propertyNames();
					while (propertyNames.hasMoreElements()) {
						String name = (String) propertyNames.nextElement();
						String value = systemProperties.getProperty(name);
						md.update(name.getBytes());
						md.update(value.getBytes());
					}
					entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));


					/* partial MD hash of temp-dir file names, if available */

						File dir = new File(systemProperties.getProperty ("java.io.tmpdir") );
						if (dir.exists() && dir.isDirectory()) {
							File[] childFiles = dir.listFiles() ;
							// Hashes name, size and modification time of up to 100 children picked
							// at random with replacement, so some may repeat and others be
							// skipped.
							for (int i = 0, n = Math.min(childFiles.length, 100); i < n; i++) {
								File child = childFiles[ random.nextInt( childFiles.length ) ];
								md.update(child.getName().getBytes()) ;
								md.update(new StringBuffer().append(child.length()).toString().getBytes());
								md.update(new StringBuffer().append(child.lastModified()).toString().getBytes());
							}
							entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));
						}

							/* partial MD hash of machine ID, if available */

								md.update(InetAddress.getLocalHost().toString().
												getBytes());
								entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));


								/* partial MD hash of object ID's and hash codes */

									md.update(
											new StringBuffer()
													.append(this.hashCode())
													.append("::")
													.append(new Object().hashCode())
													.append("::")
													.append(counter++)
													.toString()
													.
														getBytes());
									entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));


									/* partial MD hash of local-unique bytes */

										byte[] hashA = new byte[32];
										random.nextBytes(hashA);
										md.update(hashA);
										entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));


											/* partial MD hash of hash codes and the local-unique bytes */

												md.update(
														new StringBuffer()
																.append(this.hashCode())
																.append("::")
																.append(new Object().hashCode())
																.append("::")
																.append(
																		Base64
																				.encode(hashA))
																.toString()
																.
																	getBytes());
												entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));


												/* runtime memory figures */

													Runtime run = Runtime.getRuntime();
													md.update(longToBytes(run.totalMemory()));
													entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));

													md.update(longToBytes(run.freeMemory()));
													entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));




		} catch(Exception nex) {
				// On an exception, its text and the low byte of its hash code are hashed in and
				// their two digests appended to what was gathered; sources after the failing step
				// are skipped.
				md.update(nex.toString().getBytes());
				try {
				entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));
				} catch(CloneNotSupportedException cnse) {
					// should not occur
				}
				md.update((byte)nex.hashCode());
				try {
				entropy = ByteArrays.concat(entropy, (((MessageDigest)md.clone()).digest()));
				} catch(CloneNotSupportedException cnse) {
					// should not occur
				}

				return entropy;
		}
		return entropy;
	}

	private void reseed() {
		// Replaces state with a new 160-bit value from 20 fresh seed bytes.
		coreSetSeedKey(engineGenerateSeed(20));
	}

	@Override
	protected void coreSetSeedKey(byte[] seed) {
		// Signum 1 reads the seed as an unsigned big-endian integer.
		state = new BigInteger(1, seed);
	}

	@Override
	protected byte[] engineGenerateSeed(int length) {
		byte[] result = new byte[length];
		// Fixed salt prefixed to the gathered entropy before stretching.
		byte[] salt = "wntlrghltkqlxldnjrtm".getBytes();
		try {
			MessageDigest sha256Hash = MessageDigest.getInstance("SHA256");
			byte[] oS = ByteArrays.concat(salt, gatherEntropy());
			// Stretches the input with 1024 chained SHA256 passes before any output is taken.
			for (int i = 0; i < 1024; i++) {
				oS = sha256Hash.digest(oS);
			}
			// Fills the result one digest at a time, hashing again between chunks; e.g. length 40
			// takes all 32 bytes of one digest then 8 of the next, and length 0 returns an empty
			// array.
			for (int offset = 0; offset < length;) {
				int wLen = Math.min(length - offset, oS.length);
				System.arraycopy(oS, 0, result, offset, wLen);
				offset += wLen;
				oS = sha256Hash.digest(oS);
			}
			return result;
		} catch (Exception ex) {
			throw new IllegalArgumentException("seed-generator is unavailable : \n"
					+ Debug.logException(ex));
		}
	}

	/**
	 * Produces the next 20-byte output block and advances the state.
	 *
	 * @return a next output block.
	 */
	private synchronized byte[] nextBlock() {
		// Reseeding repeats until state differs from userSeed.
		while (userSeed.compareTo(state) == 0) { // user seed and state can be equal;
																					// in that case, reseed the state
			reseed();
		}
		// toByteArray can return 21 bytes when the top bit is set, or fewer than 20 for small
		// values; the loops below bring it to exactly 20 bytes, so deriveBytes hashes a
		// fixed-length input here.
		byte[] state_bytes = state.add(userSeed).mod(TWO_POW_160).toByteArray();

		while (state_bytes.length > B_BYTES_LEN)
			state_bytes = ByteArrays.copyFrom(state_bytes, 1);
		while (state_bytes.length < B_BYTES_LEN)
			state_bytes = ByteArrays.concat(new byte[1], state_bytes);

		// The output z comes from state plus userSeed, taken before state changes.
		state_bytes = deriveBytes(state_bytes, B_BITS_LEN);
		BigInteger z = new BigInteger(1, state_bytes).mod(Q);

		// ztemp = (z+userSeed) mod 2^B
		byte[] ztemp = (z.add(userSeed)).mod(TWO_POW_160).toByteArray();
		// adjust ztemp length
		while (ztemp.length > B_BYTES_LEN)
			ztemp = ByteArrays.copyFrom(ztemp, 1);
		while (ztemp.length < B_BYTES_LEN)
			ztemp = ByteArrays.concat(new byte[1], ztemp);

		// delta derives from z plus userSeed and is added to state mod 2^160, so the next block
		// starts from a new state even with a fixed userSeed.
		BigInteger delta = new BigInteger(1, deriveBytes(ztemp, B_BITS_LEN));
		state = ((state.add(delta)).mod(TWO_POW_160));
		// The returned block is z, brought to 20 bytes the same way as state_bytes.
		byte[] res = z.toByteArray();
		while (res.length > 20)
			res = ByteArrays.copyFrom(res, 1);
		while (res.length < 20)
			res = ByteArrays.concat(new byte[1], res);
		return res;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		// Rounded-up block count; e.g. 45 bytes need 3 blocks filling 20, 20 and 5 bytes. For
		// length 0, maxIdx is 0, so the first block reaching the copy writes nothing and returns,
		// still consuming a block.
		int maxIdx = (bytes.length + 20 - 1) / 20;
		int curIdx = 0;
		try {
			for (;;) {
				byte[] nBlock = nextBlock();
				// In KAT mode each block is only recorded, not compared.
				if (katMode) {
					beforeBytes = new byte[nBlock.length];
					System.arraycopy(nBlock, 0, beforeBytes, 0, nBlock.length);
				} else {
					// beforeBytes stays set across calls, so only the first block of a fresh
					// instance is discarded; a block recorded in KAT mode also counts, and
					// continue leaves curIdx unchanged.
					if (beforeBytes == null) {
						// the first block only primes the continuous test
						beforeBytes = new byte[nBlock.length];
						System.arraycopy(nBlock, 0, beforeBytes, 0, nBlock.length);
						continue;
					}
					// A false test result throws, which the catch below turns into
					// IllegalArgumentException, and no further bytes are written.
					if (!CryptoContext.getInstance().conditionalRNGTest(beforeBytes, nBlock)) {
						throw new Exception("should not beforeBytes is same with nextBytes");
					}
					System.arraycopy(nBlock, 0, beforeBytes, 0, nBlock.length);
				}
				// The last block copies only the remaining bytes, bytes.length minus 20 times
				// curIdx.
				if (curIdx >= (maxIdx - 1)) {
					int offset = curIdx * 20;
					System.arraycopy(nBlock, 0, bytes, offset, bytes.length - offset);
					return;
				}
				System.arraycopy(nBlock, 0, bytes, curIdx * 20, nBlock.length);
				curIdx++;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("random generation failure.\n" + "<caused> "
					+ Debug.logException(e));
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		// Replaces any earlier user seed with its 160-bit HAS-160 derivation; it reaches state
		// only when nextBlock adds it.
		userSeed = (new BigInteger(1, deriveBytes(seed, 160)));
	}

	// for self-checking KAT

	@Override
	protected void setKATTestMode(boolean mode) {
		katMode = mode;
	}
 }
