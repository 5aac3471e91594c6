/*
 * Base class for a block cipher chosen by a factory method from an "Algorithm/Mode/Padding"
 * string, with padding and unpadding routines for subclasses. getInstance builds the algorithm
 * object, then sets its mode and pad type. Callers then call init with the operation mode and key
 * before doFinal or update. padData and unpadData divide by blockSize, which this class never
 * assigns, so a subclass must set it before either is used.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto;

import com.ellazo.android.exp.fido.uaf.auth.crypto.sign.AlgorithmException;

public class Cipher {
	
	/**
	 * Plain int values; init stores whichever value is passed without checking it.
	 */
	public static int ENCRYPT_MODE = 1, DECRYPT_MODE = 2;
	
	// mode type
	public static int CBCmode = 1, ECBmode = 2;
	
	public static int PKCS5Padding = 1;
	public static int SSLPadding = 2;
	public static int HashPadding = 3;
	// no pad
	public static int NoPadding = 4;
	public static int PKCS1Padding = 5;
	public static int OAEPWithSHA1AndMGF1Padding = 6;
	public static int OAEPWithSHA256AndMGF1Padding = 7;

	/**
	 * Defaults to PKCS5Padding until setPadType is called; getInstance always sets it explicitly.
	 */
	private int padType = PKCS5Padding;
	
	protected int opMode;
	protected int mode;
	protected byte key[];
	
	protected int blockSize;   // block size is specific for algorithm
	protected String algorithmName;
	
	/**
	 * Holds the most recently created object; each getInstance call creates a new one and stores
	 * it here before configuring it.
	 */
	private static Cipher instance;
    /**
     * @brief  create Cipher instance
     * @param  transformation :  Algorithm / Usage / Padding
     * Algorithm : SEED , RSA
     * Usage : CBC , ECB
     * Padding ; PKCS5Padding , SSLPadding , HashPadding , NoPadding(NONE)
     * 
     */
	public static Cipher getInstance(String transformation) throws AlgorithmException {

		// The string needs at least three '/'-separated parts, and fewer parts make a later index
		// access throw ArrayIndexOutOfBoundsException instead of AlgorithmException. Every part is
		// compared case-insensitively.
		String [] strValue = transformation.split("/");
		
		if (strValue[0].equalsIgnoreCase("SEED"))
		{
			// SEED is the only algorithm this factory builds.
			instance = new SEED();
		}
		else if (strValue[0].equalsIgnoreCase("RSA"))
		{
			// RSA 는 이 클래스에서 생성할 수 있는 구현이 없다
			throw new AlgorithmException("not support algorithm");
		}
		else
		{
			throw new AlgorithmException("not support algorithm");
		}
		
		// set mode : CBC, ECB 
		if (strValue[1].equalsIgnoreCase("CBC"))
		{
			instance.setMode(CBCmode);
		}
		else if (strValue[1].equalsIgnoreCase("ECB"))
		{
			instance.setMode(ECBmode);
		}
		else
		{
			throw new AlgorithmException("not support mode");
		}
		
		// set padding : PKCS5Padding , SSLPadding, HashPadding , NoPadding
		// get padding type
		if (strValue[2].equalsIgnoreCase("PKCS5Padding"))
		{
			instance.setPadType(PKCS5Padding);
		}
		else if (strValue[2].equalsIgnoreCase("SSLPadding"))
		{
			instance.setPadType(SSLPadding);
		}
		else if (strValue[2].equalsIgnoreCase("HashPadding"))
		{
			instance.setPadType(HashPadding);
		}
		else if (strValue[2].equalsIgnoreCase("NoPadding") || strValue[2].equalsIgnoreCase("NONE") )
		{
			// "NoPadding" and "NONE" select the same setting.
			instance.setPadType(NoPadding);
		}
		else
		{
			throw new AlgorithmException("not support padding type");
		}
			
		return instance;
	}
	
	public void setPadType(int padType)
	{
		this.padType = padType;
	}
	
	/**
	 * Always adds between 1 and blockSize bytes, so input already a multiple of the block size
	 * gains a full extra block. With blockSize 16, 20 input bytes give padSize 16 - 4 = 12 and a
	 * 32-byte result.
	 */
	protected final byte[] padData(byte[] paddingTarget) throws AlgorithmException {
		if (padType == NoPadding) {
			return paddingTarget;
		}
                
		byte[] paddedData;
		int origLen = paddingTarget.length;
		int padSize = blockSize - (origLen % blockSize); // padding size 계산 
		
		// pad(=~blocksize)만큼의 data를 생성
		paddedData = new byte[origLen + padSize]; 

		// paddedData에 paddingData 채우기
		System.arraycopy(paddingTarget, 0, paddedData, 0, origLen);

		if (padType == PKCS5Padding) {
			// PCKS5padding 의 경우 pad size 만큼 pad size 값으로 채워넣는다
			for (int i = 0; i < padSize; ++i) {
				// With padSize 12, each of the twelve added bytes is 12.
				paddedData[origLen+i] = (byte)padSize;
			} 
		} else if (padType == SSLPadding) {
			// sslpadding 의 경우 마지막 byte 를 pad size 로 계산하기 위해
			// 모든 pad byte 를 padding size -1 값으로 채워넣는다
			for (int i = 0; i < padSize; ++i) {
				// With padSize 12, twelve bytes of value 11 are written; unpadData adds one to the
				// last byte to recover 12.
				paddedData[origLen+i] = (byte)(padSize-1);
			} 
		} else if (padType == HashPadding) {
			// The first pad byte is 0x80 and the rest are zero; with padSize 1, only the 0x80 byte
			// is written.
			paddedData[origLen] = (byte)0x80;
			for (int i = 1; i < padSize; ++i) {
				paddedData[origLen+i] = 0;
			}
		} else {
			// Reached for any padType other than the four handled ones, such as 5 to 7, which
			// setPadType stores without checking.
			throw new AlgorithmException("Unknown padding type");
		}

		return paddedData;
	}
	
	/**
	 * Reverses padData: it reads the pad length from the tail, requires the total length to be a
	 * multiple of blockSize, verifies the PKCS5 or SSL pad bytes, then copies the leading data
	 * bytes.
	 */
	protected final byte[] unpadData(byte[] paddedData) throws AlgorithmException 
	{
		int padLen;
		int i;
		int dataLen;
		byte retval[];

		if (padType == NoPadding) {
			return paddedData;
		}
		
		// bring real data size and padding lenth
		if (padType == PKCS5Padding) {
			// 마지막 byte 에 값을 읽어 pad size를 구한다
			padLen = (int)paddedData[paddedData.length-1];
		} else if (padType == SSLPadding) {
			// A last byte of 11 means 12 pad bytes.
			padLen = paddedData[paddedData.length-1]+1;
		} else if (padType == HashPadding) {
			padLen = 0;
			// Counts trailing zero bytes, then requires 0x80 just before them; padLen then covers
			// the zeros plus the 0x80 byte, so a tail of 80 00 00 gives 3.
			while (paddedData[paddedData.length-1-padLen] == 0) {
				padLen++;
			}
			if (paddedData[paddedData.length-1-padLen] != (byte)0x80)
				throw new AlgorithmException("Invalid padding data");
			else 
				padLen++;
		} else {
			throw new AlgorithmException("Unknown padding type");
		}

		dataLen = paddedData.length-padLen;

		// 원본 data size = input[] - pad size
		retval = new byte[paddedData.length-padLen];

		// 암호문 크기는 블럭사이즈의 배수여야 한다
		if ((paddedData.length % blockSize)!=0) {
			// Runs after the pad length is read, and applies to every padding type except
			// NoPadding.
			throw new AlgorithmException("Invalid encrypted data");
		}

		// PKCS5 또는 ssl pad 검증
		if (padType == PKCS5Padding || padType == SSLPadding) {

			// pad size는 block size 이상 존재할 수 없다
			if ((padLen > blockSize) || (padLen <= 0) ) {
				// A pad length of 0 or below, or one larger than blockSize, is rejected here
				// before the byte-by-byte check. PKCS5 reads the last byte as signed, so a byte of
				// 0x80 or more gives a negative length.
				throw new AlgorithmException("Decryption fail");
			}
			// PKCS5 pad 검증
			if (padType == PKCS5Padding) {
				// pad data size == pad size 여야 한다 
				for (i = 0; i < padLen; ++i) {
					// Compares each of the last padLen bytes with padLen and stops at the first
					// mismatch, so i equals padLen only when all of them match.
					if (paddedData[paddedData.length-1-i]
						!= padLen) {
						break;
					}
				}
			// ssl pad 검증 
			} else if (padType == SSLPadding) {
				// pad data size == pad 값 + 1 이어야 한다 
				for (i = 0; i < padLen; ++i) {
					if ((paddedData[paddedData.length-1-i])+1
						!= padLen) {
						break;
					}
				}
			} else {
                i = 0;
			}

			if (i != padLen) {
				throw new AlgorithmException("Invalid padding data");
			}
		}
		System.arraycopy(paddedData, 0, retval, 0, dataLen);

		return retval;
	}

	/**
	 * Initializes this cipher with a key.
	 * @param opmode cipher operation mode. encrypt or decrypt
	 * @param key the encryption / decryption key
	 */
	public void init(int opmode, byte[] key) {
		// Stores the caller's key array reference as is; neither value is checked here.
		this.opMode = opmode;
		this.key = key;
	}
	
	/**
	 * Initializes this cipher with a key and a set of algorithm.
	 * @param opmode cipher operation mode. encrypt or decrypt
	 * @param key the encryption / decryption key
	 * @param ivSpec 초기 벡터 (이 클래스에서는 사용되지 않음)
	 */
	public void init(int opmode, byte[] key, byte[] ivSpec) throws AlgorithmException {
		this.opMode = opmode;
		this.key = key;
	}
	
	/**
	 * Returns the algorithm name of this <code>Cipher</code> object.
	 * @return the algorithm name of this <code>Cipher</code> object.
	 */
	public String getAlgorithmName() {
		return algorithmName;	
	}
	
	/**
	 * Set mode.<br>
	 */
	public void setMode(int mode) {
		this.mode = mode;
		
	}
	
	/**
	 * Returns the block size (in bytes).
	 * @return the block size (in bytes
	 */
	public int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a multiple-part operation.
	 * The data is encrypted or decrypted, depending on how this cipher was 
	 * initialized.<br>The ciphertext or plaintext is returned.
	 * @param data
	 * @return buffer that stores cipher data
	 * @exception  AlgorithmException 
	 */
	public byte[] doFinal(byte[] data) throws AlgorithmException {
		return null;
	}

	public void update(byte[] data) {
	}
}
