package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 전자서명에 관련된 전송데이타
 * 
 * typedef struct UAFV1 Sign Cmd{
 *	UAFV1TLV_Header TLVHeader;//Tag=Tag_UAFV1_Sign_Cmd
 *	Authenticator_Index_TLV AuthenticatorIndex;
 *	//대상 인증기를 의미한다.
 *	[APPID_TLV AppIDTLV;]
 *	//전자서명의 서비스를 제공받고자 하는 App의 App_ID를 담고있다.
 *	UAFV1TLV_Header FinalChallengeTLVHeader;//Tag: Tag_Final_Challenge
 *	Arraybyte[length] FinalChallenge;
 *	[UAFV1TLV_Header TransactionContentTagTLVHeader;//Tag:Tag_Transaction_Content
 *	Arraybyte[length] TransactionContent;]
 *	UAFV1TLV_Header KeyHandleAccessTokenTagTLVHeader;//Tag:Tag_KeyHandle_Access_Token
 *	Arraybyte[length] KeyHandleAccessToken;
 *	[UAFV1TLV_Header UserVerifyTokenTagTLVHeader;//Tag:Tag_UserVerify_Token
 *	Arraybyte[length] UserVerifyToken;]
 *	[UAFV1TLV_Header KeyHandleTagTLVHeader;//Tag:Tag_KeyHandle
 *	Arraybyte[length] KeyHandle;]
 *	Extension[] Extension;
 *	}UAFV1 Sign Cmd;
 *	          
 *	//Extension
 *	{
 *		extID= "ID_KFIDO_RP_TOBE_SIGNDATA";
 *		data=(ArrayBYte[]) rpToBeSignedData //전자서명 대상 데이터다
 *	}
 *	//Extension
 *	{
 *		extID= "ID_KFIDO_SIGNCERT";
 *		data=(ArrayBYte[]) signCert
 *	}
 *	//Extension
 *	{
 *		extID= "ID_KFIDO_KMCERT";
 *		data=(ArrayBYte[]) kmCert
 *	}
 *	//Extension
 *	{
 *		extID= "ID_KFIDO_CRYPTO_ALGORISM";
 *		data=(ArrayBYte[]) 알고리즘 이름 //없으면 "SEED"
 *	}
 *	//Extension
 *	{
 *		extID= "ID_KFIDO_REQUEST_PRIVATE_RANDOM";
 *		data=(ArrayBYte[]) 첫 바이트가 0이 아니면 요청함
 *	}
 */
public class SignCmd {
	
	static {
		String tag = SignCmd.class.getSimpleName();
	}
	
	//대상 인증기 번호
	private Byte authenticatorIndex;
	//App ID
	private byte[] appId;
	//final challenge str
	private byte[] finalChallenge;
	//transaction contents
	private byte[] transactionContent;
	//key handle access token
	private byte[] kHAccessToken;
	//user verification token
	private byte[] userVerifyToken;
	//key handle 리스트
	private byte[][] keyHandles;
	//extension 객체 array
	private ExtensionCmd[] extCmds;
	
	/////// extension 처리 영역 //////////
	private byte[] rpToBeSignData = null;
	private byte[] signCert = null;
	private byte[] kmCert = null;
	private byte[] cryptoAlgorithm = null;
	private byte[] requestPrivateRandom = null;
	
	
	
	
	/**
	 * Parses a Sign command laid out as consecutive TLVs, each a 2-byte tag, a 2-byte length, then
	 * that many value bytes, so every step advances offset by 4 plus the length. Any read past the
	 * end surfaces as IndexOutOfBoundsException and is rethrown as AuthException, so truncated
	 * input never escapes as an unchecked error.
	 */
	public static SignCmd parse(byte[] buffer) throws AuthException {
		try {
            SignCmd tlv = new SignCmd();

            // 디코딩할 버퍼가 null인 경우
            if(buffer == null) {
            	Logger2.d("KICA_AUTH", "디코딩할 TLV가 null임");
                throw new AuthException();  
            }
            int offset = 0;
            
            // 첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아닌 경우
            short tlvTag = TLVHelper.getTag(buffer, 0);
            if(tlvTag != 13315) {
            	Logger2.d("KICA_AUTH", "첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
            	throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
            }
            // TLV의 길이 필드 값이 잘못된 경우
            short tlvLength = TLVHelper.getLength(buffer, 2);
            // The outer length covers everything after the 4-byte outer header, so a 30-byte
            // buffer must declare 26. A trailing byte or a short buffer is rejected here before
            // any inner field is read.
            if(4 + (tlvLength & 0xFFFF) != buffer.length) {
            	Logger2.d("KICA_AUTH", "TLV의 길이 필드 값이 잘못됨");
            	throw new AuthException("TLV의 길이 필드 값이 잘못됨");
            }
            
            offset = 4;
             // Authenticator Index
            // 태그가 Tag_Authenticator_Index가 아닌 경우
            tlvTag = TLVHelper.getTag(buffer, offset);                   
            if(tlvTag != 10253) {
            	Logger2.d("KICA_AUTH", "태그가 Tag_Authenticator_Index가 아님");
            	throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
            }
            // Authenticator Index 길이가 1이 아닌 경우
            tlvLength = TLVHelper.getTag(buffer, offset + 2);         
            if(tlvLength != 1) {
            	Logger2.d("KICA_AUTH", "Authenticator Index 길이가 1이 아님");
            	throw new AuthException("Authenticator Index 길이가 1이 아님");
            }
            
            tlv.authenticatorIndex = buffer[offset + 4];
            // A 1-byte index makes this 5, so the next tag starts at offset 9.
            offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
            tlvTag = TLVHelper.getTag(buffer, offset);
            
            // App ID
            if(tlvTag == 10244) {
            	tlvLength = TLVHelper.getTag(buffer, offset + 2);     
    			tlv.appId = TLVHelper.getValue(buffer, offset+4, tlvLength);
    			offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
    			tlvTag = TLVHelper.getTag(buffer, offset);
            }
            
            // Final Challenge
            // 태그가 Tag_Final_Challenge가 아닌 경우
            if(tlvTag != 11786) {
            	Logger2.d("KICA_AUTH", "태그가 Tag_Final_Challenge가 아님");
            	throw new AuthException("태그가 Tag_Final_Challenge가 아님");
            }
            
            tlvLength = TLVHelper.getTag(buffer, offset + 2);           		
			tlv.finalChallenge = TLVHelper.getValue(buffer, offset+4, tlvLength);
			offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
			tlvTag = TLVHelper.getTag(buffer, offset);
			
			// Transaction Content
            if(tlvTag == 10256) {
            	tlvLength = TLVHelper.getTag(buffer, offset + 2);           		
    			tlv.transactionContent = TLVHelper.getValue(buffer, offset+4, tlvLength);
    			offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
    			tlvTag = TLVHelper.getTag(buffer, offset);
            }
            
            // KeyHandle Access Token
            // 태그가 Tag_KeyHandle_Access_Token가 아닌 경우
            if(tlvTag != 10245) {
            	Logger2.d("KICA_AUTH", "태그가 Tag_KeyHandle_Access_Token가 아님");
            	throw new AuthException("태그가 Tag_KeyHandle_Access_Token가 아님");
            }
            
            tlvLength = TLVHelper.getTag(buffer, offset + 2);           		
			tlv.kHAccessToken = TLVHelper.getValue(buffer, offset+4, tlvLength);
			offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
			
			// When the access token ends the buffer, neither the user verify token, any key
			// handle nor any extension is present. The command is
			// returned with those fields null.
			if(offset == buffer.length) {
				tlv.userVerifyToken = null;
				tlv.keyHandles = null;
				return tlv;
			}
			
			tlvTag = TLVHelper.getTag(buffer, offset);

			 // UserVerifyToken
            // - [UAFV1TLV_Header UserVerifyTokenTagTLVHeader;//Tag:Tag_UserVerify_Token Arraybyte[length] UserVerifyToken;] //생략될 수 있음
            if(tlvTag == 10243) {
            	tlvLength = TLVHelper.getTag(buffer, offset + 2);           		
    			tlv.userVerifyToken = TLVHelper.getValue(buffer, offset+4, tlvLength);
    			offset += 4 + tlvLength; // 다음 TLV 구조의 시작 주소
    			if(offset == buffer.length) {
    				tlv.keyHandles = null;
    				return tlv;
    			}
    			tlvTag = TLVHelper.getTag(buffer, offset);
            }
            
            // Key Handle
            // - [UAFV1TLV_Header KeyHandleTagTLVHeader;] //Tag:Tag_KeyHandle	Arraybyte[length] KeyHandle; --->> 생략가능
            // 태그가 Key Handle가 아닌 경우
            if(tlvTag != 10241 && tlvTag != 15889 && tlvTag != 15890) {
            	Logger2.d("KICA_AUTH", "태그가 Tag_KeyHandle가 아님");
            	throw new AuthException("태그가 Tag_KeyHandle가 아님");
            }
                        
            if(tlvTag == 10241) {
            ArrayList<byte[]> khArray = new ArrayList<byte[]>();
            byte[] kh;
            // Consumes consecutive key handle TLVs. The loop stops at the buffer end or at the
            // first different tag, which is then handled as an extension.
            do {
            	tlvLength = TLVHelper.getLength(buffer, offset+2);
    			kh  = ByteHelper.copyByteArray(buffer, offset+4, tlvLength);	
    			khArray.add(kh);
                offset += (4+tlvLength);
                if(offset == buffer.length)
                	break;
                tlvTag = TLVHelper.getTag(buffer, offset);
            } while(tlvTag == 10241);
            
            tlv.keyHandles = khArray.toArray(new byte[][]{});
            }
            
            if(offset < buffer.length) {
	            // 적어도 하나의 Extension 구조가 있음. 
				ArrayList<ExtensionCmd> extList = new ArrayList<ExtensionCmd>();
				
				do {
					tlvTag = TLVHelper.getTag(buffer, offset);
					// Two tags are accepted as extensions. Their meaning is not distinguished
					// here, and both go through ExtensionCmd.parse.
					if( !(tlvTag == 15889 || tlvTag == 15890) ) {				
						// Extension  태그가 아님, 예외 발생.
						Logger2.d("KICA_AUTH", "태그가 Tag_Extesion이 아님");
						throw new AuthException("태그가 Tag_Extesion이 아님");
					}
					
					ExtensionCmd extCmd = ExtensionCmd.parse(buffer, offset);		
					
					// Known IDs match case-insensitively and are copied into typed fields. If an
					// ID repeats, the later value wins. Every extension, known or not, is still
					// kept in extCmds for re-encoding.
					String extId = new String(extCmd.getExtensionId());
					if( extId.equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA") )
						tlv.rpToBeSignData = extCmd.getExtensionData();
					else if( extId.equalsIgnoreCase("ID_KFIDO_SIGNCERT") )
						tlv.signCert = extCmd.getExtensionData();
					else if( extId.equalsIgnoreCase("ID_KFIDO_CRYPTO_ALGORISM") )
						tlv.cryptoAlgorithm = extCmd.getExtensionData();
					else if( extId.equalsIgnoreCase("ID_KFIDO_KMCERT") )
						tlv.kmCert = extCmd.getExtensionData();
					else if( extId.equalsIgnoreCase("ID_KFIDO_REQUEST_PRIVATE_RANDOM") )
						tlv.requestPrivateRandom = extCmd.getExtensionData();
					
					extList.add(extCmd);
					// Depends on ExtensionCmd.encodedLength matching the bytes parse consumed. A
					// mismatch moves offset into the middle of a TLV or past the end.
					offset += extCmd.encodedLength();
					if(offset < buffer.length)
						tlvTag = TLVHelper.getTag(buffer, offset);
				} while( offset < buffer.length );
				
				if(extList.size() > 0) {
					tlv.extCmds = new ExtensionCmd[extList.size()];
					extList.toArray(tlv.extCmds);
				}

            }
            
            // 오프셋과 버퍼의 끝이 일치하지 않음
            if(offset != buffer.length) {
            	Logger2.d("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            	throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }
            
            return tlv;
        }
        catch(IndexOutOfBoundsException idx) {
        	Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
        	throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
	}
	
	/**
	 * TLV 길이 계산
	 * 
	 *@return TLV 길이
	 *@exception AuthException 필수 값이 null인 경우
	 */
	private short computeLength() throws AuthException {
		try {
			if(authenticatorIndex == null) {
				Logger2.d("KICA_AUTH", "authenticatorInfo가 null임");
				throw new AuthException("authenticatorInfo가 null임");
			}
			if(finalChallenge == null) {
				Logger2.d("KICA_AUTH", "finalChallenge가 null임");
				throw new AuthException("finalChallenge가 null임");
			}
			if(kHAccessToken == null) {
				Logger2.d("KICA_AUTH", "kHAccessToken가 null임");
				throw new AuthException("kHAccessToken가 null임");
			}
			
			short length = 0;
			// Outer header 4, index header 4, index value 1, so an empty command with only
			// required fields starts at 9.
			length += 4+4+1; // Sign 명령의 헤더 + Authenticator Index 헤더 + Authenticator Index 길이
			
			if(appId != null) {
				length += appId.length + 4;
			}
			
			length += 4 + finalChallenge.length;
			
			if(transactionContent != null) {
				length += (4 + transactionContent.length);
			}
			
			length = (short)(length + 4 + kHAccessToken.length);
			
			if(userVerifyToken != null)
				length += (short)(4 + userVerifyToken.length);
			
			if(keyHandles != null) {
				for(int i = 0; i < keyHandles.length; i++) {
					length = (short)(length + 4 + keyHandles[i].length);
				}
			}
			
			if(extCmds != null) {
				for(int i = 0; i< extCmds.length; i++) {
					// An extension counts as its own 4-byte header, plus a 4-byte ID header and
					// the ID bytes, plus a 4-byte data header and the data. This must agree with
					// the length of ExtensionCmd.toBytes.
					length = (short)(length + 4 + 4 + 
							extCmds[i].getExtensionId().length + 4 + (short)extCmds[i].getExtensionData().length);
				}
			}

			return length;
		}
		catch(AuthException authe) {
			throw authe;
		}
	}
	
	/**
	 * AuthenticatorIndex 설정
	 * 
	 *@param authenticatorIndex Authenticator 번호
	 */
	public final void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	
	/**
	 * Extension 커맨드 설정
	 * 
	 * @param exts Extension struct 정보
	 * @exception AuthException 예외처리
	 */
	public final void setExtCmds(Extension[] exts) throws AuthException {
		if(exts == null) {
			return;
		}
    	ExtensionCmd extCmd;
        ArrayList<ExtensionCmd> lst = new ArrayList<ExtensionCmd>();
    	for(int i = 0;i < exts.length;i++) {
    		extCmd = new ExtensionCmd();
    		if(extCmd.loadFrom(exts[i]) == true)
    			lst.add(extCmd);
    	}
    	if(lst.size() > 0) {
	    	this.extCmds = new ExtensionCmd[lst.size()];
    		lst.toArray(this.extCmds);
    	}
	}

	/**
	 * keyhandle 리스트 설정
	 * 
	 *@param keyHandles keyhandle 리스트
	 */
	public final void setKeyHandles(byte[][] keyHandles) {
		this.keyHandles = keyHandles;
	}

	/**
	 * TLV 구조의 인코딩
	 * 
	 * @return  바이트 배열
	 * @exception AuthException 예외처리
	 */
	public final byte[] encode()  throws AuthException {
        try {
			short length = this.computeLength();
			// The length is read as an unsigned 16-bit value, matching the TLV length field.
			byte[] buffer = new byte[length & 0xFFFF];
			int	offset = 0;
			
			 // 헤더 설정
	        TLVHelper.setTag((short) 13315, buffer, offset); // Tag
	        offset += 2;
	        // The outer length excludes its own 4-byte header, mirroring the check in parse.
	        TLVHelper.setLength((short)(length - 4), buffer, offset); // Length
	        offset += 2;
	        
	        // Authenticator Index
	        TLVHelper.setTag((short) 10253, buffer, offset); 
	        offset += 2;
	        TLVHelper.setLength((short) 1, buffer, offset); 
	        offset += 2;
	        // Auto-unboxing. computeLength has already rejected a null index.
	        buffer[offset] = authenticatorIndex;
	        offset++;
	        
	        // AppId
	        if(appId != null) {
				TLVHelper.setTag((short) 10244, buffer, offset);
				offset += 2;
				TLVHelper.setLength((short)appId.length, buffer, offset);	
				offset += 2;
				TLVHelper.setValue(appId,  buffer, offset);
				offset += appId.length;
	        }
	        
	        // Final Challenge
	        TLVHelper.setTag((short) 11786, buffer, offset);
			offset += 2;
			TLVHelper.setLength((short)finalChallenge.length, buffer, offset);	
			offset += 2;
			TLVHelper.setValue(finalChallenge,  buffer, offset);
			offset += finalChallenge.length;
			
			// Transaction Content
			if(transactionContent != null) {
				TLVHelper.setTag((short) 10256, buffer, offset);
				offset += 2;
				TLVHelper.setLength((short)transactionContent.length, buffer, offset);
				offset += 2;	
				TLVHelper.setValue(transactionContent,  buffer, offset);
				offset += transactionContent.length;
			}

			// KeyHandle Access Token
	        TLVHelper.setTag((short) 10245, buffer, offset);
			offset += 2;
			TLVHelper.setLength((short)kHAccessToken.length, buffer, offset);
			offset += 2;	
			TLVHelper.setValue(kHAccessToken,  buffer, offset);
			offset += kHAccessToken.length;
			
			// UserVerifyToken
			if(userVerifyToken != null) {
				TLVHelper.setTag((short) 10243, buffer, offset);
				offset += 2;
				TLVHelper.setLength((short)userVerifyToken.length, buffer, offset);
				offset += 2;	
				TLVHelper.setValue(userVerifyToken,  buffer, offset);
				offset += userVerifyToken.length;
			}
				
			// Key Handle
			if(keyHandles != null) {
				for(int i = 0; i < keyHandles.length; i++) {
					TLVHelper.setTag((short) 10241, buffer, offset);
					offset += 2;
					TLVHelper.setLength((short)keyHandles[i].length, buffer, offset);
					offset += 2;
					TLVHelper.setValue(keyHandles[i], buffer, offset);
					offset += keyHandles[i].length;
				}
			}
	        

	        // Extension 설정
	        if(this.extCmds != null) {
	        	for(int i = 0;i < this.extCmds.length; i++) {
		        	byte[] extBuffer = extCmds[i].toBytes();
					TLVHelper.setValue(extBuffer, buffer, offset);
					offset += extBuffer.length;
	        	}
	        }
	        
			 // TLV 크기와 인코딩된 요소들의 크기의 합이 서로 틀림
	        if(offset != buffer.length) {
	        	
	        	Logger2.d("KICA_AUTH", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
		        throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
	        }
	    	
	        return buffer;	
		}
		catch(IndexOutOfBoundsException idx) {
        	Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
        	throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
	}

	/**
	 * Authenticator Index 조회
	 * 
	 * @return Authenticator Index
	 */
	public final Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	/**
	 * App ID 설정
	 * 
	 * @param aId App ID
	 */
	public final void setAppId(byte[] aId) {
		this.appId = aId;
	}

	/**
	 * final challenge 설정
	 * 
	 *@param fc final challenge
	 */
	public final void setFinalChallenge(byte[] fc) {
		this.finalChallenge = fc;
		
	}

	/**
	 * final challenge 조회
	 * 
	 * @return final challenge
	 */
	public final byte[] getFinalChallenge() {
		return finalChallenge;
	}

	/**
	 * keyhandleaccessToken
	 * 설정
	 *@param kHAccessToken key handle access token
	 */
	public final void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}

	/**
	 *  keyhandle 조회
	 * 
	 * @return keyhandle 리스트
	 */
	public final byte[][] getKeyHandles() {
		return keyHandles;
	}

	/**
	 * transaction contents 설정
	 * 
	 *@param tc transaction contents
	 */
	public final void setTransactionContent(byte[] tc) {
		this.transactionContent = tc;
	}

	/**
	 *  keyhandleaccesstoken 조회
	 * 
	 *@return key handle access token
	 */
	public final byte[] getKHAccessToken() {
		return kHAccessToken;
	}

	/**
	 *  user verify token 설정
	 * 
	 @param uvt user verify token
	 */
	public final void setUserVerifyToken(byte[] uvt) {
		this.userVerifyToken = uvt;
	}
	public final byte[] getTransactionContent(){
		return transactionContent;
	}
	public final byte[] getUserVerifyToken(){
		return userVerifyToken;
	}

	public final byte[] getRpToBeSignData() {
		return this.rpToBeSignData;
	}

	public final byte[] getSignCert()	{
		return this.signCert;
	}

	public final byte[] getKmCert()	{
		return this.kmCert;
	}

	/**
	 * Without the algorithm extension the default is "SEED". The bytes are decoded with the
	 * platform default charset.
	 */
	public final String getCryptoAlgorithm()	{
		if(this.cryptoAlgorithm == null)
			return "SEED";
		return new String(this.cryptoAlgorithm);
	}

	/**
	 * Only the first byte of the extension data counts, and any non-zero value means requested.
	 * Empty data would throw ArrayIndexOutOfBoundsException.
	 */
	public final boolean isRequestPrivateRandom()	{
		if(this.requestPrivateRandom== null)
			return false;
		
		return this.requestPrivateRandom[0]==(byte)0x00?false:true;
	}

	@Override
	public String toString() {
		return "SignCmd [authenticatorIndex=" + authenticatorIndex
				+ ", appId=" + Arrays.toString(appId) + ", finalChallenge="
				+ Arrays.toString(finalChallenge) + ", transactionContent="
				+ Arrays.toString(transactionContent) + ", kHAccessToken="
				+ Arrays.toString(kHAccessToken) + ", userVerifyToken="
				+ Arrays.toString(userVerifyToken) + ", keyHandles="
				+ Arrays.toString(keyHandles) + ", extCmds="
				+ Arrays.toString(extCmds) + "]";
	}

}
