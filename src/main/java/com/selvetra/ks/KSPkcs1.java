/*
 * RSA encryption and signing in the PKCS #1 style, working on integers stored as little-endian
 * 32-bit word arrays. The Rsaes and Rsassa methods turn bytes into words with OS2IP, pad with the
 * Eme or Emsa encoders, exponentiate in RSAEP or RSADP and turn the result back into bytes with
 * I2OSP. Encoded blocks are built at k - 1 bytes, k being the modulus byte length, while
 * ciphertexts and signatures are written at the full k bytes. Padding reads the instance fields
 * hashLength, label and digestType, plus the static KSPkcs7.digestVariant. MGF1 and the OAEP label
 * hash always use SHA-1.
 */
package com.selvetra.ks;

import java.io.Serializable;

public final class KSPkcs1 implements Serializable{
	/**
	 * SHA-1 output length; it sizes the OAEP seed, the lHash slot and each MGF1 block.
	 */
	int hashLength = 20;
	/**
	 * OAEP label, empty by default; only its SHA-1 hash enters DB.
	 */
	byte[] label = new byte[0];
	
	public KSPkcs1 (){
		digestType = DIGEST_SHA2;
	}
	
	public static final int	RSA_INT_SIZE = KSPkcs1PrivateKey.RSA_INT_SIZE + 1;
	public static final int	DIGEST_SHA1 = 1;
	public static final int	DIGEST_SHA2 = 2;
	
	/**
	 * Any value other than DIGEST_SHA1 selects the 32-byte SHA-2 digest in EmsaPkcs1V15Encode,
	 * unless KSPkcs7.digestVariant forces SHA-1.
	 */
	int digestType;
	
	public KSPkcs1 (int digestType) {
		this.digestType = digestType;
	}
	
	public static byte[] I2OSP (int[] I, int ByteSize) {
		
		byte[] result = new byte[ByteSize];
		for (int i = 0 ; i < ByteSize ; i++) {								//loop by byte
			int index = ByteSize - i - 1;
			int pos = (i & 3);												//pos = i % 4, Position of 32Int Word's Byte
			int s = 8 * pos;												//s = position of result[i] in Int	
			result[index]  = (byte)((I[(i >>> 2)] >>> s) & 0xff);
		}
		
		return result;
	}
	
	/**
	 * Inverse of I2OSP, sized (length + 3) / 4 words with the top word zero-filled. Example: 01 02
	 * 03 04 05 gives {0x02030405, 0x01}.
	 */
	public static int[] OS2IP (byte[] result) {
		
		int[] ptr = new int[(result.length + 3) / 4];
		for (int i = 0 ; i < result.length ; i++) {								//loop by byte
			int index = result.length - i - 1;
			int pos = (i & 3);												//pos = i % 4, Position of 32Int Word's Byte
			int s = 8 * pos;												//s = position of result[i] in Int	
			ptr[(i >>> 2)] |= ((result[index] & 0xff) << s);
		}
		
		return ptr;
	}
	
	/**
	 * Same packing after skipping the first SIndex bytes; the key parsers use it to drop leading
	 * zero bytes.
	 */
	public static int[] OS2IP (byte[] result, int SIndex) {
		
		int[] ptr = new int[(result.length - SIndex + 3) / 4];					//return value
		for (int i = 0 ; i < result.length - SIndex ; i++) {					//loop by byte
			int index = result.length - i - 1;
			int pos = (i & 3);													//pos = i % 4, get Position of 32Int Word's Byte
			int s = 8 * pos;													//get s = position of result[i] in Int	
			ptr[(i >>> 2)] |= ((result[index] & 0xff) << s);					//set byte bits
		}

		return ptr;
	}
	
	/**
	 * Takes the k - 1 byte form with no leading zero: hashLength bytes of maskedSeed, then
	 * maskedDB. The seed is unmasked with MGF1(maskedDB) first, because dbMask can only be derived
	 * from the seed.
	 */
	public byte[] EmeOaepDecode (byte[] EM) throws KSException {
		int i = 0, k = 0;
		int EemLen = EM.length;														//EM Length

		byte[] maskedSeed = new byte[hashLength];										//maskedSeed
		System.arraycopy(EM, i, maskedSeed, i, hashLength);
		byte[] maskedDB = new byte[EM.length - hashLength];								//maskedDB
		System.arraycopy(EM, hashLength, maskedDB, 0, EM.length - hashLength);

		byte[] seedMask = MGF(maskedDB, hashLength);									//MGF(maskedDB, hashLen) := MGF1(maskedDB, hashLen)

		byte[] seed = xor(maskedSeed, seedMask);

		byte[] dbMask = MGF(seed, maskedDB.length);

		byte[] DB = xor(maskedDB, dbMask);
		
		// Starting past the lHash slot means a 0x01 inside lHash is never taken as the separator.
		for (k = hashLength ; k < DB.length ; k++)								//find the 0x01 separator
		{
			if(DB[k] == 0x01)
			{
				break;
			}
		}
	
		// Also rejects a separator in the last two positions, so the returned message has at least
		// two bytes.
		if(k >= DB.length - 2)
		{
			throw new KSException(KSX501Name.decode(""));
		}
		else
		{
			byte[] rTransKey = new byte[DB.length - (k + 1)];										//M(Message) after the separator
			System.arraycopy(DB, k + 1, rTransKey, 0, DB.length- (k + 1));
			return rTransKey;
		}
	}
	
	/**
	 * DB = lHash || PS || 0x01 || M. Example: EM_len 127 and a 16-byte M give 127 - 16 - 40 - 1 =
	 * 70 zero PS bytes and a 107-byte DB; an M longer than EM_len - 2 * hashLength - 1 makes the
	 * PS size negative, and the allocation throws.
	 */
	public byte[] EmeOaepEncode (byte[] RSA_DEcrypt_Data,int EM_len) {
		byte[] PS = new byte[EM_len - RSA_DEcrypt_Data.length - hashLength * 2 - 1];		//PS = (EM_len - RSA_DEcrypt_Data.length - hashLen * 2 - 1) Zero Integer
		byte[] DB = new byte[EM_len - hashLength];											//DB = lHash || PS || 0x01 || M
		int index = 0;

		byte[] lHash = new KSSha1().digest(label);										//lHash = Hash(label), also for the empty label
		System.arraycopy(lHash, 0, DB , index, lHash.length);						//lHash Copy
		index += lHash.length;

		System.arraycopy(PS, 0, DB, index, PS.length);									//PS Copy
		index += PS.length;

		DB[index]=(byte)0x01;															//0x01 separator
		index += 1;

		System.arraycopy(RSA_DEcrypt_Data, 0, DB, index, RSA_DEcrypt_Data.length);		//M Copy

		byte[] seed = new KSRand((short) 2).getRandByte(hashLength);	//random seed of hash length

		// Masking order mirrors EmeOaepDecode: dbMask comes from the seed, then seedMask from
		// maskedDB.
		byte[] dbMask = MGF(seed, EM_len - hashLength);								//dbMask

		byte[] maskedDB = xor(DB, dbMask);												//maskedDB

		byte[] seedMask = MGF(maskedDB, hashLength);									//seedMask

		byte[] maskedSeed = xor(seed, seedMask);										//maskedSeed

		byte[] EM = new byte[EM_len];													//(EM= maskedSeed || maskedDB)
		index = 0;
		System.arraycopy(maskedSeed, 0, EM, index, maskedSeed.length);
		index += maskedSeed.length;
		System.arraycopy(maskedDB, 0, EM, index, maskedDB.length);

		return EM;
	}
	
	/**
	 * Accepts EM starting with 0x02 or with 0x00 0x02, skips the nonzero padding up to the first
	 * 0x00 and returns the bytes after it.
	 */
	public byte[] EmePkcs1V15Decode (byte[] EM) throws KSException {
		
		int M_Start = 1;
		
		if (EM.length < 10) {
			throw new KSException (KSX501Name.decode(""));
		}
		
		if (EM[0] != (byte)0x02) {
			if (EM[0] != (byte)0x00 || EM[1] != (byte)0x02) {
				throw new KSException (KSAddress.decode("") + EM[0]);
			} else {
				M_Start++;
			}
		}
		
		// M_Start moves past each byte read, so after a break it points just after the zero; if no
		// zero is found, EM[M_Start - 1] is the last byte tested.
		for (int i = 0 ; i < EM.length - 2 ; i++) {
			if (EM[M_Start++] == (byte)0x00) {								//find 00
				break;
			}
		}
		if (EM[M_Start - 1] != (byte)0x00) {								//no 00 separator found
			throw new KSException (KSX501Name.decode(""));
		}
		
	    // With the 0x02 start this demands at least six nonzero padding bytes; with the 0x00 0x02
	    // start, at least five.
	    if (M_Start < 8) {												//message must start at index 8 at least
			throw new KSException (KSAddress.decode(""));
		}
		
		byte[] M = new byte[EM.length - M_Start];					//message value
		System.arraycopy(EM, M_Start, M, 0, EM.length - M_Start);	//message copy and return value
		return M;
	}
	
	/**
	 * PS gets emLength - |M| - 2 random nonzero bytes, at least eight by the length check;
	 * exceptions escape unchecked through sneakyThrow.
	 */
	public byte[] EmePkcs1V15Encode (byte[] RSADecrypt, int emLength) {
		try {
		if (RSADecrypt.length > emLength - 10) {
			throw new KSException (KSX501Name.decode("") + RSADecrypt.length + KSAddress.decode("") + emLength);
		}
		
		int PSLength = emLength - RSADecrypt.length - 2;		//Length of PS
		KSRand OkRand = new KSRand ((short) 1);
		byte[] RSAPadding = OkRand.getRandByte (PSLength);			//Random RSA Padding
		
		// A zero in PS would be read as the separator by EmePkcs1V15Decode, so each zero is
		// redrawn until it is nonzero.
		for (int i = 0 ; i < RSAPadding.length ; i++) {					//RSAPadding shall not zero
			if (RSAPadding[i] == 0) {
				do {
					RSAPadding [i] = OkRand.getRandByte(1) [0];
				} while (RSAPadding[i] == 0);
			}
		}
		
		byte[] EM = new byte[emLength];									//EM = 0x02 || PS || 0x00 || M
		int index = 0;
		EM[0] = (byte)0x02;
		index += 1;
		System.arraycopy(RSAPadding, 0, EM, index, RSAPadding.length);
		index += RSAPadding.length;
		EM[index] = (byte)0x00;
		index += 1;
		System.arraycopy(RSADecrypt, 0, EM, index, RSADecrypt.length);
		
		return EM;
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}
	
	/**
	 * Builds EM = 0x01 || 0xFF bytes || 0x00 || DigestInfo, where DigestInfo is a DER SEQUENCE of
	 * the KSOid algorithm bytes and an OCTET STRING of the digest.
	 */
	public byte[] EmsaPkcs1V15Encode (byte[] M, int emLength) throws KSException {
		
		byte[] OId;
		byte[] DigestedM;												//digest of M, 32byte or 20byte
		
		if (digestType == DIGEST_SHA1 || KSPkcs7.digestVariant == DIGEST_SHA1) {
			DigestedM = new byte[20];
			KSSha1 sha1 = new KSSha1 ();
			sha1.update (M, 0, M.length);
			sha1.doFinal (DigestedM, 0);
		} else {								//when DigestVariant is Sha2, it default
			DigestedM = new byte[32];
			KSSha2 sha2 = new KSSha2();
			sha2.update(M,  0, M.length);
			sha2.doFinal (DigestedM,  0);
		}
		
		if (digestType == DIGEST_SHA1 || KSPkcs7.digestVariant == DIGEST_SHA1) {	//SHA1 DEFAULT DIGEST VALUE
			OId = new byte[KSOid.digestAlgorithmSha1.length + DigestedM.length + 4];
			System.arraycopy(KSOid.digestAlgorithmSha1, 0, OId, 2, KSOid.digestAlgorithmSha1.length);
			OId[2 + KSOid.digestAlgorithmSha1.length] = 0x04;	//OCTET STRING tag of the digest
			// 0x14 = 20 digest bytes.
			OId[2 + KSOid.digestAlgorithmSha1.length + 1] = 0x14;
			System.arraycopy(DigestedM, 0, OId, 2 + KSOid.digestAlgorithmSha1.length + 2, DigestedM.length);
		} else {
			OId = new byte[KSOid.digestAlgorithmSha2.length + DigestedM.length + 4];
			System.arraycopy(KSOid.digestAlgorithmSha2, 0, OId, 2, KSOid.digestAlgorithmSha2.length);
			OId[2 + KSOid.digestAlgorithmSha2.length] = 0x04;	//OCTET STRING tag of the digest
			// 0x20 = 32 digest bytes.
			OId[2 + KSOid.digestAlgorithmSha2.length + 1] = 0x20;
			System.arraycopy(DigestedM, 0, OId, 2 + KSOid.digestAlgorithmSha2.length + 2, DigestedM.length);
		}
		
		OId[0] = 0x30;
		// Short-form DER length, valid while the body stays under 128 bytes.
		OId[1] = (byte)(OId.length - 2);
		// PS is emLength - OId.length - 2, so this leaves at least eight 0xFF bytes.
		if (emLength < OId.length + 10) {		 	//not enough room for the padding
			throw new KSException (KSAddress.decode("") + emLength);
		}
		
		byte[] PS = new byte[emLength - OId.length - 2];
		for (int i = 0 ; i < PS.length ; i++) {
			PS[i] = (byte)0xFF;
		}
		
		byte[] EM = new byte[emLength];
		EM[0] = (byte)0x01;
		System.arraycopy(PS, 0, EM, 0 + 1, PS.length);
		EM[0 + 1 + PS.length] = 0x00;
		System.arraycopy(OId, 0, EM, 0 + 1  + 1 + PS.length, OId.length);
		
		return EM;
	}

	public byte[] MGF (byte[] mgfSeed, int maskLen) {
		return MGF1 (mgfSeed, maskLen);  				//OAEP mask generation function
	}
	
	/**
	 * Concatenates SHA-1(mgfSeed || C), where C is a 4-byte big-endian counter starting at 0, and
	 * truncates the result to maskLen. Example: maskLen 107 needs (107 + 19) / 20 = 6 blocks, and
	 * the last gives 107 - 100 = 7 bytes.
	 */
	public byte[] MGF1 (byte[] mgfSeed, int maskLen) {
		
		byte[] C = new byte[4];															//C = 0x00 , 0x00,0x00,0x00
		byte[] tempHash = new byte[ 20];												//TempHash
		
		byte[] T = new byte[maskLen];													//return value mask
		int T_maxLen = (maskLen + hashLength - 1) / hashLength;

		for (int i = 0 ; i < T_maxLen ; i++) {					
			C[0]=(byte)((i >>> 24) & 0xFF);
			C[1]=(byte)((i >>> 16) & 0xFF);
			C[2]=(byte)((i >>> 8) & 0xFF);
			C[3]=(byte)(i & 0xFF);
			
			KSSha1 mgfsha1 = new KSSha1 ();
			mgfsha1.update(mgfSeed, 0, mgfSeed.length);
			mgfsha1.update(C, 0 , 4);
			mgfsha1.doFinal(tempHash, 0);

			int tmpLen = (i < T_maxLen - 1) ? hashLength : maskLen - hashLength * i;
			System.arraycopy(tempHash, 0, T, i * hashLength, tmpLen);
		}
		
		return T;
	}


	
	/**
	 * Computes decrypt^d mod n. If any CRT size is zero it uses d directly; otherwise it computes
	 * m1 = c^dP mod p, m2 = c^dQ mod q, h = qInv * (m1 - m2) mod p and returns m2 + h * q.
	 * Intermediate sums and differences live in the shared addResult and subResult fields of the
	 * one KSBigInt, and each is read right after the call that fills it.
	 */
	public int[] RSADP (KSPkcs1PrivateKey prikey, int[] decrypt) throws KSException {
		KSBigInt resultD = new KSBigInt ();
		
		if (decrypt.length > prikey.nWordSize) {
			throw new KSException(KSAddress.decode("") + decrypt.length);
		}
		
		if (prikey.dPWordSize == 0 || prikey.dQWordSize == 0 || prikey.qInvWordSize == 0) {
			return resultD.modExp (decrypt, prikey.d, prikey.n);
		}

		// CRT: reductions may shorten the copy, so it is refilled before the second use
		int[] tmpIntArray = new int [decrypt.length];
		System.arraycopy(decrypt, 0, tmpIntArray, 0, decrypt.length);
		int[] d1 = resultD.modReduction(tmpIntArray, tmpIntArray.length, prikey.p, prikey.pWordSize);
		int[] m1 = resultD.modExpWindowMont(d1, d1.length, prikey.dP, prikey.dPWordSize, prikey.p, prikey.pWordSize);
		System.arraycopy(decrypt, 0, tmpIntArray, 0, decrypt.length);

		int[] d2 = resultD.modReduction(tmpIntArray, tmpIntArray.length, prikey.q, prikey.qWordSize);
		int[] m2 = resultD.modExpWindowMont(d2, d2.length, prikey.dQ, prikey.dQWordSize, prikey.q, prikey.qWordSize);

		int DSize;
		// If m1 < m2, p is added until m1 reaches m2, so the difference stays non-negative; the
		// extra multiples of p vanish in the later mod p. Example: p 11, m1 3, m2 20 gives 25 and
		// a difference of 5.
		if(resultD.compare(m1, m1.length, m2, m2.length)<0)
		{
			DSize = resultD.add(m1, m1.length, prikey.p, prikey.pWordSize);

			while (resultD.compare (resultD.addResult, DSize, m2, m2.length) < 0) {
				DSize = resultD.add(resultD.addResult, DSize, prikey.p, prikey.pWordSize);
			}
			DSize = resultD.sub(resultD.addResult, DSize, m2, m2.length);
		}
		else
		{
			DSize = resultD.sub (m1, m1.length, m2, m2.length);
		}

		int[] tmpArray = resultD.mult(resultD.subResult, DSize, prikey.qInv, prikey.qInvWordSize);
		int[] h = resultD.modReduction(tmpArray, tmpArray.length, prikey.p, prikey.pWordSize);
		
		tmpArray = resultD.mult(h, h.length, prikey.q, prikey.qWordSize);
		
		
		DSize = resultD.add(m2, m2.length, tmpArray, tmpArray.length);
		
		int[] RES = new int[DSize];

		System.arraycopy(resultD.addResult, 0, RES, 0, DSize);
		
		return RES;				//message = origin Integer value.
	}
	
	 
	 
	/**
	 * Computes OSP^e mod n, taking the array lengths of e and n as word counts; the
	 * oversized-input KSException escapes unchecked.
	 */
	public int[] RSAEP (KSPkcs1PublicKey pubkey, int[] OSP) {
		try {
		KSBigInt resultD;
		resultD = new KSBigInt ();
		
		if (OSP.length > pubkey.nWordSize) {
			throw new KSException (KSX501Name.decode("") + OSP.length + KSAddress.decode("") + pubkey.nWordSize);
		}
		
		return resultD.modExpWindowMont (OSP, OSP.length, pubkey.e, pubkey.e.length, pubkey.n, pubkey.n.length);
		} catch (Throwable $ex) {
			throw sneakyThrow($ex);
		}
	}
	
	/**
	 * Signature primitive: the same private-key operation as RSADP.
	 */
	public int[] RSASP1 (KSPkcs1PrivateKey Prikey, int[] message) throws KSException {
		KSBigInt resultD;
		resultD = new KSBigInt ();
		
		if (message.length > Prikey.nWordSize) {
			throw new KSException (KSX501Name.decode("") + message.length);
		}

		return RSADP (Prikey, message);
	}
	
	public int[] RSAVP1 (KSPkcs1PublicKey Pubkey, int[] OSP) throws KSException {
		KSBigInt resultD;
		resultD = new KSBigInt ();
		
		if (OSP.length > Pubkey.nWordSize) {
			throw new KSException (KSX501Name.decode(""));
		}

		return RSAEP (Pubkey, OSP);
	}
	
	/**
	 * The ciphertext must be exactly k bytes; the result is written back at k - 1 bytes to match
	 * the EM length RsaesOaepEncrypt uses.
	 */
	public byte[] RsaesOaepDecrypt (KSPkcs1PrivateKey Prikey, byte[] C) throws KSException {
		int k = KSBigInt.getByteLength (Prikey.n, Prikey.nWordSize);
		
		if (k != C.length) {
			throw new KSException(KSX501Name.decode(""));
		}
		
		int[] encMsg = OS2IP (C);
		int[] deCrypt = RSADP (Prikey, encMsg);
		byte [] EM = I2OSP(deCrypt, k -1);
		
		return EmeOaepDecode(EM);
	}
	
	/**
	 * This bound keeps PS non-negative for the k - 1 byte EM; a 128-byte modulus allows 128 - 40 -
	 * 2 = 86 message bytes.
	 */
	public byte[] RsaesOaepEncrypt (KSPkcs1PublicKey pubkey, byte[] message) throws KSException {
		int k = KSBigInt.getByteLength(pubkey.n, pubkey.nWordSize), mLen = message.length;
		if (mLen > k - hashLength * 2 - 2) {
			throw new KSException(KSAddress.decode("") + mLen);
		}
		
		byte[] EM = EmeOaepEncode (message, k - 1);
		int[] enCrypt = RSAEP(pubkey, OS2IP (EM));
		
		return I2OSP(enCrypt, k);
	}
	
	public byte[] RsaesPkcs1V15Decrypt (KSPkcs1PrivateKey Prikey, byte[] C) throws KSException {
		int k = KSBigInt.getByteLength(Prikey.n, Prikey.nWordSize);
		
		if (k != C.length) {
			throw new KSException(KSAddress.decode(""));
		}
		
		int[] encMsg = OS2IP(C);
		int[] deCrypt = RSADP(Prikey, encMsg);
		byte[] EM = I2OSP(deCrypt, k - 1);
		
		return EmePkcs1V15Decode(EM);
	}
	
	/**
	 * EM is k - 1 bytes, so a 128-byte modulus allows at most 127 - 10 = 117 message bytes;
	 * failures surface unchecked.
	 */
	public byte[] RsaesPkcs1V15Encrypt (KSPkcs1PublicKey pubkey, byte[] message) {
		int k = KSBigInt.getByteLength (pubkey.n, pubkey.nWordSize);
		
		byte[] EM = EmePkcs1V15Encode(message, k - 1);
		int[] enCrypt = RSAEP(pubkey, OS2IP(EM));
		return I2OSP(enCrypt, k);
	}

	public byte[] RsassaPkcs1V15Sign (KSPkcs1PrivateKey Prikey, byte[] M) throws KSException {
		int k = KSBigInt.getByteLength(Prikey.n, Prikey.nWordSize);
		byte[] EM = EmsaPkcs1V15Encode (M, k - 1);
		int[] deCrypt = RSASP1 (Prikey, OS2IP (EM));

		return I2OSP (deCrypt, k);
	}
	
	/**
	 * Rebuilds the expected block from M and compares it with s^e mod n written at k - 1 bytes;
	 * the result is whatever KSDer.byteCompare returns.
	 */
	public int RsassaPkcs1V15Verify (KSPkcs1PublicKey pubkey, byte[] M, byte[] s) throws KSException {
		int k = KSBigInt.getByteLength (pubkey.n, pubkey.nWordSize);
		
		if (s.length != k) {
			throw new KSException (KSX501Name.decode(""));
		}
		
		int[] StoInt = OS2IP (s);
		int[] m = RSAVP1 (pubkey, StoInt);
		
		byte[] EM = I2OSP (m, k - 1);
		byte[] EM2 = EmsaPkcs1V15Encode (M, k - 1);
		
		KSDer sod = new KSDer ();
		return sod.byteCompare(EM, EM2);

	}
	/**
	 * Parses a DER private key and signs msg; any KSException is printed and null is returned.
	 */
	public byte[] pkcs1Sign (byte[] prikey, byte[] msg) {
		KSPkcs1PrivateKey Prikey;
		try {
			Prikey = new KSPkcs1PrivateKey(prikey);
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			return RsassaPkcs1V15Sign (Prikey, msg);
		} catch (KSException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The output has Data1's length; Data2 must be at least as long.
	 */
	public byte[] xor(byte[] Data1, byte[] Data2) {
		byte[] DataA = new byte[Data1.length];
		for(int i = 0; i < Data1.length; i++)
		{
			DataA[i] = (byte)(Data1[i] ^ Data2[i]);
		}		
		return DataA;	
	}	
	
	/**
	 * The cast to T is erased, so any Throwable, checked ones included, is rethrown from methods
	 * without a throws clause; the return type only lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable $ex) throws T {
		  throw (T)$ex;
		}
}
