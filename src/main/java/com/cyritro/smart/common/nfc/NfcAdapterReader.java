package com.cyritro.smart.common.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;

import java.io.IOException;

/**
 * <pre>
 * com.cyritro.smart.common.nfc
 * NfcAdapterReader.java
 * </pre>
 *
 * @description : NFC 처리
 */
public class NfcAdapterReader {
	
	/** 디버깅 용 TAG */
	private static final String TAG = "NfcAdapterReader";
	
	/** NFC정상 활성화 STATUS 코드 */
	public static final int STATE_ADAPTER_ON = 1000;
	/** NFC비활성화 STATUS 코드 */
	public static final int STATE_ADAPTER_OFF = 1001;
	/** NFC기능이 지원되지 않은 단말 STATUS 코드  */
	public static final int STATE_ADAPTER_NOT = 1002; 
	
	
	/** IsoDep 기술 ClassName */
	private static final String CLASS_NAME_IOS_DEP = "android.nfc.tech.IsoDep";
				
	/** 엑티비티 Instance */
	private  Activity  mActivity         	= null;	
	
	/** NFC 어댑터 */
	private NfcAdapter mNfcAdapter         = null;		
		
	
	/**
	 * 생성자.
	 * 
	 * @param activity
	 */
	public NfcAdapterReader(Activity activity) {
		
		mActivity = activity;
		
		//Get an instances of the Nfc manager
		mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);	
	}
	
	
	/**
	 * 디버깅 메시지를 처리한다. (현재는 아무것도 기록하지 않는다.)
	 * 
	 * @param message
	 */
	public void debug(String message) {
	}
	
	/**
	 * NFC 어댑터 상태를 반환한다.
	 * 
	 * @return 어뎁터 상태 코드
	 */
	public int getNfcAdapterState() {
		
		int state;
		
		// A null adapter means the device has no NFC; the enabled check is made only once an
		// adapter exists.
		if (mNfcAdapter == null) {			
			state = STATE_ADAPTER_NOT; //NFC기능이 지원되지 않은 단말
		} else {
			if (!mNfcAdapter.isEnabled())  {
				state = STATE_ADAPTER_OFF; //NFC  기능 지원하지만 현재 활성화 상태가 아닙니다.
			} else {
				state = STATE_ADAPTER_ON; //정상적으로 처리 됨.
			}
		}
		
		return state;
	}
	
	
	/**
	 * NFC 테깅후 엑티비티에서 받은 Intent 정보를 통해 NFC 처리를 한다.
	 * 
	 * @param intent
	 * @param installAppletApdu JCOP 카드 애플릿 패킹
	 * @param excuteCommandApdu 1차 애플리 모이스IC 명령어
	 * @return 애플릿 실행 결과
	 * @throws NfcException
	 */
	public byte[] processTag(Intent intent, byte[] installAppletApdu , byte[] excuteCommandApdu) throws NfcException {
		
		byte[] result = null; //최종 리턴 결과
		byte[] tempByteData = null; 
		
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); //테깅 후 Tag 정보 추출
		if(tag == null) {
			
			throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_NOT_TAG);
		} else {
			
			String techString;
			
			String tagTechs[] = tag.getTechList();
			int loopCnt = tagTechs.length;
			
			for (int i = 0; i < loopCnt; i++) {
				
				techString = tagTechs[i];
				if (techString != null) {
					
					debug("discovered tech : [" + techString + "]");
					
					//무조건 CLASS_NAME_IOS_DEP 만 사용한다. 
					if(techString.equals(CLASS_NAME_IOS_DEP)) {						
						
						tempByteData = tranIsoDep(tag, installAppletApdu , excuteCommandApdu);
						if(tempByteData != null) {							
							
							debug("tempByteData : [" + tempByteData + "]");
							result = new byte[tempByteData.length];
							System.arraycopy(tempByteData, 0, result, 0, tempByteData.length);
							
							break;
						}
					}
				}
			}
		}
		
		debug("result : [" + result + "]");
		
		// Reached when the tag lists no IsoDep tech, since tranIsoDep otherwise either returns an
		// array or throws.
		if(result == null) {
			throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_NOT_RESULT_MESSAGE);
		}
		
		return result;
	}
	

	
	/**
	 * 엑티비티를 NFC Reader Mode로 전환한다.
	 * 
	 * @param pendingIntent
	 */
	public void setForegroundDispatch(PendingIntent pendingIntent) {
		
		// The tech list names NfcF while processTag only handles IsoDep, so which tags reach the
		// activity depends on this filter pair.
		final IntentFilter filter[] = { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
		// Unlike unsetForegroundDispatch, there is no null check here, so on a device without NFC
		// this throws NullPointerException.
		mNfcAdapter.enableForegroundDispatch(mActivity, pendingIntent, filter, new String[][] { new String[] { NfcF.class.getName() }});
	}
	
	/**
	 * APDU 통신
	 * 
	 * @param tag
	 * @param installAppletApdu JCOP 카드 애플릿 패킹
	 * @param excuteCommandApdu 1차 애플리 모이스IC 명령어
	 * @return 애플릿 실행 결과
	 * @throws NfcException
	 */
	public byte[] tranIsoDep(Tag tag, byte[] installAppletApdu, byte[] excuteCommandApdu) throws NfcException {
		
		byte[] installAppletResult = null;
		IsoDep isoDep = null;
		try {
			isoDep = IsoDep.get(tag);
			isoDep.connect();
			
			debug("connection : [" + Boolean.toString(isoDep.isConnected()) + "]");
			
			if(isoDep.isConnected()) {
				//애플릿설치
				installAppletResult = isoDep.transceive(installAppletApdu); //애플릿 결과 확인 후 Command 실행
				int len = installAppletResult.length;
				int commandFrontIndexLocation = len - 2; //명령어 상태 코드 복사 할 시작점.
				
				// The last two bytes of each response are the status word; anything other than 90
				// 00 aborts the whole exchange. A response shorter than two bytes would throw
				// ArrayIndexOutOfBoundsException here, which no catch below handles.
				if(installAppletResult[commandFrontIndexLocation] != (byte)0x90 ||
					installAppletResult[commandFrontIndexLocation+1] != (byte)0x00) {
					
					byte[] errorResult = new byte[2];
					System.arraycopy(installAppletResult, commandFrontIndexLocation, errorResult, 0, 2);
					String errorResultStr = NfcCommonUtil.byteArrayToHex(errorResult);
					
					throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_NOT_APPLET, errorResultStr);
				} else {
					debug("applet excute result : [" + NfcCommonUtil.byteArrayToHex(installAppletResult) + "]");
					
					//1차 애플리 모이스IC 명령어
					if(excuteCommandApdu != null) {
						
						// The second command is sent only after the first returned 90 00, and its
						// response replaces the first one, so only the last response is returned.
						installAppletResult = isoDep.transceive(excuteCommandApdu); //애플릿 결과 확인 후 Command 실행
						len = installAppletResult.length;
						commandFrontIndexLocation = len - 2; //명령어 상태 코드 복사 할 시작점.
						
						if(installAppletResult[commandFrontIndexLocation] != (byte)0x90 ||
							installAppletResult[commandFrontIndexLocation+1] != (byte)0x00) {
							
							byte[] errorResult = new byte[2];
							System.arraycopy(installAppletResult, commandFrontIndexLocation, errorResult, 0, 2);
							String errorResultStr = NfcCommonUtil.byteArrayToHex(errorResult);
							
							throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_NOT_COMMAND_EXCUTE,  errorResultStr);
						}
						
						debug("command excute result : [" + NfcCommonUtil.byteArrayToHex(installAppletResult) + "]");
					}

					// Strips the two status bytes, so a bare "90 00" response yields an empty
					// array, which processTag still accepts as a result.
					commandFrontIndexLocation = len - 2;
					byte[] tempResult = new byte[commandFrontIndexLocation];
					System.arraycopy(installAppletResult, 0, tempResult, 0, commandFrontIndexLocation);
					
					debug("response result : [" + tempResult + "]");
					
					installAppletResult = tempResult;
				}
			} else {
				throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_NO_CONNECTION);
			}

		} catch (TagLostException e) {
			throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_LOST_TAG);
		} catch (IOException e) {
			throw new NfcException(NfcErrorCodeEnum.NFC_ADAPTER_IO_ERROR_TAG);
		}finally {
			try {
				
				// If IsoDep.get returned null or failed before assignment, this close throws and
				// the exception is swallowed, so only the original error reaches the caller.
				isoDep.close();
			} catch (Exception e) {}
		}
		
		return installAppletResult;
	}
	
	
	/**
	 * 엑티비티를 NFC Reader 모드 종료 한다.
	 */
	public void unsetForegroundDispatch() {
		
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(mActivity);
		}
	}
}
