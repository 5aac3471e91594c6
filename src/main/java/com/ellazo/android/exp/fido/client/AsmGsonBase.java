/*
 * Lazily builds one Gson, with adapters for ASM requests and responses, that all subclasses share.
 * Every constructor call also overwrites the static sub data type that the request adapter uses to
 * choose the args class.
 */
package com.ellazo.android.exp.fido.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.client.asmobj.ASMRequest;
import com.ellazo.android.exp.fido.client.asmobj.ASMResponse;

/**
 * Gson 을 이용하여 json 메세지 처리
 */
public abstract class AsmGsonBase {
	protected static Gson gson;
	static String subDatatype;

	public AsmGsonBase(String subDatatype) {

		if (gson == null){
			gson = new GsonBuilder()
					.registerTypeAdapter(ASMResponse.class, new ASMResponseAdapter((byte) 0))
					.registerTypeAdapter(ASMRequest.class, new AsmRequestJsonAdapter()).create();
		}

        AsmGsonBase.subDatatype = subDatatype;
	}

	public abstract String toJSON();

	public abstract void fromJSON(String jsonStr);

}
