/*
 * Contract shared by UAF message objects. fromJSON overwrites this object's fields from parsed
 * JSON, toJSON writes them back out, and validate throws InvalidException when a field breaks the
 * rules.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.exception.InvalidException;

@SuppressWarnings("unused")
public interface UAFObject {
	/**
	 * JSON 문자열을 UAF 오브젝트로 설정한다.
	 * 
	 * @param 	jsonStr			JSON 문자열
	 * @exception	InvalidException 	규격에 위반됨.
	 */
	public void fromJSON(String jsonStr) throws InvalidException;
	
	/**
	 * RP 의 UAF Message 를 JSON 문자열로 변환한다.
	 * 
	 * @return 					JSON 문자열
	 */
	public String toJSON();
	
	/**
	 * 규격에 맞도록 UAF 설정 여부 확인한다.
	 * 
	 * @exception	InvalidException 	규격에 위반됨.
	 */
	public void validate() throws InvalidException;	
}
