/*
 * Generates KCDSA domain parameters and key pairs. initialize(size, random) sets hashBits from the
 * modulus size, then searches for p = 2jq + 1 and a generator g whose order divides q; initialize2
 * instead takes p, q and g from a KCDSAParameterSpec and does no search. generateKeyPair reads
 * hashBits, random and the domain parameters from fields, so one of these must run first. It
 * derives the private value x from random bytes mixed with a HAS-160 expansion of fixed text, sets
 * y = g^(x^-1) mod p, and checks the pair with a sign-and-verify round before returning it.
 */
package dorlato.jce.provider.kcdsa;

import dorlato.wcrypto.ByteArrays;
import dorlato.xcrypto.CryptoContext;
import dorlato.xcrypto.KeyPairGeneratorSpi;
import dorlato.xcrypto.MessageDigest;
import dorlato.xcrypto.Signature;
import zenvetia.core.crypto.util.Hex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KCDSAKeyPairGenerator extends KeyPairGeneratorSpi
{

	KCDSAParameterSpec 					params;
	private static final int        primeCertainty = 80; // certainty passed to isProbablePrime
  private BigInteger					subgroupOrder;
  /**
   * Last counter tried while deriving q; after a successful search it is the counter that produced
   * q.
   */
  public int									counter;
  private BigInteger					prime;
  private BigInteger					generator;
  private BigInteger					publicValue;
  private BigInteger					privateValue;
  private BigInteger					modulus;
  private boolean debug = false;

  /**
   * Bit length of p; only 1024 and 2048 pass the checks.
   */
  public int									keySize;
  public SecureRandom 				random;

  /**
   * 160 for a 1024-bit p, 256 for 2048; sets the size of q, of the seed and of the private value.
   */
  public int									hashBits;
  /**
   * hashBits/8 random bytes; j is derived from this seed alone, q from this seed followed by a
   * 4-byte counter.
   */
  public byte[] 							randomSeed;

  public String 							seedText;
  
	KCDSAPrivateKeyDorlato 						privateKey;
	KCDSAPublicKeyDorlato              publicKey;

  // Expands the input to bitLength bits from HAS-160 digests of input || counter byte
  private byte[] deriveBytes(byte[] input, int bitLength)
  {
    // For bitLength 860 this gives 5 whole 20-byte digests, tailLength 8 and unusedBits 4, so 108
    // bytes whose top byte is masked to 0x0F; for 160 it gives one digest and an empty tail.
    int blockCount = bitLength / 160;
    int tailLength = (bitLength % 160 + 8 - 1) / 8;
    int unusedBits = (8 - bitLength % 8) % 8;
    byte[][] blocks = new byte[blockCount + 1][];
    MessageDigest digest = MessageDigest.getInstance("HAS-160");
    for (int m = 0; m < blockCount; m++)
    {
      digest.update(input);
      // Each digest covers the input followed by its index byte.
      digest.update((byte)m);
      blocks[m] = digest.digest();
    }

    digest.update(input);
    digest.update((byte)blockCount);
    // The final digest keeps only its bytes from 20 - tailLength onward, i.e. its last tailLength
    // bytes.
    blocks[blockCount] = ByteArrays.copyFrom(digest.digest(), 20 - tailLength);
    byte[] result = new byte[blockCount * 20 + tailLength];
    int n = 0;

    int m = blocks.length;

    // Blocks are copied from last to first, so the partial block leads and the index-0 digest
    // forms the low-order end.
    while (--m >= 0)
    {
      System.arraycopy(blocks[m], 0, result, n, blocks[m].length);
      n += blocks[m].length;
    }
    // Clears the excess high bits so the value has at most bitLength bits.
    if (unusedBits > 0)
      result[0] = (byte)((255 >>> unusedBits) & result[0]);
    return result;
  }

  protected void initialize2(AlgorithmParameterSpec spec, SecureRandom secureRandom)
  {
    // Throws ClassCastException for any other spec type; the given p, q and g are used as they
    // are.
    params = (KCDSAParameterSpec)spec;

    random = secureRandom;

    seedText = "haenvi~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";
    prime = params.getP();
    subgroupOrder = params.getQ();
    generator = params.getG();
    keySize = params.getP().bitLength();

    if (keySize == 1024)
      hashBits = 160;
    else if (keySize == 2048)
      hashBits = 256;
    else {
      throw new IllegalArgumentException("keysize: invalid size (" + keySize + ")");
    }
  }

  protected void generateDomainParameters()
  {
    // 2^24 counter values are tried per seed before a new seed is drawn.
    int counterRepeat = (int)Math.pow(2.0D, 24.0D);

    // 860 for a 1024-bit p and 1788 for 2048.
    int uLen = keySize - hashBits - 4;
    int byteK2bitLen = hashBits / 8;
    randomSeed = new byte[byteK2bitLen];

		byte[] KUBytes;
		BigInteger j;
		while(true) {
	    random.nextBytes(randomSeed);
      if (debug) System.out.println("uLen : " + uLen);
	    byte[] uloopBytes = deriveBytes(randomSeed, uLen);
      if (debug) System.out.println("1. U = " + Hex.toHexString(uloopBytes));
			KUBytes = new byte[uloopBytes.length];
			System.arraycopy(uloopBytes,0, KUBytes, 0, uloopBytes.length);
			// Sets the top bit and clears bits 4 to 6 of the leading byte, so for 1024 the
			// 108-byte j has exactly 864 bits; the next line makes j odd.
			KUBytes[0] = (byte)((KUBytes[0] | 0x80) & 0x8f);
			KUBytes[uloopBytes.length - 1] = (byte)(KUBytes[uloopBytes.length - 1] | 0x01);
      if (debug) System.out.println("2. J = " + Hex.toHexString(KUBytes));
			j = new BigInteger(1, KUBytes);
      if (debug) System.out.println("3. Prime = " + j.isProbablePrime(primeCertainty));
		if (j.isProbablePrime(primeCertainty))
				break;
		}
    // counter is incremented before use, so the values tried are 1 through 2^24, appended
    // big-endian after the seed.
    for (counter = 0; counter < counterRepeat; ) {
      counter += 1;
      byte[] counterSeed = new byte[byteK2bitLen + 4];
      System.arraycopy(randomSeed, 0, counterSeed, 0, byteK2bitLen);
      counterSeed[byteK2bitLen] = (byte)(counter >>> 24 & 0xFF);
      counterSeed[(byteK2bitLen + 1)] = (byte)(counter >>> 16 & 0xFF);
      counterSeed[(byteK2bitLen + 2)] = (byte)(counter >>> 8 & 0xFF);
      counterSeed[(byteK2bitLen + 3)] = (byte)(counter & 0xFF);
      byte[] byteUloop = deriveBytes(counterSeed, hashBits);
      // Setting the top and bottom bits makes q exactly hashBits bits long and odd.
      byteUloop[0] |= 128;
      byteUloop[byteUloop.length - 1] |= 1;
			
      if (debug) System.out.println("4. U = " + Hex.toHexString(byteUloop));

      subgroupOrder = new BigInteger(1, byteUloop);
      // For 1024, j has 864 bits and q 160, so 2jq + 1 has 1024 or 1025 bits; the size check
      // rejects the longer case.
      prime = BigInteger.valueOf(2L).multiply(j).multiply(subgroupOrder);
      prime = prime.add(BigInteger.ONE);
      if ((prime.bitLength() > keySize) && (debug)) System.out.println("5. Psize = " + (prime.bitLength() > keySize));
      if (prime.bitLength() > keySize) continue; 
			if (!subgroupOrder.isProbablePrime(primeCertainty))
			{
				if (debug) System.out.println("Q pass");
				continue;
			}
			if (!prime.isProbablePrime(primeCertainty))
      {
				if (debug) System.out.println("P pass");
				continue;
			}
      if (debug) System.out.println("6. Qvl = " + Hex.toHexString(subgroupOrder.toByteArray()));
      if (debug) System.out.println("6. Pvl = " + Hex.toHexString(prime.toByteArray()));

			// A random h of keySize/8 bytes, reduced mod p, is raised to 2j; then g^q = h^(p-1),
			// which is 1 mod p for h not divisible by p, so the order of g divides q.
			byte[] generatorBytes = new byte[keySize / 8];
			random.nextBytes(generatorBytes);
			generator = new BigInteger(1, generatorBytes);
			generator = generator.mod(prime);
			BigInteger o64 = j.multiply(BigInteger.valueOf(2L));
			generator= generator.modPow(o64, prime);

			if (debug) System.out.println("6. G = " + Hex.toHexString(generator.toByteArray()));
			// g equal to 1 restarts the whole search with a new seed and j, not just a new h.
			if (generator.compareTo(BigInteger.ONE) == 0)
			{
				this.generateDomainParameters();
				return;
			}
			// params is replaced only here, once p, q and g are all accepted.
			params = new KCDSAParameterSpec(prime,subgroupOrder,generator);
      return;
    }
    // All 2^24 counters failed for this seed, so the search starts over with a fresh one.
    this.generateDomainParameters();
  }

  @Override
  protected KeyPair generateKeyPair()
  {

	// 20 bytes for hashBits 160, 32 for 256.
	int 							keySizeByte = hashBits / 8;
	byte[] 						randomArray = new byte[keySizeByte];
	BigInteger				paramA1;
	BigInteger				paramSeed;
	
  random.nextBytes(randomArray);
	paramA1 = new BigInteger(1, randomArray);

	// getBytes uses the platform default charset; the same text and hashBits give the same seed on
	// every call, so the per-key randomness comes from a1.
	byte[] seeds = deriveBytes(seedText.getBytes(), hashBits);
  paramSeed = new BigInteger(1, seeds);
  if (debug) System.out.println("XXXX XSEED = " + Hex.toHexString(paramSeed.toByteArray()));
  modulus = BigInteger.valueOf(2L).pow(hashBits);
	BigInteger a1a2;
	a1a2 = paramA1.add(paramSeed).mod(modulus);

	// toByteArray adds a leading zero byte when the top bit is set; dropping it leaves only
	// magnitude bytes to hash.
	byte[] bytea1a2 = a1a2.toByteArray();
	if (bytea1a2[0] == 0) bytea1a2 = ByteArrays.copyFrom(bytea1a2,1);
  if (debug) System.out.println("XXXX XVAL = " + Hex.toHexString(bytea1a2));
		
  // Read as signed, so a leading byte of 0x80 or more gives a negative number; BigInteger.mod then
  // yields a result in [0, q).
  privateValue = new BigInteger(deriveBytes(bytea1a2,hashBits));
  if (debug) System.out.println("XXXX X1 = " + Hex.toHexString(privateValue.toByteArray()));
	privateValue = privateValue.mod(subgroupOrder);
  if (debug) System.out.println("XXXX X2 = " + Hex.toHexString(privateValue.toByteArray()));

	// Same mixing as for the private value: (x + seed) mod 2^hashBits, stripped of a zero sign
	// byte, expanded and added to a1.
	byte[] byteX2Seed = privateValue.add(paramSeed).mod(modulus).toByteArray();
	if (byteX2Seed[0] == 0) byteX2Seed = ByteArrays.copyFrom(byteX2Seed,1);
	BigInteger byteY1 = paramA1.add(new BigInteger(1,deriveBytes(byteX2Seed, hashBits)).mod(modulus));

	// modInverse throws ArithmeticException when x is 0; this lies outside the try block below.
	BigInteger modinverse = privateValue.modInverse(subgroupOrder);
  if (debug) System.out.println("XXXX modinverse = " + Hex.toHexString(modinverse.toByteArray()));
	publicValue = generator.modPow(modinverse, prime);
  if (debug) System.out.println("XXXX Y = " + Hex.toHexString(publicValue.toByteArray()));
	// z keeps the low 512 bits of y for the debug trace.
	BigInteger modulus2 = BigInteger.valueOf(2L).pow(512);
	BigInteger zPublicValue = publicValue.mod(modulus2);
  if (debug) System.out.println("XXXX Z = " + Hex.toHexString(zPublicValue.toByteArray()));
	
  privateKey = new KCDSAPrivateKeyDorlato(params, privateValue);
  publicKey = new KCDSAPublicKeyDorlato(params, publicValue);

  try
  {
  // This BigInteger constructor takes a bit count, so the test message is a random value below
  // 2^20 or 2^32.
  byte[] msg = (new BigInteger(keySizeByte, random)).toByteArray();
  Signature signature = Signature.getInstance("HAS160withKCDSA");
  signature.initSign(privateKey);
  signature.update(msg);
  byte[] sign = signature.sign();
  signature = Signature.getInstance("HAS160withKCDSA");
  signature.initVerify(publicKey);
  signature.update(msg);
  boolean result = signature.verify(sign);

  // CryptoContext decides whether the verification outcome is acceptable; a false answer throws.
  if(!  (CryptoContext.getInstance().conditionalKeyPairTest((result)))  )
  {
	  throw new RuntimeException("KCDSA KeyPair doesn't work");
  }
  }
  catch (Exception ex)
  {
	  // Any exception in the round, including the one thrown just above, is reported as a failed
	  // test, and CryptoContext again decides whether to throw.
	  if(!  (CryptoContext.getInstance().conditionalKeyPairTest((false))) )
	  {
		  throw new RuntimeException("KCDSA KeyPair doesn't work");
	  }
  }
  // The keys also stay in fields for getPrivateKey and getPublicKey.
  return new java.security.KeyPair(publicKey, privateKey);
  }

  @Override
  protected PrivateKey getPrivateKey()
  {
  // null until generateKeyPair has run.
  return privateKey;
  }

  @Override
  protected PublicKey getPublicKey()
  {
  return publicKey;
  }

  @Override
  protected void initialize(int size, SecureRandom secureRandom)
  {
  // keySize and random are set before the size check, so an invalid size still overwrites them
  // before throwing.
  this.keySize = size;
  this.random = secureRandom;
  seedText = "haenvi~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";

  if (this.keySize == 1024)
    this.hashBits = 160;
  else if (this.keySize == 2048)
    this.hashBits = 256;
  else {
    throw new IllegalArgumentException("keysize: invalid size (" + this.keySize + ")");
  }

  // Can take many primality tests; it replaces p, q, g and params.
  generateDomainParameters();
  }
}
