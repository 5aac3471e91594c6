/*
 * Builds and reads the TLV byte form of a registration command. Callers fill the fields through
 * the setters and setExtensions, then call encode(). encode() validates the required fields and
 * computes the total size in getEncodedLength, allocates exactly that size, writes each element in
 * a fixed order, and checks that the bytes written match the size computed. parse() walks a buffer
 * in the same order to fill a new instance, treating appId, userVerifyToken and trailing
 * extensions as optional. Both directions report out-of-range buffer access as AuthException, so
 * any change to element order or sizes must be made in getEncodedLength, encode and parse
 * together.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterCmd {
	
	/**
	 * Filled only by parse, from the data of an extension whose id matches
	 * ID_KFIDO_RP_TOBE_SIGNDATA; encode does not read it.
	 */
	private byte[] signData = null;

	static {
		RegisterCmd.class.getSimpleName();
	}
	
	private Byte authenticatorIndex;
	private byte[] finalChallenge;
	private byte[] kHAccessToken;
	private byte[] userName;
	private byte[] userVerifyToken;
	private byte[] appId;
	private Short attestationType;
	/**
	 * Null when no extension was accepted; otherwise encode appends each entry's toBytes() after
	 * the fixed elements.
	 */
	private ExtensionCmd[] extCmds;
		
	//Encoding
	private short getEncodedLength () throws AuthException{
		// Returns the total encoded size including the outer 4-byte tag and length header. The
		// checks below reject missing required fields, and attestation types other than the two
		// accepted values, before any size is added.
		short len = 0;
		
		if (authenticatorIndex==null) {
			AsmLogger.error("KICA_ASM","authenticatorInfo가 null임");
			throw new AuthException("authenticatorInfo가 null임");
		}
		if (finalChallenge==null) {
			AsmLogger.error("KICA_ASM","finalChallenge가 null임");
			throw new AuthException("finalChallenge가 null임");
		}
		if (userName==null) {
			AsmLogger.error("KICA_ASM","userName이 null임");
			throw new AuthException("userName이 null임");
		}
		if (attestationType==null) {
			AsmLogger.error("KICA_ASM","attestationType이 null임");
			throw new AuthException("attestationType이 null임");
		}
		if  (!(attestationType.shortValue()==15879 || attestationType.shortValue()==15880)){
			AsmLogger.error("KICA_ASM","attestationType이 잘 못됨");
			throw new AuthException("attestationType이 잘 못됨");
		}
		if (kHAccessToken==null) {
			AsmLogger.error("KICA_ASM","kHAccessToken이 null임");
			throw new AuthException("kHAccessToken이 null임");
		}
		
		// The 9 is the outer header (4) plus the authenticatorIndex element (2+2+1). Each variable
		// element adds its value length plus 4; e.g. no appId, a 32-byte challenge, a 5-byte
		// userName, a 32-byte token and nothing optional give 9+36+9+6+36 = 96.
		len += 9;//authenticatorIndex length : Tag(2) + Len(2) + V(1)
		if (appId!=null) {
			len += appId.length +4;
		}
		len += (finalChallenge.length+4);
		len += (userName.length+4);
		len += 6;//attestationType: Tag(2) + len(2) + V(2)
		len += (kHAccessToken.length+4) ;
		if (userVerifyToken!=null) {
			len += (userVerifyToken.length+4) ;
		}
		
		if (extCmds!=null) {
			for ( int i =0; i < extCmds.length; i++) {
				// Each extension counts as a 4-byte header wrapping an id element and a data
				// element, each with its own 4-byte header; the size check at the end of encode
				// depends on this matching what toBytes writes.
				len+=4;//Tag + Len
				len += extCmds[i].getExtensionId().length+4;//ExtensionId length + tag + len
				len += extCmds[i].getExtensionData().length+4;//ExtensionData length + tag + len
			}
		}
		
		return len;
	}
	public final void setAuthenticatorIndex(Byte authIndex) {
		this.authenticatorIndex = authIndex;
	}
	
	public final void setAttestationType(Short attestationType) {
		this.attestationType = attestationType;
	}
	
	/**
	 * Keeps only the extensions whose loadFrom reports success, in input order; when extensions is
	 * null or none load, extCmds keeps whatever it held before.
	 */
	public final void setExtensions(Extension[] extensions) throws AuthException {
		if (extensions != null) {
			ArrayList<ExtensionCmd> list = new ArrayList<ExtensionCmd>();
			for (int i = 0; i < extensions.length; i++) {
				ExtensionCmd extCmd = new ExtensionCmd();
				if (extCmd.loadFrom(extensions[i])) {
					list.add(extCmd);
				}
			}
			
			if (list.size()>0) {
				extCmds = new ExtensionCmd[list.size()];
				list.toArray(extCmds);
			}
		}
	}
	
	public final byte[] encode() throws AuthException{
		 
		try {
			// Computing the length first also runs the required-field validation, so a missing
			// field fails before anything is allocated or written.
			short len = getEncodedLength();
			byte[] result = new byte[len];
			int index = 0;
			
			//Tag: TAG_UAFV1_REGISTER_CMD
			TLVHelper.setTag((short) 13314, result, index);
			index+=2;
			// The outer length excludes its own tag and length fields, so the 96-byte example
			// carries 92 here.
			int value = len-4;
			TLVHelper.setLength((short)value, result, index);
			index += 2;
			
			//authenticatorIndex
			//Tag : 2bytes. TAG_AUTHENTICATOR_INDEX
			TLVHelper.setTag((short) 10253, result, index);
			index+=2;
			
			//Len : 2bytes
			TLVHelper.setLength((short)1, result, index);
			index += 2;
			
			//Value
			result[index] = authenticatorIndex.byteValue();
			index+=1;
			
			//AppID
			if (appId!=null) {
				TLVHelper.setTag((short) 10244, result, index);
				index+=2;
				value = appId.length;
				TLVHelper.setLength((short)value, result, index);
				index += 2;
				TLVHelper.setValue(appId, result,index);
				index+=appId.length;
			}
			
			//finalChallenge
			//Tag : 2bytes. TAG_FINAL_CHALLENGE
			TLVHelper.setTag((short) 11786, result, index);
			index+=2;
			
			//Len : 2bytes
			TLVHelper.setLength((short)finalChallenge.length, result, index);
			index += 2;
			
			//Value
			TLVHelper.setValue(finalChallenge, result,index);
			index+=finalChallenge.length;
			
			//User name
			//Tag : 2bytes. TAG_USERNAME
			TLVHelper.setTag((short) 10246, result, index);
			index+=2;
			
			//Len : 2bytes
			TLVHelper.setLength((short)userName.length, result, index);
			index += 2;
			
			//Value
			TLVHelper.setValue(userName, result,index);
			index+=userName.length;
			
			//attestationType
			//Tag : 2bytes. TAG_ATTESTATION_TYPE
			TLVHelper.setTag((short) 10247, result, index);
			index+=2;
			
			//Len : 2bytes
			TLVHelper.setLength((short)2, result, index);
			index += 2;
			
			//Value
			TLVHelper.setShortValue(attestationType, result, index);
			index+=2;
			
			//kHAccessToken
			//Tag : 2bytes. TAG_KEYHANDLE_ACCESS_TOKEN
			TLVHelper.setTag((short) 10245, result, index);
			index+=2;
			
			//Len : 2bytes
			TLVHelper.setLength((short)kHAccessToken.length, result, index);
			index += 2;
			
			//Value
			TLVHelper.setValue(kHAccessToken, result,index);
			index+=kHAccessToken.length;
			
			//userVerifyToken
			if (userVerifyToken!=null) {
				//Tag : 2bytes. TAG_USERVERIFY_TOKEN
				TLVHelper.setTag((short) 10243, result, index);
				index+=2;
				
				//Len : 2bytes
				TLVHelper.setLength((short)userVerifyToken.length, result, index);
				index += 2;
				
				//Value
				TLVHelper.setValue(userVerifyToken, result,index);
				index+=userVerifyToken.length;
			}
			
			//추가 확장
			if (extCmds!=null) {
				// Each extension serialises its own TLV, whose length must agree with what
				// getEncodedLength counted for it.
				for ( int i =0; i < extCmds.length; i++) {
					byte[] extBytes = extCmds[i].toBytes();
					TLVHelper.setValue(extBytes, result,index);
					index+=extBytes.length;
				}
			}

			// Catches any disagreement between the precomputed size and the bytes actually
			// written, e.g. an extension whose toBytes length differs from the count above.
			if (index!=result.length) {
				AsmLogger.error("KICA_ASM", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			
			return result;
		} catch (IndexOutOfBoundsException e) {
			AsmLogger.error("KICA_ASM", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}
	
	//Decoding
	public static RegisterCmd parse(byte[] rawData) throws AuthException {
		try {
			// Elements must appear in the fixed order encode writes them; optional ones are
			// recognised by peeking at the next tag.
			RegisterCmd decodedResult = new RegisterCmd();
			short tag;
			int len = 0;
			//TLV 여부 체크
			if (rawData == null) {
				AsmLogger.error("KICA_ASM", "디코딩할 TLV가 null임");
				throw new AuthException();
			}
			
			int index = 0;
			//첫번째 태그 체크: TAG_UAFV1_REGISTER_CMD
			tag = TLVHelper.getTag(rawData, index);
			if (tag != 13314) {
				AsmLogger.error("KICA_ASM", "첫번째 태그가 Register_Cmd가 아님");
				throw new AuthException("첫번째 태그가 Register_Cmd가 아님");
			}
			index+=2;
			
			//길이 필드 체크
			len = TLVHelper.getLength(rawData, index);
			index += 2;
			// The outer length must cover exactly the rest of the buffer: for a 96-byte input the
			// field must read 92, since index is 4 here.
			if ( (len+index) != rawData.length) {
				AsmLogger.error("KICA_ASM", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			
			//authenticatorIndex Parsing
			tag = TLVHelper.getTag(rawData, index);
			if (tag!= 10253) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			index+=2;
			
			len = TLVHelper.getTag(rawData, index);
			index += 2;
			// The authenticatorIndex value must be exactly one byte.
			if (len != 1) {
				AsmLogger.error("KICA_ASM", "Authenticator Index 길이가 1이 아님");
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			
			decodedResult.setAuthenticatorIndex(rawData[index]);
			index+= len;
			
			//appId Parsing
			tag = TLVHelper.getTag(rawData, index);
			if (tag == 10244) {
				//길이 필드 체크
				index+=2;
				len = TLVHelper.getTag(rawData, index);
				index += 2;
				byte[] appIdTemp = TLVHelper.getValue(rawData, index, len);
				decodedResult.setAppId(appIdTemp);
				index+= len;
				
				tag = TLVHelper.getTag(rawData, index);
			}
			
			//finalChallenge
			if (tag!= 11786) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Final_Challenge가 아님");
				throw new AuthException("태그가 Tag_Final_Challenge가 아님");
			}
			
			//길이 필드 체크
			index+=2;
			len = TLVHelper.getTag(rawData, index);
			index += 2;
			byte[] finalChallengeTemp = TLVHelper.getValue(rawData, index, len);
			decodedResult.setFinalChallenge(finalChallengeTemp);
			index+= len;
			
			//userName
			tag = TLVHelper.getTag(rawData, index);
			if (tag != 10246) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_UserName이 아님");
				throw new AuthException("태그가 Tag_UserName이 아님");
			}
			
			//길이 필드 체크
			index+=2;
			len = TLVHelper.getTag(rawData, index);
			index += 2;
			
			byte[] userNameTemp = TLVHelper.getValue(rawData, index, len);
			decodedResult.setUserName(userNameTemp);
			index+= len;
		
			//Attestation Type
			tag = TLVHelper.getTag(rawData, index);
			if  (tag != 10247) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Attestation_Type이 아님");
				throw new AuthException("태그가 Tag_Attestation_Type이 아님");
			}
			
			//길이 필드 체크
			index+=2;
			len = TLVHelper.getTag(rawData, index);
			index += 2;
			
			// The value is read as a short, and index then advances by the declared length rather
			// than by a fixed 2.
			short attestation = TLVHelper.getShortValue(rawData, index);
			decodedResult.setAttestationType(attestation);
			index+= len;
		
			//keyHandlerAccessToken
			tag = TLVHelper.getTag(rawData, index);
			if  (tag != 10245) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_KeyHandle_Access_Token이 아님");
				throw new AuthException("태그가 Tag_KeyHandle_Access_Token이 아님");
			}
			
			//길이 필드 체크
			index+=2;
			len = TLVHelper.getTag(rawData, index);
			index += 2;
			
			byte[] keyHandlerAccessTokenTemp = TLVHelper.getValue(rawData, index, len);
			decodedResult.setKHAccessToken(keyHandlerAccessTokenTemp);
			index+= len;
			
			// A buffer ending right after the access token has neither userVerifyToken nor
			// extensions, so decoding stops here.
			if (index==rawData.length) {
				decodedResult.userVerifyToken = null;
				return decodedResult;
			}
			
			//userVerifyToken
			tag = TLVHelper.getTag(rawData, index);
			// userVerifyToken is optional; when its tag is absent, whatever follows is parsed as
			// extensions.
			if  (tag == 10243) {
				//길이 필드 체크
				index+=2;
				len = TLVHelper.getTag(rawData, index);
				index += 2;
				
				byte[] userVerifyTokenTemp = TLVHelper.getValue(rawData, index, len);
				decodedResult.userVerifyToken = userVerifyTokenTemp;
				index+= len;
			}
			
			// Every remaining element must carry one of the two extension tags; each is parsed at
			// index, and the cursor then advances by its encodedLength().
			if (index < (rawData.length)) {
				ArrayList<ExtensionCmd> alExtensions = new ArrayList<ExtensionCmd>();
				
				do {
					tag = TLVHelper.getTag(rawData, index);
					if  ((tag != 15889) && (tag!=15890)) {
						AsmLogger.error("KICA_ASM", "태그가 Tag_Extesion이 아님");
						throw new AuthException("태그가 Tag_Extesion이 아님");
					}
					
					ExtensionCmd extCmd = ExtensionCmd.parse(rawData, index);
					
					// The id bytes become a String in the platform default charset and are
					// compared ignoring case; the data of a matching extension is kept in
					// signData, and when several match, the last one wins.
					String extensionId = new String(extCmd.getExtensionId());
					if (extensionId.equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA")) {
						decodedResult.signData = extCmd.getExtensionData();
					}
					
					alExtensions.add(extCmd);
					index+= extCmd.encodedLength();
				}while (index < rawData.length);
				
				if (alExtensions.size() > 0) {
					decodedResult.extCmds = new ExtensionCmd[alExtensions.size()];
					alExtensions.toArray(decodedResult.extCmds);
				}
			}
			
			// An extension whose encoded length carries index past the end leaves index above
			// rawData.length, which is rejected here.
			if (index != rawData.length) {
				AsmLogger.error("KICA_ASM",
						"디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			
			return decodedResult;
			
		} catch (IndexOutOfBoundsException e) {
			AsmLogger.error("KICA_ASM", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	public final Short getAttestationType() {
		return attestationType;
	}
	
	public final void setAppId(byte[] appId) {
		this.appId = appId;
	}

	public final Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public final void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public final void setKHAccessToken(byte[] hAccessToken) {
		kHAccessToken = hAccessToken;
	}

	public final byte[] getFinalChallenge() {
		return finalChallenge;
	}

	public final void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public final byte[] getKHAccessToken() {
		return kHAccessToken;
	}

	public final byte[] getUserName() {
		return userName;
	}

	public final byte[] getUserVerifyToken() {
		return userVerifyToken;
	}

	public final void setUserVerifyToken(byte[] uvt) {
		this.userVerifyToken = uvt;
	}

	public final ExtensionCmd[] getExtCmds() {
		return extCmds;
	}

	/**
	 * Null unless parse found an extension with the matching id.
	 */
	public final byte[] getSignData() {
		return signData;
	}

	@Override
	public String toString() {
		// Byte arrays are printed element by element, and null fields print as null.
		return "RegisterCmd [authenticatorIndex=" + authenticatorIndex
				+ ", finalChallenge=" + Arrays.toString(finalChallenge)
				+ ", kHAccessToken=" + Arrays.toString(kHAccessToken)
				+ ", userName=" + Arrays.toString(userName)
				+ ", userVerifyToken=" + Arrays.toString(userVerifyToken)
				+ ", appId=" + Arrays.toString(appId) + ", attestationType="
				+ attestationType + ", extCmds=" + Arrays.toString(extCmds)
				+ "]";
	}
	
	
}
