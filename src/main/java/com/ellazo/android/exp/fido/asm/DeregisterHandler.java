/*
 * Handles one deregister command and returns the encoded reply bytes. The steps run in a fixed
 * order, and each one needs the result of the step before it. It decodes the message, then looks
 * up the authenticator record by index. It then loads the key info stored under that record's AAID
 * and the command's key id, and checks that the access tokens match. Finally it deletes the key
 * info and encodes a reply with status 0 on success, 2 on a token mismatch and 1 on any other
 * failure.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Context;

import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;
import com.ellazo.android.exp.fido.authenticator.db.KeyInfo;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;

import java.util.Arrays;

public class DeregisterHandler {
	private static final String TAG;
	
	/**
	 * Every failure path logs the reply in hex and returns it at once, so no later step runs. The
	 * database is never touched when parsing fails, and nothing is deleted unless every earlier
	 * check passes.
	 */
	public static byte[] processDeregister(Context context, byte[] msg) {
		DeregisterCmd deregCmd = null;
		AuthenticatorRecord authRec = null;
		KeyInfo keyInfo = null;
		AuthDBHelper dbHelper;
		
		Logger2.info("KICA_AUTH", "Auth_Deregister 요청 메시지: " + ByteHelper.byteArrayToHexString(msg));
		
		// 명령어를 디코딩함
		try {
			deregCmd = DeregisterCmd.parse(msg);
		} catch (AuthException e) {
			byte[] res = buildResponse((short) 1);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(명령어 디코딩이 실패하였음): " +  ByteHelper.byteArrayToHexString(res));
			return res;
		}
		
		dbHelper = AuthDBHelper.getInstance(context);
		// The authenticator index comes from the parsed command, so this lookup cannot come before
		// the parse succeeds.
		authRec = dbHelper.getAuthenticator(deregCmd.getAuthenticatorIndex());
		if(authRec == null) {
			byte[] res = buildResponse((short) 1);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(" +  deregCmd.getAuthenticatorIndex() + "인증장치가 존재하지 않음): " + ByteHelper.byteArrayToHexString(res));
			return res;
		}

		// 키 정보를 조회함
		keyInfo = dbHelper.getKeyInfo(authRec.getAAID(), deregCmd.getKeyId());
		if(keyInfo == null) {
			byte[] res = buildResponse((short) 1);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(KeyInfo가 null임): " +  ByteHelper.byteArrayToHexString(res));
			return res;
		} else if(keyInfo.getKeyId().length == 2 && keyInfo.getKeyId()[0] == 0x07 && keyInfo.getKeyId()[1] == 0x02) {
			Logger2.info("KICA_AUTH", "데이터에 해당 KeyID가 없다고 전달 받기 때문에 ASM에 KeyID가 없다고 전달");
			return keyInfo.getKeyId();
		}
		
		// AccessToken이 일치하는 지 확인함
		if(!Arrays.equals(deregCmd.getKHAccessToken(), keyInfo.getKHAccessToken())) {
			byte[] res = buildResponse((short) 2);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(명령어의 KHAccessToken이 KeyInfo의 " +
						"KHAccessToken과 동일하지 않음): " + ByteHelper.byteArrayToHexString(res));
			return res;
		}
		
		// 키 정보를 삭제함
		if(!dbHelper.deleteKeyInfo(authRec.getAAID(), deregCmd.getKeyId())) {
			byte[] res = buildResponse((short) 1);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(KeyInfo 삭제에 실패함): " +  ByteHelper.byteArrayToHexString(res));
			return res;
		}
		
		// 응답 메시지를 생성함
		DeregisterCmdResp deregResp = new DeregisterCmdResp();
		deregResp.setStatusCode((short) 0);

		try {
			byte[] res = deregResp.toBytes();
			Logger2.info("KICA_AUTH", "Auth_Deregister 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(res));
			return res;
		} catch (AuthException e) {
			byte[] res = buildResponse((short) 1);
			Logger2.error("KICA_AUTH", "Auth_Deregister 응답 메시지(응답 메시지 생성에 실패함): " +  ByteHelper.byteArrayToHexString(res));
			return res;
		}
	}
	
	// 실패 시 응답 데이타를 생성하기 위한 함수
	private static byte[] buildResponse(short errorCode) {
		DeregisterCmdResp deregResp = new DeregisterCmdResp();
		deregResp.setStatusCode(errorCode);
		byte[] res = null;
		
		try {
			res = deregResp.toBytes();
		} catch (AuthException e) {
			// ignore;
		}
		return res;
	}
	
	static {
		TAG = DeregisterHandler.class.getSimpleName();
	}
}
