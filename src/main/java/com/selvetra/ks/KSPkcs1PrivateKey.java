/*
 * Parses a DER RSAPrivateKey (a SEQUENCE of version, n, e, d, p, q, dP, dQ, qInv) into word arrays
 * with word counts for KSPkcs1. getParam leaves each integer's size in the private fields wordSize
 * and headerLength, so every call is followed at once by copying wordSize and advancing the offset
 * by headerLength.
 */
package com.selvetra.ks;

public final class KSPkcs1PrivateKey {
	public static final int	RSA_INT_SIZE = KSPkcs1PublicKey.RSA_INT_SIZE;
	
	public int[] n = new int[RSA_INT_SIZE + 1];
	public int[] d = new int[RSA_INT_SIZE + 1];
	public int[] p,q,dP,dQ,qInv;
	
	private int wordSize;
	private int headerLength;
	public int nWordSize, dWordSize, eWordSize;
	public int pWordSize, qWordSize, dPWordSize, dQWordSize, qInvWordSize;
	
	public int[] e = new int[RSA_INT_SIZE/2 + 1];
	/**
	 * CRT word counts stay zero here, so RSADP takes its non-CRT path until a key is loaded.
	 */
	public KSPkcs1PrivateKey () {
		p = new int[RSA_INT_SIZE/2 + 1];q = new int[RSA_INT_SIZE/2 + 1];dP = new int[RSA_INT_SIZE/2 + 1];dQ = new int[RSA_INT_SIZE/2 + 1];
		qInv = new int[RSA_INT_SIZE/2 + 1]; 

	}
	
	public KSPkcs1PrivateKey (byte[] Der) throws KSException {

		getKeyFromDer (Der);

	}
	
	public void getKeyFromDer (byte[] Der) throws KSException {
		/*
		 * RSAPrivateKey sequence: version, n, e, d, p, q, dP, dQ, qInv
		 */
		
		if (Der == null) {
			throw new KSException(KSAddress.decode(""));
		}

		//check to sequence
		KSDerType derResult = KSDer.dSEQUENCE(Der, 0);

		int offSet = 0;
		offSet += derResult.ret;
		// The outer SEQUENCE must span the whole buffer, so trailing bytes are rejected.
		if (offSet + derResult.len != Der.length) {
			throw new KSException (KSX501Name.decode(""));
		}

		//version
		derResult = KSDer.dINTEGER(Der, offSet);
		offSet += derResult.ret;
		
		n = getParam (Der, offSet);
		nWordSize = wordSize;
		offSet += headerLength;
		e = getParam (Der, offSet);
		eWordSize = wordSize;
		offSet += headerLength;
		d = getParam (Der, offSet);
		dWordSize = wordSize;
		offSet += headerLength;
		p = getParam (Der, offSet);
		pWordSize = wordSize;
		offSet += headerLength;
		q = getParam (Der, offSet);
		qWordSize = wordSize;
		offSet += headerLength;
		dP = getParam (Der, offSet);
		dPWordSize = wordSize;
		offSet += headerLength;
		dQ = getParam (Der, offSet);
		dQWordSize = wordSize;
		offSet += headerLength;
		qInv = getParam (Der, offSet);
		qInvWordSize = wordSize;
		offSet += headerLength;

	}
	
	public int[] getParam (byte[] Der, int offSet) throws KSException {
		KSDerType derResult = KSDer.dINTEGER(Der, offSet);

		int offTemp = offSet;
		offSet += derResult.ret;

		int destOffSet = 0;
		// Leading zero bytes, such as the sign byte DER adds to a positive integer whose top bit
		// is set, are skipped before sizing. Example: 129 bytes with one leading zero give (129 -
		// 1 + 3) / 4 = 32 words.
		while (derResult.dest[destOffSet] == 0) {
			destOffSet++;
		}

		wordSize = (derResult.len - destOffSet + 3) / 4;
		
		if (wordSize > RSA_INT_SIZE ) {
			throw new KSException (KSX501Name.decode("") + wordSize);
		}
		
		headerLength = (offSet - offTemp);
		
		return KSPkcs1.OS2IP(derResult.dest, destOffSet);
	}
}
