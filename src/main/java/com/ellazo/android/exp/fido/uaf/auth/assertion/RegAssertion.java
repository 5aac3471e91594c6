/*
 * Builds the byte encoding of a registration assertion as nested tag-length-value elements, from
 * fields filled in through the setters. Each element is a 2-byte tag, a 2-byte length and then the
 * value. The calcVSize methods first check that the needed fields are present and add up the value
 * sizes. The encode methods then allocate buffers of exactly those sizes and write each element at
 * a running offset. The outer element holds the KRD block followed by one attestation block,
 * either full (signature plus certificates) or surrogate (signature only), chosen by
 * attestationBasicFull.
 */
package com.ellazo.android.exp.fido.uaf.auth.assertion;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.FIDODebug;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

import lombok.SneakyThrows;

public class RegAssertion {
	/**
	 * Must be exactly 9 bytes, because calcVSize_KRD counts the AAID value as a fixed 9 bytes.
	 */
	private byte[] AAID;
	/**
	 * The header values and counters are boxed so that null can mean "not set", which
	 * checkKRDFieldExistence rejects before encoding.
	 */
	private Short authenticatorVersion;
	private Byte authenticationMode;
	private Short signatureAlgAndEncoding;
	private Short publicKeyAlgAndEncoding;
	private byte[] finalChallenge;
	private byte[] keyId;
	private Integer signCounter;
	private Integer regCounter;
	private byte[] publicKey;
	/**
	 * True selects encode_AttestationBasicFull and tag 15879, false selects the surrogate form and
	 * tag 15880.
	 */
	private boolean attestationBasicFull;
	private byte[] signature;
	/**
	 * Each entry is written as its own tag-11781 element after the signature, in array order.
	 */
	private byte[][] certificates;
	/**
	 * Only the package-private setKRD assigns this, and encode() builds its KRD bytes into a local
	 * variable instead of storing them here.
	 */
	private byte[] kRD;

	/**
	 * Returns "Null" for a null array. Otherwise each byte becomes two lowercase hex digits and a
	 * space; b&0xff clears the sign, so {0x0a, -1} gives "0a ff ".
	 */
	private String byteArrayToHex(byte[] byteArray) {
		if (byteArray == null) return "Null";

		StringBuilder sb = new StringBuilder();
		for(byte b : byteArray) {
			sb.append( String.format("%02x ", b&0xff));
		}

		return sb.toString();
	}

    /**
     * Basic Full Attestation 일 때, 전체 길이 결정
     */
    @SneakyThrows
    private short calcVSize_AttestationBasicFull() {
    	// @SneakyThrows lets the checked AuthException escape even though the method declares
    	// none. The checks run before any sizes are added.
    	int totalTlvSize = 0;

    	if (signature == null) {
    		throw new AuthException("Signature가 없음");
    	}

    	if (certificates == null) {
    		throw new AuthException("TLV가 Attestation Basic으로 인코딩되어 있는데 인증서가 없음");
    	}

    	//SIGNATURE
    	totalTlvSize += 4 + signature.length;

    	//X509CERTLIST
    	for (int i = 0; i < certificates.length; ++i) {
    		// Each certificate element adds 4 header bytes; for example, a 70-byte signature and
    		// certificates of 500 and 600 bytes give 74 + 504 + 604 = 1182.
    		totalTlvSize += 4;

    		if (certificates[i] == null) {
    			throw new AuthException("인증서가 잘 못 디코딩됨");
    		}

    		totalTlvSize += certificates[i].length;
    	}

    	// The int sum is narrowed to short, so the result is only correct while it fits in the
    	// short range.
    	return (short)totalTlvSize;
    }

    @SneakyThrows
    private short calcVSize_AttestationBasicSurrogate() {
    	if (signature == null) {
    		throw new AuthException("Signature가 설정되어 있지 않음");
    	}

    	// The size is one signature element: for example, a 64-byte signature gives 68, and the
    	// encoder's buffer becomes 72 with the outer header.
    	return (short)(4 + signature.length);
    }

    @SneakyThrows
    private short calcVSize_KRD() {
    	int totalTlvSize = 0;

    	// This runs first so that every dereference of a field below sees a non-null value.
    	checkKRDFieldExistence();

    	// ASSERTION_INFO is 7 bytes: version (2), mode (1), signature algorithm (2) and public key
    	// algorithm (2). With a 32-byte challenge, a 32-byte key id and a 65-byte public key the
    	// sum is 13 + 11 + 36 + 36 + 12 + 69 = 177.
    	totalTlvSize += 4 + 9 //AAID
    						+ 4 + 7 //ASSERTION_INFO
    						+ 4 + finalChallenge.length //FINAL_CHALLENGE
    						+ 2 + 2 + keyId.length //KEYID
    						+ 2 + 2 + 4 + 4 //SIGNCOUNTER와 REGCOUNTER
    						+ 2 + 2 + publicKey.length;//PUBLIC KEY

    	return (short)totalTlvSize;
    }

    /**
     * The value size is the KRD element (4 header bytes plus its value) plus the attestation
     * element (4 plus its value). Calling this also performs every presence check.
     */
    private short calcVSize_RegAssertion() {
    	int totalTlvSize = 0;
    	totalTlvSize += 4
    						+ calcVSize_KRD();

    	totalTlvSize += 4;

    	if (attestationBasicFull) totalTlvSize += calcVSize_AttestationBasicFull();
    	else totalTlvSize += calcVSize_AttestationBasicSurrogate();

    	return (short)totalTlvSize;
    }

    @SneakyThrows
    private void checkKRDFieldExistence() {
        // Only the AAID length is checked. The other arrays may be empty, which gives zero-length
        // values.
        if (AAID == null || AAID.length != 9) {
        	throw new AuthException("AAID가 없거나 길이가 9가 아님");
        }

        if (authenticatorVersion == null) {
        	throw new AuthException("AuthenticatorVersion 값이 없음");
        }

        if (authenticationMode == null) {
        	throw new AuthException("AuthenticationMode 값이 없음");
        }

        if (signatureAlgAndEncoding == null) {
        	throw new AuthException("SignatureAlgAndEncoding 값이 없음");
        }

        if (publicKeyAlgAndEncoding == null) {
        	throw new AuthException("PublicKeyAlgAndEncoding 값이 없음");
        }

        if (finalChallenge == null) {
        	throw new AuthException("FINAL_CHALLENGE가 없음");
        }

        if (keyId == null) {
        	throw new AuthException("KeyID가 없음");
        }

        if (signCounter == null) {
        	throw new AuthException("SignCounter가 없음");
        }

        if (regCounter == null) {
        	throw new AuthException("RegCounter가 없음");
        }

        if (publicKey == null) {
        	throw new AuthException("Public Key가 없음");
        }
    }

    /**
     * Adds the 4-byte outer header to the value size, giving the full length that encode()
     * returns.
     */
    public short calcTLVSize() {
    	return (short)(4 + calcVSize_RegAssertion());
    }

    public byte[] encode() throws AuthException {
    	// Computing the size first makes any missing field throw before the buffer is allocated or
    	// written.
    	short regAssertionVSize = calcVSize_RegAssertion();
    	byte[] kRD;
    	byte[] attestValue;

    	byte[] regAssertion = new byte[regAssertionVSize + 4];

    	// The outer header takes bytes 0 to 3, so the KRD element starts at offset 4.
    	TLVHelper.setTag((short) 15873, regAssertion, 0);
    	TLVHelper.setLength(regAssertionVSize, regAssertion, 2);

    	kRD = encode_KRD();
    	TLVHelper.setValue(kRD, regAssertion, 4);

    	// The attestation element directly follows the KRD element. Both encoders recompute and
    	// recheck their own sizes on their own.
    	if (attestationBasicFull) attestValue = encode_AttestationBasicFull();
    	else attestValue = encode_AttestationBasicSurrogate();
    	TLVHelper.setValue(attestValue, regAssertion, 4
    														+ kRD.length);

    	// This cross-checks that the separate size calculations and encoders agree; any
    	// disagreement throws instead of returning a partly filled buffer.
    	if (4 + kRD.length + attestValue.length
    			!= regAssertion.length) {
    		throw new AuthException("RegAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기 합이 서로 다름");
    	}

    	return regAssertion;
    }


    /**
     * Attestation Basic Full을 인코딩한다.
     */
	public byte[] encode_AttestationBasicFull() throws AuthException {
		// This call also validates signature and certificates, so the writes below do not see
		// null.
		int totalSize = calcVSize_AttestationBasicFull();
		int curPos = 0;

		byte[] attestationBasicFull = new byte[totalSize + 4];

		// curPos tracks the next free byte. Every header write moves it by 2, and every value
		// write moves it by the value length.
		TLVHelper.setTag((short) 15879, attestationBasicFull
						, curPos);
		curPos += 2;
		TLVHelper.setLength((short)totalSize, attestationBasicFull, curPos);
		curPos += 2;

		//SIGNATURE
		TLVHelper.setTag((short) 11782, attestationBasicFull, curPos);
		curPos += 2;
		TLVHelper.setLength((short)signature.length, attestationBasicFull, curPos);
		curPos += 2;
		TLVHelper.setValue(signature, attestationBasicFull, curPos);
		curPos += signature.length;
		//SIGNATURE 완료

		//X509CERTLIST
		for (int i = 0; i < certificates.length; ++i) {
			TLVHelper.setTag((short) 11781, attestationBasicFull, curPos);
			curPos += 2;
			TLVHelper.setLength((short)certificates[i].length, attestationBasicFull, curPos);
			curPos += 2;
			TLVHelper.setValue(certificates[i], attestationBasicFull, curPos);
			curPos += certificates[i].length;
		}
		//X509CERTLIST 완료

		return attestationBasicFull;
	}

    /**
     * The layout is fixed: outer header at 0, signature tag at 4, signature length at 6, signature
     * bytes from 8.
     */
    public byte[] encode_AttestationBasicSurrogate() throws AuthException {
        int totalSize = calcVSize_AttestationBasicSurrogate();
        byte[] attestationBasicSurrogate = new byte[totalSize + 4];

        TLVHelper.setTag((short) 15880
        			, attestationBasicSurrogate, 0);
        TLVHelper.setLength((short)totalSize, attestationBasicSurrogate, 2);

        //SIGNATURE
        TLVHelper.setTag((short) 11782, attestationBasicSurrogate
        			, 4);
        TLVHelper.setLength((short)signature.length, attestationBasicSurrogate
        			, 4 + 2);
        TLVHelper.setValue(signature, attestationBasicSurrogate
        			, 4 + 4);
        //SIGNATURE 완료

        return attestationBasicSurrogate;
    }

    /**
     * KRD를 인코딩한다.
     */
    public byte[] encode_KRD() throws AuthException {
	    // The returned buffer is the value size plus the 4-byte KRD header, and it is filled in
	    // this fixed element order.
	    int totalSize = calcVSize_KRD();
	    int curPos = 0;

	    byte[] krd = new byte[totalSize + 4];

	    TLVHelper.setTag((short) 15875, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)totalSize, krd, curPos);
	    curPos += 2;

	    //AAID
	    TLVHelper.setTag((short) 11787, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)AAID.length, krd, curPos);
	    curPos += 2;
	    TLVHelper.setValue(AAID, krd, curPos);
	    curPos += AAID.length;
	    //AAID 완료

	    TLVHelper.setTag((short) 11790, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)7, krd, curPos);
	    curPos += 2;
	    TLVHelper.setShortValue(authenticatorVersion, krd, curPos);
	    curPos += 2;
	    // The mode is stored as a single raw byte, with no helper call.
	    krd[curPos] = authenticationMode;
	    ++curPos;
	    TLVHelper.setShortValue(signatureAlgAndEncoding, krd, curPos);
	    curPos += 2;
	    TLVHelper.setShortValue(publicKeyAlgAndEncoding, krd, curPos);
	    curPos += 2;
      //ASSERTION_INFO 완료

	    //FINAL_CHALLENGE
	    TLVHelper.setTag((short) 11786, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)finalChallenge.length, krd, curPos);
	    curPos += 2;
	    TLVHelper.setValue(finalChallenge, krd, curPos);
	    curPos += finalChallenge.length;
	    //FINAL_CHALLENGE 완료

	    //KEYID
	    TLVHelper.setTag((short) 11785, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)keyId.length, krd, curPos);
	    curPos += 2;
	    TLVHelper.setValue(keyId, krd, curPos);
	    curPos += keyId.length;
	    //KEYID 완료

	    //COUNTERS
	    TLVHelper.setTag((short) 11789, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)(4 + 4), krd, curPos);
	    curPos += 2;
	    TLVHelper.setIntValue(signCounter, krd, curPos);
	    curPos += 4;
	    TLVHelper.setIntValue(regCounter, krd, curPos);
	    curPos += 4;
	    //COUNTERS 완료

	    //PUBLIC KEY
	    TLVHelper.setTag((short) 11788, krd, curPos);
	    curPos += 2;
	    TLVHelper.setLength((short)publicKey.length, krd, curPos);
	    curPos += 2;
	    TLVHelper.setValue(publicKey, krd, curPos);
	    curPos += publicKey.length;
	    //PUBLIC KEY 완료

	    return krd;
    }

    /**
     * Returns false for null, then compares each field through FIDODebug.equal and the attestation
     * flag directly. kRD is not part of the comparison.
     */
    public boolean equal(RegAssertion other) {
        if (other == null) return false;

        if (!FIDODebug.equal(AAID, other.getAAID())) return false;
        if (!FIDODebug.equal(authenticatorVersion, other.getAuthenticatorVersion())) return false;
        if (!FIDODebug.equal(authenticationMode, other.getAuthenticationMode())) return false;
        if (!FIDODebug.equal(signatureAlgAndEncoding, other.getSignatureAlgAndEncoding())) return false;
        if (!FIDODebug.equal(publicKeyAlgAndEncoding, other.getPublicKeyAlgAndEncoding())) return false;
        if (!FIDODebug.equal(finalChallenge, other.getFinalChallenge())) return false;
        if (!FIDODebug.equal(keyId, other.getKeyId())) return false;
        if (!FIDODebug.equal(signCounter, other.getSignCounter())) return false;
        if (!FIDODebug.equal(regCounter, other.getRegCounter())) return false;
        if (!FIDODebug.equal(publicKey, other.getPublicKey())) return false;
        if (isAttestationBasicFull() != other.isAttestationBasicFull()) return false;
        if (!FIDODebug.equal(signature, other.getSignature())) return false;
        if (!FIDODebug.equal(certificates, other.getCertificates())) return false;

        return true;
    }

	/**
	 * Returns the stored array itself, not a copy, so changes made by the caller affect later
	 * encoding; the other array getters behave the same.
	 */
	public byte[] getAAID() {
		return AAID;
	}

	/**
	 * Returns the same tag that the chosen attestation encoder writes as its outer tag.
	 */
	public short getAttestationType() {
		if (isAttestationBasicFull()) {
			return 15879;
		}

		return 15880;
	}

	public Byte getAuthenticationMode() {
		return authenticationMode;
	}

	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public byte[][] getCertificates() {
		return certificates;
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	/**
	 * Stays null unless setKRD was called, since encode() does not store its result here.
	 */
	public byte[] getKRD() {
		return kRD;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public Short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public Integer getRegCounter() {
		return regCounter;
	}

	public Integer getSignCounter() {
		return signCounter;
	}

	public byte[] getSignature() {
		return signature;
	}

	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

    public boolean isAttestationBasicFull() {
		return attestationBasicFull;
	}

	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	public void setAttestationBasicFull(boolean attestationBasicFull) {
		this.attestationBasicFull = attestationBasicFull;
	}

	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setCertificates(byte[][] certificates) {
		this.certificates = certificates;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	void setKRD(byte[] kRD) {
		this.kRD = kRD;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKeyAlgAndEncoding(Short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	public void setRegCounter(Integer regCounter) {
		this.regCounter = regCounter;
	}

	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	@Override
	public String toString() {
		// Byte arrays are shown as hex, but certificates goes through Arrays.toString, which
		// prints each inner byte array's default object string rather than its contents.
		return "RegAssertion [AAID=" + byteArrayToHex(AAID) + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode
				+ ", signatureAlgAndEncoding=" + signatureAlgAndEncoding
				+ ", publickKeyAlgAndEncoding=" + publicKeyAlgAndEncoding
				+ ", finalChallenge=" + byteArrayToHex(finalChallenge)
				+ ", keyId=" + byteArrayToHex(keyId)
				+ ", signCounter=" + signCounter
				+ ", regCounter=" + regCounter
				+ ", publicKey=" + byteArrayToHex(publicKey)
				+ ", attestationBasicFull=" + attestationBasicFull
				+ ", signature=" + byteArrayToHex(signature)
				+ ", certificates=" + Arrays.toString(certificates)
				+ ", kRD=" + byteArrayToHex(kRD) + "]";
	}
}
