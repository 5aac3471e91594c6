/*
 * Gson adapter that converts ASM response JSON to ASMResponse objects and back. The JSON does not
 * carry the type of responseData, so both directions look it up in classMap by the static
 * AsmGsonBase.subDatatype, which must name the expected response type before Gson converts
 * anything. statusCode is required when reading, while responseData and exts are read and written
 * only when present.
 */
package com.ellazo.android.exp.fido.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ellazo.android.exp.fido.client.asmobj.ASMResponse;
import com.ellazo.android.exp.fido.client.asmobj.AuthenticateOut;
import com.ellazo.android.exp.fido.client.asmobj.GetInfoOut;
import com.ellazo.android.exp.fido.client.asmobj.GetRegistrationOut;
import com.ellazo.android.exp.fido.client.asmobj.RegisterOut;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;

import java.lang.reflect.Type;
import java.util.Hashtable;

final class ASMResponseAdapter implements JsonDeserializer<Object>, JsonSerializer<Object>
{
	/**
	 * Maps each subDatatype name to the class used for responseData; a name missing here makes
	 * deserialize throw JsonParseException when responseData is present.
	 */
	private static Hashtable<String, Class> classMap = new Hashtable<String, Class>();

	static
	{
		classMap.put("GetInfoOut", GetInfoOut.class);
		classMap.put("RegisterOut", RegisterOut.class);
		classMap.put("AuthenticateOut", AuthenticateOut.class);
		classMap.put("GetRegistrationOut", GetRegistrationOut.class);
	}


	private ASMResponseAdapter(){

	}

	/**
	 * The byte argument is ignored; this is the constructor the package can call, and it delegates
	 * to the private one.
	 */
	ASMResponseAdapter(byte unused){
		this();
	}

	/* ================================================================= */
	/* =============== Override methods for Gson library =============== */
	/* ================================================================= */
	@Override
	public final Object deserialize(JsonElement json, Type typeofT, JsonDeserializationContext context)
	{
		ASMResponse result = new ASMResponse(AsmGsonBase.subDatatype);

		// Input without a statusCode member fails here with an exception, because get returns null
		// for it.
		result.setStatusCode(json.getAsJsonObject().get("statusCode").getAsShort());

		JsonElement jsonObj = json.getAsJsonObject().get("responseData");
		if(jsonObj != null)
		{
			Class clazz = classMap.get(AsmGsonBase.subDatatype);
			if(clazz != null)
				result.setResponseData(context.deserialize(jsonObj, clazz));
			else
				throw new JsonParseException("Not defined type...");
		}

		jsonObj =  json.getAsJsonObject().get("exts");
		if(jsonObj != null)
			result.setExts(context.<Extension[]>deserialize(jsonObj, Extension[].class));

		return result;
	}


	@Override
	public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context)
	{
		ASMResponse response = (ASMResponse)src;
		JsonObject obj = new JsonObject();

		obj.addProperty("statusCode", response.getStatusCode());

		Object childObj = response.getResponseData();
		if(childObj != null)
			obj.add("responseData", context.serialize(childObj, classMap.get(AsmGsonBase.subDatatype)));

		Extension[] exts = response.getExts();

		if(exts != null)
			obj.add("exts", context.serialize(exts));

		return obj;
	}

}
