/*
 * Converts an authenticator description between its fields and a nested TLV byte layout. parseTlv
 * walks a byte array with a single cursor and fills a new object, while encode sizes a buffer with
 * encodedLength and writes the same layout back with TLVHelper. The layout is an outer tag 14353
 * wrapping, in fixed order, an index, a 9-byte AAID, a 15-byte metadata block, an optional content
 * type, zero or more PNG descriptors handled by DisplayPNGCharacteristicsDescriptor2, an assertion
 * scheme and one or more attestation types. Setters fill the object before encoding, and
 * encodedLength calls validate first, so encode fails before writing anything if a required field
 * is null.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* Authenticator Information  descriptor
*/
public class AuthenticatorInfo2 {
       
 private final static String TAG = AuthenticatorInfo2.class.getSimpleName();
 
 /**
  * Required fields are boxed types so that validate can tell an unset value (null) from zero; only
  * displayContentType and displayPngCharacteristics may stay null when encoding.
  */
 private Byte authenticatorIndex;
 private byte[] aaid;
 private Short authenticatorType;
 private Byte maxKeyHandles;
 private Integer userVerification;
 private Short keyProtection;
 private Short matcherProtection;
 private Short transactionConfirmationDisplay;
 private Short authenticationAlg;
 private byte[] displayContentType; //optional
 private DisplayPNGCharacteristicsDescriptor2[] displayPngCharacteristics; //optional
 private byte[] assertionScheme;
 private Short[] attestationType;
 
 
 /**
 * 주어진 AuthenticatorInfo를 unTLV한다
 * @param authenticatorInfoTLV
 * @return unTLV된 AuthenticatorInfo의 내용을 값으로 가지는 AuthenticatorInfo 객체
 * @throws AuthException
 */
public static AuthenticatorInfo2 parseTlv(byte[] authenticatorInfoTLV) throws AuthException{
	// Reads past the array end that raise IndexOutOfBoundsException are reported as AuthException
	// by the catch at the bottom, so the checks below only test tags and declared lengths.
	try{
		AuthenticatorInfo2 res = new AuthenticatorInfo2();
		if(authenticatorInfoTLV == null){
			Logger2.d("KICA_AUTH","AuthenticatorInfo TLV가 null임");
			throw new AuthException("AuthenticatorInfo TLV가 null임");
		}
		if(TLVHelper.getTag(authenticatorInfoTLV, 0) != 14353){
			Logger2.d("KICA_AUTH","첫번째 태그가 Tag_Authenticator_Info 가 아님");
			throw new AuthException("첫번째 태그가 Tag_Authenticator_Info 가 아님");
		}
		// The outer length must cover exactly the rest of the array: for a 59-byte input the
		// length field at offset 2 must read 55, the other 4 bytes being the outer tag and length.
		if(TLVHelper.getLength(authenticatorInfoTLV, 2)+4 != authenticatorInfoTLV.length){
			Logger2.d("KICA_AUTH","TLV 길이가 잘 못됨");
			throw new AuthException("TLV 길이가 잘 못됨");
		}
		// ptr is the one cursor for every later field; it starts past the outer 4-byte header, and
		// each block moves it by its tag, length and value sizes.
		int ptr = 4;
		if(TLVHelper.getTag(authenticatorInfoTLV, ptr)!=10253){
			Logger2.d("KICA_AUTH","태그가 Tag_Authenticator_Index가 아님");
			throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
		}
		if(TLVHelper.getLength(authenticatorInfoTLV, ptr + 2) != 1) {
			Logger2.d("KICA_AUTH","Tag_Authenticator_Index 길이가 1이 아님");
			throw new AuthException("Tag_Authenticator_Index 길이가 1이 아님");
		}
		res.authenticatorIndex = authenticatorInfoTLV[ptr+4];
		ptr += 5;//태그(2), 길이(2), 값(1)

		if(TLVHelper.getTag(authenticatorInfoTLV, ptr) != 11787){
			Logger2.d("KICA_AUTH","태그가 Tag_AAID가 아님");
			throw new AuthException("태그가 Tag_AAID가 아님");
			}
		// The AAID length must be exactly 9 before the value is copied, so the cursor then
		// advances by 13.
		short length = TLVHelper.getLength(authenticatorInfoTLV, ptr + 2);
		if(length != 9){
			Logger2.d("KICA_AUTH","Tag_AAID 길이가 9가 아님");
			throw new AuthException("Tag_AAID 길이가 9가 아님");
			}
		res.aaid = TLVHelper.getValue(authenticatorInfoTLV, ptr + 4, length);
		ptr += 4 + length;

		if(TLVHelper.getTag(authenticatorInfoTLV, ptr) != 10249){
			Logger2.d("KICA_AUTH","태그가 Tag_Authenticator_Metadata가 아님");
			throw new AuthException("태그가 Tag_Authenticator_Metadata가 아님");
		}
		// The metadata value is a fixed 15 bytes read field by field with no inner tags: type 2,
		// max key handles 1, user verification 4, key protection 2, matcher protection 2,
		// transaction confirmation display 2, algorithm 2.
		if(TLVHelper.getLength(authenticatorInfoTLV, ptr + 2) != 15) {
			Logger2.d("KICA_AUTH","Tag_Authenticator_Metadata 길이가 15가 아님");
			throw new AuthException("Tag_Authenticator_Metadata 길이가 15가 아님");
		}
		ptr += 4;
		res.authenticatorType = TLVHelper.getShortValue(authenticatorInfoTLV, ptr);
		ptr += 2;
		res.maxKeyHandles = authenticatorInfoTLV[ptr];
		ptr += 1;
		res.userVerification = TLVHelper.getIntValue(authenticatorInfoTLV, ptr);
		ptr += 4;
		res.keyProtection = TLVHelper.getShortValue(authenticatorInfoTLV, ptr);
		ptr += 2;
		res.matcherProtection = TLVHelper.getShortValue(authenticatorInfoTLV, ptr);
		ptr += 2;
		res.transactionConfirmationDisplay = TLVHelper.getShortValue(authenticatorInfoTLV, ptr);
		ptr += 2;
		res.authenticationAlg = TLVHelper.getShortValue(authenticatorInfoTLV, ptr);
		ptr += 2;
		// tmp holds the next tag and chains the optional blocks: a block that is present advances
		// ptr and refreshes tmp, and an absent block is skipped without moving the cursor.
		short tmp = TLVHelper.getTag(authenticatorInfoTLV, ptr);
		if(tmp == 10252){
			length = TLVHelper.getTag(authenticatorInfoTLV, ptr + 2);
			res.displayContentType = TLVHelper.getValue(authenticatorInfoTLV, ptr + 4, length);
			ptr += 4 + length;
			tmp = TLVHelper.getTag(authenticatorInfoTLV, ptr);
		}
		// Consecutive 10251 blocks are collected until another tag appears; when there are none,
		// displayPngCharacteristics stays null.
		if(tmp == 10251){
			List<DisplayPNGCharacteristicsDescriptor2> pngcharacteristics = new ArrayList<DisplayPNGCharacteristicsDescriptor2>();
			do{
				length = TLVHelper.getTag(authenticatorInfoTLV, ptr + 2);
				// The copied slice is length+4 bytes from ptr, so the descriptor parser receives
				// the whole TLV including its own tag and length, which it checks itself.
				pngcharacteristics.add(DisplayPNGCharacteristicsDescriptor2.parseTlv(ByteHelper.copyByteArray(authenticatorInfoTLV, ptr, length+4)));
				ptr += length + 4;
				tmp = TLVHelper.getTag(authenticatorInfoTLV, ptr);
			}while(tmp == 10251);
			res.displayPngCharacteristics = pngcharacteristics.toArray(new DisplayPNGCharacteristicsDescriptor2[0]);
		}
		// The assertion scheme is mandatory: any tag other than 10250 left in tmp at this point
		// ends parsing with an error.
		if(tmp == 10250){
			length = TLVHelper.getTag(authenticatorInfoTLV, ptr + 2);
			res.assertionScheme = TLVHelper.getValue(authenticatorInfoTLV, ptr + 4, length);
			ptr += 4 + length;
		} else{
			Logger2.d("KICA_AUTH", "태그가 Tag_Assertion_Scheme이 아님");
			throw new AuthException("태그가 Tag_Assertion_Scheme이 아님");
		}
		if(TLVHelper.getTag(authenticatorInfoTLV, ptr) != 10247){
			Logger2.d("KICA_AUTH", "태그가 Tag_Attestation_Type이 아님");
			throw new AuthException("태그가 Tag_Attestation_Type이 아님");
		}
		
		List<Short> attestations = new ArrayList<Short>();
		// At least one attestation block is read, because its tag was checked just above; the loop
		// continues while more 10247 tags follow.
		do{
			length = TLVHelper.getTag(authenticatorInfoTLV, ptr + 2);
			// Only the first two value bytes are kept as the attestation type, but the cursor
			// moves by the full declared length.
			attestations.add(TLVHelper.getShortValue(authenticatorInfoTLV, ptr+4));
			// Masking with 0xFFFF treats the 2-byte length as unsigned, so a length of 0x8000
			// moves the cursor forward by 32768 rather than backward.
			ptr += 4 + (length & 0xFFFF);
		} while(ptr != authenticatorInfoTLV.length && TLVHelper.getTag(authenticatorInfoTLV, ptr) == 10247);
		res.attestationType = attestations.toArray(new Short[0]);

		// Bytes left after the last attestation block make the decoded size differ from the array
		// size, so the input is rejected.
		if(ptr != authenticatorInfoTLV.length){
			Logger2.d("KICA_AUTH", "AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
			throw new AuthException("AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
		}
		return res;
	} catch (IndexOutOfBoundsException e) {
		Logger2.d("KICA_AUTH", "AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
		throw new AuthException("AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
	}
}

/**
 * Size of the whole encoded TLV, including the outer 4-byte header, computed as a short; a null
 * required field makes validate raise AuthException here, passed on unchecked through sneakyThrow.
 */
public final short encodedLength() {
    validate();
    
    // 4 for the outer header, 5 for the index block and 4 for the AAID header; the AAID bytes are
    // added next.
    short res = 4 + 9; //4(info 태그, 길이), 5(index), 4(aaid 태그, 길이)
    res += aaid.length;

    //authenticator metadata : 태그(2), 길이(2), 값(15)
    res += 11;
    res += 8;
    
    if(displayContentType != null){
            res += 4 + displayContentType.length;
    }
    if(displayPngCharacteristics != null){
     for (int i = 0; i < displayPngCharacteristics.length; i++) {
              // Each PNG descriptor adds its 4-byte header plus the value length from
              // DisplayPNGCharacteristicsDescriptor2.encodedLength, which matches the buffer its
              // encode returns.
              res += 4 + displayPngCharacteristics[i].encodedLength();
      }
    }
    res += 4 + assertionScheme.length;
    for (int i = 0; i < attestationType.length; i++) {
            res += 4 + 2; //태그(2), 길이(2), 값(2)
    }
    // Example: a 9-byte AAID, no display fields, an 8-byte assertion scheme and one attestation
    // type give 13+9+19+12+6 = 59 bytes.
    return res;
}

public final void setAuthenticatorIndex(Byte authenticatorIndex) {
    this.authenticatorIndex = authenticatorIndex;
}

public final void setUserVerification(Integer userVerification) {
    this.userVerification = userVerification;
}

public final void setAuthenticationAlg(Short authenticationAlg) {
    this.authenticationAlg = authenticationAlg;
}

public final void setDisplayPngCharacteristics(DisplayPNGCharacteristicsDescriptor2[] displayPngCharacteristics) {
    this.displayPngCharacteristics = displayPngCharacteristics;
}

public final void setAttestationType(Short[] attestationType) {
    this.attestationType = attestationType;
}

public final void setMaxKeyHandles(Byte maxKeyHandles) {
    this.maxKeyHandles = maxKeyHandles;
}

public final void setAuthenticatorType(Short authenticatorType) {
    this.authenticatorType = authenticatorType;
}

public final void setAaid(byte[] aaid) {
    this.aaid = aaid;
}

/**
 * Checks each required field for null, and the AAID for exactly 9 bytes, stopping at the first
 * failure; it either returns true or throws, and never returns false.
 */
public final boolean validate(){
  try {
	if(authenticatorIndex == null){
		Logger2.d("KICA_AUTH","authenticatorIndex이 null임");
		throw new AuthException("authenticatorIndex가 없음");
	}
	if(aaid == null || aaid.length != 9){
		Logger2.d("KICA_AUTH","AAID가 null이거나 길이가 9가 아님");
		throw new AuthException("AAID가 null이거나 길이가 9가 아님");
	}
	if(authenticatorType == null){
		Logger2.d("KICA_AUTH","authenticatorType이 null임");
		throw new AuthException("authenticatorType이 null임");
	}
	if(maxKeyHandles == null){
		Logger2.d("KICA_AUTH","maxKeyHandles이 null임");
		throw new AuthException("maxKeyHandles이 null임");
	}
	if(userVerification == null){
		Logger2.d("KICA_AUTH","userVerification이 null임");
		throw new AuthException("userVerification이 null임");
	}
	if(keyProtection == null){
		Logger2.d("KICA_AUTH","keyProtection이 null임");
		throw new AuthException("keyProtection이 null임");
	}
	if(matcherProtection == null){
		Logger2.d("KICA_AUTH","matcherProtection이 null임");
		throw new AuthException("matcherProtection이 null임");
	}
	if(transactionConfirmationDisplay == null){
		Logger2.d("KICA_AUTH","tCDisplay가 null임");
		throw new AuthException("tCDisplay가 null임");
	}
	if(authenticationAlg == null){
		Logger2.d("KICA_AUTH","authenticationAlg이 null임");
		throw new AuthException("authenticationAlg이 null임");
	}
	if(assertionScheme == null){
		Logger2.d("KICA_AUTH","assertionScheme이 null임");
		throw new AuthException("assertionScheme이 null임");
	}
	if(attestationType == null){
		Logger2.d("KICA_AUTH","attestationType이 null임");
		throw new AuthException("attestationType이 null임");
	}
    return true;
  } catch (AuthException e) {
    // sneakyThrow lets the checked AuthException leave this method, which declares no throws
    // clause, so callers such as encodedLength receive the same exception.
    throw sneakyThrow(e);
  }
}

public final void setKeyProtection(Short keyProtection) {
    this.keyProtection = keyProtection;
}

public final void setAssertionScheme(byte[] assertionScheme) {
    this.assertionScheme = assertionScheme;
}

/**
 * Writes the fields in the order parseTlv reads them, moving one cursor through a buffer sized by
 * encodedLength.
 */
public final byte[] encode() throws AuthException {
    short length = encodedLength();
    byte[] authenticatorInfoTLV = new byte[length];

    int ptr = 0;
    //태그(2), 길이(2) : Authenticator Info
    TLVHelper.setTag((short) 14353, authenticatorInfoTLV, ptr);
    // The outer length excludes its own 4-byte header, so a 59-byte buffer carries 55 here.
    TLVHelper.setLength((short) (length - 4), authenticatorInfoTLV, ptr+2);
    ptr += 4;
    //태그(2), 길이(2), 값(1) : authenticator index
    TLVHelper.setTag((short) 10253, authenticatorInfoTLV, ptr);
    TLVHelper.setLength((short) 1, authenticatorInfoTLV, ptr+2);
    // Auto-unboxing the Byte here depends on validate, called through encodedLength, having
    // rejected a null index.
    authenticatorInfoTLV[ptr+4] = authenticatorIndex; 
    ptr += 5;
    //태그(2), 길이(2), AAID(9)
    TLVHelper.setTag((short) 11787, authenticatorInfoTLV, ptr);
    TLVHelper.setLength((short) aaid.length, authenticatorInfoTLV, ptr+2);
    TLVHelper.setValue(aaid, authenticatorInfoTLV, ptr+4);
    ptr += 4 + aaid.length;
    //태그(2), 길이(2), 값(15) : Authenticator Metadata
    
    TLVHelper.setTag((short) 10249, authenticatorInfoTLV, ptr);
    TLVHelper.setLength((short) 0x0000000F, authenticatorInfoTLV, ptr+2); //15
    ptr += 4;
    
    //value - Authenticator Metadata
    TLVHelper.setShortValue(authenticatorType, authenticatorInfoTLV, ptr); //2
    ptr += 2;
    authenticatorInfoTLV[ptr]=maxKeyHandles; //1
    ptr += 1;
    TLVHelper.setIntValue(userVerification, authenticatorInfoTLV, ptr+0); //4
    ptr += 4;
    TLVHelper.setShortValue(keyProtection, authenticatorInfoTLV, ptr); //2
    ptr += 2;
    TLVHelper.setShortValue(matcherProtection, authenticatorInfoTLV, ptr); //2
    ptr += 2;
       TLVHelper.setShortValue(transactionConfirmationDisplay, authenticatorInfoTLV, ptr+0); //2
       ptr += 2;
       TLVHelper.setShortValue(authenticationAlg, authenticatorInfoTLV, ptr); //2
       ptr += 2;
       //태그(2),길이(2),데이터 : display content type
    if (displayContentType != null) {
       	TLVHelper.setTag((short) 10252, authenticatorInfoTLV, ptr); 
       	TLVHelper.setLength((short) displayContentType.length, authenticatorInfoTLV, ptr+2);
       	TLVHelper.setValue(displayContentType, authenticatorInfoTLV, ptr+4);
       	ptr += 4 + displayContentType.length;
       }
       if (displayPngCharacteristics != null) {
       	for (int i = 0; i < displayPngCharacteristics.length; i++) {
       		// Each descriptor's encode returns its own complete TLV with tag 10251, which is
       		// copied in as is without another header.
       		byte[] ddpcTLV = displayPngCharacteristics[i].encode();
       		TLVHelper.setValue(ddpcTLV, authenticatorInfoTLV, ptr);
       		ptr += ddpcTLV.length;
       	}		
       }
       TLVHelper.setTag((short) 10250, authenticatorInfoTLV, ptr); 
       TLVHelper.setLength((short) assertionScheme.length, authenticatorInfoTLV, ptr+2);
       TLVHelper.setValue(assertionScheme, authenticatorInfoTLV, ptr+4);
       ptr += 4 + assertionScheme.length;
       
       
       // Each attestation is written with length 2, whatever length parseTlv accepted on input, so
       // a re-encoded object uses 6-byte blocks.
       for (int i = 0; i < attestationType.length; i++) {
            //태그(2),길이(2),데어터(2) : attestation type
        TLVHelper.setTag((short) 10247, authenticatorInfoTLV, ptr+0);
        TLVHelper.setLength((short)2, authenticatorInfoTLV, ptr+2);
        TLVHelper.setShortValue(attestationType[i], authenticatorInfoTLV, ptr+4);
        ptr += 6;
       }
       // The bytes written are compared with the size encodedLength computed by adding the same
       // pieces separately.
       if(ptr != authenticatorInfoTLV.length){
        throw new AuthException("AuthenticatorInfo 인코딩 TLV의 크기와 인코딩 요소들의 크기 합이 서로 다름");
       }
       return authenticatorInfoTLV;
}

public final void setMatcherProtection(Short matcherProtection) {
    this.matcherProtection = matcherProtection;
}

public final void setDisplayContentType(byte[] displayContentType) {
    this.displayContentType = displayContentType;
}

/**
 * Returns the stored array itself, not a copy.
 */
public final byte[] getAaid() {
    return aaid;
    }

public final void setTransactionConfirmationDisplay(Short transactionConfirmationDisplay) {
    this.transactionConfirmationDisplay = transactionConfirmationDisplay;
}

  @Override
public String toString() {
	return "AuthenticatorInfo [authenticatorIndex=" + authenticatorIndex
			+ ", AAID=" + Arrays.toString(aaid) + ", authenticatorType="
			+ authenticatorType + ", maxKeyHandles=" + maxKeyHandles
			+ ", userVerification=" + userVerification + ", keyProtection="
			+ keyProtection + ", matcherProtection=" + matcherProtection
			+ ", transactionConfirmationDisplay="
			+ transactionConfirmationDisplay + ", authenticationAlg="
			+ authenticationAlg + ", displayContentType="
			+ Arrays.toString(displayContentType)
			+ ", displayPngCharacteristics="
			+ Arrays.toString(displayPngCharacteristics)
			+ ", assertionScheme=" + Arrays.toString(assertionScheme)
			+ ", attestationType=" + Arrays.toString(attestationType) + "]";
}

  // 선언되지 않은 검사 예외를 그대로 던진다
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is erased at runtime, so the throwable is rethrown unchanged; the
	// RuntimeException return type only lets callers write throw sneakyThrow(e).
	throw (T) thrown;
  }
}
