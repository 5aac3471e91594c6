/*
 * Turns the outcome that a CMP task left in its Auth_CMP instance into RESULT_CODE and
 * RESULT_MESSAGE entries, then passes the map to the callback. The incoming Message carries
 * nothing. An empty lastMessage means success; otherwise cmpType picks the error code.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class ResultHandler extends Handler {
	private Auth_CMP cmp = null;

	ResultHandler(Auth_CMP cmp) {
		this.cmp = cmp;
	}

	@Override
	public final void handleMessage(Message msg) {
		// lastMessage must be non-null here, or this throws NullPointerException on the handler
		// thread.
		if(cmp.lastMessage.equals(""))
		{
			cmp.resultMap.put("RESULT_CODE" , "0");
			cmp.resultMap.put("RESULT_MESSAGE" , "성공");
		}
		else
		{
			// A cmpType outside 1 to 5 writes no RESULT_CODE, which leaves any earlier code in the
			// reused map.
			switch(cmp.cmpType)
			{
				case 1:
					cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_CMP_ISSUE);
					break;
				case 2:
					cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_CMP_REISSUE);
					break;
				case 3:
				{
					if(cmp.lastMessage.contains("등록 된 인증서가 없습니다."))
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_ERROR_NOT_CERT);
						cmp.lastMessage = "등록 된 인증서가 없습니다.";
					}
					else
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_CMP_UPDATE);
					}
					break;
				}
				case 4:
				{
					if(cmp.lastMessage.contains("등록 된 인증서가 없습니다."))
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_ERROR_NOT_CERT);
						cmp.lastMessage = "등록 된 인증서가 없습니다.";
					}
					else
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_CMP_REVOKE);
					}
					break;
				}
				case 5:
				{
					// This is checked before the missing-certificate text, so a message containing
					// both maps to CODE_UNMATCHED_SEED.
					if(cmp.lastMessage.contains("wrong password"))
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_UNMATCHED_SEED);
						cmp.lastMessage = "발급 된 비밀번호와 일치 하지 않습니다.";
					}
					else if(cmp.lastMessage.contains("등록 된 인증서가 없습니다."))
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_ERROR_NOT_CERT);
						cmp.lastMessage = "등록 된 인증서가 없습니다.";
					}
					else
					{
						cmp.resultMap.put("RESULT_CODE" , Auth_CMP.CODE_CMP_LINK);
					}
					break;
				}
			}
			cmp.resultMap.put("RESULT_MESSAGE" , cmp.lastMessage);
		}

		cmp.callback.onResult(cmp.resultMap);
	}

}
